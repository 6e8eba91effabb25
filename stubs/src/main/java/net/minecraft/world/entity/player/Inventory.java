// Stand-in for Minecraft's player Inventory (Minecraft can't be had here): only passed to screens.
package net.minecraft.world.entity.player;

public final class Inventory {}
