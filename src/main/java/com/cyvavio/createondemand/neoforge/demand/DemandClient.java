/*
 * Client-side receiver that passes a server response tag to the demand panel of the open screen.
 * It drops the tag when the tag is null, the screen is not a Host, or the Host has no panel.
 */
package com.cyvavio.createondemand.neoforge.demand;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

public final class DemandClient {
    private DemandClient() {}

    public static void receive(CompoundTag tag) {
        if (tag != null && Minecraft.getInstance().screen instanceof Host host && host.demandPanel() != null) {
            host.demandPanel().receive(tag);
        }
    }

    public interface Host { DemandPanel demandPanel(); }
}
