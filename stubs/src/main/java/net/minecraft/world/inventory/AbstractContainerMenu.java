// Stand-in for Minecraft's AbstractContainerMenu (Minecraft can't be had here).
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    private final MenuType<?> type;

    protected AbstractContainerMenu(MenuType<?> type) { this.type = type; }

    public MenuType<?> getType() { return type; }
}
