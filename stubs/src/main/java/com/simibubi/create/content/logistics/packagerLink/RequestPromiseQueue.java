// Stand-in for Create's promise queue (Create can't be had here): arrivals fulfil promises of their item in order.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class RequestPromiseQueue {
    private final List<RequestPromise> promises = new ArrayList<>();

    public void add(RequestPromise promise) { promises.add(promise); }

    public int getTotalPromised(ItemStack stack) { return promises.stream().filter(p -> ItemStack.isSameItemSameComponents(p.promisedStack.stack, stack)).mapToInt(p -> p.promisedStack.count).sum(); }

    public void itemEnteredSystem(ItemStack stack, int amount) {
        for (RequestPromise promise : promises) {
            if (amount <= 0) break;
            if (!ItemStack.isSameItemSameComponents(promise.promisedStack.stack, stack)) continue;
            int fulfilled = Math.min(amount, promise.promisedStack.count);
            promise.promisedStack.count -= fulfilled;
            amount -= fulfilled;
        }
        promises.removeIf(promise -> promise.promisedStack.count <= 0);
    }
}
