// Stand-in for Minecraft's NBT size accounter (Minecraft can't be had here): this one sets no limit.
package net.minecraft.nbt;

public final class NbtAccounter {
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}
