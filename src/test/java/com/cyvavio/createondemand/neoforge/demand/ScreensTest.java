/*
 * Drives the client screens against the test world: the factory gauge screen's mode button, and
 * the stock keeper screen with the mod's demand panel for listing, fabricating and following
 * orders. openStockKeeper opens a menu on the server and a screen on the client. drawn reads text
 * through a recording GuiGraphics, button picks icon buttons by their place among renderables, and
 * click presses one pixel inside a point. type and backspace send keys and then run 12 ticks. The
 * layout constants place the panel's footer buttons, and clickEntry places the item grid's
 * entries.
 */
package com.cyvavio.createondemand.neoforge.demand;

import static com.cyvavio.createondemand.neoforge.demand.TestWorld.GEAR;
import static com.cyvavio.createondemand.neoforge.demand.TestWorld.ORE;
import static com.cyvavio.createondemand.neoforge.demand.TestWorld.PLATE;
import static com.cyvavio.createondemand.neoforge.demand.TestWorld.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvavio.createondemand.demand.DemandEngine;
import com.cyvavio.createondemand.demand.DemandGauge;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlock.PanelSlot;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelScreen;
import com.simibubi.create.content.logistics.stockTicker.StockKeeperRequestMenu;
import com.simibubi.create.content.logistics.stockTicker.StockKeeperRequestScreen;
import com.simibubi.create.foundation.gui.widget.IconButton;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class ScreensTest {
    // Where the demand panel stands on the 480x270 screen: centred, 256x226, its buttons on the footer row.
    static final int PANEL_X = 112, PANEL_Y = 22, FOOTER = PANEL_Y + 226 - 30, CONFIRM = PANEL_X + 256 - 42;
    final Minecraft mc = Minecraft.getInstance();
    @TempDir Path world;
    TestWorld w;
    StockKeeperRequestScreen screen;

    /**
     * The client level is a fresh overworld, so the gauge screen test can place a client-side copy
     * of the panel in it.
     */
    @BeforeEach void start() { w = new TestWorld(world); mc.level = new Level(Level.OVERWORLD); w.ticks(20); }

    /**
     * Screen.controlDown is static, so it is reset here to keep a Ctrl state from leaking into the
     * next test.
     */
    @AfterEach void stop() { w.server.stopServer(); mc.setScreen(null); Screen.controlDown = false; }

    /** Opens the stock keeper as a player does: a menu on the server, the screen on the client. */
    StockKeeperRequestScreen openStockKeeper() {
        w.owner.containerMenu = new StockKeeperRequestMenu(w.ticker);
        mc.setScreen(screen = new StockKeeperRequestScreen(new StockKeeperRequestMenu(w.ticker), new Inventory(), Component.empty()));
        w.ticks(2);
        return screen;
    }

    /** The mod's panel, which its mixin adds to the screen. */
    DemandPanel panel() { return ((DemandClient.Host) (Object) screen).demandPanel(); }

    static List<String> drawn(Screen screen) {
        GuiGraphics g = new GuiGraphics();
        screen.render(g, 0, 0, 0);
        return g.text;
    }

    static IconButton button(Screen screen, int index) { return (IconButton) screen.renderables.stream().filter(IconButton.class::isInstance).toList().get(index); }

    /**
     * Offset by one pixel so the click lands inside a widget whose corner is at x, y.
     */
    static void click(Screen screen, int x, int y) { screen.mouseClicked(x + 1, y + 1, 0); }

    List<String> listed() { return screen.displayedItems.stream().flatMap(List::stream).map(e -> e.stack.getHoverName().getString() + " " + e.count).toList(); }

    /**
     * Entries are spaced 20 pixels apart from 16 pixels in, on the row 40 pixels below the
     * screen's top.
     */
    void clickEntry(int index) { click(screen, screen.getGuiLeft() + 16 + index * 20, screen.getGuiTop() + 40); }

    void type(String text) { text.chars().forEach(c -> screen.charTyped((char) c, 0)); w.ticks(12); }

    void backspace(int times) { for (int i = 0; i < times; i++) screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0); w.ticks(12); }

    @Test
    void theGaugeScreensModeButtonSwitchesTheServersGaugeForItsAdministrator() {
        // A client-side copy of the gear's panel backs the screen; notifyUpdate on the server
        // panel precedes reading it.
        FactoryPanelBlockEntity copy = mc.level.setBlockEntity(new FactoryPanelBlockEntity(w.gear.getPos()));
        w.gear.panelBE().notifyUpdate();
        FactoryPanelBehaviour gauge = copy.panels.get(PanelSlot.TOP_LEFT);
        mc.setScreen(new FactoryPanelScreen(gauge));
        IconButton mode = button(mc.screen, 0);
        assertEquals(List.of(DemandIcons.mode(DemandEngine.Mode.ORDERS), "Accept orders: players can order this gauge's item from a stock keeper"), List.of(mode.icon, mode.getToolTip().get(0).getString()));
        // The icon switches on the client at once, and the server gauge follows one tick later.
        click(mc.screen, mode.getX(), mode.getY());
        assertEquals(DemandIcons.mode(DemandEngine.Mode.STOCK), mode.icon);
        w.ticks(1);
        assertEquals(DemandEngine.Mode.STOCK, ((DemandGauge) w.gear).demandMode());
        // Once another player joins, the same click no longer changes the server gauge.
        w.join(UUID.randomUUID());
        click(mc.screen, mode.getX(), mode.getY());
        w.ticks(1);
        assertEquals(DemandEngine.Mode.STOCK, ((DemandGauge) w.gear).demandMode(), "a player who may not administrate the network");
        // With restocker set, the gauge screen shows no mode button at all.
        copy.restocker = true;
        mc.setScreen(new FactoryPanelScreen(gauge));
        assertTrue(mc.screen.renderables.isEmpty());
    }

    @Test
    void theStockKeeperListsStockAndCraftableItemsInThreeViewsAndOutlinesFinishedOrders() {
        w.packager.insert(new ItemStack(ORE, 5));
        w.packager.insert(new ItemStack(PLATE, 1));
        openStockKeeper();
        // Gear is listed with count 0 because it is only craftable, not stocked.
        assertEquals(List.of("Gear 0", "Plate 1", "Ore 5"), listed());
        // Two plus marks are drawn, one for each craftable entry.
        assertEquals(2, drawn(screen).stream().filter("+"::equals).count());
        IconButton view = button(screen, 0);
        List<String> views = new ArrayList<>();
        // Three clicks cycle the view button through all three views and back to view 0.
        for (int i = 0; i < 3; i++) {
            click(screen, view.getX(), view.getY());
            w.ticks(1);
            views.add(view.getToolTip().get(0).getString() + ": " + listed());
        }
        assertEquals(List.of("Show stock only: [Ore 5, Plate 1]", "Show craftable items only: [Gear 0, Plate 1]", "Show stock and craftable items: [Gear 0, Plate 1, Ore 5]"), views);
        assertEquals(DemandIcons.view(0), view.icon);
        // An order completes while the stock keeper is closed; its product is outlined the next time, once.
        w.request("submit", w.order(id(w.gear), 1));
        w.ticks(20);
        w.packager.insert(new ItemStack(GEAR, 1));
        w.ticks(20);
        GuiGraphics g = new GuiGraphics();
        openStockKeeper().render(g, 0, 0, 0);
        // fill[4] holds the fill colour; the outline for the finished order appears on the first
        // opening only.
        assertTrue(g.fills.stream().anyMatch(fill -> fill[4] == 0xFF90D67D));
        g = new GuiGraphics();
        openStockKeeper().render(g, 0, 0, 0);
        assertFalse(g.fills.stream().anyMatch(fill -> fill[4] == 0xFF90D67D));
    }

    @Test
    void fabricatingShowsWhatToCraftWhatIsMissingAndTheChainsErrors() {
        w.packager.insert(new ItemStack(PLATE, 1));
        openStockKeeper();
        // Entry 1 is the stocked plate: a plain click adds it to the request list without opening
        // the panel.
        clickEntry(1);
        assertTrue(screen.itemsToOrder.size() == 1 && !panel().open(), "a plain click on stocked plates requests them");
        // Entry 0, the gear, opens the fabricate panel, which shows a placeholder until the
        // preview arrives.
        clickEntry(0);
        assertTrue(drawn(screen).contains("Calculating..."));
        w.ticks(2);
        assertTrue(drawn(screen).containsAll(List.of("Fabricate", "Gear", "To craft:", "1 × Gear")), drawn(screen)::toString);
        // Quantity 3: the one stocked plate covers one gear, leaving 2 plate batches whose ore is
        // missing.
        type("3");
        assertTrue(drawn(screen).containsAll(List.of("Missing:", "2 × Ore")), drawn(screen)::toString);
        // Erasing the only digit leaves no quantity, so the panel shows the allowed range.
        backspace(1);
        assertTrue(drawn(screen).contains("Enter a quantity from 1 to 65536"));
        screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        Screen.controlDown = true;
        clickEntry(1);
        assertTrue(panel().open(), "Ctrl+click fabricates what is stocked");
        screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        Screen.controlDown = false;
        // Linking ore to gear forms a cycle, and a second gear producer at 4, 64, 0 is fed by
        // plates.
        w.ore.recipeAddress = "ores";
        w.ore.addConnection(w.gear, 1);
        FactoryPanelBehaviour second = w.gauge(new BlockPos(4, 64, 0), PanelSlot.TOP_LEFT, GEAR, "gears");
        second.addConnection(w.plate, 1);
        w.ticks(40);
        clickEntry(0);
        type("2");
        List<String> text = drawn(screen);
        assertTrue(text.containsAll(List.of("Producer 1 at 2, 64, 0", "The production chain is cyclic:", "→ Gear", "→ Plate", "→ Ore")), text::toString);
        w.ore.targetedBy.clear();
        w.ticks(20);
        // After the cycle is broken, scrolling over the panel moves to the second producer, where
        // 2 gears with 1 plate stocked lack 1 ore.
        screen.mouseScrolled(PANEL_X + 30, PANEL_Y + 80, 0, 1);
        w.ticks(2);
        assertTrue(drawn(screen).containsAll(List.of("Producer 2 at 4, 64, 0", "Missing:", "1 × Ore")), drawn(screen)::toString);
    }

    @Test
    void submittingOpensTheOrdersViewWhereOrdersAreFollowedAndCancelled() {
        w.packager.insert(new ItemStack(ORE, 1));
        openStockKeeper();
        clickEntry(0);
        w.ticks(2);
        // Two clicks on confirm must create one order.
        click(screen, CONFIRM, FOOTER);
        click(screen, CONFIRM, FOOTER);
        w.ticks(2);
        assertEquals(1, w.service().engine.orders.size(), "a double click sends one order");
        assertTrue(drawn(screen).containsAll(List.of("Production orders", "Gear", "Received 0 of 1 (0 sent)", "Order 1 of 1")));
        // The left footer button leaves the orders view, and Enter then submits 2 gears.
        click(screen, PANEL_X + 22, FOOTER);
        clickEntry(0);
        type("2");
        screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        w.ticks(60);
        List<String> text = drawn(screen);
        assertTrue(text.containsAll(List.of("Received 0 of 2 (0 sent)", "Waiting for materials", "Materials are missing", "Order 1 of 2")), text::toString);
        // The button 66 pixels from the panel's right edge pages to the next order, the one
        // submitted first.
        click(screen, PANEL_X + 256 - 66, FOOTER);
        assertTrue(drawn(screen).containsAll(List.of("Received 0 of 1 (0 sent)", "Waiting for output", "Order 2 of 2")));
        // In the orders view the confirm position cancels the shown order; the engine marks it
        // CANCELLED and one order remains listed.
        click(screen, CONFIRM, FOOTER);
        w.ticks(2);
        assertTrue(drawn(screen).containsAll(List.of("Received 0 of 2 (0 sent)", "Order 1 of 1")));
        assertEquals(DemandEngine.State.CANCELLED, w.service().engine.orders.get(0).state);
        // Escape closes the demand panel.
        screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertFalse(panel().open());
    }
}
