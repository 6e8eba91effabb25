// Stand-in for Create's global logistics manager (Create can't be had here): networks by id, and who may use them.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class GlobalLogisticsManager {
    public final Map<UUID, LogisticsNetwork> logisticsNetworks = new HashMap<>();

    public LogisticsNetwork network(UUID id) { return logisticsNetworks.computeIfAbsent(id, ignored -> new LogisticsNetwork()); }
    public RequestPromiseQueue getQueuedPromises(UUID id) { LogisticsNetwork network = logisticsNetworks.get(id); return network == null ? null : network.panelPromises; }

    /** A network its owner has locked refuses other players. */
    public boolean mayInteract(UUID id, Player player) {
        LogisticsNetwork network = logisticsNetworks.get(id);
        return network == null || !network.locked || player.getUUID().equals(network.owner);
    }

    /** Only the owner administrates a network that has one. */
    public boolean mayAdministrate(UUID id, Player player) {
        LogisticsNetwork network = logisticsNetworks.get(id);
        return network == null || network.owner == null || network.owner.equals(player.getUUID());
    }
}
