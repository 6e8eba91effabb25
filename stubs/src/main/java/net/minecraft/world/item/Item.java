// Stand-in for Minecraft's Item (Minecraft can't be had here): an id, a display name and its tags.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Item {
    final String name;
    final List<TagKey<Item>> tags;

    public Item(String name, List<TagKey<Item>> tags) { this.name = name; this.tags = tags; }

    /** Creates and registers an item, e.g. register("minecraft:iron_ingot", "Iron Ingot"). */
    public static Item register(String id, String name, String... tags) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), new Item(name, java.util.Arrays.stream(tags).map(t -> new TagKey<Item>(ResourceLocation.parse(t))).toList()));
    }
}
