/*
 * Client-side overlay for a stock ticker screen that lets the player request an item to be crafted
 * and browse or cancel pending orders. The host screen forwards tick, render, mouse, key and
 * character events. Every request goes out through send, stamped with an action and the ticker's
 * block position, and replies come back through receive. The panel field selects the mode: 0
 * closed, 1 fabricate form, 2 order list. fabricate and showOrders rebuild the widget list from
 * scratch. render also computes the list bounds, scroll limit and thumb geometry that click, drag
 * and scroll read later, so input handling relies on an earlier frame.
 */
package com.cyvavio.createondemand.neoforge.demand;

import com.mojang.blaze3d.systems.RenderSystem;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;
import com.simibubi.create.content.trains.station.NoShadowFontWrapper;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;
import com.simibubi.create.foundation.gui.widget.Label;
import com.simibubi.create.foundation.gui.widget.ScrollInput;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.gui.widget.AbstractSimiWidget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Painel sobreposto ao ecrã do {@code StockTickerBlockEntity}, desenhado com a moldura
 * do horário. Tem dois modos: fabricar um item e consultar as encomendas.
 *
 * <p>Não é um Screen: desenho, input e tick são chamados pelo ecrã anfitrião.
 */
public final class DemandPanel {
    private final Screen host;
    private final StockTickerBlockEntity ticker;
    private final Runnable refresh;

    /**
     * Widgets of the current mode, in creation order; that order drives Tab focus cycling, and
     * render draws icon buttons outside the content clip and everything else inside it.
     */
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /**
     * Last snapshot received for this ticker; the order view and the cancel button both read its
     * Orders list.
     */
    private CompoundTag snapshot = new CompoundTag();
    /**
     * Preview compound accepted by receive; requestPreview empties it so stale materials are not
     * shown while a new reply is pending.
     */
    private CompoundTag preview = new CompoundTag();
    /**
     * Recipe entries from the last snapshot; each is read for Output.Item (an SNBT item string),
     * Location and Id.
     */
    private final List<CompoundTag> catalog = new ArrayList<>();
    /**
     * Catalog entries that produce the item being fabricated, in the order given by
     * producers(ItemStack); producer indexes into this list.
     */
    private List<CompoundTag> producers = List.of();

    private static final AllGuiTextures FRAME = AllGuiTextures.SCHEDULE;
    private static final int INSET = 26;
    private static final int TEXT_COLOR = 0xF2F2F2;
    private static final int TITLE_COLOR = 0x30303A;
    private EditBox quantity;
    private ScrollInput quantityScroll;
    private Label producerLabel;
    private IconButton submit;
    private IconButton delete;
    /**
     * Id of the order drawn in the last frame, so cancel acts on exactly what the player saw.
     */
    private UUID renderedOrder;
    private final List<ItemStack> highlights = new ArrayList<>();
    /**
     * Orders with a cancel request in flight; their delete button stays disabled until receive
     * prunes them or an error clears the set.
     */
    private final Set<UUID> deleting = new HashSet<>();
    private int panel;
    private int producer;
    private int age;
    private int scroll;
    private int x;
    private int y;
    private int h;
    /**
     * Position counted back from the newest order: 0 is the last entry of Orders. selectedOrder
     * clamps it.
     */
    private int orderSelection;

    /**
     * Quantity whose preview was accepted; 0 means no valid preview, which also makes tick request
     * a new one.
     */
    private int previewQuantity;
    private int listTop;
    private int listBottom;
    private int maxScroll;
    private int scrollThumbTop;
    private int scrollThumbHeight;
    /**
     * Offset of the cursor inside the scrollbar thumb while dragging, or -1 when no drag is
     * active.
     */
    private int scrollGrab = -1;
    private UUID previewRoot;

    private record ContentRow(Component label, ItemStack item) {
        ContentRow(Component label) {
            this(label, ItemStack.EMPTY);
        }
    }

    private String error = "";
    /**
     * List filter used by combine: 0 shows stock and craftable outputs, 1 stock only, 2 craftable
     * outputs only, with counts taken from the stock summary.
     */
    public int view;
    private final Minecraft mc = Minecraft.getInstance();

    public DemandPanel(Screen host, StockTickerBlockEntity ticker, Runnable refresh) {
        this.host = host;
        this.ticker = ticker;
        this.refresh = refresh;
        // Asks the server for an initial snapshot; the reply arrives through receive.
        send("open", new CompoundTag());
    }

    public static Component text(String key, Object... values) {
        return Component.translatable("gui.create_on_demand.demand." + key, values);
    }

    public boolean open() {
        return panel != 0;
    }

    public void tick() {
        // Refreshes the catalog every 40 ticks so producer lists stay current while the panel is
        // open.
        if ((++age) % 40 == 0)
            send("catalog", new CompoundTag());
        for (AbstractWidget widget : widgets)
            if (widget instanceof AbstractSimiWidget simi)
                simi.tick();
        // Debounces typing: EditBox edits never send a request themselves, so every 10 ticks a
        // changed quantity triggers a preview. For example, typing "12" over a preview for 1 sends
        // one on the next multiple of 10, and it is re-sent every 10 ticks until a matching reply
        // sets previewQuantity.
        if (panel == 1 && quantity != null && age % 10 == 0
            && previewQuantity != amount())
            requestPreview();
    }

    public void receive(CompoundTag tag) {
        // Replies for other tickers are dropped before any state is touched.
        if (tag.getLong("Pos") != ticker.getBlockPos().asLong())
            return;
        snapshot = tag;
        catalog.clear();
        for (Tag v : tag.getList("Catalog", CompoundTag.TAG_COMPOUND))
            catalog.add((CompoundTag) v);
        highlights.clear();
        for (Tag value : tag.getList("Highlights", CompoundTag.TAG_COMPOUND))
            highlights.add(stack(((CompoundTag) value).getString("Item")));
        Set<UUID> activeOrders = new HashSet<>();
        for (Tag value : tag.getList("Orders", CompoundTag.TAG_COMPOUND))
            activeOrders.add(((CompoundTag) value).getUUID("Id"));
        // Forgets cancel requests for orders no longer listed; an error clears all of them so the
        // delete button becomes usable again.
        deleting.retainAll(activeOrders);
        if (tag.contains("Error"))
            deleting.clear();
        refresh.run();
        // Accepts a preview only if it matches the current quantity and the selected producer;
        // replies left over from earlier typing or an earlier producer choice are ignored.
        if (tag.contains("Preview") && panel == 1 && tag.getInt("Quantity") == amount()
            && !producers.isEmpty()
            && tag.getUUID("Root").equals(producers.get(producer).getUUID("Id"))) {
            preview = tag.getCompound("Preview");
            previewQuantity = amount();
            previewRoot = tag.getUUID("Root");
        }
        // A successful submission switches to the order list.
        if (tag.getBoolean("Accepted"))
            showOrders();
        // Set after showOrders, which clears error, so a message in the same reply survives the
        // switch.
        if (tag.contains("Error"))
            error = tag.getString("Error");
    }

    /**
     * Parses an SNBT item string; any parse or lookup failure yields an empty stack, which callers
     * treat as absent.
     */
    public ItemStack stack(String encoded) {
        try {
            return ItemStack.parseOptional(mc.level.registryAccess(), TagParser.parseTag(encoded));
        } catch (Exception ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Catalog entries whose output is the same item with the same components. They are sorted by
     * Location followed by Id so the producer index points to the same entry between refreshes.
     */
    public List<CompoundTag> producers(ItemStack item) {
        return catalog.stream().filter(t -> ItemStack.isSameItemSameComponents(
            stack(t.getCompound("Output").getString("Item")), item))
            .sorted(Comparator.comparing(t -> t.getString("Location")
                + t.getUUID("Id"))).toList();
    }

    public boolean highlighted(ItemStack item) {
        return highlights.stream().anyMatch(stack -> ItemStack.isSameItemSameComponents(stack, item));
    }

    public boolean craftable(ItemStack item) {
        return !producers(item).isEmpty();
    }

    /**
     * Builds the item list shown by the host. Stock groups are flattened first and deduplicated,
     * first entry wins. Catalog outputs matching the query are then appended with count 0 unless
     * already present. Note that the query filters only catalog outputs here.
     */
    public List<BigItemStack> combine(List<List<BigItemStack>> source, String query) {
        List<BigItemStack> result = new ArrayList<>();
        if (view != 2) {
            for (List<BigItemStack> group : source)
                for (BigItemStack entry : group)
                    if (result.stream().noneMatch(e -> ItemStack.isSameItemSameComponents(e.stack, entry.stack)))
                        result.add(entry);
        }
        if (view != 1) {
            for (CompoundTag recipe : catalog) {
                ItemStack item = stack(recipe.getCompound("Output").getString("Item"));
                if (!item.isEmpty() && matches(item, query)
                    && result.stream().noneMatch(e -> ItemStack.isSameItemSameComponents(e.stack, item)))
                    result.add(new BigItemStack(item, 0));
            }
        }
        // In craftable-only mode counts are filled from the ticker's client-side stock summary, or
        // 0 when none has arrived yet.
        if (view == 2)
            for (BigItemStack entry : result)
                entry.count = ticker.getLastClientsideStockSnapshotAsSummary() == null
                    ? 0 : ticker.getLastClientsideStockSnapshotAsSummary().getCountOf(entry.stack);
        // Craftable items sort first, since false orders before true for !craftable, then by
        // display name ignoring case.
        result.sort(Comparator.comparing((BigItemStack e) -> !craftable(e.stack))
            .thenComparing(e -> e.stack.getHoverName().getString(), String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    private static boolean matches(ItemStack item, String query) {
        String q = query.toLowerCase(Locale.ROOT);
        if (q.startsWith("@"))
            return BuiltInRegistries.ITEM.getKey(item.getItem()).getNamespace().contains(q.substring(1));
        if (q.startsWith("#"))
            return item.getTags().anyMatch(t -> t.location().toString().contains(q.substring(1)));
        return item.getHoverName().getString().toLowerCase(Locale.ROOT).contains(q)
            || BuiltInRegistries.ITEM.getKey(item.getItem()).getPath().contains(q);
    }

    public void cycleView() {
        // Cycles 0 → 1 → 2 → 0.
        view = (view + 1) % 3;
        refresh.run();
    }

    public Component viewName() {
        return text("view." + view);
    }

    /**
     * Opens the fabricate form for an item. It does nothing when no catalog entry produces the
     * item, so producer is always a valid index once panel is 1.
     */
    public void fabricate(ItemStack item) {
        producers = producers(item);
        if (producers.isEmpty())
            return;
        panel = 1;
        producer = 0;
        scroll = 0;
        error = "";
        previewQuantity = 0;
        previewRoot = null;
        geometry();
        widgets.clear();
        quantity = new EditBox(new NoShadowFontWrapper(mc.font), x + 142, y + 52, 88, 18, text("quantity"));
        // At most five digits, digits only; amount() further limits the value to 1..65536, so
        // "99999" is typed but treated as invalid.
        quantity.setMaxLength(5);
        quantity.setFilter(s -> s.isEmpty() || s.matches("[0-9]+"));
        quantity.setValue("1");
        quantity.setTextColor(TEXT_COLOR);
        quantity.setFocused(true);
        quantity.setHighlightPos(0);
        widgets.add(quantity);
        // Scroll input laid over the edit box; its callback writes the number back into the text,
        // and tick then notices the change and requests a preview.
        quantityScroll = new ScrollInput(quantity.getX(), quantity.getY(),
            quantity.getWidth(), quantity.getHeight())
            .withRange(1, 65537).withShiftStep(16).setState(1)
            .titled(text("quantity").copy())
            .calling(value -> quantity.setValue(Integer.toString(value)));
        widgets.add(quantityScroll);
        producerLabel = null;
        // The producer selector appears only when more than one recipe yields the item.
        if (producers.size() > 1) {
            List<Component> options = new ArrayList<>();
            for (int i = 0; i < producers.size(); i++)
                options.add(text("producer_option", i + 1, producers.get(i).getString("Location")));
            producerLabel = new Label(x + INSET, y + 81, Component.empty()).colored(TEXT_COLOR);
            ScrollInput selector = new SelectionScrollInput(x + INSET - 2, y + 77, contentWidth() + 4, 18)
                .forOptions(options)
                .titled(text("producer_select").copy())
                .writingTo(producerLabel)
                .setState(0)
                .calling(value -> {
                    // A producer change resets scroll and previewQuantity and asks for a fresh
                    // preview at once.
                    producer = value;
                    scroll = 0;
                    previewQuantity = 0;
                    requestPreview();
                });
            widgets.add(selector);
            widgets.add(producerLabel);
        }
        button(x + 22, footerY(), AllIcons.I_CONFIG_BACK, "back", this::close);
        submit = button(x + FRAME.getWidth() - 42, footerY(), AllIcons.I_CONFIRM,
            "submit", () -> {
                // Submission needs a matching, error-free preview. Resetting previewQuantity
                // afterwards makes ready() false, so a second submit needs a new preview first.
                if (!ready())
                    return;
                send("submit", selection());
                previewQuantity = 0;
                submit.active = false;
            });
        // Initial preview for the default quantity of 1.
        requestPreview();
    }

    /**
     * Switches to the order list; orderSelection is kept, so the previously viewed order stays
     * selected.
     */
    public void showOrders() {
        panel = 2;
        error = "";
        scroll = 0;
        geometry();
        widgets.clear();
        button(x + 22, footerY(), AllIcons.I_CONFIG_BACK, "back", this::close);
        button(x + FRAME.getWidth() - 90, footerY(), AllIcons.I_CONFIG_PREV,
            "previous", () -> {
                orderSelection = Math.max(0, orderSelection - 1);
                scroll = 0;
            });
        button(x + FRAME.getWidth() - 66, footerY(), AllIcons.I_CONFIG_NEXT,
            "next", () -> {
                // No upper bound here; selectedOrder clamps the value on the next render.
                orderSelection++;
                scroll = 0;
            });
        delete = button(x + FRAME.getWidth() - 42, footerY(), AllIcons.I_TRASH, "cancel", () -> {
            // Uses the order shown in the last frame, and skips if a cancel is already pending or
            // the order is gone from the latest snapshot.
            UUID id = renderedOrder;
            if (id == null || deleting.contains(id))
                return;
            boolean present = false;
            for (Tag value : snapshot.getList("Orders", CompoundTag.TAG_COMPOUND))
                if (((CompoundTag) value).getUUID("Id").equals(id))
                    present = true;
            if (!present)
                return;
            deleting.add(id);
            delete.active = false;
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Order", id);
            send("cancel", tag);
        });
    }

    /**
     * Returns null when there are no orders. For example, with 3 orders a selection of 0 reads
     * index 2 (newest), and a selection of 5 is clamped to 2 and reads index 0.
     */
    private CompoundTag selectedOrder() {
        ListTag orders = snapshot.getList("Orders", CompoundTag.TAG_COMPOUND);
        if (orders.isEmpty())
            return null;
        orderSelection = Math.min(orderSelection, orders.size() - 1);
        return orders.getCompound(orders.size() - 1 - orderSelection);
    }

    /**
     * Leaves snapshot, catalog and producers intact, so reopening only rebuilds widgets.
     */
    private void close() {
        panel = 0;
        widgets.clear();
        quantity = null;
        quantityScroll = null;
        producerLabel = null;
        error = "";
    }

    private void geometry() {
        // The height is capped at 16 pixels less than the screen and the frame is centred. For
        // example, on a 200-pixel-high screen h is at most 184.
        h = Math.min(FRAME.getHeight(), host.height - 16);
        x = (host.width - FRAME.getWidth()) / 2;
        y = (host.height - h) / 2;
    }

    private int contentWidth() {
        return FRAME.getWidth() - INSET * 2;
    }

    private int footerY() {
        return y + h - 30;
    }

    private IconButton button(int bx, int by, AllIcons icon, String label, Runnable action) {
        IconButton button = new IconButton(bx, by, icon);
        button.setToolTip(text(label));
        button.withCallback(action);
        widgets.add(button);
        return button;
    }

    /**
     * Returns 0 for empty, non-numeric or out-of-range text; every caller treats 0 as an invalid
     * quantity.
     */
    private int amount() {
        try {
            int value = Integer.parseInt(quantity.getValue());
            return value >= 1 && value <= 65536 ? value : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private CompoundTag selection() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Root", producers.get(producer).getUUID("Id"));
        tag.putInt("Quantity", amount());
        return tag;
    }

    private void requestPreview() {
        // Skips invalid quantities. Clearing preview and previewRoot makes render show
        // "calculating" and keeps ready() false until the reply lands.
        if (producers.isEmpty() || amount() < 1)
            return;
        preview = new CompoundTag();
        previewRoot = null;
        scroll = 0;
        send("preview", selection());
    }

    private boolean ready() {
        // Enables submit only when the accepted preview is for this exact quantity and producer
        // and reports no error.
        return amount() > 0 && amount() == previewQuantity && previewRoot != null
            && previewRoot.equals(producers.get(producer).getUUID("Id"))
            && preview.getString("Error").isEmpty();
    }

    private void send(String action, CompoundTag tag) {
        // Writes into the caller's tag, so each call site passes a fresh compound.
        tag.putString("Action", action);
        tag.putLong("Pos", ticker.getBlockPos().asLong());
        DemandNetwork.send(tag);
    }

    /**
     * Draws a 16-pixel header and a 36-pixel footer from the texture, with the body between them.
     * Since h never exceeds the texture height, the loop draws at most one body slice, cropped on
     * short screens so the header and footer stay intact.
     */
    private void renderFrame(GuiGraphics g) {
        int header = 16;
        int footer = 36;
        int body = FRAME.getHeight() - header - footer;
        g.blit(FRAME.location, x, y, FRAME.getStartX(), FRAME.getStartY(),
            FRAME.getWidth(), header);
        for (int row = header; row < h - footer; row += body) {
            int slice = Math.min(body, h - footer - row);
            g.blit(FRAME.location, x, y + row, FRAME.getStartX(), FRAME.getStartY() + header,
                FRAME.getWidth(), slice);
        }
        g.blit(FRAME.location, x, y + h - footer, FRAME.getStartX(),
            FRAME.getStartY() + FRAME.getHeight() - footer, FRAME.getWidth(), footer);
    }

    public void render(GuiGraphics g, int mx, int my, float partial) {
        if (!open())
            return;
        g.pose().pushPose();
        // Lifts the panel to depth 400 so it draws above the host screen's items, then dims the
        // whole screen.
        g.pose().translate(0, 0, 400);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        g.fill(0, 0, host.width, host.height, 0xB0000000);
        renderFrame(g);
        Component title = text(panel == 1 ? "title" : "orders");
        g.drawString(mc.font, title,
            x + (FRAME.getWidth() - mc.font.width(title)) / 2, y + 4,
            TITLE_COLOR, false);
        List<ContentRow> lines = new ArrayList<>();
        boolean hasMaterials = false;
        ItemStack product = ItemStack.EMPTY;
        int contentTop;
        if (panel == 1) {
            CompoundTag recipe = producers.get(producer);
            product = stack(recipe.getCompound("Output").getString("Item"));
            g.drawString(mc.font, text("quantity"), x + INSET, y + 57, TEXT_COLOR, false);
            // Content starts lower when the producer selector occupies the row below the quantity.
            contentTop = producers.size() > 1 ? y + 106 : y + 84;
            if (amount() == 0)
                lines.add(new ContentRow(text("quantity_range")));
            else if (previewRoot == null || previewQuantity != amount())
                lines.add(new ContentRow(text("calculating")));
            else {
                ListTag missing = preview.getList("Missing", CompoundTag.TAG_COMPOUND);
                // Missing materials take precedence; the craft list is shown only when nothing is
                // missing.
                ListTag materials = missing.isEmpty() ? preview.getList("ToCraft", CompoundTag.TAG_COMPOUND) : missing;
                if (!materials.isEmpty()) {
                    hasMaterials = true;
                    lines.add(new ContentRow(text(missing.isEmpty() ? "to_craft" : "missing")));
                    for (Tag v : materials) {
                        CompoundTag material = (CompoundTag) v;
                        ItemStack item = stack(material.getString("Item"));
                        lines.add(new ContentRow(
                            Component.literal(material.getInt("Count") + " × ").append(item.getHoverName()),
                            item));
                    }
                }
                // A preview error adds its message, followed by the items listed in Cycle.
                if (!preview.getString("Error").isEmpty()) {
                    lines.add(new ContentRow(text("error." + preview.getString("Error"))));
                    for (Tag v : preview.getList("Cycle", CompoundTag.TAG_COMPOUND))
                        lines.add(new ContentRow(Component.literal("→ ")
                            .append(stack(((CompoundTag) v).getString("Item")).getHoverName())));
                }
            }
            // Re-evaluated every frame so the button follows typing and incoming previews.
            submit.active = ready();
            if (producerLabel != null)
                producerLabel.setTextAndTrim(
                    text("producer_option", producer + 1, recipe.getString("Location")),
                    false, contentWidth());
        } else {
            contentTop = y + 57;
            CompoundTag order = selectedOrder();
            renderedOrder = order == null ? null : order.getUUID("Id");
            // The delete button is active only for a shown order with no pending cancel.
            delete.active = renderedOrder != null && !deleting.contains(renderedOrder);
            if (order == null)
                lines.add(new ContentRow(text("no_orders")));
            else {
                // The product icon comes from the graph entry whose Id equals the order's Root.
                for (Tag v : order.getList("Graph", CompoundTag.TAG_COMPOUND)) {
                    CompoundTag recipe = (CompoundTag) v;
                    if (recipe.getUUID("Id").equals(order.getUUID("Root")))
                        product = stack(recipe.getCompound("Output").getString("Item"));
                }
                lines.add(new ContentRow(text("progress", order.getInt("Received"),
                    order.getInt("Quantity"), order.getInt("Sent"))));
                lines.add(new ContentRow(text("state." + order.getString("State").toLowerCase(Locale.ROOT))));
                if (!order.getString("Reason").isEmpty())
                    lines.add(new ContentRow(text("reason." + order.getString("Reason"))));
                lines.add(new ContentRow(text("order_number", orderSelection + 1, snapshot.getList("Orders", CompoundTag.TAG_COMPOUND).size())));
            }
        }
        // Clips content to the frame interior. The footer icon buttons sit below this clip, so
        // they are drawn after disableScissor.
        g.enableScissor(x + INSET - 2, y + 22, x + FRAME.getWidth() - INSET + 2,
            y + h - 40);
        if (hasMaterials)
            g.fill(x + INSET, contentTop - 7, scrollbarX() - 4, contentTop - 6,
                0x20D0D0D0);
        if (!product.isEmpty()) {
            g.renderItem(product, x + INSET, y + 28);
            g.drawString(mc.font, mc.font.plainSubstrByWidth(product.getHoverName().getString(),
                contentWidth() - 22), x + INSET + 22, y + 32, TEXT_COLOR, false);
        }
        // The request error is appended as a row so it scrolls with the rest of the content.
        if (!error.isEmpty())
            lines.add(new ContentRow(text("request_error", text("error." + error))));
        ItemStack hoveredMaterial = renderContent(g, lines, contentTop, y + h - 40, mx, my);
        for (AbstractWidget widget : widgets)
            if (!(widget instanceof IconButton))
                widget.render(g, mx, my, partial);
        g.disableScissor();
        for (AbstractWidget widget : widgets)
            if (widget instanceof IconButton)
                widget.render(g, mx, my, partial);
        // Tooltips are drawn after the clip is removed so they can extend past the frame.
        if (!hoveredMaterial.isEmpty())
            g.renderTooltip(mc.font, hoveredMaterial, mx, my);
        for (AbstractWidget widget : widgets)
            if (widget instanceof AbstractSimiWidget simi && widget.isMouseOver(mx, my)
                    && !simi.getToolTip().isEmpty())
                g.renderComponentTooltip(mc.font, simi.getToolTip(), mx, my);
        g.pose().popPose();
    }

    /**
     * Lays out rows and draws the visible ones. A text row is 11 pixels per wrapped line; an item
     * row loses 22 pixels of text width for the icon and is max(22, lines × 11 + 6) high, so a
     * two-line item row is 28. It stores listTop, listBottom and maxScroll for the input handlers
     * and clamps scroll to the new range.
     */
    private ItemStack renderContent(GuiGraphics g, List<ContentRow> rows, int top, int bottom,
                                    int mx, int my) {
        listTop = top;
        listBottom = Math.max(top, bottom);
        int viewport = listBottom - listTop;
        int left = x + INSET;
        int right = scrollbarX() - 4;
        List<List<FormattedCharSequence>> labels = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        int total = 0;
        for (ContentRow row : rows) {
            boolean material = !row.item().isEmpty();
            List<FormattedCharSequence> wrapped = mc.font.split(row.label(),
                Math.max(1, right - left - (material ? 22 : 0)));
            int height = Math.max(material ? 22 : 11, wrapped.size() * 11 + (material ? 6 : 0));
            labels.add(wrapped);
            heights.add(height);
            total += height;
        }
        maxScroll = Math.max(0, total - viewport);
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        // A zero-height viewport draws nothing and leaves the thumb geometry from earlier frames
        // unchanged.
        if (viewport == 0)
            return ItemStack.EMPTY;
        ItemStack hovered = ItemStack.EMPTY;
        g.enableScissor(left, listTop, right, listBottom);
        int rowY = listTop - scroll;
        for (int i = 0; i < rows.size(); i++) {
            ContentRow row = rows.get(i);
            int height = heights.get(i);
            // Only rows that overlap the viewport are drawn.
            if (rowY + height > listTop && rowY < listBottom) {
                boolean material = !row.item().isEmpty();
                int textX = left + (material ? 22 : 0);
                // Centres the wrapped text block vertically within the row height.
                int textY = rowY + (height - (labels.get(i).size() - 1) * 11
                    - mc.font.lineHeight) / 2 + 1;
                if (material) {
                    g.renderItem(row.item(), left, rowY + (height - 16) / 2);
                    // The hover test is limited to the visible part of the row, so a row half
                    // scrolled out is not hovered outside the list.
                    if (mx >= left && mx < right
                        && my >= Math.max(rowY, listTop)
                        && my < Math.min(rowY + height, listBottom))
                        hovered = row.item();
                }
                for (int line = 0; line < labels.get(i).size(); line++)
                    g.drawString(mc.font, labels.get(i).get(line), textX,
                        textY + line * 11, TEXT_COLOR, false);
                // Draws a separator only between two consecutive item rows.
                if (material && i + 1 < rows.size() && !rows.get(i + 1).item().isEmpty())
                    g.fill(left, rowY + height - 1, right, rowY + height, 0x40D0D0D0);
            }
            rowY += height;
        }
        g.disableScissor();
        if (maxScroll > 0) {
            // The thumb is proportional to the visible fraction, at least 8 pixels. For example, a
            // viewport of 100 and a total of 250 give a 40-pixel thumb and a maxScroll of 150;
            // scroll 75 places the thumb 75 × 60 / 150 = 30 pixels below listTop.
            scrollThumbHeight = Math.min(viewport, Math.max(8, viewport * viewport / total));
            scrollThumbTop = listTop
                + (int) ((long) scroll * (viewport - scrollThumbHeight) / maxScroll);
            g.fill(scrollbarX(), listTop, scrollbarX() + 4, listBottom, 0x30303030);
            g.fill(scrollbarX(), scrollThumbTop, scrollbarX() + 4,
                scrollThumbTop + scrollThumbHeight, 0xFFAFAFAF);
        }
        return hovered;
    }

    private int scrollbarX() {
        return x + FRAME.getWidth() - INSET - 4;
    }

    private void scrollTo(double mouseY) {
        // Inverse of the thumb placement; subtracting scrollGrab keeps the grabbed point under the
        // cursor. With travel 60 and maxScroll 150, a thumb top 30 pixels down maps back to scroll
        // 75.
        int travel = listBottom - listTop - scrollThumbHeight;
        if (travel > 0)
            scroll = (int) Math.max(0, Math.min(maxScroll,
                (mouseY - listTop - scrollGrab) * maxScroll / travel));
    }

    public boolean drag(double mx, double my, int button) {
        // Scrolls only while a thumb grab from click is active; the return value is always true,
        // so the host treats the drag as handled.
        if (button == 0 && scrollGrab >= 0 && maxScroll > 0)
            scrollTo(my);
        return true;
    }

    public boolean click(double mx, double my, int button) {
        // Any click ends a previous grab. Hits on a strip 2 pixels wider than the bar on each side
        // start one: inside the thumb the offset is kept, elsewhere the thumb centres on the
        // cursor and jumps there.
        scrollGrab = -1;
        if (button == 0 && maxScroll > 0 && mx >= scrollbarX() - 2 && mx < scrollbarX() + 6
            && my >= listTop && my < listBottom) {
            scrollGrab = my >= scrollThumbTop && my < scrollThumbTop + scrollThumbHeight
                ? (int) my - scrollThumbTop : scrollThumbHeight / 2;
            scrollTo(my);
            return true;
        }
        for (AbstractWidget widget : widgets)
            if (widget.mouseClicked(mx, my, button)) {
                // The clicked widget takes focus and all others lose it, so key and character
                // input reach only that widget.
                for (AbstractWidget other : widgets)
                    other.setFocused(other == widget);
                return true;
            }
        // Clicks are consumed even when nothing is hit, so they never reach the host screen
        // underneath.
        return true;
    }

    public boolean key(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            close();
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER && panel == 1 && ready()) {
            // Enter presses submit by simulating a click just inside its corner, which runs the
            // same callback as a mouse press.
            submit.mouseClicked(submit.getX() + 1, submit.getY() + 1, 0);
            return true;
        }
        if (key == GLFW.GLFW_KEY_TAB && !widgets.isEmpty()) {
            int focused = -1;
            for (int i = 0; i < widgets.size(); i++)
                if (widgets.get(i).isFocused())
                    focused = i;
            // floorMod wraps in both directions; with nothing focused (-1), Tab picks the first
            // widget and Shift+Tab picks the last.
            int next = Math.floorMod(focused + (Screen.hasShiftDown() ? -1 : 1), widgets.size());
            for (int i = 0; i < widgets.size(); i++)
                widgets.get(i).setFocused(i == next);
            return true;
        }
        for (AbstractWidget widget : widgets)
            if (widget.isFocused() && widget.keyPressed(key, scan, modifiers))
                return true;
        return true;
    }

    /**
     * Typed characters go to every focused widget; the panel consumes them even if none is
     * focused.
     */
    public boolean character(char c, int mods) {
        for (AbstractWidget widget : widgets)
            if (widget.isFocused())
                widget.charTyped(c, mods);
        return true;
    }

    public boolean scroll(double mx, double my, double delta) {
        if (quantityScroll != null && panel == 1 && quantityScroll.isMouseOver(mx, my)) {
            // Syncs the scroll input from the typed value first, so scrolling steps from what the
            // player sees rather than from a stale state.
            quantityScroll.setState(Math.max(1, amount()));
            quantityScroll.mouseScrolled(mx, my, 0, delta);
            return true;
        }
        for (AbstractWidget widget : widgets)
            if (widget instanceof SelectionScrollInput && widget.isMouseOver(mx, my)) {
                widget.mouseScrolled(mx, my, 0, delta);
                return true;
            }
        // The list scrolls 22 pixels per notch, with positive delta moving up, and only while the
        // cursor is over the content area.
        if (delta != 0 && mx >= x + INSET && mx < x + FRAME.getWidth() - INSET
            && my >= listTop && my < listBottom)
            scroll = Math.max(0, Math.min(maxScroll, scroll + (delta > 0 ? -22 : 22)));
        return true;
    }
}
