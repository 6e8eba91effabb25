// Stand-in for Minecraft's TagKey (Minecraft can't be had here).
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location) {}
