// Stand-in for Create's PackagingRequest (Create can't be had here): items a packager is to send to an address.
package com.simibubi.create.content.logistics.packager;

import net.minecraft.world.item.ItemStack;

public record PackagingRequest(ItemStack item, int count, String address) {
    public int getCount() { return count; }
}
