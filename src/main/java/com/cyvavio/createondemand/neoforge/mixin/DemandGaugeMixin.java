/*
 * Gives each Create factory panel gauge a demand id and a demand mode by implementing DemandGauge
 * on FactoryPanelBehaviour. The id is created lazily, saved with the gauge's slot data while the
 * gauge is active, and read back on load. The mode defaults to ORDERS and is saved in both normal
 * and schematic-safe data, while the id is kept out of schematics. The gauge registers itself with
 * DemandService at the start of each tick and after each move, and disabling it clears both
 * values.
 */
package com.cyvavio.createondemand.neoforge.mixin;

import com.cyvavio.createondemand.demand.DemandEngine;
import com.cyvavio.createondemand.demand.DemandGauge;
import com.cyvavio.createondemand.neoforge.demand.DemandService;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelPosition;
import com.simibubi.create.foundation.utility.CreateLang;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FactoryPanelBehaviour.class, remap = false)
public abstract class DemandGaugeMixin implements DemandGauge {
    @Unique private UUID onDemand$demandId;
    @Unique private DemandEngine.Mode onDemand$mode = DemandEngine.Mode.ORDERS;

    @Override
    public UUID demandId() {
        // A new random id marks the panel block entity changed so the id gets saved. Later calls
        // return the same id until read or disable resets it.
        if (onDemand$demandId == null) { onDemand$demandId = UUID.randomUUID(); ((FactoryPanelBehaviour) (Object) this).panelBE().setChanged(); }
        return onDemand$demandId;
    }

    @Override public DemandEngine.Mode demandMode() { return onDemand$mode; }

    /**
     * setChanged flags the block entity for saving; the server command handler calls notifyUpdate
     * afterwards.
     */
    @Override
    public void demandMode(DemandEngine.Mode mode) { onDemand$mode = mode; ((FactoryPanelBehaviour) (Object) this).panelBE().setChanged(); }

    /**
     * Runs at the start of every gauge tick, so register is called again on each tick.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void onDemand$register(CallbackInfo ci) { DemandService.register((FactoryPanelBehaviour) (Object) this); }

    /**
     * A move changes where the gauge sits, so it registers again once the move has completed.
     */
    @Inject(method = "moveTo", at = @At("TAIL"))
    private void onDemand$moved(FactoryPanelPosition position, ServerPlayer player, CallbackInfo ci) {
        DemandService.register((FactoryPanelBehaviour) (Object) this);
    }

    /**
     * Writes into the compound stored under this gauge's slot name turned into an id. This needs
     * that compound to already be in the tag, because getCompound on a missing key returns a
     * detached empty tag. Calling demandId() here assigns an id on the first save.
     */
    @Inject(method = "write", at = @At("TAIL"))
    private void onDemand$write(CompoundTag tag, HolderLookup.Provider registries, boolean packet, CallbackInfo ci) {
        FactoryPanelBehaviour g = (FactoryPanelBehaviour) (Object) this;
        if (g.isActive()) {
            CompoundTag slot = tag.getCompound(CreateLang.asId(g.slot.name()));
            slot.putUUID("DemandId", demandId());
            slot.putString("DemandMode", onDemand$mode.name());
        }
    }

    /**
     * Schematic data keeps the mode but no DemandId, so a pasted gauge gets a fresh id the next
     * time demandId() is called.
     */
    @Inject(method = "writeSafe", at = @At("TAIL"))
    private void onDemand$schematic(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        FactoryPanelBehaviour g = (FactoryPanelBehaviour) (Object) this;
        if (g.isActive()) tag.getCompound(CreateLang.asId(g.slot.name())).putString("DemandMode", onDemand$mode.name());
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void onDemand$read(CompoundTag tag, HolderLookup.Provider registries, boolean packet, CallbackInfo ci) {
        FactoryPanelBehaviour g = (FactoryPanelBehaviour) (Object) this;
        CompoundTag slot = tag.getCompound(CreateLang.asId(g.slot.name()));
        // A missing DemandId leaves the id null so that a new one is made when first asked for.
        // The mode is parsed by fromSaved from whatever string is stored.
        onDemand$demandId = slot.hasUUID("DemandId") ? slot.getUUID("DemandId") : null;
        onDemand$mode = DemandEngine.Mode.fromSaved(slot.getString("DemandMode"));
    }

    /**
     * Disabling returns the gauge to its initial state of no id and ORDERS mode.
     */
    @Inject(method = "disable", at = @At("TAIL"))
    private void onDemand$reset(CallbackInfo ci) { onDemand$demandId = null; onDemand$mode = DemandEngine.Mode.ORDERS; }
}
