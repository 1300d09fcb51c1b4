/*
 * Exercises a kitchen-keg station built on the Hearth and Harvest keg, in-game. Each test places
 * kegs (one, or a 2x2x2 block) and wraps the block entity in a KegLogic driven through a test
 * station. Lid and pour actions go through onCustomAction, the same way the station's own actions
 * arrive. Tests then read the keg's tanks, slots and data values, sometimes only after scheduled
 * delays. Ticks are scheduled with runAfterDelay, so each lambda sees the state left by the ones
 * before it; hurry shortens fermentation by rewriting the keg's data values.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.KegLogic;
import com.galtaria.handson_delight.station.KegStation;
import com.galtaria.handson_delight.station.KitchenKeg;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * GameTests against the Hearth and Harvest fermenting keg. Skipped when that
 * mod is absent, so a world without it simply succeeds.
 */
public final class HearthKegTests {
    /**
     * Never instantiated; the tests are static methods handed a GameTestHelper.
     */
    private HearthKegTests() {}

    /**
     * Every caller reaches this only after confirming the mod is loaded, either through keg
     * returning non-null or through an explicit isLoaded check.
     */
    private static Item hearth(String path) {
        return BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("hearthandharvest", path));
    }

    /**
     * Builds the full recipe id as a string, for example recipe("beer") gives
     * "hearthandharvest:fermenting/beer". It is matched against recipe.id().toString() in find and
     * sent as the "dish" of a fill action.
     */
    private static String recipe(String path) {
        return Identifier.fromNamespaceAndPath("hearthandharvest", "fermenting/" + path).toString();
    }

    /**
     * Gives strings like "hearthandharvest:beer" that are compared with id(...) of a keg fluid, so
     * the fluids are compared by registry name and not by object.
     */
    private static String fluid(String path) {
        return Identifier.fromNamespaceAndPath("hearthandharvest", path).toString();
    }

    /**
     * Bundles what lid and use need: the station and its logic, plus the keg's own view and its
     * absolute position for assertions.
     */
    private record Setup(PotTests.TestStation station, KegLogic logic, KitchenKeg keg, BlockPos pos) {}

    /** A keg on a stone of its own: a station. */
    private static Setup keg(GameTestHelper helper) {
        // Without the mod the test is marked passed and null is returned; every caller must return
        // at once on null, or it would touch blocks that do not exist.
        if (!Platform.INSTANCE.isLoaded("hearthandharvest")) {
            helper.succeed();
            return null;
        }
        // A relative position inside the test structure; the stone goes directly beneath it.
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at.below(), Blocks.STONE);
        helper.setBlock(at, KegStation.HEARTH_KEG.get()); // 1x1x1: one keg is a station
        // Level lookups below need world coordinates, so the relative position is converted once
        // here.
        BlockPos pos = helper.absolutePos(at);
        helper.assertTrue(KegStation.isSingle(helper.getLevel().getBlockState(pos)), "a keg on its own is a station");
        PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), pos, KegStation.HEARTH_TYPE);
        // The block entity may not expose the kitchen keg view, so the result is asserted non-null
        // before use.
        KitchenKeg keg = KitchenKeg.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(keg != null, "Hearth and Harvest's keg is a kitchen keg");
        return new Setup(station, new KegLogic(station), keg, pos);
    }

    /**
     * The flag is sent as "open", so lid(..., true) asks for the lid to be taken off and lid(...,
     * false) puts it back on.
     */
    private static void lid(Setup setup, Player player, boolean off) {
        CompoundTag data = new CompoundTag();
        data.putBoolean("open", off);
        setup.logic.onCustomAction(setup.station, player, "lid", data);
    }

    /**
     * "at" names the part of the keg being used ("mouth" or "tap" in these tests); "all" set to
     * true pours a whole carried stack, as the four-bottle pour shows.
     */
    private static void use(Setup setup, Player player, String where, boolean all) {
        CompoundTag data = new CompoundTag();
        data.putString("at", where);
        data.putBoolean("all", all);
        setup.logic.onCustomAction(setup.station, player, "use", data);
    }

    /**
     * Converts a fluid to its registry id string so it can be compared with the strings from
     * fluid(...).
     */
    private static String id(Fluid fluid) {
        return BuiltInRegistries.FLUID.getKey(fluid).toString();
    }

    /** Every third tick, pushes a running fermentation close to its end. */
    private static void hurry(GameTestHelper helper, KitchenKeg keg, int from, int to) {
        // Schedules one task every third tick in the half-open range [from, to); for hurry(8, 60)
        // that is ticks 8, 11, ..., 59, eighteen tasks.
        for (int tick = from; tick < to; tick += 3) {
            helper.runAfterDelay(tick, () -> {
                // Data index 1 is read fresh on every run, because a new recipe may have started
                // since the task was scheduled.
                int total = keg.handson$data().get(1);
                // Only acts when index 1 exceeds 2 and index 0 is positive; for index 1 = 200 and
                // index 0 = 5, index 0 becomes 198. When index 0 is zero nothing is written.
                if (total > 2 && keg.handson$data().get(0) > 0) {
                    keg.handson$data().set(0, total - 2);
                }
            });
        }
    }

    /** The keg's fermenting recipes: beer, red grape wine, and how the keg is laid out. */
    public static void hearthKegReadsItsRecipes(GameTestHelper helper) {
        // Null means the mod is absent and the test has already succeeded.
        Setup setup = keg(helper);
        if (setup == null) return;
        // The lower bound of 21 lets more recipes be present without failing the test.
        List<KitchenKeg.Fermenting> recipes = setup.keg.handson$recipes();
        // at least every fermenting recipe known
        helper.assertTrue(recipes.size() >= 21, "every fermenting recipe, got " + recipes.size());

        // find returns null when the id is missing, and the && chain checks for null before
        // reading any field.
        KitchenKeg.Fermenting beer = find(recipes, recipe("beer"));
        helper.assertTrue(beer != null && beer.base().isSame(Fluids.WATER) && beer.baseAmount() == 250
                && beer.ingredients().size() == 3 && id(beer.resultFluid()).equals(fluid("beer")),
                "beer: a portion of water, two wheat and a hops");
        // handson$makes is given slot contents as stacks: counts above the need (five hops, nine
        // wheat) and the reverse order both pass, while one wheat against a need of two fails.
        helper.assertTrue(setup.keg.handson$makes(beer, List.of(new ItemStack(Items.WHEAT, 2), new ItemStack(hearth("hops"))))
                // ...in either order, and bigger stacks do too
                && setup.keg.handson$makes(beer, List.of(new ItemStack(hearth("hops"), 5), new ItemStack(Items.WHEAT, 9)))
                && !setup.keg.handson$makes(beer, List.of(new ItemStack(Items.WHEAT), new ItemStack(hearth("hops")))),
                "two wheat from one slot and a hops from the other, in either order; one wheat is not enough");

        // An empty ingredient list means the juice base alone makes the wine.
        KitchenKeg.Fermenting wine = find(recipes, recipe("red_grape_wine"));
        helper.assertTrue(wine != null && wine.ingredients().isEmpty()
                && id(wine.base()).equals(fluid("red_grape_juice")), "red grape wine from its juice alone");

        // Checks the keg's layout flags and that it has exactly two ingredient slots.
        helper.assertTrue(!setup.keg.handson$feelsWarmth() && !setup.keg.handson$laysOut()
                && setup.keg.handson$keepsDrinkApart() && setup.keg.handson$ingredients() == 2,
                "no warmth, two slots as they lie, the drink in a tank of its own");
        helper.succeed();
    }

    /**
     * Returns the first recipe whose id string equals the given one, or null when none does.
     */
    private static KitchenKeg.Fermenting find(List<KitchenKeg.Fermenting> recipes, String id) {
        return recipes.stream().filter(recipe -> recipe.id().toString().equals(id)).findFirst().orElse(null);
    }

    /** The whole wine road on the fermenting keg, which has no warmth to wait on. */
    public static void hearthWineFermentsAndIsTapped(GameTestHelper helper) {
        Setup setup = keg(helper);
        if (setup == null) return;
        // Creative mode with instabuild turned off, so carried stacks are spent and containers
        // come back as they would outside creative.
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        player.getAbilities().instabuild = false;
        // Registers the player as a user of the test station before any action is sent.
        setup.station.users.add(player);

        // The lid must be off before anything is poured through the mouth.
        lid(setup, player, true);
        // four bottles of juice, 250 mB each
        player.inventoryMenu.setCarried(new ItemStack(hearth("red_grape_juice"), 4));
        // With "all" set, four bottles of 250 mB each go in, 4 x 250 = 1000.
        use(setup, player, "mouth", true);
        helper.assertTrue(id(setup.keg.handson$fluid()).equals(fluid("red_grape_juice"))
                && setup.keg.handson$amount() == 1000, "four bottles of juice poured in, got " + setup.keg.handson$amount());
        // the four glass bottles come back
        helper.assertTrue(player.getInventory().countItem(Items.GLASS_BOTTLE)
                + player.inventoryMenu.getCarried().getCount() == 4, "the four glass bottles back");
        // Both the carried stack and the inventory are emptied, so the wine bottle counted later
        // can only come from the tap.
        player.inventoryMenu.setCarried(ItemStack.EMPTY);
        player.getInventory().clearContent();
        // One tick now and four more on ticks 1 to 4, all with the lid still off.
        setup.logic.tick(setup.station);
        // a few ticks with the lid off
        for (int tick = 1; tick <= 4; tick++) {
            helper.runAfterDelay(tick, () -> setup.logic.tick(setup.station));
        }

        helper.runAfterDelay(5L, () -> {
            // At most 1 after those ticks is taken to mean no fermentation ran while the lid was
            // off.
            helper.assertTrue(setup.keg.handson$data().get(0) <= 1,
                    "with the lid off nothing ferments, got " + setup.keg.handson$data().get(0));
            // Closing the lid at tick 5 lets fermentation start; hurry begins at tick 8, after
            // that.
            lid(setup, player, false);
        });
        // then the fermentation itself, hurried
        hurry(helper, setup.keg, 8, 60);
        // Runs after the last hurry task at tick 59, with ten ticks left for the keg to finish.
        helper.runAfterDelay(70L, () -> {
            helper.assertTrue(setup.keg.handson$drawnAmount() == 1000
                    && id(setup.keg.handson$drawn()).equals(fluid("red_grape_wine")),
                    "the juice became wine in its own tank, got " + setup.keg.handson$drawnAmount()
                    + " of " + id(setup.keg.handson$drawn()));
            // the juice is gone: the keg holds the wine
            helper.assertTrue(setup.keg.handson$shownAmount() == 1000
                    && id(setup.keg.handson$fluid()).equals(fluid("red_grape_wine")), "no juice left: the keg holds wine");

            // a glass bottle at the tap
            ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE, 2);
            // canTap is checked before the real use, so a failure here points at the tap check and
            // not at the action.
            helper.assertTrue(setup.keg.handson$canTap(bottle), "a glass bottle fills at the tap");
            player.inventoryMenu.setCarried(bottle);
            // A single use at the tap with two bottles carried must yield exactly one bottle of
            // wine and leave the drawn tank at 0.
            use(setup, player, "tap", false);
            helper.assertTrue(player.getInventory().countItem(hearth("red_grape_wine")) == 1
                    && setup.keg.handson$drawnAmount() == 0, "one bottle of wine took the tank, "
                    + setup.keg.handson$drawnAmount() + " left");

            helper.succeed();
        });
    }

    /** The recipe book fills the keg from the inventory and takes the lid off; a bucket of water goes in and back out. */
    public static void hearthBookFillsCountsAndWaterGoesBack(GameTestHelper helper) {
        Setup setup = keg(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        player.getAbilities().instabuild = false;
        // Beer takes two wheat and one hops per set, so sets = min(5 / 2, 3 / 1) = min(2, 3) = 2.
        // That uses four wheat and two hops and leaves one of each.
        player.getInventory().setItem(0, new ItemStack(Items.WHEAT, 5));
        player.getInventory().setItem(1, new ItemStack(hearth("hops"), 3));

        // the book's beer recipe, as many sets as the inventory has
        CompoundTag fill = new CompoundTag();
        fill.putString("dish", recipe("beer"));
        fill.putBoolean("all", true);
        // "all" asks for as many sets as the inventory allows, not a single set.
        setup.logic.onCustomAction(setup.station, player, "fill", fill);
        helper.assertTrue(KegLogic.isOpen(setup.station), "the book took the lid off");
        // two whole sets: four wheat, two hops, in whichever slots they lie
        ItemStack wheat = setup.keg.handson$getItem(0).is(Items.WHEAT) ? setup.keg.handson$getItem(0) : setup.keg.handson$getItem(1);
        ItemStack hops = setup.keg.handson$getItem(0).is(Items.WHEAT) ? setup.keg.handson$getItem(1) : setup.keg.handson$getItem(0);
        helper.assertTrue(wheat.is(Items.WHEAT) && wheat.getCount() == 4
                && hops.is(hearth("hops")) && hops.getCount() == 2,
                "two sets: four wheat and two hops, got " + setup.keg.handson$getItem(0) + ", " + setup.keg.handson$getItem(1));
        helper.assertTrue(player.getInventory().countItem(Items.WHEAT) == 1
                && player.getInventory().countItem(hearth("hops")) == 1, "taken from the inventory");

        // a bucket of water goes in, the empty bucket stays in the hand and
        // takes the water back at the opening
        player.inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        // Pouring one water bucket must give 1000 mB of water and leave an empty bucket carried.
        use(setup, player, "mouth", false);
        helper.assertTrue(setup.keg.handson$fluid().isSame(Fluids.WATER) && setup.keg.handson$amount() == 1000,
                "a bucket of water poured in, got " + setup.keg.handson$amount());
        helper.assertTrue(player.inventoryMenu.getCarried().is(Items.BUCKET), "the empty bucket stays in the hand");
        // The same empty bucket is accepted for drawing back at the mouth but refused at the tap.
        helper.assertTrue(setup.keg.handson$canDrawBack(player.inventoryMenu.getCarried())
                // ...but at the tap an empty bucket takes nothing
                && !setup.keg.handson$canTap(new ItemStack(Items.BUCKET)),
                "an empty bucket takes the water back at the opening, and nothing at the tap");
        // A second use at the mouth with the empty bucket takes all 1000 mB back.
        use(setup, player, "mouth", false);
        helper.assertTrue(setup.keg.handson$shownAmount() == 0
                && player.inventoryMenu.getCarried().is(Items.WATER_BUCKET),
                "the water back in the bucket, " + setup.keg.handson$shownAmount() + " left");
        helper.succeed();
    }

    /** A 2x2x2 of kegs is one big keg station, and its tanks are the controller's. */
    public static void hearthBigKegIsOneStation(GameTestHelper helper) {
        // Same skip as keg; this test builds its own kegs and does not use keg.
        if (!Platform.INSTANCE.isLoaded("hearthandharvest")) {
            helper.succeed();
            return;
        }
        // kegs facing east, on a floor of stones
        BlockState facingEast = KegStation.HEARTH_KEG.get().defaultBlockState();
        // Sets any Direction-valued property named "facing" to east. The cast is unchecked because
        // getProperties yields wildcard properties; if no such property exists, the default state
        // is used.
        for (Property<?> property : facingEast.getProperties()) {
            if (property.getName().equals("facing") && property.getValueClass() == Direction.class) {
                @SuppressWarnings("unchecked")
                Property<Direction> facing = (Property<Direction>) property;
                facingEast = facingEast.setValue(facing, Direction.EAST);
            }
        }
        // A 2x2 stone floor at y = 1 under the keg block.
        for (int dx = 0; dx <= 1; dx++) {
            for (int dz = 0; dz <= 1; dz++) {
                helper.setBlock(new BlockPos(1 + dx, 1, 1 + dz), Blocks.STONE);
            }
        }
        // Eight kegs at y = 2 and 3, filling the 2x2x2 cube above the floor.
        for (int dy = 0; dy <= 1; dy++) {
            for (int dx = 0; dx <= 1; dx++) {
                for (int dz = 0; dz <= 1; dz++) {
                    helper.setBlock(new BlockPos(1 + dx, 2 + dy, 1 + dz), facingEast);
                }
            }
        }
        // All checks run three ticks after the blocks are placed.
        helper.runAfterDelay(3L, () -> {
            BlockPos corner = helper.absolutePos(new BlockPos(1, 2, 1));
            // the anchor is one block over, in +X
            BlockPos anchor = corner.offset(1, 0, 0);
            for (int dy = 0; dy <= 1; dy++) {
                for (int dx = 0; dx <= 1; dx++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        BlockPos cell = corner.offset(dx, dy, dz);
                        BlockState state = helper.getLevel().getBlockState(cell);
                        // no keg station of its own, but the big keg's
                        helper.assertFalse(KegStation.HEARTH_TYPE.matches(state),
                                "a keg of the big keg is no keg station of its own");
                        helper.assertTrue(KegStation.BIG_KEG_TYPE.matches(state), "it opens the big keg's station");
                        // one station, one entry: every block answers with the same anchor
                        BlockPos resolved = KegStation.BIG_KEG_TYPE.anchor().resolve(helper.getLevel(), cell, state);
                        helper.assertTrue(resolved.equals(anchor), "every block leads to one station, " + cell + " to " + resolved);
                    }
                }
            }
            // hiddenBlocks from the anchor must list all eight cells; the anchor, the corner and
            // the far corner are spot-checked.
            Collection<BlockPos> hidden = KegStation.BIG_KEG_TYPE.hiddenBlocks(helper.getLevel(), anchor);
            helper.assertTrue(hidden.size() == 8 && hidden.contains(anchor)
                    && hidden.contains(corner) && hidden.contains(corner.offset(1, 1, 1)),
                    "all eight are hidden while it is used, got " + hidden);

            // the tanks are the controller's, 8000 mB
            KitchenKeg keg = KitchenKeg.of(helper.getLevel().getBlockEntity(anchor));
            helper.assertTrue(keg != null && keg.handson$capacity() == 8_000
                    && keg.handson$home().equals(corner), "its tanks are the controller's, 8000 mB");

            // through the lid and the mouth, like any keg
            PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), anchor, KegStation.BIG_KEG_TYPE);
            KegLogic logic = new KegLogic(station);
            Player player = helper.makeMockPlayer(GameType.CREATIVE);
            player.getAbilities().instabuild = false;
            station.users.add(player);
            lid(new Setup(station, logic, keg, anchor), player, true);
            player.inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
            use(new Setup(station, logic, keg, anchor), player, "mouth", false);
            // Water poured at the anchor must also read 1000 at the corner's block entity, so both
            // views share one tank.
            KitchenKeg controller = KitchenKeg.of(helper.getLevel().getBlockEntity(corner));
            // the controller holds the water
            helper.assertTrue(controller != null && controller.handson$amount() == 1000
                    && keg.handson$amount() == 1000, "the water went into the big keg, got " + keg.handson$amount());
            helper.succeed();
        });
    }

    /** Beer brewed in a big keg, and drawn with a bottle at the mouth. */
    public static void hearthBigKegBrewsBeer(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("hearthandharvest")) {
            helper.succeed();
            return;
        }
        // the casing again: the stones, then the kegs
        for (int dx = 0; dx <= 1; dx++) {
            for (int dz = 0; dz <= 1; dz++) {
                helper.setBlock(new BlockPos(1 + dx, 1, 1 + dz), Blocks.STONE);
            }
        }
        for (int dy = 0; dy <= 1; dy++) {
            for (int dx = 0; dx <= 1; dx++) {
                for (int dz = 0; dz <= 1; dz++) {
                    helper.setBlock(new BlockPos(1 + dx, 2 + dy, 1 + dz), KegStation.HEARTH_KEG.get());
                }
            }
        }
        BlockPos corner = helper.absolutePos(new BlockPos(1, 2, 1));
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        player.getAbilities().instabuild = false;
        // The Setup only exists from tick 2 onward, and lambdas can only capture effectively final
        // locals, so a one-element array carries it to the later tasks.
        Setup[] holder = new Setup[1];

        helper.runAfterDelay(2L, () -> {
            KitchenKeg keg = KitchenKeg.of(helper.getLevel().getBlockEntity(corner));
            // The corner's block entity already reports the 8000 mB capacity of a big keg by tick
            // 2.
            helper.assertTrue(keg != null && keg.handson$capacity() == 8_000, "a big keg");
            PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), corner, KegStation.BIG_KEG_TYPE);
            Setup setup = new Setup(station, new KegLogic(station), keg, corner);
            holder[0] = setup;
            station.users.add(player);

            lid(setup, player, true);
            // a bucket of water through the opening...
            player.inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
            use(setup, player, "mouth", false);
            // ...the wheat and the hops straight into the slots
            station.state().setItem(SlotRef.of("ingredients", 0), new ItemStack(Items.WHEAT, 4));
            station.state().setItem(SlotRef.of("ingredients", 1), new ItemStack(hearth("hops"), 2));
            lid(setup, player, false);
        });
        // hurry the fermentation along, once the keg is set up
        for (int tick = 6; tick < 80; tick += 3) {
            helper.runAfterDelay(tick, () -> {
                KitchenKeg keg = holder[0].keg;
                int total = keg.handson$data().get(1);
                if (total > 2 && keg.handson$data().get(0) > 0) {
                    keg.handson$data().set(0, total - 2);
                }
            });
        }

        helper.runAfterDelay(90L, () -> {
            Setup setup = holder[0];
            // two portions of beer in their own tank, the water left beside them
            helper.assertTrue(setup.keg.handson$drawnAmount() == 500
                    && id(setup.keg.handson$drawn()).equals(fluid("beer"))
                    && setup.keg.handson$shownAmount() == 1000, "two portions of beer beside the water left, got "
                    + setup.keg.handson$drawnAmount() + " of " + id(setup.keg.handson$drawn()));
            // the keg shows the beer, not the water
            helper.assertTrue(KegLogic.shownFluid(setup.keg) == setup.keg.handson$drawn(),
                    "the keg looks full of beer");

            // The lid comes off again before bottles are dipped at the mouth.
            lid(setup, player, true);
            player.inventoryMenu.setCarried(new ItemStack(Items.GLASS_BOTTLE, 2));
            use(setup, player, "mouth", false);
            // a bottle dipped in at the mouth takes the beer
            ItemStack beer = player.getInventory().getNonEquipmentItems().stream()
                    .filter(stack -> stack.is(hearth("beer"))).findFirst().orElse(ItemStack.EMPTY);
            helper.assertTrue(!beer.isEmpty() && setup.keg.handson$drawnAmount() == 0, "a bottle dipped in took the beer, got " + beer);
            // A non-empty component patch on the beer bottle is what the test takes as a partly
            // used bottle.
            helper.assertTrue(!beer.getComponentsPatch().isEmpty(), "an opened bottle: two glasses of four, got " + beer.getComponentsPatch());
            // the next bottle takes water back
            use(setup, player, "mouth", false);
            helper.assertTrue(setup.keg.handson$amount() == 250, "the next bottle took water back, "
                    + setup.keg.handson$amount() + " left");
            helper.succeed();
        });
    }

    /** Pickled beetroots: the jar goes in as an ingredient, and the product waits in the served slot. */
    public static void hearthPicklesWaitToBeTaken(GameTestHelper helper) {
        Setup setup = keg(helper);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        player.getAbilities().instabuild = false;

        // No player is added to the station's users in this test; lid and use still go through the
        // logic.
        lid(setup, player, true);
        // a bottle of brine through the mouth
        player.inventoryMenu.setCarried(new ItemStack(hearth("brine_bottle")));
        // One brine bottle adds 250 mB of brine.
        use(setup, player, "mouth", false);
        helper.assertTrue(id(setup.keg.handson$fluid()).equals(fluid("brine")) && setup.keg.handson$amount() == 250,
                "a bottle of brine poured in, got " + setup.keg.handson$amount());

        // beetroots in, and the jar as an ingredient; a glass bottle never goes into a slot
        setup.station.state().setItem(SlotRef.of("ingredients", 0), new ItemStack(Items.BEETROOT, 2));
        // mayPlace refuses a glass bottle for an ingredient slot but accepts the jar.
        helper.assertFalse(setup.logic.mayPlace(setup.station, player, SlotRef.of("ingredients", 1),
                new ItemStack(Items.GLASS_BOTTLE)), "a bottle is filled, never dropped in");
        helper.assertTrue(setup.logic.mayPlace(setup.station, player, SlotRef.of("ingredients", 1),
                new ItemStack(hearth("jar"))), "the jar goes in, as an ingredient");
        setup.station.state().setItem(SlotRef.of("ingredients", 1), new ItemStack(hearth("jar")));

        // the lid on, and the fermentation hurried
        lid(setup, player, false);
        // Hurry tasks run at ticks 4, 7, 10, 13, 16 and 19, and the check follows at tick 26.
        hurry(helper, setup.keg, 4, 20);

        helper.runAfterDelay(26L, () -> {
            // The product is read from the served slot of the station state, not from an
            // ingredient slot.
            ItemStack served = setup.station.state().getItem(KegStation.SERVED_SLOT);
            helper.assertTrue(served.is(hearth("pickled_beetroots")), "a jar of pickled beetroots waits, got " + served);
            // the beetroots, the jar and the brine are all used
            helper.assertTrue(setup.keg.handson$getItem(0).isEmpty() && setup.keg.handson$getItem(1).isEmpty()
                    && setup.keg.handson$shownAmount() == 0, "the beetroots, the jar and the brine used");
            // the product can be taken
            helper.assertTrue(setup.logic.mayTake(setup.station, player, KegStation.SERVED_SLOT), "it is taken");
            // Clearing the served slot must also empty keg slot 5, so both name the same storage.
            setup.station.state().setItem(KegStation.SERVED_SLOT, ItemStack.EMPTY);
            helper.assertTrue(setup.keg.handson$getItem(5).isEmpty(), "taken out of the keg's result slot");
            helper.succeed();
        });
    }
}
