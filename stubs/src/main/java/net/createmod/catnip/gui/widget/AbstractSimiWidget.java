// Stand-in for Catnip's widget base (Catnip can't be had here): a widget with a tooltip and a tick.
package net.createmod.catnip.gui.widget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class AbstractSimiWidget extends AbstractWidget {
    protected final List<Component> toolTip = new ArrayList<>();

    protected AbstractSimiWidget(int x, int y, int width, int height) { super(x, y, width, height, Component.empty()); }

    public List<Component> getToolTip() { return toolTip; }
    public void tick() {}
}
