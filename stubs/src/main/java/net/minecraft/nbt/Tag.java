// Stand-in for Minecraft's NBT tag (Minecraft can't be had here); toString() is SNBT that TagParser reads back.
package net.minecraft.nbt;

public interface Tag {
    int TAG_COMPOUND = 10;
}
