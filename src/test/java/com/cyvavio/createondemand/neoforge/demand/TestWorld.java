package com.cyvavio.createondemand.neoforge.demand;

import com.cyvavio.createondemand.demand.DemandGauge;
import com.cyvavio.createondemand.neoforge.CreateOnDemand;
import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlock.PanelSlot;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;
import com.simibubi.create.content.logistics.stockTicker.StockKeeperRequestMenu;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** A world as the host builds it: ore makes plates, plates make gears, a packager holds ore, a stock keeper. */
final class TestWorld {
    static final Item ORE = Item.register("test:ore", "Ore"), PLATE = Item.register("test:plate", "Plate"), GEAR = Item.register("test:gear", "Gear");
    /** Replies as they reach the client, before the mod's handler takes them. */
    static final List<CompoundTag> REPLIES = new ArrayList<>();

    static {
        IEventBus modBus = BusBuilder.builder().build();
        new CreateOnDemand(modBus);
        // The lookup below expects the mod's Response registration to be in TO_CLIENT once this
        // event is posted; without it, mod would be null and the wrapping would fail.
        modBus.post(new RegisterPayloadHandlersEvent());
        @SuppressWarnings("unchecked")
        var mod = (PayloadRegistrar.Registration<DemandNetwork.Response>) PayloadRegistrar.TO_CLIENT.get(DemandNetwork.Response.TYPE);
        // Keeps the mod's codec and handler but records each payload's data first, so a reply is
        // captured even if the mod's handler then throws.
        PayloadRegistrar.TO_CLIENT.put(DemandNetwork.Response.TYPE, new PayloadRegistrar.Registration<>(mod.codec(), (p, c) -> { REPLIES.add(p.data()); mod.handler().handle(p, c); }));
    }

    /**
     * Create.LOGISTICS is static and shared, so a fresh random id keeps each TestWorld's
     * packagers, promises and owner apart from other worlds built in the same run.
     */
    final UUID network = UUID.randomUUID();
    final MinecraftServer server;
    final ServerLevel level;
    final FactoryPanelBehaviour ore, plate, gear;
    final PackagerBlockEntity packager;
    final StockTickerBlockEntity ticker;
    final ServerPlayer owner;

    TestWorld(Path folder) {
        server = new MinecraftServer(folder);
        level = server.overworld();
        // ore and plate share the block at (0, 64, 0) in different slots; ore's address is left
        // empty.
        ore = gauge(new BlockPos(0, 64, 0), PanelSlot.TOP_LEFT, ORE, "");
        plate = gauge(new BlockPos(0, 64, 0), PanelSlot.TOP_RIGHT, PLATE, "plates");
        // Each link has amount 1, so one plate takes one ore and one gear takes one plate.
        plate.addConnection(ore, 1);
        gear = gauge(new BlockPos(2, 64, 0), PanelSlot.TOP_LEFT, GEAR, "gears");
        gear.addConnection(plate, 1);
        // The packager's constructor adds it to the network, so its nine slots count as network
        // stock from here on.
        packager = level.setBlockEntity(new PackagerBlockEntity(new BlockPos(0, 63, 0), network, "chest", new ItemStackHandler(9)));
        ticker = level.setBlockEntity(new StockTickerBlockEntity(new BlockPos(1, 64, 1), network));
        owner = join(UUID.randomUUID());
        // With an owner set, the stub's mayAdministrate passes only for this player.
        Create.LOGISTICS.network(network).owner = owner.getUUID();
    }

    FactoryPanelBehaviour gauge(BlockPos pos, PanelSlot slot, Item item, String address) {
        // Reuses a panel block entity already at pos, so a second gauge on the same block does not
        // replace the first.
        FactoryPanelBlockEntity be = level.getBlockEntity(pos) instanceof FactoryPanelBlockEntity existing ? existing : level.setBlockEntity(new FactoryPanelBlockEntity(pos));
        FactoryPanelBehaviour gauge = be.panels.get(slot);
        gauge.enable(network, new ItemStack(item, 1));
        gauge.recipeAddress = address;
        return gauge;
    }

    /** A player beside the stock keeper with its menu open; the client now plays as this player. */
    ServerPlayer join(UUID id) {
        ServerPlayer player = new ServerPlayer(level, id, new Vec3(1.5, 64, 1.5));
        player.containerMenu = new StockKeeperRequestMenu(ticker);
        // Each call to join switches the client to the new player, so a later join changes who
        // sends requests.
        Minecraft.getInstance().player = player;
        return player;
    }

    DemandService service() { return DemandService.get(server); }

    /**
     * Counts the item across the network's inventories, each inventory once however many packagers
     * share it.
     */
    int stock(Item item) { return LogisticsManager.getSummaryOfNetwork(network, true).getCountOf(new ItemStack(item, 1)); }

    /**
     * The cast holds only if the gauge implements DemandGauge at run time; otherwise it throws
     * ClassCastException.
     */
    static UUID id(FactoryPanelBehaviour gauge) { return ((DemandGauge) gauge).demandId(); }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // The server ticks before the client in each round.
            server.tickServer();
            Minecraft.getInstance().tick();
        }
    }

    /** Sends a request as the client's player and returns the reply it got, or null. */
    CompoundTag request(String action, CompoundTag tag) {
        tag.putString("Action", action);
        // Defaults to the ticker's position only when the caller has not set Pos, so a test can
        // aim at another block.
        if (!tag.contains("Pos")) tag.putLong("Pos", ticker.getBlockPos().asLong());
        // Cleared first so that only replies to this request are seen.
        REPLIES.clear();
        DemandNetwork.send(tag);
        // A single tick is allowed, so a reply that needs longer gives null; if several replies
        // arrive, the last one wins.
        ticks(1);
        return REPLIES.isEmpty() ? null : REPLIES.get(REPLIES.size() - 1);
    }

    /**
     * Builds only Root and Quantity; request adds Action and the default Pos.
     */
    CompoundTag order(UUID root, int quantity) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Root", root);
        tag.putInt("Quantity", quantity);
        return tag;
    }
}
