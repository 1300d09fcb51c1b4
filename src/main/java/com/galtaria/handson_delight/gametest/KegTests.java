/*
 * Game tests that work a brewing keg through KegLogic, bound to a PotTests.TestStation that wraps
 * the keg's block entity, the way a player's clicks would. Actions go in as custom actions named
 * "use", "lid" and "fill", each with a CompoundTag payload. keg() builds the fixture, and when the
 * Brewin' and Chewin' mod is absent it passes the test and returns null, so every test must return
 * at once on null. The KitchenKeg handle is read and written directly: data slot 0 holds the
 * elapsed ticks, slot 1 the total and slot 2 the warmth. Later steps are scheduled with
 * runAfterDelay so the keg's own ticking runs in between.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.KegLogic;
import com.galtaria.handson_delight.station.KegStation;
import com.galtaria.handson_delight.station.KitchenKeg;
import com.galtaria.handson_delight.station.StationRecipes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;

/**
 * Game tests for the kitchen keg station: pouring, the lid, fermenting and drawing at the tap.
 */
public final class KegTests {

    /**
     * The class only holds static test methods and is never instantiated.
     */
    private KegTests() {
    }

    /**
     * Looks up an item in the brewinandchewin namespace by path; the tests call it only after
     * keg() has confirmed the mod is loaded.
     */
    private static Item bnc(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("brewinandchewin", path));
    }

    /**
     * Holds the station view, the logic built on it and the keg block entity, all for one block
     * position. The tests rely on the station's slots being the keg's own, so an item set through
     * the station is seen by the keg.
     */
    private record Setup(PotTests.TestStation station, KegLogic logic, KitchenKeg keg) {
        }

    /**
     * Places a keg on a stone floor and a {@link PotTests.TestStation} around its block entity;
     * null when Brewin' and Chewin' is not loaded.
     */
    private static Setup keg(GameTestHelper helper) {
        // helper.succeed() has already ended the test here, so the caller must return on null
        // instead of touching the keg.
        if (!Platform.INSTANCE.isLoaded("brewinandchewin")) {
            helper.succeed();
            return null;
        }
        // The keg goes at a relative position with a stone block directly under it. absolutePos
        // turns that into world coordinates, which the station and the block-entity lookup both
        // need.
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at.below(), Blocks.STONE);
        helper.setBlock(at, KegStation.KEG.get());
        BlockPos pos = helper.absolutePos(at);
        PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), pos, KegStation.TYPE);
        // KitchenKeg.of may give null if the block entity is not a keg. A failed assertTrue
        // throws, so a returned Setup never carries a null keg.
        KitchenKeg keg = KitchenKeg.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(keg != null, "the keg is a kitchen keg");
        // The logic is built on the same station that the tests later pass back to each of its
        // calls.
        return new Setup(station, new KegLogic(station), keg);
    }

    /**
     * Builds the payload for a "use" action. "at" names the part of the keg that is used, "mouth"
     * to pour in or "tap" to draw, and "all" asks to act with the whole stack, as a shift-click
     * does. For example, at("tap", true) with four tankards in hand draws the full keg of 1000 in
     * four draws of 250.
     */
    private static CompoundTag at(String where, boolean all) {
        CompoundTag data = new CompoundTag();
        data.putString("at", where);
        data.putBoolean("all", all);
        return data;
    }

    public static void waterPoursInAndTheBucketComesBack(GameTestHelper helper) {
        Setup s = keg(helper);
        if (s == null) return;

        // The keg tells its warmth on a scale of 1 to 5.
        s.keg.handson$feelTemperature();
        // Slot 2 is read right after feelTemperature, which refreshes it from the keg's
        // surroundings.
        int warmth = s.keg.handson$data().get(2);
        helper.assertTrue(warmth >= 1 && warmth <= 5, "the keg tells its warmth, 1 to 5, got " + warmth);

        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        // With the lid open, a bucket may not be placed in a slot, but food may.
        lid(s.station, s.logic, player, true);
        // The slot rule alone refuses the bucket even with the lid open, so water can only enter
        // through the "use" action.
        helper.assertFalse(
                s.logic.mayPlace(s.station, player, SlotRef.of("ingredients", 0), new ItemStack(Items.WATER_BUCKET)),
                "a bucket is poured, not dropped in");
        helper.assertTrue(
                s.logic.mayPlace(s.station, player, SlotRef.of("ingredients", 0), new ItemStack(Items.WHEAT)),
                "food goes in");

        // A water bucket poured at the mouth fills the keg and leaves the empty bucket in the hand.
        player.inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        // With "all" false a single carried bucket is poured, which puts 1000 into the keg and
        // swaps the bucket in the hand for an empty one.
        s.logic.onCustomAction(s.station, player, "use", at("mouth", false));
        // The identity comparison with Fluids.WATER works because fluids are registered
        // singletons.
        helper.assertTrue(s.keg.handson$fluid() == Fluids.WATER && s.keg.handson$amount() == 1000,
                "a bucket of water in the keg, got " + s.keg.handson$amount());
        helper.assertTrue(player.inventoryMenu.getCarried().is(Items.BUCKET),
                "the empty bucket stays in the hand");

        // Tick once so the station's tank shows the keg's fluid.
        s.logic.tick(s.station);
        // The station's "drink" tank stores the fluid as its registry key, so the test compares
        // keys, not fluid objects.
        helper.assertTrue(
                BuiltInRegistries.FLUID.getKey(Fluids.WATER).equals(s.station.state().getTank("drink").main()),
                "the tank shows water, got " + s.station.state().getTank("drink").main());
        helper.succeed();
    }

    public static void beerFermentsAndIsDrawnAtTheTap(GameTestHelper helper) {
        Setup s = keg(helper);
        if (s == null) return;
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        // A bucket of water into the keg, through the open lid.
        player.inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        // The lid starts closed and refuses pouring (the lid test checks this), so it is opened
        // before the bucket goes in.
        lid(s.station, s.logic, player, true);
        s.logic.onCustomAction(s.station, player, "use", at("mouth", false));
        // Clears the empty bucket that the pour left in the hand.
        player.inventoryMenu.setCarried(ItemStack.EMPTY);

        // Two sets of the ingredients wait in the inventory for the book to take.
        player.getInventory().setItem(0, new ItemStack(Items.WHEAT, 2));
        // Two of each ingredient are given, and the fill takes one set, so one wheat should remain
        // afterwards.
        player.getInventory().setItem(1, new ItemStack(Items.WHEAT_SEEDS, 2));
        player.getInventory().setItem(2, new ItemStack(Items.BROWN_MUSHROOM, 2));

        // Fill it from the book.
        CompoundTag fill = new CompoundTag();
        // The dish is a recipe id, and "fill" moves that recipe's ingredients from the player's
        // inventory into the keg's slots.
        fill.putString("dish", "brewinandchewin:fermenting/beer_from_water");
        s.logic.onCustomAction(s.station, player, "fill", fill);

        // Only slots 0 and 2 are checked to show that the book placed the ingredients.
        helper.assertTrue(!s.keg.handson$getItem(0).isEmpty() && !s.keg.handson$getItem(2).isEmpty(),
                "the book filled the keg");
        helper.assertTrue(player.getInventory().countItem(Items.WHEAT) == 1, "one set from the inventory");

        // Make the wait short by moving the elapsed time forward.
        helper.runAfterDelay(2, () -> s.keg.handson$data().set(0, 9598));
        helper.runAfterDelay(10, () -> {
            // Only the path of the fluid key is compared, so "beer" matches whatever namespace
            // registers it.
            helper.assertTrue(BuiltInRegistries.FLUID.getKey(s.keg.handson$fluid()).getPath().equals("beer"),
                    "the water became beer, got " + BuiltInRegistries.FLUID.getKey(s.keg.handson$fluid()));

            // A tankard in the hand draws a quarter of the keg.
            player.inventoryMenu.setCarried(new ItemStack(bnc("tankard"), 2));
            // canTap is asked about the carried stack before drawing, which checks that a tankard
            // is accepted at the tap.
            helper.assertTrue(s.keg.handson$canTap(player.inventoryMenu.getCarried()),
                    "a tankard fills at the tap");
            // With "all" false, one tankard draws 250 of the 1000. The result is one beer in the
            // inventory, one tankard left in the hand and 750 left in the keg.
            s.logic.onCustomAction(s.station, player, "use", at("tap", false));
            helper.assertTrue(player.getInventory().countItem(bnc("beer")) == 1,
                    "one beer into the inventory");
            helper.assertTrue(player.inventoryMenu.getCarried().getCount() == 1,
                    "one tankard left in the hand");
            helper.assertTrue(s.keg.handson$amount() == 750,
                    "a quarter of the keg drawn, got " + s.keg.handson$amount());

            // In creative mode a tankard fills at the tap too.
            player.getAbilities().instabuild = true;
            // instabuild is switched on only around this one call and reset right after, so later
            // steps run in survival-like mode. Another 250 is drawn, which brings the keg from 750
            // to 500 and the beers to two.
            player.inventoryMenu.setCarried(new ItemStack(bnc("tankard"), 2));
            s.logic.onCustomAction(s.station, player, "use", at("tap", false));
            player.getAbilities().instabuild = false;
            helper.assertTrue(
                    player.getInventory().countItem(bnc("beer")) == 2 && s.keg.handson$amount() == 500,
                    "in creative mode a tankard fills at the tap too, got " + s.keg.handson$amount());

            // With an empty hand and shift, tankards from the inventory draw the rest.
            player.inventoryMenu.setCarried(ItemStack.EMPTY);
            // The hand is empty, so the tankards come from inventory slot 5. With "from_inventory"
            // and "all" both set, the remaining 500 is drawn in two draws of 250. That uses two of
            // the four tankards and brings the beer count to four.
            player.getInventory().setItem(5, new ItemStack(bnc("tankard"), 4));
            CompoundTag offered = at("tap", true);
            offered.putBoolean("from_inventory", true);
            s.logic.onCustomAction(s.station, player, "use", offered);
            helper.assertTrue(s.keg.handson$amount() == 0,
                    "an empty hand with shift draws the rest, got " + s.keg.handson$amount());
            helper.assertTrue(player.getInventory().countItem(bnc("beer")) == 4, "four beers in all");
            helper.succeed();
        });
    }

    /**
     * This test builds its own blocks, so it repeats the mod check itself instead of calling
     * keg().
     */
    public static void aStandingKegIsAStationOfItsOwn(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("brewinandchewin")) {
            helper.succeed();
            return;
        }
        // A lying and a standing keg are two stations, told apart by the vertical property.
        BlockState lying = KegStation.KEG.get().defaultBlockState();

        // The vertical property is looked up by name.
        BlockState standing = lying;
        // The vertical property is found by name and by being a BooleanProperty. If no such
        // property exists, standing stays the same state as lying and the next assertion fails.
        for (Property<?> property : lying.getProperties()) {
            if (property.getName().equals("vertical") && property instanceof BooleanProperty vertical) {
                standing = lying.setValue(vertical, true);
            }
        }

        helper.assertTrue(KegStation.isStanding(standing) && !KegStation.isStanding(lying),
                "the keg stands up by its vertical property");
        // The two station types must never both match one state, or a keg would count as two
        // stations at once.
        helper.assertTrue(KegStation.TYPE.matches(lying) && !KegStation.STANDING_TYPE.matches(lying),
                "a lying keg is the lying station");
        helper.assertTrue(KegStation.STANDING_TYPE.matches(standing) && !KegStation.TYPE.matches(standing),
                "a standing one the standing");

        // A standing keg takes water at the top.
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at.below(), Blocks.STONE);
        // setBlock takes the prepared standing state directly, so the keg is placed upright.
        helper.setBlock(at, standing);
        BlockPos pos = helper.absolutePos(at);
        // The standing keg is wrapped with STANDING_TYPE. The rest of this test shows the same
        // KegLogic working on it unchanged.
        PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), pos, KegStation.STANDING_TYPE);
        KitchenKeg keg = KitchenKeg.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(keg != null, "the standing keg is a kitchen keg");
        KegLogic logic = new KegLogic(station);

        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        player.inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        // As with the lying keg, the lid must be opened before water can be poured in.
        lid(station, logic, player, true);
        logic.onCustomAction(station, player, "use", at("mouth", false));
        helper.assertTrue(keg.handson$fluid() == Fluids.WATER && keg.handson$amount() == 1000,
                "water pours in at the top");

        // The standing station's slots are the keg's own.
        station.state().setItem(SlotRef.of("ingredients", 0), new ItemStack(Items.WHEAT, 2));
        // The item was set through the station's state, so finding it in the keg's slot 0 shows
        // both read the same storage.
        helper.assertTrue(keg.handson$getItem(0).is(Items.WHEAT), "the station's slots are the keg's own");
        helper.succeed();
    }

    /**
     * Sends the "lid" custom action with the wanted state. Passing false closes the lid, which
     * both pauses pouring and lets a brew ferment.
     */
    private static void lid(PotTests.TestStation station, KegLogic logic, Player player, boolean open) {
        CompoundTag data = new CompoundTag();
        data.putBoolean("open", open);
        logic.onCustomAction(station, player, "lid", data);
    }

    public static void theLidKeepsThingsOutAndTheBrewWaitsUnderIt(GameTestHelper helper) {
        Setup s = keg(helper);
        if (s == null) return;
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // The player is added as a station user. At the end of this test the user list is cleared
        // to check that the lid closes when the last user leaves.
        s.station.users.add(player);

        // With the lid closed, nothing is poured or dropped in.
        player.inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        // No lid action has been sent yet, so the keg's starting lid refuses the pour, and the
        // assertion checks that the bucket stays full in the hand.
        s.logic.onCustomAction(s.station, player, "use", at("mouth", false));
        helper.assertTrue(s.keg.handson$amount() == 0 && player.inventoryMenu.getCarried().is(Items.WATER_BUCKET),
                "nothing is poured in through the lid");
        helper.assertFalse(
                s.logic.mayPlace(s.station, player, SlotRef.of("ingredients", 0), new ItemStack(Items.WHEAT)),
                "nor dropped in");

        // With the lid open the same call pours the water in.
        lid(s.station, s.logic, player, true);
        // This is the same "use" call as before, now after opening the lid.
        s.logic.onCustomAction(s.station, player, "use", at("mouth", false));
        helper.assertTrue(s.keg.handson$amount() == 1000,
                "with the lid off the water goes in, got " + s.keg.handson$amount());
        helper.assertTrue(
                s.logic.mayPlace(s.station, player, SlotRef.of("ingredients", 0), new ItemStack(Items.WHEAT)),
                "and food may be dropped in");

        // With the ingredients in, the brew waits while the lid is open and ferments once it is closed.
        s.station.state().setItem(SlotRef.of("ingredients", 0), new ItemStack(Items.WHEAT));
        // The ingredients are set straight into the station's slots, without onSlotChanged.
        s.station.state().setItem(SlotRef.of("ingredients", 1), new ItemStack(Items.WHEAT_SEEDS));
        s.station.state().setItem(SlotRef.of("ingredients", 2), new ItemStack(Items.BROWN_MUSHROOM));
        s.keg.handson$feelTemperature();
        // From here on KegLogic.tick runs every game tick, keeping the station in step with the
        // keg and applying the lid rules.
        helper.onEachTick(() -> s.logic.tick(s.station));
        // After 30 ticks with the lid open, the elapsed counter must be at most 1, which shows
        // fermenting waited. The lid is then closed.
        helper.runAfterDelay(30, () -> {
            helper.assertTrue(s.keg.handson$data().get(0) <= 1,
                    "with the lid off the beer waits, got " + s.keg.handson$data().get(0));
            lid(s.station, s.logic, player, false);
        });
        // Thirty more ticks pass with the lid closed. The counter must now exceed 20, which leaves
        // a margin of several ticks.
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(s.keg.handson$data().get(0) > 20,
                    "under its lid it ferments, got " + s.keg.handson$data().get(0));

            // Open the lid again, then let the last user leave.
            lid(s.station, s.logic, player, true);
            // Opening the lid and then emptying the user list lets the per-tick logic close it
            // again, which the check four ticks later expects.
            s.station.users.clear();
        });
        helper.runAfterDelay(64, () -> {
            helper.assertFalse(KegLogic.isOpen(s.station), "the last cook to leave puts the lid back");
            helper.succeed();
        });
    }

    /** Spots near the keg where a block of heat or cold can be set down. */
    private static final BlockPos[] AROUND = {
            new BlockPos(3, 2, 1), new BlockPos(1, 2, 3), new BlockPos(3, 2, 3), new BlockPos(2, 2, 3),
            new BlockPos(3, 2, 2), new BlockPos(0, 2, 3), new BlockPos(3, 2, 0), new BlockPos(0, 2, 2)
    };

    /** Sets down {@code block} one spot at a time until the keg's warmth fits the one it wants; returns how many it took. */
    private static int warmTo(GameTestHelper helper, Setup s, Block block) {
        // The warmth the current recipe wants is read once, before any blocks are placed.
        int wanted = s.keg.handson$wantedTemperature();
        // Each pass refreshes the warmth before testing it, so if the warmth already fits, 0 is
        // returned without placing anything. For example, if two ice blocks are needed, pass 0
        // places AROUND[0], pass 1 places AROUND[1], and pass 2 finds the fit and returns 2.
        for (int i = 0; i < AROUND.length; i++) {
            s.keg.handson$feelTemperature();
            if (KegLogic.fitsWarmth(s.keg.handson$data().get(2), wanted)) {
                return i;
            }
            helper.setBlock(AROUND[i], block);
        }
        // All eight spots are used. The warmth is refreshed once more and 8 is returned whether it
        // fits or not, so callers assert fitsWarmth themselves.
        s.keg.handson$feelTemperature();
        return AROUND.length;
    }

    /** Moves the elapsed ticks to two short of the whole ferment. */
    private static void skipToTheEnd(GameTestHelper helper, Setup s, String what) {
        // A total of 0 in slot 1 means no recipe has started, which the assertion reports under
        // the given name.
        int total = s.keg.handson$data().get(1);
        helper.assertTrue(total > 0, what + " started fermenting");
        // Setting elapsed to two short of the total lets the keg's next ticks finish the brew.
        // Callers check eight ticks later.
        s.keg.handson$data().set(0, total - 2);
    }

    private static String fluid(KitchenKeg keg) {
        // Only the path of the fluid key is returned, so comparisons ignore the namespace.
        return BuiltInRegistries.FLUID.getKey(keg.handson$fluid()).getPath();
    }

    /** {@code countItem} sees only the inventory; this also counts the stack in the hand. */
    private static int count(Player player, Item item) {
        // Drawn drinks may end up in the hand or in the inventory, so both are counted.
        return player.getInventory().countItem(item)
                + (player.inventoryMenu.getCarried().is(item) ? player.inventoryMenu.getCarried().getCount() : 0);
    }

    public static void vodkaFermentsFromWaterAndPotatoes(GameTestHelper helper) {
        Setup s = keg(helper);
        if (s == null) return;
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        // Water in, through the open lid.
        player.inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        lid(s.station, s.logic, player, true);
        // Pours one bucket of water, 1000, for the vodka base.
        s.logic.onCustomAction(s.station, player, "use", at("mouth", false));
        player.inventoryMenu.setCarried(ItemStack.EMPTY);

        // The book takes the potato, the wheat and the seeds from the inventory.
        player.getInventory().setItem(0, new ItemStack(Items.POTATO));
        player.getInventory().setItem(1, new ItemStack(Items.WHEAT));
        player.getInventory().setItem(2, new ItemStack(Items.WHEAT_SEEDS));

        CompoundTag fill = new CompoundTag();
        fill.putString("dish", "brewinandchewin:fermenting/vodka_from_water");
        s.logic.onCustomAction(s.station, player, "fill", fill);

        // Only the potato and the seeds are checked for having been taken.
        helper.assertTrue(player.getInventory().countItem(Items.POTATO) == 0
                        && player.getInventory().countItem(Items.WHEAT_SEEDS) == 0,
                "the book took the potato, the wheat and the seeds");
        // Feeling the warmth and ticking once publishes the recipe's wanted warmth as the station
        // control "wanted". The control holds a decimal number, so it is rounded before the
        // comparison with 3.
        s.keg.handson$feelTemperature();
        s.logic.tick(s.station);
        helper.assertTrue(Math.round(s.station.state().getControl("wanted")) == 3,
                "the badge asks for an ordinary warmth, got " + s.station.state().getControl("wanted"));

        // Fast-forwards as in the other tests, with the result checked at tick 10.
        helper.runAfterDelay(2, () -> skipToTheEnd(helper, s, "vodka"));
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(fluid(s.keg).equals("vodka"), "the water became vodka, got " + fluid(s.keg));
            // Slot 0 empty after the brew shows that the ingredients were consumed.
            helper.assertTrue(s.keg.handson$getItem(0).isEmpty(), "the ingredients are used up");

            // Four tankards with shift draw the whole keg.
            player.inventoryMenu.setCarried(new ItemStack(bnc("tankard"), 4));
            // Four carried tankards with "all" set draw 4 × 250, which empties the keg of 1000.
            s.logic.onCustomAction(s.station, player, "use", at("tap", true));
            helper.assertTrue(count(player, bnc("vodka")) == 4,
                    "four tankards of vodka with Shift, got " + count(player, bnc("vodka")));
            helper.assertTrue(s.keg.handson$amount() == 0, "the keg is empty, got " + s.keg.handson$amount());
            helper.succeed();
        });
    }

    public static void meadFermentsFromHoneyBottles(GameTestHelper helper) {
        Setup s = keg(helper);
        if (s == null) return;
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        // Four honey bottles poured with shift fill the keg.
        player.inventoryMenu.setCarried(new ItemStack(Items.HONEY_BOTTLE, 4));
        // With "all" set, all four bottles are poured, and the 1000 asserted below shows each
        // bottle adds 250.
        lid(s.station, s.logic, player, true);
        s.logic.onCustomAction(s.station, player, "use", at("mouth", true));
        helper.assertTrue(fluid(s.keg).equals("honey") && s.keg.handson$amount() == 1000,
                "four bottles make a keg of honey, got " + s.keg.handson$amount() + " of " + fluid(s.keg));
        helper.assertTrue(count(player, Items.GLASS_BOTTLE) == 4,
                "the empty bottles come back, got " + count(player, Items.GLASS_BOTTLE));

        player.inventoryMenu.setCarried(ItemStack.EMPTY);
        // Clears the returned glass bottles, so the inventory holds only the three ingredients for
        // the fill.
        player.getInventory().clearContent();
        player.getInventory().setItem(0, new ItemStack(Items.WHEAT));
        player.getInventory().setItem(1, new ItemStack(Items.WHEAT_SEEDS));
        player.getInventory().setItem(2, new ItemStack(Items.SWEET_BERRIES));
        CompoundTag fill = new CompoundTag();
        fill.putString("dish", "brewinandchewin:fermenting/mead_from_honey");
        s.logic.onCustomAction(s.station, player, "fill", fill);

        helper.runAfterDelay(2, () -> skipToTheEnd(helper, s, "mead"));
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(fluid(s.keg).equals("mead"), "the honey became mead, got " + fluid(s.keg));
            helper.succeed();
        });
    }

    public static void saltyFollyWantsACoolKeg(GameTestHelper helper) {
        Setup s = keg(helper);
        if (s == null) return;
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        // Four tankards of vodka poured back in.
        player.inventoryMenu.setCarried(new ItemStack(bnc("vodka"), 4));
        // Four tankards of vodka poured with "all" set put 1000 back into the keg, the same 250
        // per tankard as drawing.
        lid(s.station, s.logic, player, true);
        s.logic.onCustomAction(s.station, player, "use", at("mouth", true));
        helper.assertTrue(fluid(s.keg).equals("vodka") && s.keg.handson$amount() == 1000,
                "four tankards of vodka poured back in, got " + s.keg.handson$amount() + " of " + fluid(s.keg));

        // The ingredients are set straight into the station without onSlotChanged, because each
        // slot gets one item.
        s.station.state().setItem(SlotRef.of("ingredients", 0), new ItemStack(Items.SEA_PICKLE));
        s.station.state().setItem(SlotRef.of("ingredients", 1), new ItemStack(Items.DRIED_KELP));
        s.station.state().setItem(SlotRef.of("ingredients", 2), new ItemStack(Items.SEAGRASS));

        // The recipe asks for a cool keg; it waits until ice beside the keg brings the warmth down.
        s.keg.handson$feelTemperature();
        // One tick publishes the wanted warmth, which must round to 2 for this recipe.
        s.logic.tick(s.station);
        int wanted = Math.round(s.station.state().getControl("wanted"));
        helper.assertTrue(wanted == 2, "the badge asks for a cool keg, got " + wanted);

        // At tick 20 the elapsed count must still be 0, because the keg's warmth at the start does
        // not fit 2. Ice is then placed spot by spot until it does.
        helper.runAfterDelay(20, () -> {
            helper.assertTrue(s.keg.handson$data().get(0) == 0,
                    "at a warmth of " + s.keg.handson$data().get(2) + " it waits, got "
                            + s.keg.handson$data().get(0) + " ticks");
            int ice = warmTo(helper, s, Blocks.ICE);
            helper.assertTrue(KegLogic.fitsWarmth(s.keg.handson$data().get(2), wanted),
                    "ice beside the keg cools it, got " + s.keg.handson$data().get(2)
                            + " with " + ice + " blocks");
        });
        // Six ticks after the cooling, the counter is moved near the end and checked eight ticks
        // later.
        helper.runAfterDelay(26, () -> skipToTheEnd(helper, s, "salty folly"));
        helper.runAfterDelay(34, () -> {
            helper.assertTrue(fluid(s.keg).equals("salty_folly"), "the vodka became salty folly, got " + fluid(s.keg));
            helper.succeed();
        });
    }

    public static void jerkyFromThreeBeefThrownIn(GameTestHelper helper) {
        Setup s = keg(helper);
        if (s == null) return;

        // Three beef put in one slot are laid out one a slot.
        SlotRef first = SlotRef.of("ingredients", 0);
        // All three beef go into slot 0, and onSlotChanged then spreads them out one per slot.
        s.station.state().setItem(first, new ItemStack(Items.BEEF, 3));
        s.logic.onSlotChanged(s.station, first);
        s.keg.handson$feelTemperature();
        s.logic.tick(s.station);
        helper.assertTrue(s.keg.handson$getItem(1).is(Items.BEEF) && s.keg.handson$getItem(2).is(Items.BEEF),
                "the beef is laid out one a slot, got " + s.keg.handson$getItem(0)
                        + " " + s.keg.handson$getItem(1));

        // Magma warms the keg for the jerky.
        warmTo(helper, s, Blocks.MAGMA_BLOCK);
        // warmTo's return value is not used here; the skip asserts that fermenting started.
        helper.runAfterDelay(2, () -> skipToTheEnd(helper, s, "jerky"));
        helper.runAfterDelay(10, () -> {
            // One tick to serve the jerky at the station.
            s.logic.tick(s.station);
            ItemStack served = s.station.state().getItem(KegStation.SERVED_SLOT);
            helper.assertTrue(served.is(bnc("jerky")), "jerky to take at the station, got " + served);
            helper.succeed();
        });
    }

    public static void pickledPicklesFromFoodThrownInBeforeTheHoney(GameTestHelper helper) {
        Setup s = keg(helper);
        if (s == null) return;
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        // Pickles and glow berries go in before the honey, with the lid open.
        s.station.users.add(player);
        // The player is a user, so the open lid is not closed while the food and the honey go in.
        lid(s.station, s.logic, player, true);

        SlotRef first = SlotRef.of("ingredients", 0);
        SlotRef second = SlotRef.of("ingredients", 1);
        s.station.state().setItem(first, new ItemStack(Items.SEA_PICKLE, 2));
        // onSlotChanged is called after each slot is set, so the stack of two pickles is spread
        // before the berries are added.
        s.logic.onSlotChanged(s.station, first);
        s.station.state().setItem(second, new ItemStack(Items.GLOW_BERRIES));
        s.logic.onSlotChanged(s.station, second);
        s.logic.tick(s.station);

        player.inventoryMenu.setCarried(new ItemStack(Items.HONEY_BOTTLE, 4));
        // The honey is poured after the food, and the tick that follows updates the station.
        s.logic.onCustomAction(s.station, player, "use", at("mouth", true));
        s.logic.tick(s.station);
        helper.assertTrue(fluid(s.keg).equals("honey"), "the honey is poured in, got " + fluid(s.keg));

        // The two pickles lie one a slot.
        int pickles = 0;
        // Counts slots 0 to 3 holding exactly one pickle each. The stack of two from slot 0 should
        // give exactly 2.
        for (int slot = 0; slot < 4; slot++) {
            pickles += s.keg.handson$getItem(slot).is(Items.SEA_PICKLE) && s.keg.handson$getItem(slot).getCount() == 1 ? 1 : 0;
        }
        helper.assertTrue(pickles == 2, "the pickles lie one a slot, got " + s.keg.handson$getItem(0)
                + " " + s.keg.handson$getItem(1) + " " + s.keg.handson$getItem(2));

        // Close the lid and cool the keg.
        lid(s.station, s.logic, player, false);
        // The lid is closed first, because an open lid pauses fermenting, and then ice cools the
        // keg.
        warmTo(helper, s, Blocks.ICE);

        helper.runAfterDelay(2, () -> skipToTheEnd(helper, s, "pickled pickles"));
        helper.runAfterDelay(10, () -> {
            // As with the jerky, one tick moves the finished pickles into the served slot.
            s.logic.tick(s.station);
            ItemStack served = s.station.state().getItem(KegStation.SERVED_SLOT);
            helper.assertTrue(served.is(bnc("pickled_pickles")), "pickles to take at the station, got " + served);
            helper.succeed();
        });
    }

    public static void everyKegRecipeFromItsFoodThrownIn(GameTestHelper helper) {
        Setup s = keg(helper);
        if (s == null) return;

        // Each of the keg's Fermenting recipes becomes a candidate from its id and ingredients,
        // and its base is given to the audit separately.
        StationAudit.audit(helper, "keg",
                StationRecipes.candidates(s.keg.handson$recipes(), KitchenKeg.Fermenting::id, KitchenKeg.Fermenting::ingredients),
                KitchenKeg.Fermenting::base, 4);
    }

    public static void jerkyDriesInAWarmKeg(GameTestHelper helper) {
        Setup s = keg(helper);
        if (s == null) return;

        // One each of three meats. The rounded "wanted" control must be 4 for this recipe.
        s.station.state().setItem(SlotRef.of("ingredients", 0), new ItemStack(Items.BEEF));
        s.station.state().setItem(SlotRef.of("ingredients", 1), new ItemStack(Items.PORKCHOP));
        s.station.state().setItem(SlotRef.of("ingredients", 2), new ItemStack(Items.MUTTON));
        s.keg.handson$feelTemperature();
        s.logic.tick(s.station);
        int wanted = Math.round(s.station.state().getControl("wanted"));
        helper.assertTrue(wanted == 4, "the badge asks for a warm keg, got " + wanted);

        // Magma beside the keg warms it to what the jerky wants.
        int magma = warmTo(helper, s, Blocks.MAGMA_BLOCK);
        // Checks that the magma reached the wanted warmth and reports how many blocks it took.
        helper.assertTrue(KegLogic.fitsWarmth(s.keg.handson$data().get(2), wanted),
                "magma beside the keg warms it, got " + s.keg.handson$data().get(2)
                        + " with " + magma + " blocks");

        // Three jerky are served at the station.
        helper.runAfterDelay(2, () -> skipToTheEnd(helper, s, "jerky"));
        // Eight ticks after the skip, one more tick serves the jerky.
        helper.runAfterDelay(10, () -> {
            s.logic.tick(s.station);
            ItemStack served = s.station.state().getItem(KegStation.SERVED_SLOT);
            // Three meats give three jerky in the served slot.
            helper.assertTrue(served.is(bnc("jerky")) && served.getCount() == 3, "three jerky to take at the station, got " + served);
            helper.assertTrue(s.keg.handson$getItem(0).isEmpty(), "the meat is used up");
            helper.succeed();
        });
    }
}
