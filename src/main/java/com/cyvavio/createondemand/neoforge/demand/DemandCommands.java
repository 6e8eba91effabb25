/*
 * Server handler for every demand request a client sends. It rate-limits each player and checks
 * that the player is near the target block. Then it either switches a factory gauge's demand mode
 * or runs a stock ticker action (open, catalog, preview, submit or cancel) through the server's
 * DemandService. Ticker actions answer with a snapshot for that player and ticker, and an
 * IllegalArgumentException or ArithmeticException becomes a short error code in that snapshot.
 * Requests refused by the early checks, and all mode requests, get no reply.
 */
package com.cyvavio.createondemand.neoforge.demand;

import com.cyvavio.createondemand.demand.DemandEngine;
import com.cyvavio.createondemand.demand.DemandGauge;
import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlock;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class DemandCommands {
    private record Rate(long tick, int count) {}
    /**
     * Holds the last game tick each player sent a request in and how many requests came in that
     * tick. Entries are overwritten and never removed.
     */
    private static final Map<UUID, Rate> LAST = new HashMap<>();
    private DemandCommands() {}

    public static void handle(ServerPlayer player, CompoundTag request) {
        long now = player.serverLevel().getGameTime();
        Rate previous = LAST.get(player.getUUID());
        // The count restarts at 1 on any new tick, so at most four requests per player per tick
        // get through. For example, a fifth request in the same tick gives a count of 5 and
        // returns before the map is updated.
        int count = previous != null && previous.tick == now ? previous.count + 1 : 1;
        if (count > 4) return;
        LAST.put(player.getUUID(), new Rate(now, count));

        BlockPos pos = BlockPos.of(request.getLong("Pos"));
        // The distance is squared, so 64 means within 8 blocks of the block centre. An unloaded
        // chunk is refused before any block entity is read.
        if (!player.level().hasChunkAt(pos) || player.distanceToSqr(pos.getCenter()) > 64) return;

        DemandService service = DemandService.get(player.server);
        String action = request.getString("Action");
        if (action.equals("mode")) {
            if (!(player.level().getBlockEntity(pos) instanceof FactoryPanelBlockEntity be)) return;
            int slot = request.getInt("Slot");
            String mode = request.getString("Mode");
            // Slot indexes the four PanelSlot values. Restocker panels and any mode name other
            // than the two listed are refused.
            if (slot < 0 || slot >= 4 || !(mode.equals("STOCK") || mode.equals("ORDERS")) || be.restocker) return;
            FactoryPanelBehaviour gauge = be.panels.get(FactoryPanelBlock.PanelSlot.values()[slot]);
            // The gauge must exist in that slot and be active, and the player must be allowed to
            // administrate its logistics network.
            if (gauge == null || !gauge.isActive() || !Create.LOGISTICS.mayAdministrate(gauge.network, player)) return;
            ((DemandGauge) gauge).demandMode(DemandEngine.Mode.fromSaved(mode));
            // The mode was set through the DemandGauge interface that the gauge mixin adds.
            // notifyUpdate runs after the change, and mode requests return without a reply.
            be.notifyUpdate();
            return;
        }
        if (!(player.level().getBlockEntity(pos) instanceof StockTickerBlockEntity ticker) || !service.access(player, ticker)) return;
        service.refresh();
        CompoundTag response;
        try {
            if (action.equals("preview") || action.equals("submit")) {
                UUID root = request.getUUID("Root");
                int quantity = request.getInt("Quantity");
                DemandEngine.Recipe r = service.recipes().get(root);
                // Only ORDERS-mode recipes on this ticker's own frequency can be ordered, in
                // quantities from 1 to 65,536. Anything else is dropped with no reply.
                if (r == null || r.mode() != DemandEngine.Mode.ORDERS || !r.output().network().equals(ticker.behaviour.freqId) || quantity < 1 || quantity > 65_536) return;
                // Every input of every recipe in the chain reachable from the root must be on a
                // network the player may interact with. A single refusal fails the whole request
                // with network_access.
                for (DemandEngine.Recipe recipe : DemandEngine.graph(root, service.recipes()).values())
                    for (DemandEngine.Input i : recipe.inputs())
                        if (!Create.LOGISTICS.mayInteract(i.key().network(), player)) throw new IllegalArgumentException("network_access");
                if (action.equals("submit")) {
                    // The 256 cap counts non-terminal orders across the whole engine, including
                    // orders from every player.
                    if (service.engine.orders.stream().filter(o -> !o.terminal()).count() >= 256) throw new IllegalArgumentException("queue_full");
                    service.engine.submit(player.getUUID(), root, quantity);
                    response = service.snapshot(player, ticker);
                    response.putBoolean("Accepted", true);
                } else {
                    response = service.snapshot(player, ticker);
                    response.put("Preview", service.preview(root, quantity));
                    response.putUUID("Root", root);
                    response.putInt("Quantity", quantity);
                }
            } else {
                if (action.equals("cancel")) {
                    if (!service.cancel(player, ticker, request.getUUID("Order"))) throw new IllegalArgumentException("invalid_order");
                } else if (action.equals("open")) service.openSession(player, ticker); else if (!action.equals("catalog")) return;
                response = service.snapshot(player, ticker);
            }
        } catch (IllegalArgumentException | ArithmeticException e) {
            // A null message falls back to invalid_order, and any message starting with cycle:
            // becomes invalid_chain. Any code outside the five listed is reported as
            // invalid_order. For example, a message of cycle:abc becomes invalid_chain, and an
            // ArithmeticException's own message becomes invalid_order.
            String error = Objects.toString(e.getMessage(), "invalid_order");
            if (error.startsWith("cycle:")) error = "invalid_chain";
            if (!Set.of("queue_full", "network_access", "invalid_chain", "chain_limit", "amount_limit").contains(error)) error = "invalid_order";
            response = service.snapshot(player, ticker);
            response.putString("Error", error);
        }
        // Every reply carries the position of the ticker it answers for.
        response.putLong("Pos", pos.asLong());
        DemandNetwork.reply(player, response);
    }
}
