// Stand-in for Minecraft's data fixer types (Minecraft can't be had here): no fixing is done.
package net.minecraft.util.datafix;

public enum DataFixTypes { LEVEL }
