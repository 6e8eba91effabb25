// Stand-in for Create's PackageOrder (Create can't be had here).
package com.simibubi.create.content.logistics.stockTicker;

import com.simibubi.create.content.logistics.BigItemStack;

import java.util.List;

public record PackageOrder(List<BigItemStack> stacks) {}
