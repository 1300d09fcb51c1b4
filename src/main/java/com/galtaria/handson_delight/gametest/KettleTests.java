/*
 * Game tests that run a farmersrespite kettle through its station logic, as a screen would, and
 * then read it back through KitchenKettle. Each test places a kettle on stone, or on a campfire
 * when heat is needed, and returns early when farmersrespite is absent. The tests cover the lid
 * gating water and items, buckets poured from the hand or from a slot, and the book filling in a
 * recipe's leaves. They also cover brewing, serving a quarter of the kettle per bottle, how
 * dropped leaves are spread, and the kettle-time option. Brewing is tracked in the kettle's data:
 * the first value counts the brew along and the second holds its total, which the tests read and
 * sometimes set.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.KettleLogic;
import com.galtaria.handson_delight.station.KettleStation;
import com.galtaria.handson_delight.station.KitchenKettle;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class KettleTests {
    /**
     * The recipe id the book is asked to fill, and the id used to find green tea's usual brewing
     * time.
     */
    private static final String GREEN_TEA = "farmersrespite:brewing/green_tea";

    private KettleTests() {}

    /**
     * Looks an item up by path in the farmersrespite namespace.
     */
    private static Item respite(String path) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("farmersrespite", path));
    }

    /**
     * The station the logic acts on, the logic built over it, and the block entity read as a
     * KitchenKettle.
     */
    private record Setup(PotTests.TestStation station, KettleLogic logic, KitchenKettle kettle) {}

    /**
     * Returns null after marking the test passed when farmersrespite is not loaded, and callers
     * must return at once. With heated set, a campfire goes under the kettle; without it, stone
     * does, so nothing brews on its own.
     */
    private static Setup kettle(GameTestHelper helper, boolean heated) {
        if (!Platform.INSTANCE.isLoaded("farmersrespite")) {
            helper.succeed();
            return null;
        }
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at.below(), heated ? Blocks.CAMPFIRE : Blocks.STONE);
        helper.setBlock(at, KettleStation.KETTLE.get());
        BlockPos pos = helper.absolutePos(at);
        PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), pos, KettleStation.TYPE);
        KitchenKettle kettle = KitchenKettle.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(kettle != null, "the kettle is a kitchen kettle");
        return new Setup(station, new KettleLogic(station), kettle);
    }

    /**
     * The "at" key names the part of the kettle acted on, mouth or spout, and "all" is the flag
     * the tests send for a shift-use.
     */
    private static CompoundTag at(String where, boolean all) {
        CompoundTag data = new CompoundTag();
        data.putString("at", where);
        data.putBoolean("all", all);
        return data;
    }

    /**
     * Sets the lid through the logic; the lid's state then lives on the block, where
     * KettleStation.isOpen reads it.
     */
    private static void lid(Setup setup, Player player, boolean open) {
        CompoundTag data = new CompoundTag();
        data.putBoolean("open", open);
        setup.logic.onCustomAction(setup.station, player, "lid", data);
    }

    /**
     * Puts a water bucket on the cursor and uses the mouth without all, as one click would.
     */
    private static void pourWater(Setup setup, Player player) {
        player.inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        setup.logic.onCustomAction(setup.station, player, "use", at("mouth", false));
    }

    /** Audits every kettle recipe against the ingredients the kettle takes. */
    public static void everyKettleRecipeFromItsLeavesThrownIn(GameTestHelper helper) {
        Setup setup = kettle(helper, false);
        if (setup == null) return;
        // Candidates are built from each recipe's id and ingredients. The audit then checks them,
        // with each recipe's base, against what the kettle takes as ingredients.
        StationAudit.audit(helper, "kettle",
                StationRecipes.candidates(
                        setup.kettle.handson$recipes(),
                        KitchenKettle.Brewing::id, KitchenKettle.Brewing::ingredients),
                KitchenKettle.Brewing::base, setup.kettle.handson$ingredients());
    }

    /**
     * The kettle's lid is the block's own. Shut, no water can be poured in
     * and nothing dropped in; open, they can.
     */
    public static void theLidIsTheBlocksOwn(GameTestHelper helper) {
        Setup setup = kettle(helper, false);
        if (setup == null) return;
        // A creative player, and yet the test still expects the empty bucket back in the hand.
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        // A kettle is placed with its lid on.
        helper.assertFalse(KettleStation.isOpen(helper.getLevel().getBlockState(setup.station.pos())),
                "a kettle is placed with its lid on");

        // With the lid on nothing goes in, and the bucket stays full.
        pourWater(setup, player);
        helper.assertTrue(setup.kettle.handson$amount() == 0
                && player.inventoryMenu.getCarried().is(Items.WATER_BUCKET),
                "nothing is poured in through the lid");
        helper.assertFalse(setup.logic.mayPlace(setup.station, player,
                SlotRef.of("ingredients", 0), new ItemStack(respite("green_tea_leaves"))),
                "nor dropped in");

        // The lid comes off.
        lid(setup, player, true);
        helper.assertTrue(KettleStation.isOpen(helper.getLevel().getBlockState(setup.station.pos())),
                "the block stands open");
        // The bucket still carried pours in.
        setup.logic.onCustomAction(setup.station, player, "use", at("mouth", false));
        // One bucket is 1000 of water; both the amount and the fluid are checked, so a pour of
        // anything else fails.
        helper.assertTrue(setup.kettle.handson$fluid() == Fluids.WATER
                        && setup.kettle.handson$amount() == 1000,
                "with the lid off the water goes in, got " + setup.kettle.handson$amount());
        helper.assertTrue(player.inventoryMenu.getCarried().is(Items.BUCKET),
                "the empty bucket stays in the hand");
        helper.assertTrue(setup.logic.mayPlace(setup.station, player,
                SlotRef.of("ingredients", 0), new ItemStack(respite("green_tea_leaves"))),
                "leaves go in");
        // A bottle is filled at the spout, not dropped in.
        helper.assertFalse(setup.logic.mayPlace(setup.station, player,
                SlotRef.of("ingredients", 0), new ItemStack(Items.GLASS_BOTTLE)),
                "a bottle is filled, not dropped in");

        // After a tick the station state shows the lid and the water.
        setup.logic.tick(setup.station);
        // The lid control is a float, and above a half means open.
        helper.assertTrue(setup.station.state().getControl("lid") > 0.5f,
                "the station shows the lid off");
        // The tank is compared by the fluid's registry key, since the station state holds the key
        // rather than the fluid.
        helper.assertTrue(BuiltInRegistries.FLUID.getKey(Fluids.WATER)
                        .equals(setup.station.state().getTank("drink").main()),
                "the tank shows water");

        // The lid goes back on.
        lid(setup, player, false);
        helper.assertFalse(KettleStation.isOpen(helper.getLevel().getBlockState(setup.station.pos())),
                "the lid goes back on");
        helper.succeed();
    }

    /**
     * A water bucket from an inventory slot pours in, and the empty bucket
     * stays in that slot.
     */
    public static void aBucketFromTheInventoryPoursIn(GameTestHelper helper) {
        Setup setup = kettle(helper, false);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        lid(setup, player, true);
        player.getInventory().setItem(7, new ItemStack(Items.WATER_BUCKET));

        // With all set and from naming slot 7, the bucket comes from that slot and the cursor is
        // never touched; it must still be empty afterwards.
        CompoundTag from = at("mouth", true);
        from.putInt("from", 7);
        setup.logic.onCustomAction(setup.station, player, "use", from);

        helper.assertTrue(setup.kettle.handson$fluid() == Fluids.WATER
                        && setup.kettle.handson$amount() == 1000,
                "the water goes in, got " + setup.kettle.handson$amount());
        helper.assertTrue(player.getInventory().getItem(7).is(Items.BUCKET)
                        && player.inventoryMenu.getCarried().isEmpty(),
                "the empty bucket stays in its slot");
        helper.succeed();
    }

    /**
     * Green tea brews over a campfire and is poured into bottles at the
     * spout, a quarter of the kettle per bottle.
     */
    public static void greenTeaBrewsAndIsPouredFromTheSpout(GameTestHelper helper) {
        // Heated, because this test waits for a real brew.
        Setup setup = kettle(helper, true);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        // Three leaves offered: the book puts two in, as the recipe asks.
        player.getInventory().setItem(0, new ItemStack(respite("green_tea_leaves"), 3));
        // The book opens the lid and puts the leaves in.
        CompoundTag fill = new CompoundTag();
        // Only the recipe id is sent; the logic finds the leaves in the inventory and opens the
        // lid itself.
        fill.putString("dish", GREEN_TEA);
        setup.logic.onCustomAction(setup.station, player, "fill", fill);
        helper.assertTrue(KettleStation.isOpen(helper.getLevel().getBlockState(setup.station.pos())),
                "the book took the lid off");
        helper.assertTrue(setup.kettle.handson$getItem(0).is(respite("green_tea_leaves"))
                        && setup.kettle.handson$getItem(1).is(respite("green_tea_leaves")),
                "the book put two leaves in");
        // Three leaves minus the two the recipe takes leaves one.
        helper.assertTrue(player.getInventory().countItem(respite("green_tea_leaves")) == 1,
                "one set from the inventory");

        // Then the water, from the hand.
        pourWater(setup, player);
        // The water goes in after the leaves, which the brew check below relies on.
        helper.assertTrue(setup.kettle.handson$amount() == 1000, "water poured in after the leaves");

        // Both delays count from this tick, so the second callback runs 8 ticks after the first.
        helper.runAfterDelay(4, () -> {
            helper.assertTrue(setup.kettle.handson$isHeated(), "the campfire heats the kettle");
            helper.assertTrue(setup.kettle.handson$data().get(0) > 0,
                    "leaves put in before the water still brew");
            // Skip ahead to just before the brew is done.
            setup.kettle.handson$data().set(0, setup.kettle.handson$data().get(1) - 2);
        });

        helper.runAfterDelay(12, () -> {
            // Only the path is compared, so the fluid passes as long as its path is green_tea.
            helper.assertTrue(BuiltInRegistries.FLUID.getKey(setup.kettle.handson$fluid())
                            .getPath().equals("green_tea"),
                    "the water became green tea, got "
                            + BuiltInRegistries.FLUID.getKey(setup.kettle.handson$fluid()));

            // One bottle of the two held fills at the spout.
            player.inventoryMenu.setCarried(new ItemStack(Items.GLASS_BOTTLE, 2));
            helper.assertTrue(setup.kettle.handson$canServe(player.inventoryMenu.getCarried()),
                    "a bottle fills at the spout");
            setup.logic.onCustomAction(setup.station, player, "use", at("spout", false));
            helper.assertTrue(player.getInventory().countItem(respite("green_tea")) == 1,
                    "one green tea into the inventory");
            helper.assertTrue(player.inventoryMenu.getCarried().is(Items.GLASS_BOTTLE)
                            && player.inventoryMenu.getCarried().getCount() == 1,
                    "one bottle left in the hand");
            // A quarter of 1000 is 250, so one bottle leaves 750.
            helper.assertTrue(setup.kettle.handson$amount() == 750,
                    "a quarter of the kettle poured, got " + setup.kettle.handson$amount());

            // With an empty hand and shift, bottles from the inventory take the rest.
            player.inventoryMenu.setCarried(ItemStack.EMPTY);
            player.getInventory().setItem(5, new ItemStack(Items.GLASS_BOTTLE, 5));
            CompoundTag offered = at("spout", true);
            offered.putBoolean("from_inventory", true);
            // With from_inventory and all set, bottles come from the inventory. 750 fills three
            // bottles at 250 each, which empties the kettle. That makes four teas with the first,
            // and leaves 5 - 3 = 2 bottles.
            setup.logic.onCustomAction(setup.station, player, "use", offered);
            helper.assertTrue(setup.kettle.handson$amount() == 0,
                    "an empty hand with shift pours the rest, got " + setup.kettle.handson$amount());
            helper.assertTrue(player.getInventory().countItem(respite("green_tea")) == 4,
                    "four green teas in all");
            helper.assertTrue(player.getInventory().countItem(Items.GLASS_BOTTLE) == 2,
                    "two bottles left");
            helper.succeed();
        });
    }

    /**
     * Dropping into a slot asks what the recipe takes and nothing more: one
     * of a stack goes in, and what makes nothing stays as it lies.
     */
    public static void leavesDroppedInLieAsTheRecipeWants(GameTestHelper helper) {
        Setup setup = kettle(helper, false);
        if (setup == null) return;
        Player player = helper.makeMockPlayer(GameType.CREATIVE);

        // Open the lid and pour in water.
        lid(setup, player, true);
        pourWater(setup, player);

        // Two leaves thrown into the first slot lie one in each slot, as the
        // recipe asks.
        setup.station.state().setItem(SlotRef.of("ingredients", 0),
                new ItemStack(respite("green_tea_leaves"), 2));
        setup.logic.onSlotChanged(setup.station, SlotRef.of("ingredients", 0));
        helper.assertTrue(setup.kettle.handson$getItem(0).getCount() == 1
                        && setup.kettle.handson$getItem(1).is(respite("green_tea_leaves")),
                "one leaf in each slot, got " + setup.kettle.handson$getItem(0)
                        + " and " + setup.kettle.handson$getItem(1));

        // What makes no tea stays as it lies.
        setup.kettle.handson$setItem(0, new ItemStack(Items.STICK, 2));
        setup.kettle.handson$setItem(1, ItemStack.EMPTY);
        setup.logic.onSlotChanged(setup.station, SlotRef.of("ingredients", 0));
        helper.assertTrue(setup.kettle.handson$getItem(0).getCount() == 2,
                "what makes nothing stays as it lies");
        helper.succeed();
    }

    /** Doubling the kettle-time option doubles green tea's brewing time. */
    public static void kettleTimeScalesTheBrew(GameTestHelper helper) {
        Setup setup = kettle(helper, true);
        if (setup == null) return;
        // The option is global, so it is put back to 1 inside the callback.
        HandsOnConfig.setKettleTime(2f);

        // Leaves go in straight through the kettle before the water, to make green tea's recipe.
        setup.kettle.handson$setItem(0, new ItemStack(respite("green_tea_leaves")));
        setup.kettle.handson$setItem(1, new ItemStack(respite("green_tea_leaves")));
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        lid(setup, player, true);
        pourWater(setup, player);

        // Green tea's usual time comes from its recipe, found by id; orElseThrow fails the test
        // when the recipe is missing.
        int usual = setup.kettle.handson$recipes().stream()
                .filter(recipe -> recipe.id().toString().equals(GREEN_TEA))
                .findFirst().orElseThrow().ticks();
        helper.runAfterDelay(3, () -> {
            // The total is read after three ticks, once the brew has started and its total has
            // been set under the doubled option.
            int total = setup.kettle.handson$data().get(1);
            // The option is reset before the assertion, so a failed check does not leave later
            // tests brewing at double time.
            HandsOnConfig.setKettleTime(1f);
            helper.assertTrue(total == 2 * usual,
                    "green tea takes twice its " + usual + " ticks, got " + total);
            helper.succeed();
        });
    }
}
