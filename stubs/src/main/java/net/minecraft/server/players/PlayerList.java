// Stand-in for Minecraft's PlayerList (Minecraft can't be had here): the players on a server by id.
package net.minecraft.server.players;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerList {
    private final Map<UUID, ServerPlayer> players = new HashMap<>();

    public ServerPlayer getPlayer(UUID id) { return players.get(id); }
    public void add(ServerPlayer player) { players.put(player.getUUID(), player); }
}
