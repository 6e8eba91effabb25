// Stand-in for Minecraft's widget base (Minecraft can't be had here): a box that takes clicks while active.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    public boolean active = true;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) { this.x = x; this.y = y; this.width = width; this.height = height; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isMouseOver(double mx, double my) { return active && mx >= x && my >= y && mx < x + width && my < y + height; }
    public void render(GuiGraphics g, int mx, int my, float partial) { renderWidget(g, mx, my, partial); }
    protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {}
    public void onClick(double mx, double my) {}
    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0 || !isMouseOver(mx, my)) return false;
        // No click sound plays here, unlike Minecraft, whose widgets play the button sound before
        // onClick.
        onClick(mx, my);
        return true;
    }
    public boolean keyPressed(int key, int scan, int modifiers) { return false; }
    public boolean charTyped(char c, int modifiers) { return false; }
    public boolean mouseScrolled(double mx, double my, double dx, double dy) { return false; }
}
