/*
 * Keeps a per-server, world-saved registry of demand gauges and the production orders built on
 * them, and acts as the port through which DemandEngine reaches the world. Gauges announce their
 * dimension, position and slot through register. Every twentieth server tick, tick resolves those
 * locations into live gauges and recipes, runs the engine, and turns completed orders into
 * per-player unseen notices. dispatch turns one recipe into packager requests on each input
 * network, stock reads network summaries, and arrival routes delivered items back to the engine by
 * matching their promise queue. Stock ticker menus read catalog, order and preview data as NBT,
 * gated by access, while save and load round-trip the whole state.
 */
package com.cyvavio.createondemand.neoforge.demand;

import com.google.common.collect.Multimap;
import com.cyvavio.createondemand.demand.DemandEngine;
import com.cyvavio.createondemand.demand.DemandGauge;
import com.simibubi.create.AllMenuTypes;
import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlock;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelConnection;
import com.simibubi.create.content.logistics.packager.IdentifiedInventory;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;
import com.simibubi.create.content.logistics.packagerLink.RequestPromise;
import com.simibubi.create.content.logistics.packagerLink.RequestPromiseQueue;
import com.simibubi.create.content.logistics.stockTicker.PackageOrder;
import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;
import com.simibubi.create.foundation.gui.menu.MenuBase;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.IOUtilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.LoggerFactory;

/**
 * Extends SavedData so the overworld data storage persists it under NAME, and implements the
 * engine's port so DemandEngine reads recipes and stock and requests dispatches through this
 * object.
 */
public final class DemandService extends SavedData implements DemandEngine.Port {
    /**
     * Data storage key and file stem: the file lives at data/NAME.dat under the world root, the
     * path that importPreviousOrders checks and checkpoint writes.
     */
    private static final String NAME = "create_on_demand_orders";
    /**
     * One instance per server, keyed weakly by the server object; stop removes the entry
     * explicitly.
     */
    private static final Map<MinecraftServer, DemandService> ACTIVE = new WeakHashMap<>();

    /**
     * Built with this instance as its port, so every engine callback reads and writes the maps
     * below.
     */
    public final DemandEngine engine = new DemandEngine(this);
    /**
     * Assigned by get, not by load or the constructor, so methods that reach levels or registry
     * access need an instance obtained through get.
     */
    private MinecraftServer server;
    /**
     * Gauge id to saved location; insertion order is kept, so refresh and save walk gauges in
     * registration order.
     */
    private final Map<UUID, Ref> refs = new LinkedHashMap<>();
    /**
     * Recipes built from gauges. A gauge whose chunk is unloaded keeps its last recipe, because
     * refresh removes entries only for gauges it could read or has marked invalid.
     */
    private final Map<UUID, DemandEngine.Recipe> recipes = new LinkedHashMap<>();
    /**
     * Rebuilt on each refresh: gauges whose block entity was reachable, is active and still
     * carries the same demand id.
     */
    private final Map<UUID, FactoryPanelBehaviour> loaded = new HashMap<>();
    /**
     * Ids whose location holds no matching active gauge, or whose input connections lead to an
     * unusable source; rebuilt on each refresh.
     */
    private final Set<UUID> invalid = new HashSet<>();
    /**
     * Cache from item keys to one-item stacks, filled by key and by parsing in stack. It is not
     * saved, so after a load, keys are parsed back from their encoded text.
     */
    private final Map<DemandEngine.Key, ItemStack> stacks = new HashMap<>();
    /**
     * Server tick of each gauge's last successful dispatch. It lives in memory only, and a missing
     * entry counts as long ago.
     */
    private final Map<UUID, Long> lastDispatch = new HashMap<>();
    /**
     * Per owner, the outputs of completed orders not yet shown to that player. It is saved under
     * Unseen and drained per network by openSession.
     */
    private final Map<UUID, Set<DemandEngine.Key>> unseen = new LinkedHashMap<>();
    /**
     * Per player, the menu that was open at openSession and the highlights chosen then. tick
     * prunes the entry once the player is gone or the menu changes.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    /**
     * Returns the cached instance, or gets it from the overworld data storage, which loads a save
     * or falls back to importPreviousOrders. The server field is set only here, after
     * construction.
     */
    public static DemandService get(MinecraftServer server) {
        DemandService data = ACTIVE.get(server);
        if (data == null) {
            data = server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(() -> importPreviousOrders(server), DemandService::load, DataFixTypes.LEVEL), NAME);
            data.server = server;
            ACTIVE.put(server, data);
        }
        return data;
    }

    /**
     * Factory used when the data storage has no saved entry. It returns an empty instance if this
     * mod's own file already exists or the older file is absent. Otherwise it reads the older
     * compressed envelope and loads its data compound with the same loader.
     */
    private static DemandService importPreviousOrders(MinecraftServer server) {
        Path directory = server.getWorldPath(LevelResource.ROOT).resolve("data");
        Path previous = directory.resolve("larger_recipe_gauge_orders.dat");
        if (Files.exists(directory.resolve(NAME + ".dat")) || !Files.isRegularFile(previous)) return new DemandService();
        try {
            CompoundTag envelope = NbtIo.readCompressed(previous, NbtAccounter.unlimitedHeap());
            DemandService data = DemandService.load(envelope.getCompound("data"), server.registryAccess());
            // Marking dirty makes the imported state get written under the new name instead of
            // staying only in memory.
            data.setDirty();
            LoggerFactory.getLogger(DemandService.class).info("Imported existing on-demand orders into {}", NAME);
            return data;
        } catch (IOException exception) {
            // A read failure is rethrown unchecked and aborts the surrounding get.
            throw new UncheckedIOException("Could not import the existing on-demand queue", exception);
        }
    }

    /**
     * Drops the cached instance, so a later get fetches it from storage again.
     */
    public static void stop(MinecraftServer server) {
        ACTIVE.remove(server);
    }

    /**
     * Records where a gauge lives. Client-side and inactive gauges are ignored. The stored
     * location is the dimension id text, the packed block position and the slot's enum name, which
     * refresh resolves back.
     */
    public static void register(FactoryPanelBehaviour gauge) {
        if (!(gauge.getWorld() instanceof ServerLevel level) || !gauge.isActive()) return;
        DemandService data = get(level.getServer());
        UUID id = ((DemandGauge) gauge).demandId();
        Ref ref = new Ref(level.dimension().location().toString(), gauge.getPos().asLong(), gauge.slot.name());
        Ref old = data.refs.put(id, ref);
        // Ref is a record, so equality compares all three fields. Re-registering at the same place
        // leaves the save clean, while a moved gauge or a new id dirties it.
        if (!ref.equals(old)) data.setDirty();
    }

    /**
     * Resolves every saved location to a live gauge, then rebuilds each loaded gauge's recipe.
     * Locations in unknown dimensions or unloaded chunks are skipped, so they end up neither
     * loaded nor invalid and keep their earlier recipe.
     */
    public void refresh() {
        loaded.clear();
        invalid.clear();
        for (var entry : refs.entrySet()) {
            Ref ref = entry.getValue();
            // The dimension text is the toString of a dimension location, written by register or
            // read back from a save.
            ServerLevel level = server.getLevel(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, ResourceLocation.parse(ref.dimension)));
            BlockPos pos = BlockPos.of(ref.pos);
            if (level == null || !level.hasChunkAt(pos)) continue;
            // A loaded chunk with no factory panel block entity here means the gauge is gone, so
            // the id is flagged invalid instead of being skipped.
            if (!(level.getBlockEntity(pos) instanceof FactoryPanelBlockEntity be)) {
                invalid.add(entry.getKey());
                continue;
            }
            // Enum valueOf throws if the stored slot name is not a PanelSlot constant.
            FactoryPanelBehaviour gauge = be.panels.get(FactoryPanelBlock.PanelSlot.valueOf(ref.slot));
            // The id comparison catches a different gauge now sitting in the same slot.
            if (gauge != null && gauge.isActive() && ((DemandGauge) gauge).demandId().equals(entry.getKey())) loaded.put(entry.getKey(), gauge);
            else invalid.add(entry.getKey());
        }
        // Iterates over a copy because the loop removes entries from loaded.
        for (Map.Entry<UUID, FactoryPanelBehaviour> entry : List.copyOf(loaded.entrySet())) {
            FactoryPanelBehaviour gauge = entry.getValue();
            // A restocker panel, an empty filter, an output below one, a blank address or no
            // incoming connections yields no recipe. The gauge stays loaded, so invalid(id)
            // reports it through the loaded-without-recipe rule.
            if (gauge.panelBE().restocker || gauge.getFilter().isEmpty() || gauge.recipeOutput < 1 || gauge.recipeAddress.isBlank() || gauge.targetedBy.isEmpty()) {
                recipes.remove(entry.getKey());
                continue;
            }
            List<DemandEngine.Input> inputs = new ArrayList<>();
            boolean complete = true;
            boolean broken = false;
            for (FactoryPanelConnection connection : gauge.targetedBy.values()) {
                // A source panel in an unloaded chunk stops the build without flagging the gauge.
                // The gauge is taken out of loaded and keeps its previous recipe.
                if (!gauge.getWorld().hasChunkAt(connection.from.pos())) { complete = false; break; }
                FactoryPanelBehaviour source = FactoryPanelBehaviour.at(gauge.getWorld(), connection);
                // A missing, inactive or unfiltered source, or a connection amount below one,
                // marks the recipe broken: the recipe is dropped and the id is flagged invalid.
                if (source == null || !source.isActive() || source.getFilter().isEmpty() || connection.amount < 1) { complete = false; broken = true; break; }
                // Each input holds the source gauge's id, the source's filter item keyed on the
                // source's own network, and the amount needed per craft.
                inputs.add(new DemandEngine.Input(((DemandGauge) source).demandId(), key(source.network, source.getFilter()), connection.amount));
            }
            if (!complete) {
                if (broken) {
                    recipes.remove(entry.getKey());
                    invalid.add(entry.getKey());
                } else loaded.remove(entry.getKey());
                continue;
            }
            // Sorting by source id makes the input order independent of how targetedBy iterates,
            // so the equality check below ignores mere reordering.
            inputs.sort(Comparator.comparing(input -> input.source().toString()));
            // For example, address "mill" with two arranged stacks gives mill|[x, y], where x and
            // y are the stacks' encoded NBT text. Changing the address or the arrangement changes
            // the recipe.
            String signature = gauge.recipeAddress + "|" + gauge.activeCraftingArrangement.stream().map(this::encode).toList();
            DemandEngine.Recipe recipe = new DemandEngine.Recipe(entry.getKey(), key(gauge.network, gauge.getFilter()), gauge.recipeOutput, ((DemandGauge) gauge).demandMode(), inputs, signature);
            // Map.put returns the previous recipe. The save is dirtied only when the new record
            // differs from it, which includes the case where there was none.
            if (!recipe.equals(recipes.put(entry.getKey(), recipe))) setDirty();
        }
        // Drops recipes for every id flagged in either loop, including ones that were skipped
        // above.
        for (UUID id : invalid) recipes.remove(id);
    }

    /**
     * Runs once every 20 server ticks. It refreshes first so the engine sees current recipes and
     * loaded gauges, then runs the engine and collects results, then drops sessions whose player
     * is offline or has a different menu open.
     */
    public void tick() {
        if (server.getTickCount() % 20 != 0) return;
        refresh();
        engine.tick();
        collectFinishedOrders();
        sessions.entrySet().removeIf(entry -> { ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey()); return player == null || player.containerMenu != entry.getValue().menu(); });
    }

    /**
     * Adds each completed, not yet notified order's output key to its owner's unseen set. The flag
     * on the order ensures each completion is counted once.
     */
    public void collectFinishedOrders() {
        for (DemandEngine.Order order : engine.orders) {
            if (order.state != DemandEngine.State.COMPLETED || order.completionNotified) continue;
            unseen.computeIfAbsent(order.owner, ignored -> new LinkedHashSet<>()).add(order.recipe().output());
            order.completionNotified = true;
            setDirty();
        }
        // Terminal orders are removed only once no pending entry still names their id.
        if (engine.orders.removeIf(order -> order.terminal() && engine.pending.stream().noneMatch(pending -> pending.order.equals(order.id)))) setDirty();
    }

    /**
     * Picks which unseen outputs to highlight for a player's stock keeper menu. Reopening with the
     * same menu instance keeps the existing session untouched. Only keys on the ticker's network
     * are taken, and keys for other networks wait for another ticker. The session stores an
     * immutable copy of the selection.
     */
    public void openSession(ServerPlayer player, StockTickerBlockEntity ticker) {
        if (!access(player, ticker)) return;
        collectFinishedOrders();
        Session previous = sessions.get(player.getUUID());
        if (previous != null && previous.menu() == player.containerMenu) return;
        Set<DemandEngine.Key> selected = new LinkedHashSet<>();
        Set<DemandEngine.Key> pending = unseen.get(player.getUUID());
        if (pending != null) {
            for (DemandEngine.Key key : pending) if (key.network().equals(ticker.behaviour.freqId)) selected.add(key);
            pending.removeAll(selected);
            if (pending.isEmpty()) unseen.remove(player.getUUID());
            // The save is dirtied only when notices were actually consumed.
            if (!selected.isEmpty()) setDirty();
        }
        sessions.put(player.getUUID(), new Session(player.containerMenu, Set.copyOf(selected)));
    }

    /**
     * Cancels one order on the ticker's network if the player owns it or may administrate the
     * ticker. Returns false when access fails or no order matches.
     */
    public boolean cancel(ServerPlayer player, StockTickerBlockEntity ticker, UUID id) {
        if (!access(player, ticker)) return false;
        for (DemandEngine.Order order : engine.orders) {
            if (order.id.equals(id) && order.recipe().output().network().equals(ticker.behaviour.freqId) && (order.owner.equals(player.getUUID()) || ticker.behaviour.mayAdministrate(player))) {
                engine.cancel(order);
                // If the cancel left the order terminal with nothing pending, it is pruned now
                // rather than on the next tick.
                collectFinishedOrders();
                return true;
            }
        }
        return false;
    }

    /**
     * A read-only view that still reflects later changes made by refresh.
     */
    @Override public Map<UUID, DemandEngine.Recipe> recipes() { return Collections.unmodifiableMap(recipes); }
    @Override public boolean loaded(UUID id) { return loaded.containsKey(id); }
    /**
     * An id is invalid when refresh flagged it, or when its gauge is loaded but currently yields
     * no recipe.
     */
    @Override public boolean invalid(UUID id) { return invalid.contains(id) || loaded.containsKey(id) && !recipes.containsKey(id); }
    @Override public void dirty() { setDirty(); }
    /**
     * Marking dirty first gets past the isDirty guard in save, so the file is written immediately
     * at the same data/NAME.dat path.
     */
    @Override public void checkpoint() {
        setDirty();
        save(server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(NAME + ".dat").toFile(), server.registryAccess());
    }
    /**
     * Wraps the data compound in an envelope with the current data version and writes it
     * compressed. It does nothing when not dirty, and clears the flag only after a successful
     * write.
     */
    public void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) return;
        CompoundTag envelope = new CompoundTag();
        envelope.put("data", save(new CompoundTag(), registries));
        envelope.putInt("DataVersion", net.minecraft.SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        try {
            Files.createDirectories(file.toPath().getParent());
            // Retries only on AccessDeniedException, sleeping 10, 20 and 40 ms after the first
            // three failures (10 << attempt). The fourth failure, at attempt 3, is rethrown.
            for (int attempt = 0; ; attempt++) {
                try { IOUtilities.writeNbtCompressed(envelope, file.toPath()); break; }
                catch (java.nio.file.AccessDeniedException exception) {
                    if (attempt == 3) throw exception;
                    // An interrupt restores the thread's flag and surfaces as an IOException,
                    // which the outer catch wraps as unchecked.
                    try { Thread.sleep(10L << attempt); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); throw new java.io.InterruptedIOException("Production journal save interrupted"); }
                }
            }
        } catch (IOException exception) { throw new UncheckedIOException("Could not persist the production journal", exception); }
        setDirty(false);
    }
    /**
     * Only logs the order id and the exception.
     */
    @Override public void failed(UUID order, RuntimeException exception) { LoggerFactory.getLogger(DemandService.class).error("Production order {} suspended after an uncertain dispatch", order, exception); }
    /**
     * The key is the network plus the item's encoded NBT. A one-item copy is remembered so
     * stack(key) needs no parsing, and the first stack seen for a key wins.
     */
    public DemandEngine.Key key(UUID network, ItemStack stack) { DemandEngine.Key key = new DemandEngine.Key(network, encode(stack)); stacks.putIfAbsent(key, stack.copyWithCount(1)); return key; }
    /**
     * The count is forced to one, so stacks that differ only in size share a key. An empty stack
     * encodes as {}.
     */
    public String encode(ItemStack stack) { return stack.isEmpty() ? "{}" : stack.copyWithCount(1).save(server.registryAccess()).toString(); }
    /**
     * Returns a copy of the cached stack, parsing the encoded text on a miss. A parse failure
     * caches and returns an empty stack.
     */
    public ItemStack stack(DemandEngine.Key key) { return stacks.computeIfAbsent(key, ignored -> { try { return ItemStack.parseOptional(server.registryAccess(), TagParser.parseTag(key.item())); } catch (Exception exception) { return ItemStack.EMPTY; } }).copy(); }
    /**
     * Counts how many of each key its network holds, for every key used by a current recipe or by
     * any order's recipe graph. Each network's summary is fetched once per call and shared by all
     * keys on that network.
     */
    @Override public Map<DemandEngine.Key, Integer> stock() {
        Set<DemandEngine.Key> keys = new HashSet<>();
        for (DemandEngine.Recipe recipe : recipes.values()) { keys.add(recipe.output()); for (DemandEngine.Input input : recipe.inputs()) keys.add(input.key()); }
        for (DemandEngine.Order order : engine.orders) for (DemandEngine.Recipe recipe : order.graph.values()) { keys.add(recipe.output()); for (DemandEngine.Input input : recipe.inputs()) keys.add(input.key()); }
        Map<UUID, InventorySummary> summaries = new HashMap<>();
        Map<DemandEngine.Key, Integer> result = new HashMap<>();
        for (DemandEngine.Key key : keys) result.put(key, summaries.computeIfAbsent(key.network(), network -> LogisticsManager.getSummaryOfNetwork(network, true)).getCountOf(stack(key)));
        return result;
    }
    /**
     * Sends one craft's worth of inputs for a recipe. It refuses if the gauge is not loaded, is
     * redstone powered, has unloaded links, has a promise outstanding, or dispatched fewer ticks
     * ago than the configured gauge timer. Requests are performed only after every network group
     * and the physical inventories pass, so a refusal sends nothing.
     */
    @Override public boolean dispatch(DemandEngine.Recipe recipe) {
        FactoryPanelBehaviour gauge = loaded.get(recipe.id());
        // With no previous dispatch, the default of -100000 makes the elapsed time large: at tick
        // 200 it is 100200.
        if (gauge == null || gauge.redstonePowered || gauge.getUnloadedLinks() > 0 || gauge.getPromised() > 0
                || server.getTickCount() - lastDispatch.getOrDefault(recipe.id(), -100000L) < AllConfigs.server().logistics.factoryGaugeTimer.get()) return false;
        Map<UUID, List<BigItemStack>> demands = new LinkedHashMap<>();
        // Inputs are grouped by network, keeping first-seen order, because each network gets its
        // own packager search.
        for (DemandEngine.Input input : recipe.inputs()) demands.computeIfAbsent(input.key().network(), ignored -> new ArrayList<>()).add(new BigItemStack(stack(input.key()), input.amount()));
        // The crafting arrangement becomes a single-recipe craft context shared by every network's
        // order. An empty arrangement means plain item requests.
        PackageOrderWithCrafts context = gauge.activeCraftingArrangement.isEmpty() ? PackageOrderWithCrafts.empty() : PackageOrderWithCrafts.singleRecipe(gauge.activeCraftingArrangement.stream().map(stack -> new BigItemStack(stack.copyWithCount(1))).toList());
        List<Multimap<PackagerBlockEntity, PackagingRequest>> batches = new ArrayList<>();
        for (var entry : demands.entrySet()) {
            PackageOrderWithCrafts order = new PackageOrderWithCrafts(new PackageOrder(entry.getValue()), context.orderedCrafts());
            Multimap<PackagerBlockEntity, PackagingRequest> requests = LogisticsManager.findPackagersForRequest(entry.getKey(), order, null, gauge.recipeAddress);
            // complete compares what the requests cover with what the group needs. Any shortfall,
            // or any packager too busy for a restock request, aborts before anything is sent.
            if (!complete(entry.getValue(), requests) || requests.keySet().stream().anyMatch(p -> p.isTooBusyFor(LogisticallyLinkedBehaviour.RequestType.RESTOCK))) return false;
            batches.add(requests);
        }
        if (!physicalInputsAvailable(batches)) return false;
        for (Multimap<PackagerBlockEntity, PackagingRequest> requests : batches) LogisticsManager.performPackageRequests(requests);
        RequestPromiseQueue promises = Create.LOGISTICS.getQueuedPromises(gauge.network);
        // Promises one craft's output on the gauge's own network. arrival later matches a queue
        // back to its network by identity.
        if (promises != null) promises.add(new RequestPromise(new BigItemStack(gauge.getFilter(), gauge.recipeOutput)));
        gauge.lazyTick();
        // Starts the cooldown checked at the top of this method.
        lastDispatch.put(recipe.id(), (long) server.getTickCount());
        return true;
    }
    /**
     * Checks that each target inventory holds what all batches together will draw from it.
     * Requests are grouped by the inventory's identifier, or by its handler when there is none, so
     * packagers sharing one inventory are summed. For example, requests for 16 and 8 of one item
     * need 24 across its slots. A packager with no identified inventory fails the check.
     */
    private static boolean physicalInputsAvailable(List<Multimap<PackagerBlockEntity, PackagingRequest>> batches) {
        Map<Object, List<PackagingRequest>> groups = new HashMap<>();
        Map<Object, IdentifiedInventory> inventories = new HashMap<>();
        for (var batch : batches) for (var entry : batch.asMap().entrySet()) {
            IdentifiedInventory inventory = entry.getKey().targetInventory.getIdentifiedInventory();
            if (inventory == null) return false;
            Object id = inventory.identifier() == null ? inventory.handler() : inventory.identifier();
            inventories.put(id, inventory);
            groups.computeIfAbsent(id, ignored -> new ArrayList<>()).addAll(entry.getValue());
        }
        for (var group : groups.entrySet()) {
            IItemHandler inventory = inventories.get(group.getKey()).handler();
            for (PackagingRequest request : group.getValue()) {
                // Needed is summed over the whole group, not just this request, so repeated
                // requests for one item are tested against their total.
                long needed = group.getValue().stream().filter(other -> ItemStack.isSameItemSameComponents(other.item(), request.item())).mapToLong(PackagingRequest::getCount).sum();
                long available = 0;
                for (int slot = 0; slot < inventory.getSlots(); slot++) {
                    ItemStack item = inventory.getStackInSlot(slot);
                    if (ItemStack.isSameItemSameComponents(item, request.item())) available += item.getCount();
                }
                if (available < needed) return false;
            }
        }
        return true;
    }
    /**
     * For each expected item, sums all expected entries of that item and all returned requests for
     * it; any shortfall fails. For example, expected entries of 4 and 4 need requests totalling at
     * least 8. An empty request map fails even when nothing was expected.
     */
    private static boolean complete(List<BigItemStack> expected, Multimap<PackagerBlockEntity, PackagingRequest> requests) {
        for (BigItemStack item : expected) {
            int need = expected.stream().filter(other -> ItemStack.isSameItemSameComponents(other.stack, item.stack)).mapToInt(other -> other.count).sum();
            int found = requests.values().stream().filter(request -> ItemStack.isSameItemSameComponents(request.item(), item.stack)).mapToInt(PackagingRequest::getCount).sum();
            if (found < need) return false;
        }
        return !requests.isEmpty();
    }
    /**
     * Finds the network whose promise queue is this exact object, credits the item on that network
     * to the first active instance's engine, and stops. If no network owns the queue, nothing
     * happens.
     */
    public static void arrival(RequestPromiseQueue queue, ItemStack item, int amount) {
        for (DemandService data : List.copyOf(ACTIVE.values())) for (UUID network : Create.LOGISTICS.logisticsNetworks.keySet()) if (Create.LOGISTICS.getQueuedPromises(network) == queue) { data.engine.arrived(data.key(network, item), amount); return; }
    }
    /**
     * The player must have a stock keeper request menu open on this very ticker and be in the same
     * level within 8 blocks (squared distance 64 to the block centre). A keeper must be present,
     * and the behaviour must allow interaction.
     */
    public boolean access(ServerPlayer player, StockTickerBlockEntity ticker) {
        return player.containerMenu instanceof MenuBase<?> menu && menu.getType() == AllMenuTypes.STOCK_KEEPER_REQUEST.get() && menu.contentHolder == ticker && ticker.getLevel() == player.level() && player.distanceToSqr(ticker.getBlockPos().getCenter()) <= 64 && ticker.isKeeperPresent() && ticker.behaviour.mayInteract(player);
    }
    /**
     * Builds menu data for the ticker's network: ORDERS-mode recipes with their gauge position,
     * the non-terminal orders the player owns or may administrate, and the current session's
     * highlights.
     */
    public CompoundTag snapshot(ServerPlayer player, StockTickerBlockEntity ticker) {
        collectFinishedOrders();
        CompoundTag result = new CompoundTag();
        ListTag catalog = new ListTag(), orders = new ListTag(), highlighted = new ListTag();
        UUID network = ticker.behaviour.freqId;
        for (DemandEngine.Recipe recipe : recipes.values()) if (recipe.mode() == DemandEngine.Mode.ORDERS && recipe.output().network().equals(network)) {
            // The Location is empty text when the recipe has no saved ref.
            CompoundTag tag = recipeTag(recipe); Ref ref = refs.get(recipe.id()); tag.putString("Location", ref == null ? "" : BlockPos.of(ref.pos).toShortString()); catalog.add(tag);
        }
        for (DemandEngine.Order order : engine.orders) if (!order.terminal() && order.recipe().output().network().equals(network) && (order.owner.equals(player.getUUID()) || ticker.behaviour.mayAdministrate(player))) {
            // Only the root recipe is sent, replacing the full graph that orderTag wrote.
            CompoundTag summary = orderTag(order); ListTag rootOnly = new ListTag(); rootOnly.add(recipeTag(order.recipe())); summary.put("Graph", rootOnly); orders.add(summary);
        }
        Session session = sessions.get(player.getUUID());
        // Highlights apply only while the recorded menu instance is still the open one.
        if (session != null && session.menu() == player.containerMenu) for (DemandEngine.Key key : session.highlights()) if (key.network().equals(network)) highlighted.add(keyTag(key));
        result.put("Catalog", catalog); result.put("Orders", orders); result.put("Highlights", highlighted);
        return result;
    }
    public CompoundTag preview(UUID root, int quantity) {
        CompoundTag tag = new CompoundTag();
        Map<UUID, DemandEngine.Recipe> graph = DemandEngine.graph(root, recipes);
        // Plans the quantity against the engine's free stock, over only the recipes reachable from
        // root.
        DemandEngine.Plan plan = DemandEngine.plan(root, quantity, graph, engine.freeStock());
        tag.putString("Error", plan.error()); tag.put("Used", countsTag(plan.used())); tag.put("Missing", countsTag(plan.missing())); tag.put("Producing", countsTag(plan.producing())); tag.put("ToCraft", countsTag(DemandEngine.craftingOrder(plan, graph)));
        // A cycle error carries the comma-separated recipe ids after its prefix
        if (plan.error().startsWith("cycle:")) {
            ListTag cycle = new ListTag();
            // Drops the six-character "cycle:" prefix, skips ids no longer in the graph, and
            // replaces the detailed error with a generic code.
            for (String id : plan.error().substring(6).split(",")) { DemandEngine.Recipe recipe = graph.get(UUID.fromString(id)); if (recipe != null) cycle.add(keyTag(recipe.output())); }
            tag.put("Cycle", cycle);
            tag.putString("Error", "invalid_chain");
        }
        return tag;
    }
    private static ListTag countsTag(Map<DemandEngine.Key, Integer> counts) { ListTag list = new ListTag(); counts.forEach((key, count) -> { CompoundTag tag = keyTag(key); tag.putInt("Count", count); list.add(tag); }); return list; }
    /**
     * readKey below is the exact inverse of this layout.
     */
    public static CompoundTag keyTag(DemandEngine.Key key) { CompoundTag tag = new CompoundTag(); tag.putUUID("Network", key.network()); tag.putString("Item", key.item()); return tag; }
    public static DemandEngine.Key readKey(CompoundTag tag) { return new DemandEngine.Key(tag.getUUID("Network"), tag.getString("Item")); }
    /**
     * Serialises the full recipe; readRecipe reads the same field names back.
     */
    public static CompoundTag recipeTag(DemandEngine.Recipe recipe) {
        CompoundTag tag = new CompoundTag(); tag.putUUID("Id", recipe.id()); tag.put("Output", keyTag(recipe.output())); tag.putInt("Yield", recipe.yield()); tag.putString("Mode", recipe.mode().name()); tag.putString("Signature", recipe.signature());
        ListTag inputs = new ListTag(); for (DemandEngine.Input input : recipe.inputs()) { CompoundTag item = keyTag(input.key()); item.putUUID("Source", input.source()); item.putInt("Count", input.amount()); inputs.add(item); } tag.put("Inputs", inputs); return tag;
    }
    public static DemandEngine.Recipe readRecipe(CompoundTag tag) {
        List<DemandEngine.Input> inputs = new ArrayList<>(); for (Tag value : tag.getList("Inputs", CompoundTag.TAG_COMPOUND)) { CompoundTag input = (CompoundTag) value; inputs.add(new DemandEngine.Input(input.getUUID("Source"), readKey(input), input.getInt("Count"))); }
        return new DemandEngine.Recipe(tag.getUUID("Id"), readKey(tag.getCompound("Output")), tag.getInt("Yield"), DemandEngine.Mode.fromSaved(tag.getString("Mode")), inputs, tag.getString("Signature"));
    }
    /**
     * Dispatching and CompletionNotified are stored so readOrder can restore or downgrade the
     * order.
     */
    public static CompoundTag orderTag(DemandEngine.Order order) {
        CompoundTag tag = new CompoundTag(); tag.putUUID("Id", order.id); tag.putUUID("Owner", order.owner); tag.putUUID("Root", order.root); tag.putInt("Quantity", order.quantity); tag.putString("State", order.state.name()); tag.putString("Reason", order.reason); tag.putInt("Sent", order.sent); tag.putInt("Received", order.received); tag.putBoolean("Dispatching", order.dispatching); tag.putBoolean("CompletionNotified", order.completionNotified);
        ListTag graph = new ListTag(); order.graph.values().forEach(recipe -> graph.add(recipeTag(recipe))); tag.put("Graph", graph); return tag;
    }
    /**
     * Rebuilds an order with its graph and counters, then may downgrade it. A non-terminal order
     * whose graph holds a DEMAND-mode recipe is suspended as recipe_changed. An order saved while
     * dispatching, or carrying a Shipping flag, is suspended as dispatch_uncertain, which wins
     * because it is applied last.
     */
    private static DemandEngine.Order readOrder(CompoundTag tag) {
        Map<UUID, DemandEngine.Recipe> graph = new LinkedHashMap<>(); for (Tag value : tag.getList("Graph", CompoundTag.TAG_COMPOUND)) { DemandEngine.Recipe recipe = readRecipe((CompoundTag) value); graph.put(recipe.id(), recipe); }
        DemandEngine.Order order = new DemandEngine.Order(tag.getUUID("Id"), tag.getUUID("Owner"), tag.getUUID("Root"), tag.getInt("Quantity"), graph); order.completionNotified = tag.getBoolean("CompletionNotified");
        order.state = DemandEngine.State.valueOf(tag.getString("State")); order.reason = tag.getString("Reason"); order.sent = tag.getInt("Sent"); order.received = tag.getInt("Received");
        // terminal() here sees the state just read from the tag.
        for (Tag value : tag.getList("Graph", CompoundTag.TAG_COMPOUND)) if (((CompoundTag) value).getString("Mode").equals("DEMAND") && !order.terminal()) { order.state = DemandEngine.State.SUSPENDED; order.reason = "recipe_changed"; }
        if (tag.getBoolean("Shipping") || tag.getBoolean("Dispatching")) { order.state = DemandEngine.State.SUSPENDED; order.reason = "dispatch_uncertain"; }
        return order;
    }
    /**
     * Writes version 4. Each ref carries its current recipe when there is one, so load can restore
     * recipes for gauges whose chunks are not loaded yet. Unseen notices are flattened to one
     * entry per owner and key.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", 4); ListTag rs = new ListTag(), os = new ListTag(), ps = new ListTag();
        refs.forEach((id, ref) -> { CompoundTag t = new CompoundTag(); t.putUUID("Id", id); t.putString("Dimension", ref.dimension); t.putLong("Pos", ref.pos); t.putString("Slot", ref.slot); if (recipes.containsKey(id)) t.put("Recipe", recipeTag(recipes.get(id))); rs.add(t); });
        engine.orders.forEach(o -> os.add(orderTag(o)));
        for (DemandEngine.Pending p : engine.pending) { CompoundTag t = keyTag(p.key); t.putUUID("Order", p.order); t.putUUID("Gauge", p.gauge); t.putInt("Remaining", p.remaining); ps.add(t); }
        ListTag notices = new ListTag(); unseen.forEach((owner, keys) -> keys.forEach(key -> { CompoundTag t = keyTag(key); t.putUUID("Owner", owner); notices.add(t); }));
        tag.put("Refs", rs); tag.put("Orders", os); tag.put("Pending", ps); tag.put("Unseen", notices); return tag;
    }
    /**
     * Inverse of save. Orders flagged Internal are skipped. Data older than version 4 is marked
     * dirty so it is rewritten in the current layout. The server field is left unset here.
     */
    public static DemandService load(CompoundTag tag, HolderLookup.Provider registries) {
        DemandService data = new DemandService();
        for (Tag value : tag.getList("Refs", CompoundTag.TAG_COMPOUND)) { CompoundTag t = (CompoundTag) value; UUID id = t.getUUID("Id"); data.refs.put(id, new Ref(t.getString("Dimension"), t.getLong("Pos"), t.getString("Slot"))); if (t.contains("Recipe")) data.recipes.put(id, readRecipe(t.getCompound("Recipe"))); }
        for (Tag value : tag.getList("Orders", CompoundTag.TAG_COMPOUND)) { CompoundTag order = (CompoundTag) value; if (!order.getBoolean("Internal")) data.engine.orders.add(readOrder(order)); }
        for (Tag value : tag.getList("Pending", CompoundTag.TAG_COMPOUND)) { CompoundTag t = (CompoundTag) value; data.engine.pending.add(new DemandEngine.Pending(t.getUUID("Order"), t.getUUID("Gauge"), readKey(t), t.getInt("Remaining"))); }
        for (Tag value : tag.getList("Unseen", CompoundTag.TAG_COMPOUND)) { CompoundTag notice = (CompoundTag) value; data.unseen.computeIfAbsent(notice.getUUID("Owner"), ignored -> new LinkedHashSet<>()).add(readKey(notice)); }
        if (tag.getInt("Version") < 4) data.setDirty();
        return data;
    }

    /**
     * A gauge's saved location: the dimension id text, the packed BlockPos long and the slot's
     * enum name.
     */
    private record Ref(String dimension, long pos, String slot) {}
    /**
     * The menu is compared by identity to tell whether the same menu instance is still open.
     */
    private record Session(net.minecraft.world.inventory.AbstractContainerMenu menu, Set<DemandEngine.Key> highlights) {}
}
