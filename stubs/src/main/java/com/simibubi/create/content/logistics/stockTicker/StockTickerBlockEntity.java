// Stand-in for Create's stock ticker (Create can't be had here): linked to a network, served by a stock keeper,
// with the client's last snapshot of the network's stock.
package com.simibubi.create.content.logistics.stockTicker;

import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class StockTickerBlockEntity extends BlockEntity {
    public final LogisticallyLinkedBehaviour behaviour;
    public boolean keeperPresent = true;
    private InventorySummary lastClientsideStockSnapshot;

    public StockTickerBlockEntity(BlockPos pos, UUID network) { super(pos); behaviour = new LogisticallyLinkedBehaviour(network); }

    public boolean isKeeperPresent() { return keeperPresent; }
    public InventorySummary getLastClientsideStockSnapshotAsSummary() { return lastClientsideStockSnapshot; }
    public void refreshClientStockSnapshot() { lastClientsideStockSnapshot = LogisticsManager.getSummaryOfNetwork(behaviour.freqId, true); }
}
