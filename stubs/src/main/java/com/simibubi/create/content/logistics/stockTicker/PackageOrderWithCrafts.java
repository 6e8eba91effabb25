// Stand-in for Create's PackageOrderWithCrafts (Create can't be had here): an order and the crafts it is for.
package com.simibubi.create.content.logistics.stockTicker;

import com.simibubi.create.content.logistics.BigItemStack;

import java.util.List;

public record PackageOrderWithCrafts(PackageOrder orderedStacks, List<PackageOrder> orderedCrafts) {
    public static PackageOrderWithCrafts empty() { return new PackageOrderWithCrafts(new PackageOrder(List.of()), List.of()); }
    public static PackageOrderWithCrafts singleRecipe(List<BigItemStack> pattern) { return new PackageOrderWithCrafts(new PackageOrder(pattern), List.of(new PackageOrder(pattern))); }
}
