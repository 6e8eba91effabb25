// Stand-in for Minecraft's ServerPlayer (Minecraft can't be had here): a player in a server level with a menu open.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final ServerLevel level;
    public AbstractContainerMenu containerMenu;

    public ServerPlayer(ServerLevel level, UUID id, Vec3 position) {
        super(id, position);
        this.server = level.getServer();
        this.level = level;
        server.getPlayerList().add(this);
    }

    public ServerLevel serverLevel() { return level; }
    public Level level() { return level; }
}
