/*
 * Mod entry point that wires the demand feature into NeoForge. It registers the demand network
 * payloads on the mod bus, runs the per-server demand service after every server tick, and tells
 * that service to stop once the server has stopped.
 */
package com.cyvavio.createondemand.neoforge;

import com.cyvavio.createondemand.neoforge.demand.DemandNetwork;
import com.cyvavio.createondemand.neoforge.demand.DemandService;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(CreateOnDemand.MOD_ID)
public final class CreateOnDemand {
    public static final String MOD_ID = "create_on_demand";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public CreateOnDemand(IEventBus modEventBus) {
        modEventBus.addListener(DemandNetwork::register);
        // The Post event fires after each server tick has finished. The service is fetched from
        // the server on every call rather than kept in a field.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> DemandService.get(event.getServer()).tick());
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> DemandService.stop(event.getServer()));
        LOGGER.info("{} initialized on NeoForge", MOD_ID);
    }
}
