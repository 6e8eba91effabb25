// Stand-in for Create's stock keeper screen (Create can't be had here): the network's stock as a grid of items in
// groups, a search box that filters it, and a click on an item that adds it to the order being put together.
package com.simibubi.create.content.logistics.stockTicker;

import com.simibubi.create.content.logistics.AddressEditBox;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class StockKeeperRequestScreen extends AbstractSimiContainerScreen<StockKeeperRequestMenu> {
    public record CategoryEntry(String name, int group) {}

    private static final int COLUMNS = 9, SLOT = 20;
    StockTickerBlockEntity blockEntity;
    public List<List<BigItemStack>> displayedItems = new ArrayList<>();
    public List<CategoryEntry> categories = new ArrayList<>();
    public final List<BigItemStack> itemsToOrder = new ArrayList<>();
    public EditBox searchBox;
    public AddressEditBox addressBox;
    public boolean refreshSearchNextTick;
    public boolean schematicListMode;
    int windowWidth = 226, windowHeight = 226;
    private int itemScroll;

    public StockKeeperRequestScreen(StockKeeperRequestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        blockEntity = menu.contentHolder;
    }

    @Override
    protected void init() {
        leftPos = (width - windowWidth) / 2;
        topPos = (height - windowHeight) / 2;
        searchBox = addRenderableWidget(new EditBox(font, leftPos + 16, topPos + 18, 120, 12, Component.empty()));
        addressBox = addRenderableWidget(new AddressEditBox(font, leftPos + 16, topPos + windowHeight - 24, 120, 12));
        refreshSearchResults(true);
    }

    /** Reads the network's stock again and lists what the search matches, one group per namespace. */
    public void refreshSearchResults(boolean scrollBackUp) {
        blockEntity.refreshClientStockSnapshot();
        Map<String, List<BigItemStack>> groups = new TreeMap<>();
        String query = searchBox.getValue().toLowerCase(Locale.ROOT);
        for (BigItemStack entry : blockEntity.getLastClientsideStockSnapshotAsSummary().getStacks())
            if (entry.stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query))
                groups.computeIfAbsent(BuiltInRegistries.ITEM.getKey(entry.stack.getItem()).getNamespace(), ignored -> new ArrayList<>()).add(new BigItemStack(entry.stack, entry.count));
        displayedItems = new ArrayList<>();
        categories = new ArrayList<>();
        groups.forEach((name, items) -> {
            categories.add(new CategoryEntry(name, displayedItems.size()));
            displayedItems.add(items);
        });
        if (scrollBackUp) itemScroll = 0;
        clampScrollBar();
    }

    public boolean isSchematicListMode() { return schematicListMode; }

    private void clampScrollBar() {
        int rows = displayedItems.stream().mapToInt(StockKeeperRequestScreen::rows).sum();
        itemScroll = Math.max(0, Math.min(itemScroll, rows - 1));
    }

    private static int rows(List<BigItemStack> group) { return (group.size() + COLUMNS - 1) / COLUMNS; }

    /** The group and index of the grid slot under the point, or -1 and -1. */
    private Couple<Integer> getHoveredSlot(int x, int y) {
        int column = Math.floorDiv(x - leftPos - 16, SLOT), row = Math.floorDiv(y - topPos - 40, SLOT) + itemScroll;
        if (column < 0 || column >= COLUMNS || row < 0) return Couple.create(-1, -1);
        for (int group = 0; group < displayedItems.size(); group++) {
            int rows = rows(displayedItems.get(group));
            if (row < rows) return row * COLUMNS + column < displayedItems.get(group).size() ? Couple.create(group, row * COLUMNS + column) : Couple.create(-1, -1);
            row -= rows;
        }
        return Couple.create(-1, -1);
    }

    @Override
    protected void containerTick() {
        if (refreshSearchNextTick) {
            refreshSearchNextTick = false;
            refreshSearchResults(false);
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        renderForeground(g, mx, my, partial);
    }

    protected void renderForeground(GuiGraphics g, int mx, int my, float partial) {
        int row = -itemScroll;
        for (List<BigItemStack> group : displayedItems) {
            for (int i = 0; i < group.size(); i++) {
                int x = leftPos + 16 + i % COLUMNS * SLOT, y = topPos + 40 + (row + i / COLUMNS) * SLOT;
                g.pose().pushPose();
                g.pose().translate(x, y, 0);
                renderItemEntry(g, 1, group.get(i), mx >= x && my >= y && mx < x + SLOT && my < y + SLOT, false);
                g.pose().popPose();
            }
            row += rows(group);
        }
    }

    private void renderItemEntry(GuiGraphics g, float scale, BigItemStack entry, boolean isStackHovered, boolean isRenderingOrders) {
        if (entry.count > 0) {
            g.renderItem(entry.stack, 1, 1);
            g.drawString(font, String.valueOf(entry.count), 18 - font.width(String.valueOf(entry.count)), 10, 0xFFFFFF, true);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (super.mouseClicked(mx, my, button)) return true;
        Couple<Integer> slot = getHoveredSlot((int) mx, (int) my);
        if (button != 0 || slot.getFirst() < 0) return false;
        // Each left click appends a separate entry of count one in this stub, even for an item
        // already in the order, unlike Create, which raises the count of the matching entry.
        itemsToOrder.add(new BigItemStack(displayedItems.get(slot.getFirst()).get(slot.getSecond()).stack, 1));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        boolean handled = super.keyPressed(key, scan, modifiers);
        if (handled && searchBox.isFocused()) refreshSearchNextTick = true;
        return handled;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        boolean handled = super.charTyped(c, modifiers);
        if (handled && searchBox.isFocused()) refreshSearchNextTick = true;
        return handled;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (super.mouseScrolled(mx, my, dx, dy)) return true;
        itemScroll -= (int) Math.signum(dy);
        clampScrollBar();
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) { return super.mouseDragged(mx, my, button, dx, dy); }
}
