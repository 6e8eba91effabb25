// Stand-in for Create's factory panel block entity (Create can't be had here): four gauge slots, ticked each tick.
// notifyUpdate syncs the gauges to the client's copy of this block entity, as a block update would.
package com.simibubi.create.content.logistics.factoryBoard;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class FactoryPanelBlockEntity extends BlockEntity {
    public final Map<FactoryPanelBlock.PanelSlot, FactoryPanelBehaviour> panels = new EnumMap<>(FactoryPanelBlock.PanelSlot.class);
    public boolean restocker;

    public FactoryPanelBlockEntity(BlockPos pos) {
        super(pos);
        for (FactoryPanelBlock.PanelSlot slot : FactoryPanelBlock.PanelSlot.values()) panels.put(slot, new FactoryPanelBehaviour(this, slot));
    }

    @Override public void tick() { for (FactoryPanelBehaviour panel : List.copyOf(panels.values())) if (panel.isActive()) panel.tick(); }

    public CompoundTag writePanels(boolean clientPacket) {
        CompoundTag tag = new CompoundTag();
        panels.values().forEach(panel -> panel.write(tag, Level.REGISTRIES, clientPacket));
        return tag;
    }

    public void readPanels(CompoundTag tag, boolean clientPacket) { panels.values().forEach(panel -> panel.read(tag, Level.REGISTRIES, clientPacket)); }

    public void notifyUpdate() {
        setChanged();
        Level client = Minecraft.getInstance().level;
        if (client != null && client != level && client.getBlockEntity(worldPosition) instanceof FactoryPanelBlockEntity copy) copy.readPanels(writePanels(true), true);
    }
}
