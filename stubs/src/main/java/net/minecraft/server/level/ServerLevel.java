// Stand-in for Minecraft's ServerLevel (Minecraft can't be had here): a level of a server, with game time.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private long gameTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { super(dimension); this.server = server; }

    public MinecraftServer getServer() { return server; }
    public long getGameTime() { return gameTime; }
    public DimensionDataStorage getDataStorage() { return server.dataStorage; }
    @Override public void tick() { gameTime++; super.tick(); }
}
