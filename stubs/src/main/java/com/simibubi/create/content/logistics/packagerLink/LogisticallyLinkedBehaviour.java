// Stand-in for Create's logistics link (Create can't be had here): the network a block is linked to.
package com.simibubi.create.content.logistics.packagerLink;

import com.simibubi.create.Create;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class LogisticallyLinkedBehaviour {
    public enum RequestType { RESTOCK }

    public UUID freqId;

    public LogisticallyLinkedBehaviour(UUID freqId) { this.freqId = freqId; }

    public boolean mayInteract(Player player) { return Create.LOGISTICS.mayInteract(freqId, player); }
    public boolean mayAdministrate(Player player) { return Create.LOGISTICS.mayAdministrate(freqId, player); }
}
