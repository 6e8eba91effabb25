/*
 * Exercises DemandEngine's pure planning functions on small recipe graphs whose keys all share one
 * random network id. The key, recipe and recipes helpers build Recipe records and an id-indexed
 * map that keeps argument order. graph is checked for which sources it follows. plan is checked
 * for batch counts, stock use, surplus, shortages and its error strings. craftingOrder is fed a
 * plan computed from the same graph, so the two must agree on the recipe map passed in.
 */
package com.cyvavio.createondemand.demand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvavio.createondemand.demand.DemandEngine.Input;
import com.cyvavio.createondemand.demand.DemandEngine.Key;
import com.cyvavio.createondemand.demand.DemandEngine.Mode;
import com.cyvavio.createondemand.demand.DemandEngine.Plan;
import com.cyvavio.createondemand.demand.DemandEngine.Recipe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DemandEngineTest {
    /**
     * One network id shared by every Key, so two keys are equal exactly when their item names
     * match.
     */
    static final UUID NET = UUID.randomUUID();
    static final Key ORE = key("ore"), PLATE = key("plate"), GEAR = key("gear");

    static Key key(String item) { return new Key(NET, item); }

    /**
     * An Input's first component is a source recipe id, so recipe ids double as the gauge ids that
     * graph and plan follow.
     */
    static Recipe recipe(UUID id, Key output, int yield, Mode mode, Input... inputs) { return new Recipe(id, output, yield, mode, List.of(inputs), ""); }

    /**
     * Indexes recipes by id in argument order; a later recipe with a duplicate id replaces the
     * earlier one.
     */
    static Map<UUID, Recipe> recipes(Recipe... recipes) {
        Map<UUID, Recipe> map = new LinkedHashMap<>();
        for (Recipe r : recipes) map.put(r.id(), r);
        return map;
    }

    /**
     * JUnit creates a new instance for each test, so every test gets fresh gauge ids and fresh
     * plates and gears recipes.
     */
    final UUID oreGauge = UUID.randomUUID(), plateGauge = UUID.randomUUID(), gearGauge = UUID.randomUUID();
    // A gear takes 5 plates; a batch of plates yields 4 from 1 ore.
    final Recipe plates = recipe(plateGauge, PLATE, 4, Mode.ORDERS, new Input(oreGauge, ORE, 1));
    final Recipe gears = recipe(gearGauge, GEAR, 1, Mode.ORDERS, new Input(plateGauge, PLATE, 5));

    @Test
    void graphFollowsOnlyNonStockSourcesAndSkipsUnknownIds() {
        // The ore source is in STOCK mode and the root's third input names an id absent from the
        // map, so graph should reach only the root and the ORDERS plate source, in that discovery
        // order.
        Recipe stocked = recipe(oreGauge, ORE, 1, Mode.STOCK, new Input(UUID.randomUUID(), key("rock"), 1));
        Recipe root = recipe(gearGauge, GEAR, 1, Mode.ORDERS, new Input(plateGauge, PLATE, 5), new Input(oreGauge, ORE, 1), new Input(UUID.randomUUID(), key("x"), 1));
        Map<UUID, Recipe> graph = DemandEngine.graph(gearGauge, recipes(root, plates, stocked));
        assertEquals(List.of(gearGauge, plateGauge), new ArrayList<>(graph.keySet()));
    }

    @Test
    void planMakesWholeBatchesAndKeepsTheSurplus() {
        Map<UUID, Recipe> graph = recipes(gears, plates);
        Plan plan = DemandEngine.plan(gearGauge, 1, graph, Map.of(ORE, 10));
        assertTrue(plan.valid());
        // 5 plates need 2 batches of 4: 8 made, 3 left over, 2 ore used from real stock.
        assertEquals(List.of(plateGauge, gearGauge), new ArrayList<>(plan.batches().keySet()));
        assertEquals(2, plan.batches().get(plateGauge));
        assertEquals(Map.of(ORE, 2), plan.used());
        // producing counts whole batch output: 2 batches × 4 plates, plus 1 gear.
        assertEquals(Map.of(PLATE, 8, GEAR, 1), plan.producing());
        assertEquals(3, plan.remaining().get(PLATE));
        assertEquals(Map.of(), plan.missing());
        // Stocked plates are used before any batch is planned.
        Plan stocked = DemandEngine.plan(gearGauge, 1, graph, Map.of(PLATE, 6));
        // 6 stocked plates cover the 5 needed, so only the gear batch remains and no ore is
        // touched.
        assertEquals(Map.of(gearGauge, 1), stocked.batches());
        assertEquals(Map.of(PLATE, 5), stocked.used());
    }

    @Test
    void missingMaterialsAreReportedWithoutFailingThePlan() {
        // Only 1 ore for 2 plate batches: the plan stays valid, uses the 1 available and reports
        // the other 1 as missing.
        Plan plan = DemandEngine.plan(gearGauge, 1, recipes(gears, plates), Map.of(ORE, 1));
        assertTrue(plan.valid());
        assertEquals(Map.of(ORE, 1), plan.missing());
        assertEquals(Map.of(ORE, 1), plan.used());
        // A STOCK source is never produced for an order, so what stock lacks is missing.
        Recipe stockedPlates = recipe(plateGauge, PLATE, 4, Mode.STOCK, new Input(oreGauge, ORE, 1));
        // Although 9 ore would suffice, the plate source is STOCK-only, so all 5 plates count as
        // missing.
        assertEquals(Map.of(PLATE, 5), DemandEngine.plan(gearGauge, 1, recipes(gears, stockedPlates), Map.of(ORE, 9)).missing());
    }

    @Test
    void cyclesAndLimitsFailThePlan() {
        // This plate recipe consumes gears, closing the loop gear → plate → gear.
        Recipe a = recipe(plateGauge, PLATE, 1, Mode.ORDERS, new Input(gearGauge, GEAR, 1));
        Plan cycle = DemandEngine.plan(gearGauge, 1, recipes(gears, a), Map.of());
        // The error lists the path from the root back to the repeated id.
        assertEquals("cycle:" + gearGauge + "," + plateGauge + "," + gearGauge, cycle.error());
        // A failed plan yields an empty crafting order rather than a partial one.
        assertEquals(Map.of(), DemandEngine.craftingOrder(cycle, recipes(gears, a)));
        // 130 recipes deep passes the recursion limit of 128.
        List<Recipe> chain = new ArrayList<>();
        List<UUID> ids = new ArrayList<>();
        // 131 ids for 130 recipes: each recipe's input points at the next id, and the last id has
        // no recipe.
        for (int i = 0; i <= 130; i++) ids.add(UUID.randomUUID());
        for (int i = 0; i < 130; i++) chain.add(recipe(ids.get(i), key("part" + i), 1, Mode.ORDERS, new Input(ids.get(i + 1), key("part" + (i + 1)), 1)));
        assertEquals("chain_limit", DemandEngine.plan(ids.get(0), 1, recipes(chain.toArray(Recipe[]::new)), Map.of()).error());
        // 65536 gears of 65536 plates each overflow an int.
        Recipe huge = recipe(gearGauge, GEAR, 1, Mode.ORDERS, new Input(plateGauge, PLATE, 65536));
        // The plan reports amount_limit instead of a wrapped count.
        assertEquals("amount_limit", DemandEngine.plan(gearGauge, 65536, recipes(huge, plates), Map.of()).error());
        // A root id absent from the recipe map gives a readable message rather than a short code.
        assertEquals("Missing root recipe", DemandEngine.plan(UUID.randomUUID(), 1, recipes(gears), Map.of()).error());
    }

    @Test
    void craftingOrderListsIngredientsBeforeWhatTheyMake() {
        UUID rodGauge = UUID.randomUUID();
        Recipe rods = recipe(rodGauge, key("rod"), 2, Mode.ORDERS, new Input(UUID.randomUUID(), key("iron"), 1));
        Recipe root = recipe(gearGauge, GEAR, 1, Mode.ORDERS, new Input(plateGauge, PLATE, 5), new Input(rodGauge, key("rod"), 3));
        Map<UUID, Recipe> graph = recipes(root, rods, plates);
        // Two gears need 10 plates, 3 batches of 4 making 12, and 6 rods, 3 batches of 2;
        // craftingOrder gives whole-batch totals with plate and rod ahead of GEAR.
        Plan plan = DemandEngine.plan(gearGauge, 2, graph, Map.of(ORE, 9, key("iron"), 9));
        assertEquals(List.of(Map.entry(PLATE, 12), Map.entry(key("rod"), 6), Map.entry(GEAR, 2)), new ArrayList<>(DemandEngine.craftingOrder(plan, graph).entrySet()));
    }
}
