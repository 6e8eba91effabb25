// Stand-in for Create's menu base (Create can't be had here): a menu over the thing it was opened on.
package com.simibubi.create.foundation.gui.menu;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public abstract class MenuBase<T> extends AbstractContainerMenu {
    public final T contentHolder;

    protected MenuBase(MenuType<?> type, T contentHolder) { super(type); this.contentHolder = contentHolder; }
}
