// Stand-in for Minecraft's Registry (Minecraft can't be had here): values by id.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
    private final Map<ResourceLocation, T> values = new HashMap<>();
    private final Map<T, ResourceLocation> keys = new HashMap<>();

    public T register(ResourceLocation id, T value) { values.put(id, value); keys.put(value, id); return value; }
    public T get(ResourceLocation id) { return values.get(id); }
    public ResourceLocation getKey(T value) { return keys.get(value); }
}
