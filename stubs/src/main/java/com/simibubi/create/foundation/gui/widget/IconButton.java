// Stand-in for Create's IconButton (Create can't be had here): an 18x18 icon that runs its callback when clicked.
package com.simibubi.create.foundation.gui.widget;

import net.createmod.catnip.gui.element.ScreenElement;
import net.createmod.catnip.gui.widget.AbstractSimiWidget;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class IconButton extends AbstractSimiWidget {
    public ScreenElement icon;
    private Runnable callback = () -> {};

    public IconButton(int x, int y, ScreenElement icon) { super(x, y, 18, 18); this.icon = icon; }

    public void setIcon(ScreenElement icon) { this.icon = icon; }
    public void setToolTip(Component text) { toolTip.clear(); toolTip.add(text); }
    public IconButton withCallback(Runnable callback) { this.callback = callback; return this; }
    @Override public void onClick(double mx, double my) { callback.run(); }
    /**
     * Only the icon is drawn here, unlike Create, which also draws a button background.
     */
    @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partial) { icon.render(g, x + 1, y + 1); }
}
