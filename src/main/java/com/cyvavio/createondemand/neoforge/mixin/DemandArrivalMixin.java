/*
 * Hooks the start of Create's RequestPromiseQueue.itemEnteredSystem. Whenever items are reported
 * entering a logistics network, DemandService first receives the queue, the stack and the count,
 * before the method's own code runs.
 */
package com.cyvavio.createondemand.neoforge.mixin;

import com.cyvavio.createondemand.neoforge.demand.DemandService;
import com.simibubi.create.content.logistics.packagerLink.RequestPromiseQueue;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RequestPromiseQueue.class, remap = false)
public abstract class DemandArrivalMixin {
    @Inject(method = "itemEnteredSystem", at = @At("HEAD"))
    private void onDemand$credit(ItemStack stack, int count, CallbackInfo ci) {
        DemandService.arrival((RequestPromiseQueue) (Object) this, stack, count);
    }
}
