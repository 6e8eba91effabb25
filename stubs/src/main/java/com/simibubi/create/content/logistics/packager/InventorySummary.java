// Stand-in for Create's InventorySummary (Create can't be had here): counts per item.
package com.simibubi.create.content.logistics.packager;

import com.simibubi.create.content.logistics.BigItemStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class InventorySummary {
    private final List<BigItemStack> stacks = new ArrayList<>();

    public void add(ItemStack stack, int count) {
        if (stack.isEmpty() || count <= 0) return;
        for (BigItemStack entry : stacks) if (ItemStack.isSameItemSameComponents(entry.stack, stack)) { entry.count += count; return; }
        stacks.add(new BigItemStack(stack.copyWithCount(1), count));
    }

    public int getCountOf(ItemStack stack) { return stacks.stream().filter(e -> ItemStack.isSameItemSameComponents(e.stack, stack)).mapToInt(e -> e.count).sum(); }
    public List<BigItemStack> getStacks() { return stacks; }
}
