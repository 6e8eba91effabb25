/*
 * Builds one drawable per DemandIcon constant at class load and hands them out by view index or
 * demand mode. Each drawable paints the icon's rectangles twice: a dark copy offset one pixel down
 * and right as a shadow, then a light copy on top.
 */
package com.cyvavio.createondemand.neoforge.demand;

import com.cyvavio.createondemand.client.DemandIcon;
import com.cyvavio.createondemand.demand.DemandEngine;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;

public final class DemandIcons {
    private static final ScreenElement[] ICONS = new ScreenElement[DemandIcon.values().length];
    static {
        for (DemandIcon icon : DemandIcon.values()) ICONS[icon.ordinal()] = (g, x, y) -> {
            draw(g, icon, x + 1, y + 1, 0xFF53535B);
            draw(g, icon, x, y, 0xFFF0F0F0);
        };
    }
    private DemandIcons() {}

    public static ScreenElement view(int view) { return ICONS[DemandIcon.view(view).ordinal()]; }
    public static ScreenElement mode(DemandEngine.Mode mode) { return ICONS[DemandIcon.mode(mode).ordinal()]; }

    private static void draw(GuiGraphics g, DemandIcon icon, int x, int y, int color) {
        // Each rectangle is filled from its offset corner to that corner plus its width and
        // height.
        for (DemandIcon.Rect r : icon.rectangles()) g.fill(x + r.x(), y + r.y(), x + r.x() + r.width(), y + r.y() + r.height(), color);
    }
}
