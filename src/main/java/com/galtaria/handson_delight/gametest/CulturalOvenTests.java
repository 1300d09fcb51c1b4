/*
 * Game tests that drive the Cultural Delights oven through OvenLogic the way a player would:
 * opening it, clicking the door, laying inventory stacks with "lay" actions, filling from the book
 * with "fill" actions, and ticking it until dishes reach the served slot. Each test first builds a
 * Setup through oven(), which puts the oven over a campfire and wraps it in a test station. Every
 * test gets a null Setup and returns when the mod is absent, since the helper has already
 * succeeded. The station's slot state and the CulturalOven block entity hold everything the tests
 * read back. Tests add the cook to users and call onOpen before laying anything, because the door
 * test shows that mayPlace refuses food while the door is shut.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.handson_delight.KitchenRecipes;
import com.galtaria.handson_delight.RecipeParts;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.CulturalOven;
import com.galtaria.handson_delight.station.KitchenOven;
import com.galtaria.handson_delight.station.OvenLogic;
import com.galtaria.handson_delight.station.OvenStation;
import com.galtaria.handson_delight.station.StationRecipes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Game tests for the Cultural Delights oven: its recipes, its door, laying
 * food on the tray by hand and from the book, and baking.
 */
public final class CulturalOvenTests {

    /**
     * Baked dishes are read from the first slot of the "served" list in the station state. Calling
     * mayTake on this slot tells whether the door lets a dish out.
     */
    private static final SlotRef SERVED_SLOT = SlotRef.of("served", 0);
    /**
     * These ids are compared with id().toString() and with the client holder's identifier string,
     * so they must match the printed id exactly, namespace included.
     */
    private static final String PIE = "culturaldelights:baking/butterscotch_cinnamon_pie";
    private static final String SAUSAGES_AND_MASH = "culturaldelights:baking/sausages_and_mash";

    /**
     * Holds only static test methods and helpers, so it is never instantiated.
     */
    private CulturalOvenTests() {}

    /**
     * Every caller looks the item up by registry id at call time, and only after the loaded check
     * has passed.
     */
    private static Item farmers(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("farmersdelight", path));
    }

    private static Item cultural(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("culturaldelights", path));
    }

    /**
     * Bundles the station that every logic call takes, the OvenLogic built on that station, and
     * the CulturalOven view of its block entity. The absolute position is kept too, because the
     * block state is read there.
     */
    private record Setup(PotTests.TestStation station, OvenLogic logic, CulturalOven oven, BlockPos pos) {}

    /**
     * An oven over a campfire; null, after the test has succeeded, when
     * Cultural Delights is not loaded.
     */
    private static Setup oven(GameTestHelper helper) {
        // Succeeding before returning null lets each caller end the test with a plain null check.
        if (!Platform.INSTANCE.isLoaded("culturaldelights")) {
            helper.succeed();
            return null;
        }
        // The oven sits one block up, so the campfire is set at the test-relative position
        // directly below it, (1, 1, 1).
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at.below(), Blocks.CAMPFIRE);
        helper.setBlock(at, OvenStation.OVEN.get());
        // The station and getBlockEntity work in world coordinates, so the test-relative position
        // is converted first.
        BlockPos pos = helper.absolutePos(at);
        PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), pos, OvenStation.TYPE);
        // When the block entity cannot be viewed as a CulturalOven, the next assertion fails the
        // test.
        CulturalOven oven = CulturalOven.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(oven != null, "the oven is a kitchen oven");
        // The OvenLogic is built on this same station, and every later call passes setup.station
        // back to it.
        return new Setup(station, new OvenLogic(station), oven, pos);
    }

    /** The click the player gives to the door. */
    private static void door(Setup setup, Player player, boolean open) {
        // The "door" action reads one boolean, "open": true opens the door and false shuts it.
        CompoundTag data = new CompoundTag();
        data.putBoolean("open", open);
        setup.logic.onCustomAction(setup.station, player, "door", data);
    }

    /** Puts a dish in by one of its recipes: one set, or as many as will. */
    private static void fill(Setup setup, Player player, String recipe, boolean all) {
        // "dish" names the recipe id. "all" picks between one set (false) and as many sets as the
        // inventory covers (true). aPieIsLaidOutFromTheBook shows true laying two sets, with the
        // butter as the limit.
        CompoundTag data = new CompoundTag();
        data.putString("dish", recipe);
        data.putBoolean("all", all);
        setup.logic.onCustomAction(setup.station, player, "fill", data);
    }

    // --- The recipes. ------------------------------------------------------------

    /**
     * Audits every shapeless baking against the food its recipe asks for,
     * over the tray's nine places.
     */
    public static void everyLooseBakingFromItsFoodLaidOn(GameTestHelper helper) {
        // This test builds no oven, so it repeats the loaded check by hand.
        if (!Platform.INSTANCE.isLoaded("culturaldelights")) {
            helper.succeed();
            return;
        }
        // Only shapeless bakings are audited; shaped ones are filtered out here.
        List<KitchenOven.Baking> loose = CulturalOven.recipesOf(helper.getLevel()).stream()
                .filter(recipe -> !recipe.isShaped())
                .toList();
        // The audit gets the station name, one candidate per baking built from its id and
        // ingredients, a function that returns null for every recipe, and 9, the tray's place
        // count.
        StationAudit.audit(helper, "oven",
                StationRecipes.candidates(loose, KitchenOven.Baking::id, KitchenOven.Baking::ingredients),
                recipe -> null, 9);
    }

    /**
     * Checks the recipe list the oven reads, and checks that the block entity's update tag carries
     * what lies on the tray.
     */
    public static void theOvenReadsItsRecipes(GameTestHelper helper) {
        Setup setup = oven(helper);
        if (setup == null) return;

        // Finds the oven's own pie by its exact id.
        Optional<KitchenOven.Baking> own = CulturalOven.recipesOf(helper.getLevel()).stream()
                .filter(recipe -> recipe.id().toString().equals(PIE))
                .findFirst();
        // The pie must list five needed things, a positive baking time and the Cultural Delights
        // pie as its result.
        helper.assertTrue(own.isPresent()
                && own.get().needed().size() == 5
                && own.get().ticks() > 0
                && own.get().result().is(cultural("butterscotch_cinnamon_pie")),
            "its own pie is read with five things and a time");
        // The apple pie check runs only when such a baking exists; through ifPresent, a missing
        // apple pie passes silently.
        CulturalOven.recipesOf(helper.getLevel()).stream()
            .filter(recipe -> recipe.result().is(farmers("apple_pie")))
            .findFirst()
            .ifPresent(pie -> helper.assertTrue(pie.needed().size() == 9,
            "the apple pie takes nine things, got " + pie.needed().size()));

        // Wheat is put in place 0 so the tray is not empty when the update tag is checked for
        // "Items".
        setup.oven.setPlace(0, new ItemStack(Items.WHEAT));
        helper.assertTrue(setup.oven.blockEntity().getUpdateTag(helper.getLevel().registryAccess()).contains("Items"),
            "the oven's update carries what lies in it");
        helper.succeed();
    }

    // --- The door. -------------------------------------------------------------

    /** A station over a furnace, no kitchen oven, opens without fault and opens no door. */
    public static void aStationWithoutAnOvenOpens(GameTestHelper helper) {
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at, Blocks.FURNACE);
        PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), helper.absolutePos(at), OvenStation.TYPE);
        OvenLogic logic = new OvenLogic(station);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        station.users.add(player);
        logic.onOpen(station, player);
        helper.assertFalse(OvenLogic.isOpen(station), "no oven, no door to open");
        helper.succeed();
    }

    public static void theDoorKeepsTheTrayShut(GameTestHelper helper) {
        Setup setup = oven(helper);
        if (setup == null) return;
        // A survival mock player serves as the cook in every test that lays food.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The cook goes into users before onOpen. tick later checks this list: once it is cleared,
        // the oven counts as left alone.
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);
        // The first ingredients slot is the one used to test placing and taking through the door.
        SlotRef first = SlotRef.of("ingredients", 0);

        // The open state is checked two ways, through OvenLogic.isOpen and through the block's
        // OPEN property.
        helper.assertTrue(OvenLogic.isOpen(setup.station), "the door opens for the cook");
        helper.assertTrue(helper.getLevel().getBlockState(setup.pos)
                        .getValue(BlockStateProperties.OPEN),
            "the block shows it open");
        helper.assertTrue(setup.logic.mayPlace(setup.station, player, first, new ItemStack(Items.WHEAT)),
            "food goes on the open tray");

        // The door is shut by a click while the cook is still present, so placing and taking are
        // both refused.
        door(setup, player, false);
        helper.assertFalse(setup.logic.mayPlace(setup.station, player, first, new ItemStack(Items.WHEAT)),
            "nothing goes in through the door");
        helper.assertFalse(setup.logic.mayTake(setup.station, player, first),
            "nothing comes out through the door");

        // The door is clicked open again first, so onClose is shown to shut an open door. The
        // player is still in users at this point.
        door(setup, player, true);
        setup.logic.onClose(setup.station, player);
        helper.assertFalse(OvenLogic.isOpen(setup.station), "the last cook to leave shuts the door");

        // An oven left alone shuts by itself, even with its door left open.
        door(setup, player, true);
        // One tick with no users is enough to shut a door that was clicked open.
        setup.station.users.clear();
        setup.logic.tick(setup.station);
        helper.assertFalse(OvenLogic.isOpen(setup.station), "an oven left alone is shut");
        helper.assertFalse(helper.getLevel().getBlockState(setup.pos)
                        .getValue(BlockStateProperties.OPEN),
            "the block shows it shut");
        helper.succeed();
    }

    /**
     * Bread laid from the book bakes only once the door has shut by itself,
     * and then waits behind the door until it is opened.
     */
    public static void breadBakesWithTheDoorShut(GameTestHelper helper) {
        Setup setup = oven(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);

        // Five wheat go in for a recipe that takes three. After one set is laid, two must stay in
        // the inventory, with wheat in tray places 0 and 2.
        player.getInventory().setItem(0, new ItemStack(Items.WHEAT, 5));
        // all is false, so only one set is laid even when more wheat is left.
        fill(setup, player, "farmersdelight:bread_from_wheat", false);
        helper.assertTrue(setup.oven.item(0).is(Items.WHEAT) && setup.oven.item(2).is(Items.WHEAT),
            "the book laid the wheat");
        helper.assertTrue(player.getInventory().countItem(Items.WHEAT) == 2, "one set of three from the inventory");

        // OvenLogic.tick is called once on every game tick from here on, and the timed checks
        // below read its effects.
        helper.onEachTick(() -> setup.logic.tick(setup.station));
        // At tick 10 the door is still open from onOpen, and at most one tick of baking has
        // counted.
        helper.runAfterDelay(10, () -> helper.assertTrue(
            OvenLogic.isOpen(setup.station) && setup.oven.ticks() <= 1,
            "a moment open, nothing bakes, got " + setup.oven.ticks()
        ));
        // By tick 60 the door has shut with no click and no onClose, while the player is still in
        // users, and baking has started.
        helper.runAfterDelay(60, () -> {
            helper.assertFalse(OvenLogic.isOpen(setup.station), "the oven shut its door by itself");
            helper.assertTrue(setup.oven.ticks() > 0, "it bakes with the door shut");
        });
        // The wheat is used up, and the bread is taken only through the open door.
        helper.runAfterDelay(300, () -> {
            // At tick 300 the bread sits in the served slot, and place 0, which held wheat, is
            // empty.
            ItemStack served = setup.station.state().getItem(SERVED_SLOT);
            helper.assertTrue(served.is(Items.BREAD), "bread is baked, got " + served);
            helper.assertTrue(setup.oven.item(0).isEmpty(), "the wheat went into it");
            // With the door shut, mayTake refuses the served slot even though the bread is there.
            helper.assertFalse(setup.logic.mayTake(setup.station, player, SERVED_SLOT),
                "the bread waits behind the door");
            // A single door click to open is what makes the served bread takable.
            door(setup, player, true);
            helper.assertTrue(setup.logic.mayTake(setup.station, player, SERVED_SLOT),
                "the open door gives it");
            helper.succeed();
        });
    }

    // --- The pie, from the book. -----------------------------------------------

    /**
     * Filling from the book lays as many sets as the inventory gives, and a
     * later lay tops up the place that already holds the same food.
     */
    public static void aPieIsLaidOutFromTheBook(GameTestHelper helper) {
        Setup setup = oven(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);

        // Seven cinnamon, two butter and three crusts. The pie takes three cinnamon, one butter
        // and one crust per set, so butter limits filling to two sets: six cinnamon and two crusts
        // go in, one of each is left.
        player.getInventory().setItem(0, new ItemStack(cultural("cinnamon"), 7));
        player.getInventory().setItem(1, new ItemStack(cultural("butter"), 2));
        player.getInventory().setItem(2, new ItemStack(farmers("pie_crust"), 3));
        fill(setup, player, PIE, true);

        // Two sets: two of each in the first five places.
        int[] counts = new int[9];
        // Reads the count in each of the nine places. Two sets spread over five places give two in
        // each, with the other four empty.
        for (int slot = 0; slot < counts.length; slot++) counts[slot] = setup.oven.item(slot).getCount();
        helper.assertTrue(Arrays.equals(counts, new int[]{2, 2, 2, 2, 2, 0, 0, 0, 0}),
            "two sets in five places, got " + Arrays.toString(counts));
        helper.assertTrue(player.getInventory().countItem(cultural("cinnamon")) == 1
                && player.getInventory().countItem(cultural("butter")) == 0,
            "the inventory gave two sets");

        // KitchenOven.matching looks up a baking from all the oven's recipes against the station's
        // current "ingredients" list. That is the same check every later test uses.
        Optional<KitchenOven.Baking> making = KitchenOven.matching(
            CulturalOven.recipesOf(helper.getLevel()),
            setup.station.state().getItems("ingredients"));
        helper.assertTrue(making.isPresent() && making.get().id().toString().equals(PIE),
            "the tray makes the pie");

        // The cinnamon left over goes onto the cinnamon already laid.
        CompoundTag lay = new CompoundTag();
        // "lay" with "from" lays the player's inventory slot at that index, here slot 0, which
        // holds the single cinnamon left over.
        lay.putInt("from", 0);
        setup.logic.onCustomAction(setup.station, player, "lay", lay);
        // The leftover cinnamon lands on place 0, giving 2 + 1 = 3, instead of starting a sixth
        // place.
        helper.assertTrue(setup.oven.item(0).is(cultural("cinnamon")) && setup.oven.item(0).getCount() == 3,
            "the last cinnamon went onto the cinnamon, got " + setup.oven.item(0));
        helper.succeed();
    }

    /** A stack laid by hand is shared out one a place, as its recipe asks. */
    public static void aStackIsSharedOutForItsRecipe(GameTestHelper helper) {
        Setup setup = oven(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);

        // Exactly one set of the pie, laid one inventory slot at a time with whole-stack lays.
        player.getInventory().setItem(0, new ItemStack(cultural("cinnamon"), 3));
        player.getInventory().setItem(1, new ItemStack(cultural("butter"), 1));
        player.getInventory().setItem(2, new ItemStack(farmers("pie_crust"), 1));
        for (int from = 0; from < 3; from++) {
            CompoundTag lay = new CompoundTag();
            lay.putInt("from", from);
            setup.logic.onCustomAction(setup.station, player, "lay", lay);
        }

        Optional<KitchenOven.Baking> making = KitchenOven.matching(
            CulturalOven.recipesOf(helper.getLevel()),
            setup.station.state().getItems("ingredients"));
        helper.assertTrue(making.isPresent() && making.get().id().toString().equals(PIE),
            "the stack was shared out into the pie");
        // Counts places holding exactly one cinnamon. Three such places show that the three-stick
        // stack was split one per place rather than laid as one stack of three.
        int sticks = 0;
        for (int slot = 0; slot < 9; slot++) {
            ItemStack there = setup.oven.item(slot);
            sticks += there.is(cultural("cinnamon")) && there.getCount() == 1 ? 1 : 0;
        }
        helper.assertTrue(sticks == 3, "one stick a place, three places, got " + sticks);
        helper.succeed();
    }

    /** Dough laid by hand is shared out one a place, and makes bread. */
    public static void doughIsSharedOutForBread(GameTestHelper helper) {
        Setup setup = oven(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);

        // A single whole-stack lay of three dough must fill three places with one each, and that
        // layout must match a bread baking.
        player.getInventory().setItem(0, new ItemStack(farmers("wheat_dough"), 3));
        CompoundTag lay = new CompoundTag();
        lay.putInt("from", 0);
        setup.logic.onCustomAction(setup.station, player, "lay", lay);
        int places = 0;
        for (int slot = 0; slot < 9; slot++) {
            ItemStack there = setup.oven.item(slot);
            places += there.is(farmers("wheat_dough")) && there.getCount() == 1 ? 1 : 0;
        }
        helper.assertTrue(places == 3, "one dough a place, three places, got " + places);

        Optional<KitchenOven.Baking> making = KitchenOven.matching(
            CulturalOven.recipesOf(helper.getLevel()),
            setup.station.state().getItems("ingredients"));
        helper.assertTrue(making.isPresent() && making.get().result().is(Items.BREAD),
            "the tray makes bread");
        helper.succeed();
    }

    // --- Laid by hand. ----------------------------------------------------------

    /**
     * Sausages and mash laid on by hand all go on the tray and bake; the
     * message shows the tray should they not.
     */
    public static void sausagesAndMashLaidByHandBake(GameTestHelper helper) {
        Setup setup = oven(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);

        // Two sausages, two potatoes, a bowl and a bean pod make one set of six items. The client
        // test below expects the same six ingredients.
        player.getInventory().setItem(0, new ItemStack(cultural("raw_sausage"), 2));
        player.getInventory().setItem(1, new ItemStack(Items.POTATO, 2));
        player.getInventory().setItem(2, new ItemStack(Items.BOWL, 1));
        player.getInventory().setItem(3, new ItemStack(cultural("bean_pod"), 1));
        for (int from = 0; from < 4; from++) {
            CompoundTag lay = new CompoundTag();
            lay.putInt("from", from);
            setup.logic.onCustomAction(setup.station, player, "lay", lay);
        }

        // The tray text is captured before any ticking, so a failure shows the layout as laid
        // rather than after baking.
        StringBuilder tray = new StringBuilder();
        for (int slot = 0; slot < 9; slot++) tray.append(setup.oven.item(slot)).append(' ');
        // Only the sausages and the bowl are checked as fully used; the dumped tray shows where
        // the rest went.
        helper.assertTrue(player.getInventory().countItem(cultural("raw_sausage")) == 0
                && player.getInventory().countItem(Items.BOWL) == 0,
            "everything went on the tray: " + tray);
        helper.onEachTick(() -> setup.logic.tick(setup.station));
        helper.runAfterDelay(300, () -> {
            // After 300 ticks the served slot must hold the dish. The message adds the door state
            // and bake ticks to help find why it did not bake.
            ItemStack served = setup.station.state().getItem(SERVED_SLOT);
            helper.assertTrue(served.is(cultural("sausages_and_mash")),
                "sausages and mash are baked, got " + served + "; tray was " + tray
                    + "; door open " + OvenLogic.isOpen(setup.station)
                    + ", ticks " + setup.oven.ticks());
            helper.succeed();
        });
    }

    // --- Two sets at once. -------------------------------------------------------

    /** Two whole sets laid by hand bake into two dishes. */
    public static void twoSetsLaidByHandBakeBoth(GameTestHelper helper) {
        // Two sets laid one inventory slot at a time.
        twoSetsBake(helper, false);
    }

    /** Two whole sets filled from the book bake into two dishes. */
    public static void twoSetsFromTheBookBakeBoth(GameTestHelper helper) {
        // Two sets filled from the book with all set to true.
        twoSetsBake(helper, true);
    }

    /**
     * Gives two sets of sausages and mash, with one potato more than they need, then bakes. Served
     * must end up holding both dishes as a single stack of two.
     */
    private static void twoSetsBake(GameTestHelper helper, boolean fromBook) {
        Setup setup = oven(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);

        player.getInventory().setItem(0, new ItemStack(cultural("raw_sausage"), 4));
        // Five potatoes against the four two sets take, so the leftover potato sits in the
        // inventory or on the tray while both sets bake.
        player.getInventory().setItem(1, new ItemStack(Items.POTATO, 5));
        player.getInventory().setItem(2, new ItemStack(Items.BOWL, 2));
        player.getInventory().setItem(3, new ItemStack(cultural("bean_pod"), 2));
        // The only difference between the two callers: one book fill against four hand lays of
        // inventory slots 0 to 3.
        if (fromBook) {
            fill(setup, player, SAUSAGES_AND_MASH, true);
        } else {
            for (int from = 0; from < 4; from++) {
                CompoundTag lay = new CompoundTag();
                lay.putInt("from", from);
                setup.logic.onCustomAction(setup.station, player, "lay", lay);
            }
        }

        StringBuilder tray = new StringBuilder();
        for (int slot = 0; slot < 9; slot++) tray.append(setup.oven.item(slot)).append(' ');
        helper.onEachTick(() -> setup.logic.tick(setup.station));
        // 560 ticks leave room for two bakes one after the other, and the tray is dumped again so
        // a failure shows what was not used.
        helper.runAfterDelay(560, () -> {
            ItemStack served = setup.station.state().getItem(SERVED_SLOT);
            StringBuilder left = new StringBuilder();
            for (int slot = 0; slot < 9; slot++) left.append(setup.oven.item(slot)).append(' ');
            helper.assertTrue(served.is(cultural("sausages_and_mash")) && served.getCount() == 2,
                "both sets are baked, got " + served + "; tray was " + tray + "; left " + left);
            helper.succeed();
        });
    }

    /**
     * A dish still waiting to be taken is handed to the cook once the door
     * shuts, so the next dish can bake.
     */
    public static void aWaitingDishMakesWayForTheNext(GameTestHelper helper) {
        // A waiting output is set up before the cook lays a new dish, to check that the waiting
        // dish is moved out of the way once the door shuts.
        Setup setup = oven(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);

        // Bread already waits to be taken.
        setup.oven.setOutput(0, new ItemStack(Items.BREAD, 3));

        // The same single set of sausages and mash as in the hand-laid bake test.
        player.getInventory().setItem(0, new ItemStack(cultural("raw_sausage"), 2));
        player.getInventory().setItem(1, new ItemStack(Items.POTATO, 2));
        player.getInventory().setItem(2, new ItemStack(Items.BOWL, 1));
        player.getInventory().setItem(3, new ItemStack(cultural("bean_pod"), 1));
        for (int from = 0; from < 4; from++) {
            CompoundTag lay = new CompoundTag();
            lay.putInt("from", from);
            setup.logic.onCustomAction(setup.station, player, "lay", lay);
        }

        // Once the door has shut, the cook holds the bread and the new dish bakes.
        helper.onEachTick(() -> setup.logic.tick(setup.station));
        // By tick 60 the door has shut by itself, and all three waiting breads have gone to the
        // cook's inventory, who is still in users.
        helper.runAfterDelay(60, () -> {
            helper.assertFalse(OvenLogic.isOpen(setup.station),
                "the oven shut its door by itself");
            helper.assertTrue(player.getInventory().countItem(Items.BREAD) == 3,
                "the cook was handed the bread, has "
                    + player.getInventory().countItem(Items.BREAD));
        });
        // With the output cleared, the new dish bakes and reaches the served slot by tick 300.
        helper.runAfterDelay(300, () -> {
            ItemStack served = setup.station.state().getItem(SERVED_SLOT);
            helper.assertTrue(served.is(cultural("sausages_and_mash")),
                "sausages and mash are baked, got " + served);
            helper.succeed();
        });
    }

    // --- The waiting dish and the cook who leaves. -------------------------------

    /**
     * A dish waiting to be taken goes with the cook who closes the oven,
     * while what lies on the tray still bakes.
     */
    public static void aWaitingDishGoesWithTheCookWhoLeaves(GameTestHelper helper) {
        // Checks that onClose hands the waiting output to the cook right away, and that the dough
        // already laid keeps baking afterwards.
        Setup setup = oven(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);

        // Bread already waits to be taken.
        setup.oven.setOutput(0, new ItemStack(Items.BREAD, 3));
        // Three dough laid in one lay, as in doughIsSharedOutForBread, which is enough for bread.
        player.getInventory().setItem(0, new ItemStack(farmers("wheat_dough"), 3));
        CompoundTag lay = new CompoundTag();
        lay.putInt("from", 0);
        setup.logic.onCustomAction(setup.station, player, "lay", lay);
        // Laying food leaves the waiting output where it was.
        helper.assertTrue(setup.oven.output(0).is(Items.BREAD),
            "bread waits beside bread to come");

        // The cook leaves: what waits goes along with them.
        setup.oven.setOutput(0, new ItemStack(Items.COOKIE, 5));
        // onClose is called while the player is still in users. The cookies are counted right
        // after it, before any tick runs.
        setup.logic.onClose(setup.station, player);
        setup.station.users.clear();
        helper.assertTrue(player.getInventory().countItem(Items.COOKIE) == 5,
            "the cook took the cookies along");

        // Users are already cleared, so these ticks bake with nobody at the oven.
        helper.onEachTick(() -> setup.logic.tick(setup.station));
        helper.runAfterDelay(300, () -> {
            // The dough left on the tray still bakes into bread.
            ItemStack served = setup.station.state().getItem(SERVED_SLOT);
            helper.assertTrue(served.is(Items.BREAD),
                "the bread is baked, got " + served);
            helper.succeed();
        });
    }

    /**
     * The four stacks for sausages and mash make the dish in any order, laid
     * whole or one at a time; the failures list each tray that does not.
     */
    public static void sausagesAndMashInAnyOrder(GameTestHelper helper) {
        // Checks every layout of the four sausages and mash stacks and records each failure
        // instead of stopping at the first.
        Setup setup = oven(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);

        List<String> failures = new ArrayList<>();
        // Every order of inventory slots 0 to 3: 24 orders.
        int[][] orders = permutations(4);
        // Exactly a set's worth and more than that.
        for (int potatoes : new int[]{2, 3, 5, 10}) {
            for (int sausages : new int[]{2, 3, 4}) {
                for (boolean one : new boolean[]{false, true}) {
                for (int[] order : orders) {
                    // Clears place indices 0 through 9 before each layout, so nothing is left from
                    // the last one.
                    for (int slot = 0; slot <= 9; slot++) setup.oven.setPlace(slot, ItemStack.EMPTY);
                    ItemStack[] stacks = {
                        new ItemStack(cultural("raw_sausage"), sausages),
                        new ItemStack(Items.POTATO, potatoes),
                        new ItemStack(Items.BOWL, 1),
                        new ItemStack(cultural("bean_pod"), 1)};
                    // Inventory slots 0 to 3 are overwritten each round, which replaces anything
                    // the previous layout left unlaid.
                    for (int i = 0; i < 4; i++) player.getInventory().setItem(i, stacks[i]);
                    // With "one" set, the same slot is laid again and again until it is empty,
                    // at most 64 tries. Otherwise each slot is laid once, as a whole stack.
                    for (int from : order) {
                        int guard = 0;
                        do {
                            CompoundTag lay = new CompoundTag();
                            lay.putInt("from", from);
                            lay.putBoolean("one", one);
                            setup.logic.onCustomAction(setup.station, player, "lay", lay);
                        } while (one && !player.getInventory().getItem(from).isEmpty() && ++guard < 64);
                    }
                    Optional<KitchenOven.Baking> making = KitchenOven.matching(
                        CulturalOven.recipesOf(helper.getLevel()),
                        setup.station.state().getItems("ingredients"));
                    // A failure is any layout that matches nothing or matches a baking other than
                    // sausages and mash.
                    if (making.isEmpty() || !making.get().id().toString().equals(SAUSAGES_AND_MASH)) {
                        StringBuilder tray = new StringBuilder();
                        for (int slot = 0; slot < 9; slot++) tray.append(setup.oven.item(slot)).append(' ');
                        failures.add(potatoes + " potatoes, " + sausages + " sausages, one " + one + ", order " + Arrays.toString(order)
                            + " -> " + making.map(KitchenOven.Baking::id).orElse(null) + ": " + tray);
                    }
                }
                }
            }
        }
        // The failure message joins at most the first four failures with " | ".
        helper.assertTrue(failures.isEmpty(), failures.size() + " layouts make no sausages and mash, first: "
            + (failures.isEmpty() ? "" : String.join(" | ", failures.subList(0, Math.min(4, failures.size())))));
        helper.succeed();
    }

    /**
     * Every shapeless baking laid by hand, one or two sets, in either order,
     * whole stacks or one at a time: everything must go on and the tray must
     * make something.
     */
    public static void everyLooseBakingLaidByHand(GameTestHelper helper) {
        Setup setup = oven(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);

        // The full recipe list, shaped ones included, is kept for matching, so a laying passes if
        // the tray makes any baking at all.
        List<KitchenOven.Baking> recipes = CulturalOven.recipesOf(helper.getLevel());
        List<String> failures = new ArrayList<>();
        int tried = 0;
        for (KitchenOven.Baking recipe : recipes) {
            if (recipe.isShaped()) continue;
            // One item for each ingredient, gathered by kind.
            List<ItemStack> kinds = new ArrayList<>();
            boolean cookable = true;
            // For each ingredient, the first item that is not empty and is not a barrier stands
            // for it. If an ingredient has no such item, the whole recipe is skipped as not
            // cookable.
            for (Ingredient ingredient : recipe.ingredients()) {
                ItemStack item = java.util.Arrays.stream(RecipeParts.items(ingredient))
                    .filter(stack -> !stack.isEmpty() && !stack.is(Items.BARRIER))
                    .findFirst().orElse(ItemStack.EMPTY);
                if (item.isEmpty()) { cookable = false; break; }
                // StationRecipes.add collects single items into kinds. Each kind's count is read
                // later as the amount one set needs.
                StationRecipes.add(kinds, item.copyWithCount(1));
            }
            if (!cookable) continue;

            // Two sets only when every kind stacks.
            int most = kinds.stream().anyMatch(kind -> kind.getMaxStackSize() < 2) ? 1 : 2;
            // Up to eight layings per recipe: one or two sets, forward or reversed, whole stacks
            // or one at a time.
            for (int sets = 1; sets <= most; sets++)
            for (boolean reversed : new boolean[]{false, true})
            for (boolean one : new boolean[]{false, true}) {
                tried++;
                // Each laying starts from empty places and an empty inventory.
                for (int slot = 0; slot <= 9; slot++) setup.oven.setPlace(slot, ItemStack.EMPTY);
                player.getInventory().clearContent();

                // Split into stacks as the cook would carry them.
                List<ItemStack> given = new ArrayList<>();
                for (ItemStack kind : kinds) {
                    // Each kind is split into stacks no bigger than its limit. Three of a kind
                    // stacking to 64 over two sets give one stack of 6. Two of a kind stacking to
                    // 1 give two stacks of 1, and such a recipe only runs one set.
                    int left = kind.getCount() * sets;
                    while (left > 0) {
                        int part = Math.min(left, kind.getMaxStackSize());
                        given.add(kind.copyWithCount(part));
                        left -= part;
                    }
                }
                // Reversing the given stacks changes the order in which kinds reach the tray, and
                // so the places they land in.
                if (reversed) Collections.reverse(given);
                for (int i = 0; i < given.size(); i++) player.getInventory().setItem(i, given.get(i));

                for (int from = 0; from < given.size(); from++) {
                    // The guard caps one-at-a-time laying at 64 tries per slot, so a slot that
                    // never empties cannot hold the test up.
                    int guard = 0;
                    do {
                        CompoundTag lay = new CompoundTag();
                        lay.putInt("from", from);
                        lay.putBoolean("one", one);
                        setup.logic.onCustomAction(setup.station, player, "lay", lay);
                    } while (one && !player.getInventory().getItem(from).isEmpty() && ++guard < 64);
                }

                StringBuilder tray = new StringBuilder();
                for (int slot = 0; slot < 9; slot++) {
                    ItemStack there = setup.oven.item(slot);
                    // Each place is written as "-" or as a count and item path, which keeps
                    // failure lines short.
                    tray.append(there.isEmpty() ? "-" : there.getCount() + " "
                        + BuiltInRegistries.ITEM.getKey(there.getItem()).getPath()).append(", ");
                }
                boolean allIn = true;
                // allIn holds only when every inventory slot that was given a stack has been
                // emptied by laying.
                for (int i = 0; i < given.size(); i++) allIn &= player.getInventory().getItem(i).isEmpty();
                Optional<KitchenOven.Baking> making = KitchenOven.matching(
                    recipes, setup.station.state().getItems("ingredients"));
                // A laying fails when food is left unlaid or when the tray matches no baking at
                // all.
                if (!allIn || making.isEmpty())
                    failures.add(recipe.id() + " x" + sets + (reversed ? " reversed" : "") + (one ? " one by one" : "")
                        + (allIn ? "" : " (not all went on)") + ": " + tray);
            }
        }
        // Failures and totals are also printed to standard output, so the full list appears even
        // though the assertion message shows only the first.
        failures.forEach(failure -> System.out.println("[oven by hand] " + failure));
        System.out.println("[oven by hand] " + tried + " layings, " + failures.size() + " make nothing");
        helper.assertTrue(failures.isEmpty(), failures.size() + " of " + tried + " layings make nothing, first: "
            + (failures.isEmpty() ? "" : failures.get(0)));
        helper.succeed();
    }

    /**
     * Berries, milk and crusts laid in any order, in varied amounts, whole
     * or one at a time, make the sweet berry cheesecake when the oven has
     * that recipe.
     */
    public static void berriesAreSharedOutForTheCheesecake(GameTestHelper helper) {
        Setup setup = oven(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);

        List<KitchenOven.Baking> recipes = CulturalOven.recipesOf(helper.getLevel());
        // The test passes without checking anything when no oven baking makes the sweet berry
        // cheesecake.
        if (recipes.stream().noneMatch(recipe -> recipe.result().is(farmers("sweet_berry_cheesecake")))) {
            System.out.println("[cheesecake] the oven has none here: Farmer's Delight's crafting recipe won");
            helper.succeed();
            return;
        }

        List<String> failures = new ArrayList<>();
        // Every order of the three kinds: berries, milk and crusts, six orders.
        int[][] orders = permutations(3);
        // Two milks, five berry counts, two crust counts and two lay modes make 40 combinations,
        // times six orders. That is the orders.length * 40 printed at the end.
        for (Item milk : new Item[]{Items.MILK_BUCKET, farmers("milk_bottle")})
        for (int berries : new int[]{6, 7, 10, 12, 64})
        for (int crusts : new int[]{1, 2})
        for (boolean one : new boolean[]{false, true})
        for (int[] order : orders) {
            for (int slot = 0; slot <= 9; slot++) setup.oven.setPlace(slot, ItemStack.EMPTY);
            player.getInventory().clearContent();
            ItemStack[] stacks = {
                new ItemStack(Items.SWEET_BERRIES, berries),
                new ItemStack(milk, 2),
                new ItemStack(farmers("pie_crust"), crusts)};
            List<Integer> froms = new ArrayList<>();
            int at = 0;
            for (int kind : order) {
                ItemStack stack = stacks[kind];
                // Each kind is split into slots of at most its stack limit. Two milk buckets,
                // which stack to one, take two slots of one, while 64 berries fill one slot.
                int each = Math.min(stack.getCount(), stack.getMaxStackSize());
                int left = stack.getCount();
                while (left > 0) {
                    player.getInventory().setItem(at, stack.copyWithCount(Math.min(each, left)));
                    // froms records the inventory slots in the order they were filled, and the
                    // lays follow that order.
                    froms.add(at++);
                    left -= each;
                }
            }
            for (int from : froms) {
                int guard = 0;
                do {
                    CompoundTag lay = new CompoundTag();
                    lay.putInt("from", from);
                    lay.putBoolean("one", one);
                    setup.logic.onCustomAction(setup.station, player, "lay", lay);
                } while (one && !player.getInventory().getItem(from).isEmpty() && ++guard < 64);
            }
            Optional<KitchenOven.Baking> making = KitchenOven.matching(
                recipes, setup.station.state().getItems("ingredients"));
            // Only a match whose result is the cheesecake counts; any other baking matched is a
            // failure.
            if (making.isEmpty() || !making.get().result().is(farmers("sweet_berry_cheesecake"))) {
                StringBuilder tray = new StringBuilder();
                for (int slot = 0; slot < 9; slot++) {
                    ItemStack there = setup.oven.item(slot);
                    tray.append(there.isEmpty() ? "-" : there.getCount() + " "
                        + BuiltInRegistries.ITEM.getKey(there.getItem()).getPath()).append(", ");
                }
                failures.add(BuiltInRegistries.ITEM.getKey(milk).getPath() + ", " + berries + " berries, " + crusts + " crusts"
                    + (one ? ", one by one" : "") + ", order " + Arrays.toString(order)
                    + ": " + making.map(KitchenOven.Baking::id).orElse(null) + " | " + tray);
            }
        }
        failures.forEach(failure -> System.out.println("[cheesecake] " + failure));
        System.out.println("[cheesecake] " + orders.length * 40 + " layings, " + failures.size() + " make none");
        helper.assertTrue(failures.isEmpty(), failures.size() + " layings make no cheesecake, first: "
            + (failures.isEmpty() ? "" : failures.get(0)));
        helper.succeed();
    }

    /**
     * Returns every order of 0 to n-1 in lexicographic order, for example 24 orders for n = 4.
     */
    private static int[][] permutations(int n) {
        List<int[]> all = new ArrayList<>();
        permute(new int[n], new boolean[n], 0, all);
        return all.toArray(new int[0][]);
    }

    /**
     * Depth-first backtracking: used marks the indices already in order, and at is the position
     * being filled.
     */
    private static void permute(int[] order, boolean[] used, int at, List<int[]> all) {
        // order is reused through the whole recursion, so a finished order is cloned before it is
        // kept.
        if (at == order.length) { all.add(order.clone()); return; }
        for (int i = 0; i < order.length; i++) {
            if (used[i]) continue;
            used[i] = true;
            order[at] = i;
            permute(order, used, at + 1, all);
            // Unmarking after the call frees index i for the other orders that branch from this
            // position.
            used[i] = false;
        }
    }

    // --- The client. ---------------------------------------------------------------

    /**
     * The recipe payload sent to the client carries sausages and mash, with
     * what it makes and its ingredients.
     */
    public static void theClientIsSentTheOvenRecipes(GameTestHelper helper) {
        // No oven is built here, so the loaded check is done by hand.
        if (!Platform.INSTANCE.isLoaded("culturaldelights")) {
            helper.succeed();
            return;
        }
        // The payload built for this level goes through TestConnection.sent, and the checks below
        // read only the payload it returns.
        KitchenRecipes.Payload received = TestConnection.sent(helper.getLevel(),
            KitchenRecipes.payload(helper.getLevel()));
        // The recipe is found by its id string, compared with the same id the tray
        // tests use.
        Optional<RecipeHolder<?>> mash = received.recipes().stream()
            .filter(holder -> holder.id().toString().equals(SAUSAGES_AND_MASH))
            .findFirst();
        helper.assertTrue(mash.isPresent(), "the client is sent " + SAUSAGES_AND_MASH);
        // RecipeParts reads the result and the ingredients from the received recipe value, not
        // from the server's recipe list.
        helper.assertTrue(RecipeParts.result(mash.get().value()).is(cultural("sausages_and_mash")),
            "and reads what it makes");
        // Six ingredients, matching the two sausages, two potatoes, bowl and bean pod that the
        // tray tests lay for one set.
        helper.assertTrue(RecipeParts.ingredients(mash.get().value()).size() == 6, "and its six things");
        helper.succeed();
    }

}
