// Stand-in for Create's LogisticsManager (Create can't be had here): what a network holds, which packagers can
// fill an order, and sending their packages.
package com.simibubi.create.content.logistics.packagerLink;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.IdentifiedInventory;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;
import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public final class LogisticsManager {
    /** Each inventory counts once, however many packagers share it. */
    public static InventorySummary getSummaryOfNetwork(UUID network, boolean accurate) {
        InventorySummary summary = new InventorySummary();
        Set<Object> seen = new HashSet<>();
        for (PackagerBlockEntity packager : Create.LOGISTICS.network(network).packagers) {
            IdentifiedInventory inventory = packager.targetInventory.getIdentifiedInventory();
            if (inventory == null || !seen.add(inventory.identifier() == null ? inventory.handler() : inventory.identifier())) continue;
            for (int slot = 0; slot < inventory.handler().getSlots(); slot++) summary.add(inventory.handler().getStackInSlot(slot), inventory.handler().getStackInSlot(slot).getCount());
        }
        return summary;
    }

    /** Assigns each ordered stack to packagers whose inventories hold it, as far as they do. */
    public static Multimap<PackagerBlockEntity, PackagingRequest> findPackagersForRequest(UUID network, PackageOrderWithCrafts order, PackagerBlockEntity ignored, String address) {
        Multimap<PackagerBlockEntity, PackagingRequest> requests = ArrayListMultimap.create();
        for (BigItemStack wanted : order.orderedStacks().stacks()) {
            int remaining = wanted.count;
            for (PackagerBlockEntity packager : Create.LOGISTICS.network(network).packagers) {
                if (packager == ignored || packager.inventory == null || remaining <= 0) continue;
                int held = 0;
                for (int slot = 0; slot < packager.inventory.getSlots(); slot++) if (ItemStack.isSameItemSameComponents(packager.inventory.getStackInSlot(slot), wanted.stack)) held += packager.inventory.getStackInSlot(slot).getCount();
                for (PackagingRequest earlier : requests.get(packager)) if (ItemStack.isSameItemSameComponents(earlier.item(), wanted.stack)) held -= earlier.count();
                int take = Math.min(remaining, held);
                if (take <= 0) continue;
                requests.put(packager, new PackagingRequest(wanted.stack.copyWithCount(1), take, address));
                remaining -= take;
            }
        }
        return requests;
    }

    public static void performPackageRequests(Multimap<PackagerBlockEntity, PackagingRequest> requests) {
        requests.forEach((packager, request) -> {
            packager.extract(request.item(), request.getCount());
            packager.sent.add(request);
        });
    }
}
