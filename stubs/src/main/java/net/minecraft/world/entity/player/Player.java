// Stand-in for Minecraft's Player (Minecraft can't be had here): an id and a position.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public abstract class Player {
    private final UUID id;
    public Vec3 position;

    protected Player(UUID id, Vec3 position) { this.id = id; this.position = position; }

    public UUID getUUID() { return id; }
    public double distanceToSqr(Vec3 point) { return position.distanceToSqr(point); }
}
