/*
 * Checks that the mod's mixins take effect on Create's classes. A factory panel behaviour must
 * also be a DemandGauge, and its demand mode and id must be written into the saved tag under the
 * panel's slot key. The stock keeper screen class must implement DemandClient.Host, which is
 * verified by a class check without building a screen.
 */
package com.cyvavio.createondemand.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvavio.createondemand.demand.DemandEngine;
import com.cyvavio.createondemand.demand.DemandGauge;
import com.cyvavio.createondemand.neoforge.demand.DemandClient;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlock.PanelSlot;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;
import com.simibubi.create.content.logistics.stockTicker.StockKeeperRequestScreen;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class MixinsAppliedTest {
    @Test
    void targetsImplementTheModsTypesAndRunItsHandlers() {
        FactoryPanelBehaviour panel = new FactoryPanelBlockEntity(BlockPos.of(0)).panels.get(PanelSlot.TOP_LEFT);
        // The panel gets a network id and an item before its gauge state is changed and written.
        panel.enable(UUID.randomUUID(), new ItemStack(Item.register("test:cog", "Cog"), 1));
        DemandGauge gauge = assertInstanceOf(DemandGauge.class, panel);
        gauge.demandMode(DemandEngine.Mode.STOCK);
        CompoundTag tag = new CompoundTag();
        panel.write(tag, Level.REGISTRIES, false);
        // write nests each panel under its slot name, so the demand fields are read from the
        // top_left compound.
        assertEquals("STOCK", tag.getCompound("top_left").getString("DemandMode"));
        assertEquals(gauge.demandId(), tag.getCompound("top_left").getUUID("DemandId"));
        assertTrue(DemandClient.Host.class.isAssignableFrom(StockKeeperRequestScreen.class));
    }
}
