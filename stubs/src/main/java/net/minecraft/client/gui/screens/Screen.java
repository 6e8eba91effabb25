// Stand-in for Minecraft's Screen (Minecraft can't be had here): a size, widgets that get the input in order,
// and the modifier keys that the host holds down.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

public abstract class Screen {
    public static boolean controlDown, shiftDown;
    public int width, height;
    public Font font;
    protected Minecraft minecraft;
    public final List<AbstractWidget> renderables = new ArrayList<>();

    /**
     * Modifier state comes from flags that the host sets, not from the keyboard as in Minecraft.
     */
    public static boolean hasControlDown() { return controlDown; }
    public static boolean hasShiftDown() { return shiftDown; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        renderables.clear();
        init();
    }

    protected void init() {}
    public void tick() {}
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { renderables.add(widget); return widget; }
    public void render(GuiGraphics g, int mx, int my, float partial) { for (AbstractWidget widget : renderables) widget.render(g, mx, my, partial); }

    public boolean mouseClicked(double mx, double my, int button) {
        for (AbstractWidget widget : List.copyOf(renderables)) if (widget.mouseClicked(mx, my, button)) return true;
        return false;
    }
    /**
     * Only focused widgets get keys here, and Escape never closes the screen, unlike Minecraft's
     * Screen.
     */
    public boolean keyPressed(int key, int scan, int modifiers) {
        for (AbstractWidget widget : renderables) if (widget.isFocused() && widget.keyPressed(key, scan, modifiers)) return true;
        return false;
    }
    public boolean charTyped(char c, int modifiers) {
        for (AbstractWidget widget : renderables) if (widget.isFocused() && widget.charTyped(c, modifiers)) return true;
        return false;
    }
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        for (AbstractWidget widget : renderables) if (widget.isMouseOver(mx, my) && widget.mouseScrolled(mx, my, dx, dy)) return true;
        return false;
    }
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) { return false; }
}
