/*
 * Drives the service's request actions (open, catalog, preview, submit, cancel, mode) as a
 * player's client would, after 20 ticks let the world build its recipes. cancel and mode build the
 * request tags those actions read, and items flattens a reply list to count and item text. One
 * test follows the accepted path. The other checks each guard: the per-tick request cap, quantity
 * bounds, distance and open-menu checks, order ownership, network access, cyclic chains and the
 * queue limit. Refusals come back either as no reply or as an Error code.
 */
package com.cyvavio.createondemand.neoforge.demand;

import static com.cyvavio.createondemand.neoforge.demand.TestWorld.ORE;
import static com.cyvavio.createondemand.neoforge.demand.TestWorld.REPLIES;
import static com.cyvavio.createondemand.neoforge.demand.TestWorld.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvavio.createondemand.demand.DemandEngine.Mode;
import com.cyvavio.createondemand.demand.DemandGauge;
import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.stockTicker.StockKeeperRequestMenu;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RequestsTest {
    @TempDir Path world;
    TestWorld w;

    @BeforeEach void start() { w = new TestWorld(world); w.ticks(20); }

    @AfterEach void stop() { w.server.stopServer(); }

    /**
     * Renders each entry as count then item, so a whole list compares in one assertion.
     */
    static List<String> items(ListTag list) { return list.stream().map(t -> ((CompoundTag) t).getInt("Count") + " " + ((CompoundTag) t).getString("Item")).toList(); }

    CompoundTag cancel(UUID order) { CompoundTag tag = new CompoundTag(); tag.putUUID("Order", order); return w.request("cancel", tag); }

    void mode(String mode) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Pos", w.gear.getPos().asLong());
        tag.putInt("Slot", w.gear.slot.ordinal());
        tag.putString("Mode", mode);
        // A mode change gets no reply, so the test reads the gauge afterwards.
        assertNull(w.request("mode", tag));
    }

    @Test
    void aPlayerOpensPreviewsSubmitsCancelsAndSwitchesAGaugesMode() {
        w.packager.insert(new ItemStack(ORE, 5));
        CompoundTag open = w.request("open", new CompoundTag());
        assertEquals(2, open.getList("Catalog", Tag.TAG_COMPOUND).size());
        assertEquals(w.ticker.getBlockPos().asLong(), open.getLong("Pos"));
        CompoundTag preview = w.request("preview", w.order(id(w.gear), 2)).getCompound("Preview");
        assertEquals("", preview.getString("Error"));
        // Two gears need 2 plate batches of 1, listed before the gears, using 2 of the 5 ore.
        assertEquals(List.of("2 {count:1,id:\"test:plate\"}", "2 {count:1,id:\"test:gear\"}"), items(preview.getList("ToCraft", Tag.TAG_COMPOUND)));
        assertEquals(List.of("2 {count:1,id:\"test:ore\"}"), items(preview.getList("Used", Tag.TAG_COMPOUND)));
        CompoundTag submitted = w.request("submit", w.order(id(w.gear), 2));
        assertTrue(submitted.getBoolean("Accepted"));
        UUID order = submitted.getList("Orders", Tag.TAG_COMPOUND).getCompound(0).getUUID("Id");
        // The cancel reply lists the player's remaining orders, now none, and the engine drops the
        // order at once.
        assertTrue(cancel(order).getList("Orders", Tag.TAG_COMPOUND).isEmpty());
        assertTrue(w.service().engine.orders.isEmpty());
        assertEquals(2, w.request("catalog", new CompoundTag()).getList("Catalog", Tag.TAG_COMPOUND).size());
        mode("STOCK");
        assertEquals(Mode.STOCK, ((DemandGauge) w.gear).demandMode());
    }

    @Test
    void requestsAreCheckedAndRefusalsCarryAnErrorCode() {
        UUID gear = id(w.gear);
        REPLIES.clear();
        CompoundTag catalog = new CompoundTag();
        catalog.putString("Action", "catalog");
        catalog.putLong("Pos", w.ticker.getBlockPos().asLong());
        // Five identical requests within one tick; only four are answered.
        for (int i = 0; i < 5; i++) DemandNetwork.send(catalog);
        w.ticks(1);
        assertEquals(4, REPLIES.size(), "four requests a tick");
        // Quantities 0 and 65537 fall outside 1 to 65536 and get no reply.
        assertNull(w.request("preview", w.order(gear, 0)));
        assertNull(w.request("preview", w.order(gear, 65537)));
        assertNull(w.request("preview", w.order(id(w.ore), 1)), "no recipe");
        w.owner.position = new Vec3(1.5, 64, 10.5);
        assertNull(w.request("catalog", new CompoundTag()), "more than 8 blocks away");
        w.owner.position = new Vec3(1.5, 64, 1.5);
        w.owner.containerMenu = null;
        assertNull(w.request("catalog", new CompoundTag()), "no stock keeper open");
        w.owner.containerMenu = new StockKeeperRequestMenu(w.ticker);

        UUID order = w.request("submit", w.order(gear, 1)).getList("Orders", Tag.TAG_COMPOUND).getCompound(0).getUUID("Id");
        // Once another player has joined, cancelling the owner's order is refused and the reply
        // hides it.
        ServerPlayer other = w.join(UUID.randomUUID());
        CompoundTag refused = cancel(order);
        assertEquals("invalid_order", refused.getString("Error"));
        assertTrue(refused.getList("Orders", Tag.TAG_COMPOUND).isEmpty(), "others' orders are not shown");
        mode("STOCK");
        assertEquals(Mode.ORDERS, ((DemandGauge) w.gear).demandMode(), "only the network's owner switches modes");
        // With the owner as the client player again, an unknown order id is still refused with
        // invalid_order.
        Minecraft.getInstance().player = w.owner;
        assertEquals("invalid_order", cancel(UUID.randomUUID()).getString("Error"));

        // A locked network owned by the other player; moving the ore gauge onto it makes the
        // preview fail with network_access.
        UUID locked = UUID.randomUUID();
        Create.LOGISTICS.network(locked).owner = other.getUUID();
        Create.LOGISTICS.network(locked).locked = true;
        w.ore.network = locked;
        w.ticks(20);
        assertEquals("network_access", w.request("preview", w.order(gear, 1)).getString("Error"));
        w.ore.network = w.network;
        // Linking ore to gear closes a cycle; preview returns invalid_chain with the path gear,
        // plate, ore, gear, and submit is refused the same way.
        w.ore.recipeAddress = "ores";
        w.ore.addConnection(w.gear, 1);
        w.ticks(20);
        CompoundTag cyclic = w.request("preview", w.order(gear, 1)).getCompound("Preview");
        assertEquals("invalid_chain", cyclic.getString("Error"));
        assertEquals(List.of("gear", "plate", "ore", "gear"), cyclic.getList("Cycle", Tag.TAG_COMPOUND).stream().map(t -> ((CompoundTag) t).getString("Item").replaceAll(".*test:(\\w+).*", "$1")).toList());
        assertEquals("invalid_chain", w.request("submit", w.order(gear, 1)).getString("Error"));

        // Clearing the ore's incoming links breaks the cycle again.
        w.ore.targetedBy.clear();
        w.ticks(20);
        // With the earlier order plus 255 submitted directly to the engine, the next one through a
        // request fails with queue_full.
        for (int i = 1; i < 256; i++) w.service().engine.submit(w.owner.getUUID(), gear, 1);
        assertEquals("queue_full", w.request("submit", w.order(gear, 1)).getString("Error"));
    }
}
