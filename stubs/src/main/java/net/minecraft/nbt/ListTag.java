// Stand-in for Minecraft's ListTag (Minecraft can't be had here).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.StringJoiner;

public class ListTag extends ArrayList<Tag> implements Tag {
    /**
     * Negative indexes throw; Minecraft gives an empty tag.
     */
    public CompoundTag getCompound(int index) { return index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag(); }
    @Override public String toString() {
        StringJoiner out = new StringJoiner(",", "[", "]");
        forEach(tag -> out.add(tag.toString()));
        return out.toString();
    }
}
