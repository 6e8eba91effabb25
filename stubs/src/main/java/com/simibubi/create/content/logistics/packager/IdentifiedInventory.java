// Stand-in for Create's IdentifiedInventory (Create can't be had here): an inventory and what identifies it.
package com.simibubi.create.content.logistics.packager;

import net.neoforged.neoforge.items.IItemHandler;

public record IdentifiedInventory(Object identifier, IItemHandler handler) {}
