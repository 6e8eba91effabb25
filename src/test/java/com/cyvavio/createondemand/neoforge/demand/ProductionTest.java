/*
 * Runs the demand service in a TestWorld holding three chained gauges (ore, plate, gear) and a
 * packager, advancing the server in batches of ticks between actions. A new world is built before
 * and its server stopped after each test, with the world folder in a JUnit temporary directory so
 * restarts can reload saved data from it. submit sends a player request and returns the newest
 * engine order. sent lists packager addresses in dispatch order, and saved gives a comparable text
 * snapshot of the service's saved tag. Tests cover recipe discovery, a full order, waiting states,
 * redstone and timer holds, persistence and journal import, crash recovery and gauge identity.
 */
package com.cyvavio.createondemand.neoforge.demand;

import static com.cyvavio.createondemand.neoforge.demand.TestWorld.GEAR;
import static com.cyvavio.createondemand.neoforge.demand.TestWorld.ORE;
import static com.cyvavio.createondemand.neoforge.demand.TestWorld.PLATE;
import static com.cyvavio.createondemand.neoforge.demand.TestWorld.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvavio.createondemand.demand.DemandEngine;
import com.cyvavio.createondemand.demand.DemandEngine.State;
import com.cyvavio.createondemand.demand.DemandGauge;
import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlock.PanelSlot;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelPosition;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProductionTest {
    /**
     * A fresh folder for each test; the restart tests open new servers on this same folder.
     */
    @TempDir Path world;
    TestWorld w;

    @BeforeEach void start() { w = new TestWorld(world); }

    @AfterEach void stop() { w.server.stopServer(); }

    /**
     * Packaging requests are recorded on the packager; only their addresses are compared.
     */
    static List<String> sent(PackagerBlockEntity packager) { return packager.sent.stream().map(PackagingRequest::address).toList(); }

    /** What a service saves, less each order's state and reason, which the engine works out again every tick. */
    static String saved(DemandService service) { return service.save(new CompoundTag(), Level.REGISTRIES).toString().replaceAll("(Reason|State):\"\\w*\"", ""); }

    /**
     * Asserts the request was accepted, then takes the last engine order as the one just
     * submitted.
     */
    DemandEngine.Order submit(int quantity) {
        assertTrue(w.request("submit", w.order(id(w.gear), quantity)).getBoolean("Accepted"));
        return w.service().engine.orders.get(w.service().engine.orders.size() - 1);
    }

    @Test
    void gaugesBecomeRecipesAndKeepOrLoseThemAsTheWorldChanges() {
        w.ticks(20);
        DemandService service = w.service();
        DemandEngine.Recipe plate = service.recipes().get(id(w.plate));
        // The plate recipe makes 1 plate per batch from 1 ore, with the ore gauge's id as the
        // input source.
        assertEquals(new DemandEngine.Recipe(id(w.plate), service.key(w.network, new ItemStack(PLATE, 1)), 1, DemandEngine.Mode.ORDERS,
                List.of(new DemandEngine.Input(id(w.ore), service.key(w.network, new ItemStack(ORE, 1)), 1)), "plates|[]"), plate);
        assertFalse(service.recipes().containsKey(id(w.ore)), "a gauge with no links is no recipe");
        // Unloading the gear's chunk keeps its known recipe but marks it not loaded, and not
        // invalid.
        w.level.setChunkLoaded(w.gear.getPos(), false);
        w.ticks(20);
        assertTrue(service.recipes().containsKey(id(w.gear)) && !service.loaded(id(w.gear)) && !service.invalid(id(w.gear)));
        w.level.setChunkLoaded(w.gear.getPos(), true);
        // Disabling the ore gauge breaks the plate's link to it, so plate becomes invalid and
        // drops out of recipes.
        w.ore.disable();
        w.ticks(20);
        assertTrue(service.invalid(id(w.plate)) && !service.recipes().containsKey(id(w.plate)), "a broken link");
        // Removing the block entity leaves the gear id with no gauge in its slot.
        w.level.removeBlockEntity(w.gear.getPos());
        w.ticks(20);
        assertTrue(service.invalid(id(w.gear)), "a gauge gone from its slot");
    }

    @Test
    void anOrderForATwoLevelChainRunsToCompletion() {
        // 3 ore in stock: a one-gear order needs one plate batch, using 1 ore and leaving 2.
        w.packager.insert(new ItemStack(ORE, 3));
        w.ticks(20);
        DemandEngine.Order order = submit(1);
        w.ticks(20);
        assertEquals(List.of("plates"), sent(w.packager));
        assertEquals(2, w.stock(ORE));
        // The dispatch registers a logistics promise for the 1 plate expected back.
        assertEquals(1, Create.LOGISTICS.getQueuedPromises(w.network).getTotalPromised(new ItemStack(PLATE, 1)));
        assertEquals(State.PRODUCING, order.state);
        // Delivering the plate lets the gear batch go out, which takes the plate out of stock.
        w.packager.insert(new ItemStack(PLATE, 1));
        w.ticks(20);
        assertEquals(List.of("plates", "gears"), sent(w.packager));
        assertEquals(0, w.stock(PLATE));
        assertEquals(1, order.sent);
        // Inserting the gear counts as received at once, before any tick runs.
        w.packager.insert(new ItemStack(GEAR, 1));
        assertEquals(1, order.received);
        w.ticks(20);
        assertEquals(State.COMPLETED, order.state);
        // A completed order leaves the engine's list and is saved as an unseen notice naming its
        // owner and the product's key.
        assertTrue(w.service().engine.orders.isEmpty());
        CompoundTag notice = w.service().save(new CompoundTag(), Level.REGISTRIES).getList("Unseen", CompoundTag.TAG_COMPOUND).getCompound(0);
        assertEquals(w.owner.getUUID(), notice.getUUID("Owner"));
        assertEquals(w.service().key(w.network, new ItemStack(GEAR, 1)), DemandService.readKey(notice));
    }

    @Test
    void ordersWaitForMaterialsLoadedChunksAndUnchangedRecipes() {
        // No ore has been inserted, so the order waits on materials.
        w.ticks(20);
        DemandEngine.Order order = submit(1);
        w.ticks(20);
        assertEquals(List.of(State.MATERIALS, "missing_materials"), List.of(order.state, order.reason));
        // Ore arrives while the plate gauge's chunk is unloaded; the reason becomes unloaded and
        // nothing is dispatched.
        w.level.setChunkLoaded(w.plate.getPos(), false);
        w.packager.insert(new ItemStack(ORE, 1));
        w.ticks(20);
        assertEquals("unloaded", order.reason);
        assertTrue(w.packager.sent.isEmpty());
        w.level.setChunkLoaded(w.plate.getPos(), true);
        // Changing the gear's output amount after submission suspends the order instead of
        // replanning it.
        w.gear.recipeOutput = 2;
        w.ticks(20);
        assertEquals(List.of(State.SUSPENDED, "recipe_changed"), List.of(order.state, order.reason));
    }

    @Test
    void aPoweredGaugeAndTheGaugeTimerHoldBatchesBack() {
        w.packager.insert(new ItemStack(ORE, 2));
        // A powered plate gauge dispatches no batch until the power is removed.
        w.plate.redstonePowered = true;
        w.ticks(20);
        submit(2);
        w.ticks(20);
        assertTrue(w.packager.sent.isEmpty());
        w.plate.redstonePowered = false;
        w.ticks(20);
        assertEquals(List.of("plates"), sent(w.packager));
        w.packager.insert(new ItemStack(PLATE, 1));
        w.ticks(20);
        // The gear is made from the plate that came back, but plates wait 100 ticks between batches.
        assertEquals(List.of("plates", "gears"), sent(w.packager));
        // 60 ticks on, the second plate batch is still held back by the timer.
        w.ticks(60);
        assertEquals(List.of("plates", "gears"), sent(w.packager));
        w.ticks(20);
        assertEquals(List.of("plates", "gears", "plates"), sent(w.packager));
    }

    @Test
    void stateSurvivesARestartAndTheOlderJournalIsImported() throws Exception {
        // The journal is written under the world's data folder.
        Path journal = world.resolve("data/create_on_demand_orders.dat");
        w.packager.insert(new ItemStack(ORE, 2));
        w.ticks(20);
        submit(1);
        w.ticks(20);
        assertTrue(Files.exists(journal), "the dispatch wrote the journal");
        w.packager.insert(new ItemStack(PLATE, 1));
        w.ticks(20);
        w.packager.insert(new ItemStack(GEAR, 1));
        w.ticks(20);
        // This second order is left with one entry in the engine's pending collection, alongside
        // the first order's unseen notice.
        submit(1);
        w.ticks(80);
        DemandService service = w.service();
        assertEquals(1, service.engine.pending.size());
        String before = saved(service);
        assertTrue(before.contains("Unseen:[{"));
        w.server.stopServer();
        // A new server on the same folder must restore an identical snapshot.
        MinecraftServer restarted = new MinecraftServer(world);
        assertEquals(before, saved(DemandService.get(restarted)));
        DemandService.stop(restarted);
        // Renaming the journal to the older file name checks that it is imported and written back
        // under the current name.
        Files.move(journal, world.resolve("data/larger_recipe_gauge_orders.dat"));
        MinecraftServer imported = new MinecraftServer(world);
        assertEquals(before, saved(DemandService.get(imported)));
        imported.stopServer();
        assertTrue(Files.exists(journal));
    }

    @Test
    void anOrderCutOffMidDispatchComesBackSuspended() {
        // A second packager whose extract always throws holds the only ore, so the dispatch fails
        // partway through.
        PackagerBlockEntity crashing = w.level.setBlockEntity(new PackagerBlockEntity(new BlockPos(1, 63, 0), w.network, "crate", new ItemStackHandler(1)) {
            @Override public int extract(ItemStack item, int count) { throw new IllegalStateException("the server went down"); }
        });
        crashing.inventory.setStackInSlot(0, new ItemStack(ORE, 1));
        w.ticks(20);
        submit(1);
        w.ticks(20);
        // The new server is opened while the first still runs, as after a crash; the reloaded
        // order comes back suspended with dispatch_uncertain.
        MinecraftServer restarted = new MinecraftServer(world);
        DemandEngine.Order order = DemandService.get(restarted).engine.orders.get(0);
        DemandService.stop(restarted);
        assertEquals(List.of(State.SUSPENDED, "dispatch_uncertain"), List.of(order.state, order.reason));
    }

    @Test
    void aGaugeKeepsItsDemandIdentityWithItsData() {
        DemandGauge gear = (DemandGauge) w.gear;
        gear.demandMode(DemandEngine.Mode.STOCK);
        UUID id = gear.demandId();
        FactoryPanelBlockEntity copy = new FactoryPanelBlockEntity(w.gear.getPos());
        // A round trip through writePanels and readPanels keeps both id and mode.
        copy.readPanels(w.gear.panelBE().writePanels(false), false);
        DemandGauge read = (DemandGauge) copy.panels.get(PanelSlot.TOP_LEFT);
        assertEquals(List.of(id, DemandEngine.Mode.STOCK), List.of(read.demandId(), read.demandMode()));
        CompoundTag schematic = new CompoundTag();
        // Data from writeSafe keeps the mode but gives the reader a new id.
        w.gear.writeSafe(schematic, Level.REGISTRIES);
        copy.readPanels(schematic, false);
        assertEquals(DemandEngine.Mode.STOCK, read.demandMode());
        assertNotEquals(id, read.demandId());
        // Disabling returns the gauge to ORDERS with a fresh id.
        w.gear.disable();
        assertEquals(DemandEngine.Mode.ORDERS, gear.demandMode());
        assertNotEquals(id, gear.demandId());
        w.ticks(1);
        // Moving the plate gauge to another block and slot must update the service's saved
        // reference for its id.
        BlockPos moved = new BlockPos(4, 64, 0);
        w.level.setBlockEntity(new FactoryPanelBlockEntity(moved));
        w.plate.moveTo(new FactoryPanelPosition(moved, PanelSlot.BOTTOM_LEFT), w.owner);
        CompoundTag ref = w.service().save(new CompoundTag(), Level.REGISTRIES).getList("Refs", CompoundTag.TAG_COMPOUND).stream()
                .map(CompoundTag.class::cast).filter(t -> t.getUUID("Id").equals(id(w.plate))).findFirst().orElseThrow();
        assertEquals(List.of(moved.asLong(), "BOTTOM_LEFT"), List.of(ref.getLong("Pos"), ref.getString("Slot")));
    }
}
