// Stand-in for Minecraft's server (Minecraft can't be had here): levels over a world folder, a tick loop that
// runs queued work, ticks the levels and posts ServerTickEvent.Post, and a stop that saves saved data.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path world;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList players = new PlayerList();
    private final Queue<Runnable> work = new ConcurrentLinkedQueue<>();
    public final DimensionDataStorage dataStorage;
    private int tickCount;

    public MinecraftServer(Path world) {
        this.world = world;
        dataStorage = new DimensionDataStorage(getWorldPath(LevelResource.ROOT).resolve("data"), registryAccess());
        createLevel(Level.OVERWORLD);
    }

    public ServerLevel createLevel(ResourceKey<Level> dimension) { return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key)); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Path getWorldPath(LevelResource resource) { return world.resolve(resource.id()).normalize(); }
    public HolderLookup.Provider registryAccess() { return Level.REGISTRIES; }
    public int getTickCount() { return tickCount; }
    public PlayerList getPlayerList() { return players; }
    public void execute(Runnable task) { work.add(task); }

    /**
     * Queued tasks run first, then the level ticks, then ServerTickEvent.Post; no
     * ServerTickEvent.Pre is posted, unlike NeoForge.
     */
    public void tickServer() {
        for (Runnable task; (task = work.poll()) != null; ) task.run();
        levels.values().forEach(ServerLevel::tick);
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /**
     * Only saved data is written before ServerStoppedEvent; levels and players are not saved, and
     * no stopping event is posted.
     */
    public void stopServer() {
        dataStorage.save();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
