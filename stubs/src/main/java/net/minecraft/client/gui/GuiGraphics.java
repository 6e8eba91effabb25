// Stand-in for Minecraft's GuiGraphics (Minecraft can't be had here): renders nothing, but keeps what is drawn
// (text in order, fills, items, tooltips) so that a run can read the screen.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class GuiGraphics {
    public final List<String> text = new ArrayList<>(), tooltips = new ArrayList<>();
    public final List<int[]> fills = new ArrayList<>();
    public final List<ItemStack> items = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() { return pose; }
    public void fill(int x1, int y1, int x2, int y2, int color) { fills.add(new int[] {x1, y1, x2, y2, color}); }
    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {}
    /**
     * Scissor and blit calls do nothing and leave no record, so recorded text is never clipped,
     * unlike Minecraft, which cuts drawing to the scissor box.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {}
    public void disableScissor() {}
    public int drawString(Font font, String line, int x, int y, int color, boolean shadow) { text.add(line); return x + font.width(line); }
    public int drawString(Font font, Component line, int x, int y, int color, boolean shadow) { return drawString(font, line.getString(), x, y, color, shadow); }
    public int drawString(Font font, FormattedCharSequence line, int x, int y, int color, boolean shadow) { return drawString(font, line.text(), x, y, color, shadow); }
    public void renderItem(ItemStack stack, int x, int y) { items.add(stack); }
    public void renderTooltip(Font font, ItemStack stack, int x, int y) { tooltips.add(stack.getHoverName().getString()); }
    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) { lines.forEach(line -> tooltips.add(line.getString())); }
}
