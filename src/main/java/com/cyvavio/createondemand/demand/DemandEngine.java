/*
 * Plans and tracks production orders over a graph of recipes that turn input items into an output
 * item. graph() collects the producible recipes reachable from a root, and plan() expands a
 * quantity through them, drawing first on available stock and then on sub-recipes. The result
 * records batches, used stock, missing items, production and leftover stock. An engine instance
 * holds the shared orders and pending lists and reaches the outside through Port. submit() creates
 * orders, tick() repeatedly re-checks, replans and dispatches batches, and arrived() credits
 * returned items back to pending batches and orders.
 */
package com.cyvavio.createondemand.demand;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

public final class DemandEngine {
    public enum Mode {
        STOCK,
        ORDERS;

        /**
         * An empty string or "ORDERS" gives ORDERS, and any other text gives STOCK; a null value
         * throws on isEmpty.
         */
        public static Mode fromSaved(String value) {
            return !value.isEmpty() && !"ORDERS".equals(value) ? STOCK : ORDERS;
        }
    }

    public enum State {
        MATERIALS,
        PRODUCING,
        RETURNING,
        SHIPPING,
        SHIPPED,
        COMPLETED,
        SUSPENDED,
        CANCELLED
    }

    /**
     * Equality is by network and item string, so keys from different networks never merge in the
     * maps below.
     */
    public record Key(UUID network, String item) {
    }

    public record Input(UUID source, Key key, int amount) {
        public Input {
            if (amount < 1) throw new IllegalArgumentException("ingredient amount");
        }
    }

    /**
     * Record equality covers every component, including the copied inputs list; tick() relies on
     * this to detect that a saved recipe no longer matches the live one.
     */
    public record Recipe(UUID id, Key output, int yield, Mode mode, List<Input> inputs, String signature) {
        public Recipe {
            inputs = List.copyOf(inputs);
            if (yield < 1 || inputs.isEmpty()) throw new IllegalArgumentException("invalid production recipe");
        }
    }

    /**
     * Built by plan(); its maps still hold partial results when error is set.
     */
    public record Plan(Map<UUID, Integer> batches, Map<Key, Integer> used, Map<Key, Integer> missing,
                       Map<Key, Integer> producing, Map<Key, Integer> remaining, String error) {
        public boolean valid() {
            return error.isEmpty();
        }
    }

    /**
     * Boundary to the host: stock and recipes are read on every call, and dirty() marks engine
     * state as needing to be saved.
     */
    public interface Port {
        Map<Key, Integer> stock();

        Map<UUID, Recipe> recipes();

        boolean loaded(UUID recipe);

        boolean invalid(UUID recipe);

        boolean dispatch(Recipe recipe);

        void dirty();

        default void checkpoint() {
            dirty();
        }

        default void failed(UUID order, RuntimeException error) {
        }
    }

    /**
     * The graph is a snapshot taken at submit time. sent counts root outputs dispatched, and
     * received counts root deliveries credited by arrived().
     */
    public static final class Order {
        public final UUID id, owner, root;
        public final int quantity;
        public State state = State.MATERIALS;
        public String reason = "";
        public int sent, received;
        public final LinkedHashMap<UUID, Recipe> graph;
        public boolean dispatching;
        public boolean completionNotified;

        public Order(UUID id, UUID owner, UUID root, int quantity, Map<UUID, Recipe> graph) {
            this.id = id;
            this.owner = owner;
            this.root = root;
            this.quantity = quantity;
            this.graph = new LinkedHashMap<>(graph);
        }

        public Recipe recipe() {
            return graph.get(root);
        }

        public boolean terminal() {
            return state == State.SHIPPED || state == State.COMPLETED || state == State.CANCELLED;
        }
    }

    /**
     * One dispatched batch awaiting return: gauge holds the dispatched recipe's id, and remaining
     * starts at that recipe's yield.
     */
    public static final class Pending {
        public final UUID order, gauge;
        public final Key key;
        public int remaining;

        public Pending(UUID order, UUID gauge, Key key, int remaining) {
            this.order = order;
            this.gauge = gauge;
            this.key = key;
            this.remaining = remaining;
        }
    }

    /**
     * Breadth-first walk from the root that skips unknown ids and ones already collected. It only
     * follows inputs whose recipe is not in STOCK mode, so their items are later planned from
     * stock or reported missing. The root is added whatever its mode. More than 4096 collected
     * recipes throws chain_limit.
     */
    public static Map<UUID, Recipe> graph(UUID root, Map<UUID, Recipe> recipes) {
        Map<UUID, Recipe> out = new LinkedHashMap<>();
        Deque<UUID> pending = new ArrayDeque<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            UUID id = pending.removeFirst();
            Recipe recipe = recipes.get(id);
            if (recipe == null || out.putIfAbsent(id, recipe) != null) continue;
            if (out.size() > 4096) throw new IllegalArgumentException("chain_limit");
            for (Input input : recipe.inputs()) {
                Recipe child = recipes.get(input.source());
                if (child != null && child.mode() != Mode.STOCK) pending.addLast(child.id());
            }
        }
        return out;
    }

    /**
     * Overflow becomes amount_limit. Other argument or null errors become their message, or
     * invalid_recipe when there is none. A missing root yields "Missing root recipe".
     */
    public static Plan plan(UUID root, int quantity, Map<UUID, Recipe> graph, Map<Key, Integer> available) {
        Planner planner = new Planner(graph, available);
        try {
            Recipe rootRecipe = Objects.requireNonNull(graph.get(root), "Missing root recipe");
            planner.produce(rootRecipe, quantity, new LinkedHashSet<>());
        } catch (ArithmeticException exception) {
            planner.error = "amount_limit";
        } catch (IllegalArgumentException | NullPointerException expected) {
            planner.error = Objects.toString(expected.getMessage(), "invalid_recipe");
        }
        return new Plan(Collections.unmodifiableMap(planner.batches), Map.copyOf(planner.used),
                Map.copyOf(planner.missing), Map.copyOf(planner.producing), Map.copyOf(planner.pool),
                planner.error);
    }

    private static final class Planner {
        final Map<UUID, Recipe> graph;
        /**
         * pool is available stock plus surplus from batches, and it becomes Plan.remaining;
         * original tracks only the real stock so used never counts surplus.
         */
        final Map<Key, Integer> pool;
        final Map<Key, Integer> original;
        final LinkedHashMap<UUID, Integer> batches = new LinkedHashMap<>();
        final Map<Key, Integer> used = new LinkedHashMap<>(), missing = new LinkedHashMap<>(),
                producing = new LinkedHashMap<>();
        String error = "";
        int visited;

        Planner(Map<UUID, Recipe> graph, Map<Key, Integer> available) {
            this.graph = graph;
            pool = new HashMap<>(available);
            original = new HashMap<>(available);
        }

        /**
         * Takes what the pool has, then produces the rest if the source recipe is producible and
         * its output is the needed key, otherwise records it as missing. Example: need 5 with 3 in
         * the pool leaves 2; a yield-4 recipe makes 4, and the extra 2 go back to the pool.
         */
        void need(Input input, int quantity, Set<UUID> path) {
            int take = Math.min(quantity, pool.getOrDefault(input.key(), 0));
            pool.merge(input.key(), -take, Integer::sum);
            int real = Math.min(take, original.getOrDefault(input.key(), 0));
            original.merge(input.key(), -real, Integer::sum);
            if (real > 0) used.merge(input.key(), real, Math::addExact);
            int remaining = quantity - take;
            if (remaining == 0) return;
            Recipe recipe = graph.get(input.source());
            if (recipe != null && recipe.mode() != Mode.STOCK && recipe.output().equals(input.key())) {
                int made = produce(recipe, remaining, path);
                pool.merge(input.key(), made - remaining, Math::addExact);
            } else {
                missing.merge(input.key(), remaining, Math::addExact);
            }
        }

        int produce(Recipe recipe, int quantity, Set<UUID> path) {
            // visited limits recursion across the whole plan, while path limits the depth of one
            // chain to 128.
            if (++visited > 4096 || path.size() >= 128) throw new IllegalArgumentException("chain_limit");
            // Because path is removed again after the inputs, a recipe reached through two
            // separate branches is not a cycle; only a recipe already on the current chain is.
            if (!path.add(recipe.id())) {
                StringJoiner cycle = new StringJoiner(",");
                path.forEach(item -> cycle.add(item.toString()));
                cycle.add(recipe.id().toString());
                throw new IllegalArgumentException("cycle:" + cycle);
            }
            // Ceiling division done in long: quantity 10 with yield 4 gives (10+3)/4 = 3 batches
            // making 12.
            int batchCount = Math.toIntExact(
                    ((long) quantity + recipe.yield() - 1L) / recipe.yield());
            int made = Math.multiplyExact(batchCount, recipe.yield());
            for (Input input : recipe.inputs())
                need(input, Math.multiplyExact(input.amount(), batchCount), path);
            path.remove(recipe.id());
            // Batches are merged after all inputs, so an ingredient recipe enters the ordered map
            // before the recipe that consumes it.
            batches.merge(recipe.id(), batchCount, Math::addExact);
            producing.merge(recipe.output(), made, Math::addExact);
            return made;
        }
    }

    /**
     * Post-order walk over inputs, so each output appears after the outputs of its ingredients;
     * amounts are batches times yield, summed when recipes share an output.
     */
    public static Map<Key, Integer> craftingOrder(Plan plan, Map<UUID, Recipe> graph) {
        if (!plan.valid()) return Map.of();
        Map<Key, Integer> result = new LinkedHashMap<>();
        Set<UUID> visited = new HashSet<>();
        for (UUID id : plan.batches().keySet())
            appendCraftingStep(id, plan, graph, visited, result);
        return Collections.unmodifiableMap(result);
    }

    private static void appendCraftingStep(
            UUID id,
            Plan plan,
            Map<UUID, Recipe> graph,
            Set<UUID> visited,
            Map<Key, Integer> result
    ) {
        Recipe recipe = graph.get(id);
        // The visited set stops a recipe shared by several parents from being counted twice.
        if (recipe == null || !plan.batches().containsKey(id) || !visited.add(id)) return;
        for (Input input : recipe.inputs())
            appendCraftingStep(input.source(), plan, graph, visited, result);
        result.merge(recipe.output(), Math.multiplyExact(plan.batches().get(id), recipe.yield()),
                Math::addExact);
    }

    /**
     * Shared, mutable state that tick() and arrived() both walk in list order, which sets the
     * priority between orders.
     */
    public final List<Order> orders = new ArrayList<>();
    public final List<Pending> pending = new ArrayList<>();
    private final Port port;

    public DemandEngine(Port port) {
        this.port = port;
    }

    /**
     * The quantity must be 1 to 65536 and the root must exist in ORDERS mode. The plan here uses
     * raw port stock and only rejects impossible chains; the order starts in MATERIALS.
     */
    public Order submit(UUID owner, UUID root, int quantity) {
        Recipe recipe = port.recipes().get(root);
        if (quantity < 1 || quantity > 65536 || recipe == null || recipe.mode() != Mode.ORDERS)
            throw new IllegalArgumentException("invalid order");
        Map<UUID, Recipe> graph = graph(root, port.recipes());
        Plan plan = plan(root, quantity, graph, port.stock());
        if (!plan.valid()) throw new IllegalArgumentException(plan.error());
        Order order = new Order(UUID.randomUUID(), owner, root, quantity, graph);
        orders.add(order);
        port.dirty();
        return order;
    }

    /**
     * Pending entries of a cancelled order stay in the list, but arrived() no longer credits the
     * order.
     */
    public void cancel(Order order) {
        if (order.terminal()) return;
        order.state = State.CANCELLED;
        order.reason = "";
        port.dirty();
    }

    /**
     * Hands the amount to matching pending entries in list order. Example: 6 arriving against
     * entries with 4 and 4 remaining clears the first and leaves 2 on the second. An amount beyond
     * all entries is dropped. Only root-recipe entries raise an active order's received count.
     */
    public void arrived(Key key, int amount) {
        for (Iterator<Pending> iterator = pending.iterator(); iterator.hasNext() && amount > 0; ) {
            Pending entry = iterator.next();
            if (!entry.key.equals(key)) continue;
            int credited = Math.min(amount, entry.remaining);
            entry.remaining -= credited;
            amount -= credited;
            for (var order : orders)
                if (order.id.equals(entry.order) && order.root.equals(entry.gauge) && !order.terminal())
                    order.received += credited;
            if (entry.remaining == 0) iterator.remove();
            port.dirty();
        }
    }

    /**
     * Reserves, for each active order, the items already delivered to it, capped at its quantity.
     */
    public Map<Key, Integer> freeStock() {
        Map<Key, Integer> free = new HashMap<>(port.stock());
        for (var order : orders)
            if (!order.terminal())
                subtract(free, order.recipe().output(), Math.min(order.quantity, order.received));
        return free;
    }

    private static void subtract(Map<Key, Integer> stock, Key key, int quantity) {
        // Clamps at zero and writes a 0 entry for an absent key.
        stock.compute(key, (ignored, value) -> Math.max(0, (value == null ? 0 : value) - quantity));
    }

    public void tick() {
        Map<Key, Integer> free = freeStock();
        // The forecast also counts intermediate batches still out for active orders, since the
        // plan can consume them once they return.
        Map<Key, Integer> forecast = new HashMap<>(free);
        for (Pending entry : pending) {
            var owner = orders.stream().filter(order -> order.id.equals(entry.order)).findFirst().orElse(null);
            if (owner != null && !owner.terminal() && !owner.root.equals(entry.gauge))
                forecast.merge(entry.key, entry.remaining, Math::addExact);
        }
        out:
        for (Order order : orders) {
            if (order.terminal() || order.state == State.SUSPENDED) continue;
            boolean unloaded = false;
            for (Recipe graphRecipe : order.graph.values()) {
                Recipe currentRecipe = port.recipes().get(graphRecipe.id());
                // A recipe missing from the port does not suspend the order here; only an invalid
                // flag or a changed definition does.
                if (port.invalid(graphRecipe.id()) || currentRecipe != null && !currentRecipe.equals(graphRecipe)) {
                    order.state = State.SUSPENDED;
                    order.reason = "recipe_changed";
                    port.dirty();
                    continue out;
                }
                // The loop keeps going after an unloaded recipe so that a later changed recipe
                // still suspends the order.
                if (!port.loaded(graphRecipe.id())) {
                    order.reason = "unloaded";
                    unloaded = true;
                }
            }
            // Orders with an unloaded recipe wait until every part of the chain is loaded.
            if (unloaded) continue;
            if (order.received >= order.quantity) {
                order.state = State.COMPLETED;
                order.reason = "";
                port.dirty();
                continue;
            }
            // needed counts root outputs not yet dispatched; once all are sent, the order waits in
            // RETURNING for deliveries.
            int needed = Math.max(0, order.quantity - order.sent);
            if (needed == 0) {
                order.state = State.RETURNING;
                order.reason = "";
                continue;
            }
            // Each order plans against the forecast left by the previous order, because the
            // forecast is replaced by plan.remaining below.
            Plan plan = plan(order.root, needed, order.graph, forecast);
            if (!plan.valid()) {
                order.state = State.SUSPENDED;
                order.reason = plan.error().startsWith("cycle:") ? "invalid_chain" : plan.error();
                port.dirty();
                continue;
            }
            boolean dispatched = false;
            // Dispatch needs one whole batch of inputs in real free stock, not in the forecast;
            // the budget shrinks with each dispatch in this order.
            Map<Key, Integer> budget = new HashMap<>(free);
            for (UUID id : plan.batches().keySet()) {
                Recipe recipe = order.graph.get(id);
                // Any pending entry for this recipe id, from any order, blocks a second batch of
                // it.
                if (pending.stream().anyMatch(entry -> entry.gauge.equals(id))) continue;
                Map<Key, Integer> required = new HashMap<>();
                for (Input input : recipe.inputs())
                    required.merge(input.key(), input.amount(), Math::addExact);
                if (required.entrySet().stream().anyMatch(entry ->
                        budget.getOrDefault(entry.getKey(), 0) < entry.getValue())) continue;
                order.dispatching = true;
                try {
                    // The order is saved with dispatching set before the port acts, so an
                    // interrupted dispatch stays visible.
                    port.checkpoint();
                    if (!port.dispatch(recipe)) {
                        order.dispatching = false;
                        port.checkpoint();
                        continue;
                    }
                    for (var entry : required.entrySet()) subtract(budget, entry.getKey(),
                            entry.getValue());
                    // The remaining count is one batch yield, and sent grows only when the root
                    // recipe itself is dispatched.
                    pending.add(new Pending(order.id, id, recipe.output(), recipe.yield()));
                    if (id.equals(order.root)) order.sent = Math.addExact(order.sent, recipe.yield());
                    order.dispatching = false;
                    dispatched = true;
                    port.checkpoint();
                    // Goes on to the other recipes in the plan, so one tick can dispatch several
                    // batches.
                    continue;
                } catch (RuntimeException exception) {
                    // The dispatch outcome is unknown, so the flag stays set.
                    order.dispatching = true;
                    // Suspension here is not undone below, because the state update is skipped for
                    // suspended orders.
                    order.state = State.SUSPENDED;
                    order.reason = "dispatch_uncertain";
                    port.failed(order.id, exception);
                    port.dirty();
                }
                break;
            }
            // Stock claimed by this plan is taken out of free, so later orders' budgets cannot
            // dispatch with it.
            for (var entry : plan.used().entrySet())
                subtract(free, entry.getKey(), entry.getValue());
            forecast = new HashMap<>(plan.remaining());
            if (order.state != State.SUSPENDED) {
                // PRODUCING if something was dispatched this tick, otherwise RETURNING while any
                // batch of the order is still pending, otherwise MATERIALS.
                order.state = dispatched ? State.PRODUCING : pending.stream()
                        .anyMatch(entry -> entry.order.equals(order.id)) ? State.RETURNING : State.MATERIALS;
                order.reason = plan.missing().isEmpty() ? "" : "missing_materials";
            }
        }
    }
}
