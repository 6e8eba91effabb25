// Stand-in for Minecraft's primitive NBT tags (string, byte, int, long, int array), written as SNBT.
package net.minecraft.nbt;

import java.util.Arrays;

record ValueTag(Object value) implements Tag {
    @Override public String toString() {
        if (value instanceof String s) return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        if (value instanceof Long l) return l + "L";
        if (value instanceof Byte b) return b + "b";
        if (value instanceof int[] ints) return "[I;" + Arrays.toString(ints).replaceAll("[\\[\\] ]", "") + "]";
        return value.toString();
    }
}
