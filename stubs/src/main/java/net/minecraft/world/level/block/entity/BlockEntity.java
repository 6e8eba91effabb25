// Stand-in for Minecraft's BlockEntity (Minecraft can't be had here): a position in a level, ticked by it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;

    protected BlockEntity(BlockPos pos) { worldPosition = pos; }

    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public BlockPos getBlockPos() { return worldPosition; }
    /** The stand-in world keeps no chunk files, so there is nothing to mark for saving. */
    public void setChanged() {}
    public void tick() {}
}
