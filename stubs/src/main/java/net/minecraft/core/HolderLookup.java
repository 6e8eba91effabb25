// Stand-in for Minecraft's registry lookup (Minecraft can't be had here): items resolve through BuiltInRegistries.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}
