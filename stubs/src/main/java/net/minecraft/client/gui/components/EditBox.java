// Stand-in for Minecraft's EditBox (Minecraft can't be had here): typing with a filter and a maximum length,
// a selection from the highlight position to the cursor, and backspace.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursor, highlight, textColor = 0xE0E0E0;
    private Predicate<String> filter = text -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); this.font = font; }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setTextColor(int color) { textColor = color; }
    public String getValue() { return value; }
    public void setValue(String text) { if (filter.test(text)) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; cursor = highlight = value.length(); } }
    public void setHighlightPos(int position) { highlight = Math.max(0, Math.min(position, value.length())); }

    private void replaceSelection(String text) {
        int from = Math.min(cursor, highlight), to = Math.max(cursor, highlight);
        String next = value.substring(0, from) + text + value.substring(to);
        if (next.length() > maxLength || !filter.test(next)) return;
        value = next;
        cursor = highlight = from + text.length();
    }

    @Override public boolean charTyped(char c, int modifiers) {
        if (!isFocused() || c < ' ') return false;
        replaceSelection(String.valueOf(c));
        return true;
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // Only key 259, GLFW's backspace, is handled; arrows, delete and clipboard shortcuts,
        // which Minecraft's EditBox supports, return false.
        if (!isFocused() || key != 259) return false;
        if (cursor == highlight && cursor > 0) highlight = cursor - 1;
        replaceSelection("");
        return true;
    }

    /**
     * A click only sets focus here; Minecraft's EditBox also moves the cursor.
     */
    @Override public boolean mouseClicked(double mx, double my, int button) {
        boolean inside = isMouseOver(mx, my);
        setFocused(inside);
        return inside;
    }

    @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partial) { g.drawString(font, value, x + 4, y + (height - 8) / 2, textColor, false); }
}
