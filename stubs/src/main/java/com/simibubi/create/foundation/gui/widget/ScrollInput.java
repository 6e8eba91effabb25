// Stand-in for Create's ScrollInput (Create can't be had here): a value in a range, changed by scrolling.
package com.simibubi.create.foundation.gui.widget;

import java.util.function.Consumer;

import net.createmod.catnip.gui.widget.AbstractSimiWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class ScrollInput extends AbstractSimiWidget {
    protected int min, max = 1, state, shiftStep = 5;
    protected Consumer<Integer> onScroll = value -> {};
    protected Label label;

    public ScrollInput(int x, int y, int width, int height) { super(x, y, width, height); }

    /** max is exclusive. */
    public ScrollInput withRange(int min, int max) { this.min = min; this.max = max; return this; }
    public ScrollInput withShiftStep(int step) { shiftStep = step; return this; }
    /**
     * Only the title goes into the tooltip here; Create's ScrollInput also adds its own scroll
     * hint lines below the title.
     */
    public ScrollInput titled(MutableComponent title) { toolTip.clear(); toolTip.add(title); return this; }
    public ScrollInput calling(Consumer<Integer> onScroll) { this.onScroll = onScroll; return this; }
    public ScrollInput writingTo(Label label) { this.label = label; writeToLabel(); return this; }
    public ScrollInput setState(int state) { this.state = Math.max(min, Math.min(max - 1, state)); writeToLabel(); return this; }
    public int getState() { return state; }
    protected void writeToLabel() { if (label != null) label.text = Component.literal(String.valueOf(state)); }

    @Override public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (dy == 0) return false;
        int previous = state;
        setState(state + (int) Math.signum(dy) * (Screen.hasShiftDown() ? shiftStep : 1));
        if (state != previous) onScroll.accept(state);
        return true;
    }
}
