// Stand-in for Create's factory gauge (Create can't be had here): an item, a network, an output count and
// address, and links from the gauges it is made from. write stores each slot's compound under CreateLang.asId.
package com.simibubi.create.content.logistics.factoryBoard;

import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.packagerLink.RequestPromiseQueue;
import com.simibubi.create.foundation.utility.CreateLang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FactoryPanelBehaviour {
    private FactoryPanelBlockEntity blockEntity;
    public FactoryPanelBlock.PanelSlot slot;
    private boolean active;
    private ItemStack filter = ItemStack.EMPTY;
    public UUID network;
    public int recipeOutput = 1;
    public String recipeAddress = "";
    public final Map<FactoryPanelPosition, FactoryPanelConnection> targetedBy = new LinkedHashMap<>();
    public List<ItemStack> activeCraftingArrangement = new ArrayList<>();
    public boolean redstonePowered;
    private int promised, timer;

    public FactoryPanelBehaviour(FactoryPanelBlockEntity blockEntity, FactoryPanelBlock.PanelSlot slot) { this.blockEntity = blockEntity; this.slot = slot; }

    public Level getWorld() { return blockEntity.getLevel(); }
    public BlockPos getPos() { return blockEntity.getBlockPos(); }
    public FactoryPanelPosition getPanelPosition() { return new FactoryPanelPosition(getPos(), slot); }
    public FactoryPanelBlockEntity panelBE() { return blockEntity; }
    public boolean isActive() { return active; }
    public ItemStack getFilter() { return filter; }

    /** Places the gauge: it watches an item on a network. */
    public void enable(UUID network, ItemStack filter) { active = true; this.network = network; this.filter = filter.copyWithCount(1); }

    /** Links another gauge into this one, as an ingredient of the given amount. */
    public void addConnection(FactoryPanelBehaviour source, int amount) { targetedBy.put(source.getPanelPosition(), new FactoryPanelConnection(source.getPanelPosition(), amount)); }

    public static FactoryPanelBehaviour at(Level level, FactoryPanelConnection connection) {
        return level.getBlockEntity(connection.from.pos()) instanceof FactoryPanelBlockEntity be ? be.panels.get(connection.from.slot()) : null;
    }

    public int getUnloadedLinks() { return (int) targetedBy.values().stream().filter(c -> !getWorld().hasChunkAt(c.from.pos())).count(); }
    public int getPromised() { return promised; }

    /** Counts what the network still has promised of this gauge's item. */
    public void lazyTick() { RequestPromiseQueue queue = Create.LOGISTICS.getQueuedPromises(network); promised = queue == null ? 0 : queue.getTotalPromised(filter); }
    public void tick() { if (timer++ % 20 == 0) lazyTick(); }

    public void moveTo(FactoryPanelPosition position, ServerPlayer player) {
        if (!(getWorld().getBlockEntity(position.pos()) instanceof FactoryPanelBlockEntity target) || target.panels.get(position.slot()).isActive()) return;
        blockEntity.panels.put(slot, new FactoryPanelBehaviour(blockEntity, slot));
        blockEntity = target;
        slot = position.slot();
        target.panels.put(slot, this);
    }

    public void disable() {
        active = false;
        filter = ItemStack.EMPTY;
        targetedBy.clear();
        activeCraftingArrangement = new ArrayList<>();
        recipeOutput = 1;
        recipeAddress = "";
    }

    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (!active) return;
        CompoundTag panel = writeSafeFields(registries);
        if (network != null) panel.putUUID("Network", network);
        ListTag links = new ListTag();
        for (FactoryPanelConnection connection : targetedBy.values()) {
            CompoundTag link = new CompoundTag();
            link.putLong("Pos", connection.from.pos().asLong());
            link.putString("Slot", connection.from.slot().name());
            link.putInt("Amount", connection.amount);
            links.add(link);
        }
        panel.put("Targeted", links);
        tag.put(CreateLang.asId(slot.name()), panel);
    }

    /** Schematic data: the gauge's own settings, no network or links. */
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) { if (active) tag.put(CreateLang.asId(slot.name()), writeSafeFields(registries)); }

    private CompoundTag writeSafeFields(HolderLookup.Provider registries) {
        CompoundTag panel = new CompoundTag();
        panel.put("Filter", filter.save(registries));
        panel.putInt("RecipeOutput", recipeOutput);
        panel.putString("RecipeAddress", recipeAddress);
        ListTag crafting = new ListTag();
        activeCraftingArrangement.forEach(stack -> crafting.add(stack.save(registries)));
        panel.put("Crafting", crafting);
        return panel;
    }

    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        active = tag.contains(CreateLang.asId(slot.name()));
        CompoundTag panel = tag.getCompound(CreateLang.asId(slot.name()));
        filter = ItemStack.parseOptional(registries, panel.getCompound("Filter"));
        recipeOutput = panel.getInt("RecipeOutput");
        recipeAddress = panel.getString("RecipeAddress");
        network = panel.hasUUID("Network") ? panel.getUUID("Network") : null;
        activeCraftingArrangement = new ArrayList<>();
        for (Tag stack : panel.getList("Crafting", Tag.TAG_COMPOUND)) activeCraftingArrangement.add(ItemStack.parseOptional(registries, (CompoundTag) stack));
        targetedBy.clear();
        for (Tag value : panel.getList("Targeted", Tag.TAG_COMPOUND)) {
            CompoundTag link = (CompoundTag) value;
            FactoryPanelPosition from = new FactoryPanelPosition(BlockPos.of(link.getLong("Pos")), FactoryPanelBlock.PanelSlot.valueOf(link.getString("Slot")));
            targetedBy.put(from, new FactoryPanelConnection(from, link.getInt("Amount")));
        }
    }
}
