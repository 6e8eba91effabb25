// Stand-in for Create's packager (Create can't be had here): an inventory on a logistics network. Items put into
// it enter the network; packages it sends are kept in order.
package com.simibubi.create.content.logistics.packager;

import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.content.logistics.packagerLink.RequestPromiseQueue;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.InvManipulationBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;

public class PackagerBlockEntity extends BlockEntity {
    public final UUID network;
    public final ItemStackHandler inventory;
    public final InvManipulationBehaviour targetInventory;
    public final List<PackagingRequest> sent = new ArrayList<>();
    public boolean busy;

    /** inventory null: nothing is attached to the packager. */
    public PackagerBlockEntity(BlockPos pos, UUID network, Object identifier, ItemStackHandler inventory) {
        super(pos);
        this.network = network;
        this.inventory = inventory;
        targetInventory = new InvManipulationBehaviour(inventory == null ? null : new IdentifiedInventory(identifier, inventory));
        Create.LOGISTICS.network(network).packagers.add(this);
    }

    public boolean isTooBusyFor(LogisticallyLinkedBehaviour.RequestType type) { return busy; }

    /** Puts items into the inventory, and so into the network. */
    public void insert(ItemStack stack) {
        int slot = 0;
        while (!inventory.getStackInSlot(slot).isEmpty() && !ItemStack.isSameItemSameComponents(inventory.getStackInSlot(slot), stack)) slot++;
        inventory.setStackInSlot(slot, stack.copyWithCount(inventory.getStackInSlot(slot).getCount() + stack.getCount()));
        RequestPromiseQueue promises = Create.LOGISTICS.getQueuedPromises(network);
        if (promises != null) promises.itemEnteredSystem(stack, stack.getCount());
    }

    /** Takes up to count of the item out of the inventory; returns how many were taken. */
    public int extract(ItemStack item, int count) {
        int taken = 0;
        for (int slot = 0; slot < inventory.getSlots() && taken < count; slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (!ItemStack.isSameItemSameComponents(stack, item)) continue;
            int take = Math.min(count - taken, stack.getCount());
            inventory.setStackInSlot(slot, stack.copyWithCount(stack.getCount() - take));
            taken += take;
        }
        return taken;
    }
}
