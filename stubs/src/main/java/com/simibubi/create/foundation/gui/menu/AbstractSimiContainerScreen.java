// Stand-in for Create's container screen base (Create can't be had here): a screen over a menu, ticked by the client.
package com.simibubi.create.foundation.gui.menu;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractSimiContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int leftPos, topPos;

    protected AbstractSimiContainerScreen(T menu, Inventory inventory, Component title) { this.menu = menu; }

    public int getGuiLeft() { return leftPos; }
    public int getGuiTop() { return topPos; }
    @Override public void tick() { containerTick(); }
    protected void containerTick() {}
}
