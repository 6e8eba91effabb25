// Stand-in for Create's Label (Create can't be had here): one line of text.
package com.simibubi.create.foundation.gui.widget;

import net.createmod.catnip.gui.widget.AbstractSimiWidget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Label extends AbstractSimiWidget {
    public Component text;
    private int color = 0xFFFFFF;

    public Label(int x, int y, Component text) { super(x, y, 16, 16); this.text = text; }

    public Label colored(int color) { this.color = color; return this; }

    /** Cuts the text to the width, from the front or the back. */
    public void setTextAndTrim(Component newText, boolean trimFront, int maxWidth) {
        String whole = newText.getString();
        String kept = Minecraft.getInstance().font.plainSubstrByWidth(trimFront ? new StringBuilder(whole).reverse().toString() : whole, maxWidth);
        text = Component.literal(trimFront ? new StringBuilder(kept).reverse().toString() : kept);
    }

    @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partial) { g.drawString(Minecraft.getInstance().font, text, x, y, color, false); }
}
