// Stand-in for Catnip's screen base (Catnip can't be had here): a window centred on the screen.
package net.createmod.catnip.gui;

import net.minecraft.client.gui.screens.Screen;

public abstract class AbstractSimiScreen extends Screen {
    protected int windowWidth, windowHeight, guiLeft, guiTop;

    protected AbstractSimiScreen() {}

    protected void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
        guiLeft = (this.width - width) / 2;
        guiTop = (this.height - height) / 2;
    }
}
