// Stand-in for Create's main class (Create can't be had here): the world's logistics networks.
package com.simibubi.create;

import com.simibubi.create.content.logistics.packagerLink.GlobalLogisticsManager;

public final class Create {
    public static final GlobalLogisticsManager LOGISTICS = new GlobalLogisticsManager();
}
