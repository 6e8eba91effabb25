// Stand-in for Catnip's ScreenElement (Catnip can't be had here): something drawn at a point.
package net.createmod.catnip.gui.element;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface ScreenElement {
    void render(GuiGraphics g, int x, int y);
}
