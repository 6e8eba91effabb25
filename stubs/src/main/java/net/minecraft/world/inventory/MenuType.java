// Stand-in for Minecraft's MenuType (Minecraft can't be had here): compared by identity.
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {}
