/*
 * Adds a demand mode button to the left of Create's factory gauge screen, except for restocker
 * gauges. Clicking it cycles the gauge's mode through the Mode constants in declaration order and
 * updates the icon and tooltip at once on the client. It then sends a mode request carrying the
 * gauge position, slot index and new mode name, and the server's own checks decide whether the
 * server-side gauge changes.
 */
package com.cyvavio.createondemand.neoforge.mixin;

import com.cyvavio.createondemand.demand.DemandEngine;
import com.cyvavio.createondemand.demand.DemandGauge;
import com.cyvavio.createondemand.neoforge.demand.DemandIcons;
import com.cyvavio.createondemand.neoforge.demand.DemandNetwork;
import com.cyvavio.createondemand.neoforge.demand.DemandPanel;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelScreen;
import com.simibubi.create.foundation.gui.widget.IconButton;

import java.util.Locale;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FactoryPanelScreen.class, remap = false)
public abstract class DemandGaugeScreenMixin extends AbstractSimiScreen {
    @Shadow private FactoryPanelBehaviour behaviour;
    @Shadow private boolean restocker;

    @Inject(method = "init", at = @At("TAIL"))
    private void onDemand$mode(CallbackInfo ci) {
        if (restocker) return;
        // The button sits 21 pixels left of the window and 26 pixels above its bottom edge. Its
        // icon and tooltip come from the current mode.
        IconButton mode = new IconButton(guiLeft - 21, guiTop + windowHeight - 26, DemandIcons.mode(((DemandGauge) behaviour).demandMode()));
        mode.setToolTip(DemandPanel.text("mode." + ((DemandGauge) behaviour).demandMode().name().toLowerCase(Locale.ROOT)));
        mode.withCallback(() -> {
            DemandGauge gauge = (DemandGauge) behaviour;
            // The index wraps around, so the last Mode constant is followed by ordinal 0.
            DemandEngine.Mode next = DemandEngine.Mode.values()[(gauge.demandMode().ordinal() + 1) % DemandEngine.Mode.values().length];
            // The local change shows at once. The server applies its own copy only after its
            // checks pass, and it sends no reply for mode requests.
            gauge.demandMode(next);
            mode.setIcon(DemandIcons.mode(next));
            mode.setToolTip(DemandPanel.text("mode." + next.name().toLowerCase(Locale.ROOT)));
            CompoundTag tag = new CompoundTag();
            tag.putString("Action", "mode");
            tag.putLong("Pos", behaviour.getPos().asLong());
            tag.putInt("Slot", behaviour.slot.ordinal());
            tag.putString("Mode", next.name());
            DemandNetwork.send(tag);
        });
        addRenderableWidget(mode);
    }
}
