// Stand-in for Minecraft's Level (Minecraft can't be had here): block entities by position in chunks that
// can be unloaded and loaded again.
package net.minecraft.world.level;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("overworld"));
    public static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {};
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Set<Long> unloaded = new HashSet<>();

    public Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public ResourceKey<Level> dimension() { return dimension; }
    public HolderLookup.Provider registryAccess() { return REGISTRIES; }
    private static long chunk(BlockPos pos) { return (long) (pos.x() >> 4) << 32 | (pos.z() >> 4) & 0xFFFFFFFFL; }
    public boolean hasChunkAt(BlockPos pos) { return !unloaded.contains(chunk(pos)); }
    public void setChunkLoaded(BlockPos pos, boolean loaded) { if (loaded) unloaded.remove(chunk(pos)); else unloaded.add(chunk(pos)); }
    /**
     * An unloaded chunk gives null here, where Minecraft's server level would load the chunk to
     * answer.
     */
    public BlockEntity getBlockEntity(BlockPos pos) { return hasChunkAt(pos) ? blockEntities.get(pos) : null; }
    public <T extends BlockEntity> T setBlockEntity(T blockEntity) { blockEntity.setLevel(this); blockEntities.put(blockEntity.getBlockPos(), blockEntity); return blockEntity; }
    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos); }

    /** Ticks the block entities in loaded chunks. */
    public void tick() { for (BlockEntity be : List.copyOf(blockEntities.values())) if (hasChunkAt(be.getBlockPos())) be.tick(); }
}
