/*
 * Adds an on-demand panel to Create's stock keeper request screen by injecting into the screen's
 * lifecycle. At the end of init it builds a DemandPanel from the screen's stock ticker block
 * entity and adds two buttons beside the window: one cycles the panel's view and one opens orders.
 * After each search refresh, the displayed item groups are merged into one list, except in
 * schematic list mode or view 1. While the panel reports open, foreground drawing and input go to
 * it and the screen's own handling is cancelled; otherwise a left click on a craftable entry
 * starts fabrication.
 */
package com.cyvavio.createondemand.neoforge.mixin;

import com.cyvavio.createondemand.neoforge.demand.DemandClient;
import com.cyvavio.createondemand.neoforge.demand.DemandIcons;
import com.cyvavio.createondemand.neoforge.demand.DemandPanel;
import com.simibubi.create.content.logistics.AddressEditBox;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.stockTicker.StockKeeperRequestMenu;
import com.simibubi.create.content.logistics.stockTicker.StockKeeperRequestScreen;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import com.simibubi.create.foundation.gui.widget.IconButton;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = StockKeeperRequestScreen.class, remap = false)
public abstract class DemandStockKeeperMixin extends AbstractSimiContainerScreen<StockKeeperRequestMenu> implements DemandClient.Host {
    @Shadow StockTickerBlockEntity blockEntity;
    @Shadow public List<List<BigItemStack>> displayedItems;
    @Shadow public List<StockKeeperRequestScreen.CategoryEntry> categories;
    @Shadow public EditBox searchBox;
    @Shadow public AddressEditBox addressBox;
    @Shadow public boolean refreshSearchNextTick;
    @Shadow int windowWidth;
    /**
     * These bodies never run, because Mixin binds these calls to the target screen's own private
     * methods.
     */
    @Shadow private Couple<Integer> getHoveredSlot(int x, int y) { throw new AssertionError(); }
    @Shadow private void clampScrollBar() { throw new AssertionError(); }
    @Shadow public abstract boolean isSchematicListMode();
    /**
     * Null until the init hook runs, so the tick, render and catalog hooks check for null before
     * using it.
     */
    @Unique private DemandPanel onDemand$panel;
    protected DemandStockKeeperMixin(StockKeeperRequestMenu menu, Inventory inv, Component title) { super(menu, inv, title); }

    /**
     * Lets DemandClient reach this screen's panel through the Host interface; returns null before
     * init.
     */
    @Override public DemandPanel demandPanel() { return onDemand$panel; }

    @Inject(
        method = "init",
        at = @At("TAIL")
    )
    private void onDemand$init(CallbackInfo ci) {
        // The callback sets the screen's refreshSearchNextTick flag, so the panel can ask for
        // search results to be rebuilt on a later tick.
        onDemand$panel = new DemandPanel((Screen) (Object) this, blockEntity, () -> refreshSearchNextTick = true);
        // Placed 3 pixels right of the window's right edge and 18 below its top; the orders button
        // sits 22 pixels lower, at 40.
        IconButton view = new IconButton(getGuiLeft() + windowWidth + 3, getGuiTop() + 18, DemandIcons.view(onDemand$panel.view));
        view.setToolTip(onDemand$panel.viewName());
        // Icon and tooltip are reread after cycling so the button shows the view that is now
        // active.
        view.withCallback(() -> {
            onDemand$panel.cycleView();
            view.setIcon(DemandIcons.view(onDemand$panel.view));
            view.setToolTip(onDemand$panel.viewName());
        });
        addRenderableWidget(view);

        IconButton orders = new IconButton(getGuiLeft() + windowWidth + 3, getGuiTop() + 40, AllIcons.I_SCROLL);
        orders.setToolTip(DemandPanel.text("orders"));
        orders.withCallback(onDemand$panel::showOrders);
        addRenderableWidget(orders);
    }

    @Inject(
        method = "refreshSearchResults",
        at = @At("RETURN")
    )
    private void onDemand$catalog(boolean reset, CallbackInfo ci) {
        // View 1 keeps Create's own grouping; the other views replace it below.
        if (onDemand$panel == null || isSchematicListMode() || onDemand$panel.view == 1) return;
        // combine yields a single group, which is wrapped in a mutable ArrayList because List.of
        // is immutable. For example, three category groups become one list, so categories are
        // cleared to drop headers for groups that no longer exist, and the scroll bar is clamped
        // to the shorter content.
        displayedItems = new ArrayList<>(List.of(onDemand$panel.combine(displayedItems, searchBox.getValue())));
        categories.clear();
        clampScrollBar();
    }

    @Inject(
        method = "containerTick",
        at = @At("TAIL")
    )
    private void onDemand$tick(CallbackInfo ci) {
        if (onDemand$panel != null) onDemand$panel.tick();
    }

    @Inject(
        method = "renderForeground",
        at = @At("HEAD"),
        cancellable = true
    )
    private void onDemand$render(GuiGraphics graphics, int mx, int my, float partial, CallbackInfo ci) {
        // Returning without cancel lets Create draw its normal foreground while the panel is
        // closed.
        if (onDemand$panel == null || !onDemand$panel.open()) return;
        onDemand$panel.render(graphics, mx, my, partial);
        ci.cancel();
    }

    @Inject(
        method = "renderItemEntry",
        at = @At("TAIL")
    )
    private void onDemand$mark(GuiGraphics g, float scale, BigItemStack entry, boolean hovered, boolean order, CallbackInfo ci) {
        // Entries drawn in the order list are skipped. The four fills trace a 1-pixel border on an
        // 18x18 slot: the top row at y 0, the bottom row at y 17, and the side columns at x 0 and
        // x 17 between y 1 and 17. A depth of 211 puts the border above the craftable mark, which
        // is drawn at 210.
        if (!order && onDemand$panel != null && onDemand$panel.highlighted(entry.stack)) {
            g.pose().pushPose();
            g.pose().translate(0.0F, 0.0F, 211.0F);
            int color = 0xFF90D67D;
            g.fill(0, 0, 18, 1, color);
            g.fill(0, 17, 18, 18, color);
            g.fill(0, 1, 1, 17, color);
            g.fill(17, 1, 18, 17, color);
            g.pose().popPose();
        }

        if (!order && onDemand$panel != null && onDemand$panel.craftable(entry.stack)) {
            g.pose().pushPose();
            g.pose().translate(0.0F, 0.0F, 210.0F);
            // An entry with a count of zero has its item drawn here, with a "+" at x 13 to mark it
            // as craftable.
            if (entry.count == 0) g.renderItem(entry.stack, 1, 1);
            g.drawString(font, "+", 13, 0, 0x55BB77, true);
            g.pose().popPose();
        }
    }

    @Inject(
        method = "mouseClicked",
        at = @At("HEAD"),
        cancellable = true
    )
    private void onDemand$click(double mx, double my, int button, CallbackInfoReturnable<Boolean> cir) {
        // While the panel is open it takes every click, and its result becomes the screen's return
        // value.
        if (onDemand$panel.open()) {
            cir.setReturnValue(onDemand$panel.click(mx, my, button));
            return;
        }

        if (button != 0 || isSchematicListMode()) return;

        Couple<Integer> hovered = getHoveredSlot((int) mx, (int) my);
        int group = hovered.getFirst();
        int index = hovered.getSecond();
        // Guards against slot coordinates that are negative or outside the current groups when the
        // cursor is not over an entry.
        if (group < 0 || group >= displayedItems.size() || index < 0 || index >= displayedItems.get(group).size()) return;

        BigItemStack item = displayedItems.get(group).get(index);
        // An entry is fabricated only if it is craftable and either its count is 0 or Control is
        // held. For example, a count of 5 without Control returns here, and Create handles the
        // click as usual.
        if ((item.count != 0 && !Screen.hasControlDown()) || !onDemand$panel.craftable(item.stack)) return;
        // Focus is cleared so later key presses do not go to the search or address box.
        searchBox.setFocused(false);
        addressBox.setFocused(false);
        onDemand$panel.fabricate(item.stack);
        cir.setReturnValue(true);
    }

    @Inject(
        method = "keyPressed",
        at = @At("HEAD"),
        cancellable = true
    )
    private void onDemand$key(int key, int scan, int mods, CallbackInfoReturnable<Boolean> cir) {
        // Key, character, scroll and drag events are consumed the same way while the panel is
        // open; scroll passes only the vertical amount and drag passes no deltas.
        if (onDemand$panel.open()) cir.setReturnValue(onDemand$panel.key(key, scan, mods));
    }

    @Inject(
        method = "charTyped",
        at = @At("HEAD"),
        cancellable = true
    )
    private void onDemand$char(char c, int mods, CallbackInfoReturnable<Boolean> cir) {
        if (onDemand$panel.open()) cir.setReturnValue(onDemand$panel.character(c, mods));
    }

    @Inject(
        method = "mouseScrolled",
        at = @At("HEAD"),
        cancellable = true
    )
    private void onDemand$scroll(double mx, double my, double dx, double dy, CallbackInfoReturnable<Boolean> cir) {
        if (onDemand$panel.open()) cir.setReturnValue(onDemand$panel.scroll(mx, my, dy));
    }

    @Inject(
        method = "mouseDragged",
        at = @At("HEAD"),
        cancellable = true
    )
    private void onDemand$drag(double mx, double my, int button, double dx, double dy, CallbackInfoReturnable<Boolean> cir) {
        if (onDemand$panel.open()) cir.setReturnValue(onDemand$panel.drag(mx, my, button));
    }
}
