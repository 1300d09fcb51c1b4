/*
 * Game tests that drive the Youkai's Feasts kettle through the station layer and then read the
 * kettle block entity back to check the result. Each test calls kettle() to place the block and
 * bundle a test station, a KettleLogic bound to it and the KitchenKettle view of the block entity.
 * Player actions are sent as named custom actions ("lid", "use", "fill") carrying small
 * CompoundTag payloads. tick and onClose are called by hand, while the timed steps rely on the
 * world ticking the kettle between runAfterDelay callbacks. When the mod is absent, every test
 * passes at once.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.KettleLogic;
import com.galtaria.handson_delight.station.KettleStation;
import com.galtaria.handson_delight.station.KitchenKettle;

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

/**
 * The Youkai's Feasts kettle as a station: the lid kept by the station,
 * water poured and drawn, leaves fed in, the boil shown, black tea
 * brewed in boiling water and poured into bottles.
 */
public final class YoukaiKettleTests {
    /**
     * Registry id of the black tea fluid, compared against the key of the fluid the kettle holds
     * after brewing.
     */
    private static final String BLACK_TEA = "youkaisfeasts:black_tea";
    /**
     * Recipe id used both as the "dish" the book fills from and to pick black tea out of the
     * kettle's recipe list.
     */
    private static final String BLACK_TEA_RECIPE = "youkaisfeasts:kettle/black_tea";

    private YoukaiKettleTests() {
    }

    /**
     * Looks up an item in the youkaisfeasts namespace by path, for example "black_tea_leaves".
     */
    private static Item feasts(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("youkaisfeasts", path));
    }

    /**
     * Bundles the three views of one placed kettle so that each test can send actions through
     * logic and station and then read the outcome from kettle.
     */
    private record Setup(PotTests.TestStation station, KettleLogic logic, KitchenKettle kettle) {
    }

    /**
     * Returns null after marking the test passed when youkaisfeasts is not loaded, so every caller
     * must return straight away on null. The heated flag chooses what stands under the kettle: a
     * campfire for the boiling test, stone for the cold ones.
     */
    private static Setup kettle(GameTestHelper helper, boolean heated) {
        if (!Platform.INSTANCE.isLoaded("youkaisfeasts")) {
            helper.succeed();
            return null;
        }
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at.below(), heated ? Blocks.CAMPFIRE : Blocks.STONE);
        helper.setBlock(at, KettleStation.YOUKAI_KETTLE.get());
        // The station and block entity lookups need world coordinates, while setBlock took the
        // position relative to the test structure.
        BlockPos pos = helper.absolutePos(at);
        PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), pos, KettleStation.YOUKAI_TYPE);
        KitchenKettle kettle = KitchenKettle.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(kettle != null, "Youkai's Feasts' kettle is a kitchen kettle");
        return new Setup(station, new KettleLogic(station), kettle);
    }

    /**
     * Builds the payload for a "use" action: "at" names the part of the kettle clicked ("mouth" or
     * "spout"), and "all" is the shift flag that makes a pour go on until something runs out.
     */
    private static CompoundTag at(String where, boolean all) {
        CompoundTag data = new CompoundTag();
        data.putString("at", where);
        data.putBoolean("all", all);
        return data;
    }

    /**
     * Sends the station's "lid" action, with "open" true taking the lid off and false putting it
     * on.
     */
    private static void lid(Setup setup, Player player, boolean open) {
        CompoundTag data = new CompoundTag();
        data.putBoolean("open", open);
        setup.logic.onCustomAction(setup.station, player, "lid", data);
    }

    private static void pourWater(Setup setup, Player player) {
        // The bucket goes on the menu's carried stack, the cursor, because a "use" action at the
        // mouth acts on what the cursor holds.
        player.inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        setup.logic.onCustomAction(setup.station, player, "use", at("mouth", false));
    }

    /**
     * The lid is the station's: the kettle stands with it on, and only
     * with it off does water go in; leaves go in one per slot, and the
     * last cook leaving puts the lid back on.
     */
    public static void youkaiKettleLidIsTheStations(GameTestHelper helper) {
        Setup setup = kettle(helper, false);
        if (setup == null) {
            return;
        }
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // Fails if the lid counts as sitting in the block or as open, so a freshly placed kettle
        // must report both as false.
        helper.assertFalse(setup.kettle.handson$lidInBlock() || setup.kettle.handson$isOpen(),
            "a kettle stands with the station's lid on");
        // First pour with the lid still on: the amount must stay 0 and the water bucket must stay
        // on the cursor.
        pourWater(setup, player);
        helper.assertTrue(setup.kettle.handson$amount() == 0
                && player.inventoryMenu.getCarried().is(Items.WATER_BUCKET),
            "nothing is poured in through the lid");
        // After the lid comes off, the same pour must leave 1000 water in the kettle and hand back
        // an empty bucket.
        lid(setup, player, true);
        pourWater(setup, player);
        helper.assertTrue(setup.kettle.handson$fluid() == Fluids.WATER && setup.kettle.handson$amount() == 1000,
            "with the lid off the water goes in, got " + setup.kettle.handson$amount());
        helper.assertTrue(player.inventoryMenu.getCarried().is(Items.BUCKET), "the empty bucket stays in the hand");
        // mayPlace is only asked here; nothing is placed. Leaves pass and a glass bottle is
        // refused for the first ingredient slot.
        helper.assertTrue(setup.logic.mayPlace(setup.station, player, SlotRef.of("ingredients", 0),
                new ItemStack(feasts("black_tea_leaves"))), "leaves go in");
        helper.assertFalse(setup.logic.mayPlace(setup.station, player, SlotRef.of("ingredients", 0),
                new ItemStack(Items.GLASS_BOTTLE)), "a bottle is filled, not dropped in");
        // Each of the four ingredient slots is given two leaves directly in the station state.
        // After onSlotChanged the kettle's matching slot must hold exactly one leaf, so a count of
        // 2 in the kettle fails the check.
        for (int slot = 0; slot < 4; slot++) {
            setup.station.state().setItem(SlotRef.of("ingredients", slot),
                new ItemStack(feasts("black_tea_leaves"), 2));
            setup.logic.onSlotChanged(setup.station, SlotRef.of("ingredients", slot));
            helper.assertTrue(setup.kettle.handson$getItem(slot).is(feasts("black_tea_leaves"))
                    && setup.kettle.handson$getItem(slot).getCount() == 1,
                "one leaf in slot " + slot + ", got " + setup.kettle.handson$getItem(slot));
        }
        // One manual tick copies kettle state into the station controls. The controls are floats,
        // so 0.5 splits them into on and off: "lid" above it means open, and "boil" below it means
        // far from boiling.
        setup.logic.tick(setup.station);
        helper.assertTrue(setup.station.state().getControl("lid") > 0.5f, "the station shows the lid off");
        helper.assertTrue(setup.station.state().getControl("boil") < 0.5f, "cold water on stone is far from the boil");
        // onClose for the only cook must close the lid again, since isOpen is expected to be false
        // afterwards.
        setup.logic.onClose(setup.station, player);
        helper.assertFalse(setup.kettle.handson$isOpen(), "the last cook leaving puts the lid back on");
        helper.succeed();
    }

    /**
     * With water in the kettle and an empty hand, no bucket is offered
     * from the inventory and the water stays; a bucket on the cursor
     * draws it.
     */
    public static void youkaiKettleWaterStaysFromAnEmptyHand(GameTestHelper helper) {
        Setup setup = kettle(helper, false);
        if (setup == null) {
            return;
        }
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        lid(setup, player, true);
        pourWater(setup, player);
        player.inventoryMenu.setCarried(ItemStack.EMPTY);
        // The empty bucket is put into inventory slot 3 while the cursor is empty, so the only
        // bucket available sits in the inventory.
        player.getInventory().setItem(3, new ItemStack(Items.BUCKET));
        // containerSlot returns a negative index when it offers no inventory container. The
        // assertion needs that result even though slot 3 holds a bucket.
        helper.assertTrue(KettleLogic.containerSlot(setup.kettle, player.getInventory()) < 0,
            "no bucket is offered to an empty hand");
        // Same spout click but with "from_inventory" set. The kettle must keep its 1000 and slot 3
        // must still hold the bucket.
        CompoundTag fromInventory = at("spout", false);
        fromInventory.putBoolean("from_inventory", true);
        setup.logic.onCustomAction(setup.station, player, "use", fromInventory);
        helper.assertTrue(setup.kettle.handson$amount() == 1000
                && player.getInventory().getItem(3).is(Items.BUCKET),
            "the water stays in the kettle, got " + setup.kettle.handson$amount());
        // removeItemNoUpdate moves the bucket from slot 3 onto the cursor. The plain spout click
        // then draws all 1000, leaving a water bucket on the cursor.
        player.inventoryMenu.setCarried(player.getInventory().removeItemNoUpdate(3));
        setup.logic.onCustomAction(setup.station, player, "use", at("spout", false));
        helper.assertTrue(setup.kettle.handson$amount() == 0
                && player.inventoryMenu.getCarried().is(Items.WATER_BUCKET),
            "a bucket on the cursor draws the water");
        helper.succeed();
    }

    /**
     * Black tea: the book takes the lid off and four leaves from the
     * inventory, the water goes in, the campfire brings it to the boil,
     * the tea brews only in boiling water, and it is poured into bottles
     * at the spout, from the hand and from the inventory.
     */
    public static void youkaiBlackTeaBoilsBrewsAndIsPoured(GameTestHelper helper) {
        Setup setup = kettle(helper, true);
        if (setup == null) {
            return;
        }
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // Nine leaves in slot 0. The fill below must take exactly four, so the count drops to 5,
        // and the message reports 9 minus what is left.
        player.getInventory().setItem(0, new ItemStack(feasts("black_tea_leaves"), 9));
        CompoundTag fill = new CompoundTag();
        fill.putString("dish", BLACK_TEA_RECIPE);
        fill.putBoolean("all", true);
        // A "fill" action names the dish by recipe id. With "all" true it is expected to open the
        // lid and move one set of ingredients from the inventory.
        setup.logic.onCustomAction(setup.station, player, "fill", fill);
        helper.assertTrue(setup.kettle.handson$isOpen(), "the book took the lid off");
        helper.assertTrue(player.getInventory().countItem(feasts("black_tea_leaves")) == 5,
            "one set of four leaves from the inventory, got "
                + (9 - player.getInventory().countItem(feasts("black_tea_leaves"))));
        // Water goes in after the leaves, and the amount must again be exactly 1000.
        pourWater(setup, player);
        helper.assertTrue(setup.kettle.handson$amount() == 1000, "water poured in after the leaves");

        // The three delays count from the same start, so they run in order at ticks 6, 10 and 16.
        // Only the last one calls succeed. At tick 6 the campfire has heated the kettle, but the
        // boil must lie strictly between 0 and 1 and index 0 of the data, the brew progress, must
        // still be 0.
        helper.runAfterDelay(6L, () -> {
            helper.assertTrue(setup.kettle.handson$isHeated(), "the campfire heats the kettle");
            float boil = setup.kettle.handson$boil();
            helper.assertTrue(boil > 0f && boil < 1f, "the water warms, got " + boil);
            helper.assertTrue(setup.kettle.handson$data().get(0) == 0, "nothing brews before the boil");
            // The station's reading on the way to the boil: the time
            // left counts the warming too.
            setup.logic.tick(setup.station);
            // The station reads the remaining time as "left" from its data tag. Over 900 ticks
            // means the warming time is added to the brew.
            int left = setup.station.state().data().getInt("left");
            helper.assertTrue(left > 900, "the time left counts the boil, got " + left + " ticks");
            setup.kettle.handson$data().set(2, 999);
        });

        // By tick 10 the boil has reached 1 and brew progress has started. Index 0 is then set to
        // index 1 minus 2, so the brew ends before tick 16.
        helper.runAfterDelay(10L, () -> {
            helper.assertTrue(setup.kettle.handson$boil() >= 1f, "the water boils");
            helper.assertTrue(setup.kettle.handson$data().get(0) > 0, "the tea brews in boiling water");
            // Skip the brew ahead to two ticks before its end.
            setup.kettle.handson$data().set(0, setup.kettle.handson$data().get(1) - 2);
        });

        // At tick 16 the fluid's registry key must equal BLACK_TEA. drinkOf maps that fluid to the
        // bottled item, which must not be air.
        helper.runAfterDelay(16L, () -> {
            helper.assertTrue(BuiltInRegistries.FLUID.getKey(setup.kettle.handson$fluid()).toString().equals(BLACK_TEA),
                "the water became black tea, got "
                    + BuiltInRegistries.FLUID.getKey(setup.kettle.handson$fluid()));
            Item tea = setup.kettle.handson$drinkOf(setup.kettle.handson$fluid()).getItem();
            helper.assertTrue(tea != Items.AIR, "black tea has a drink");
            // First bottle at the spout: one tea into the inventory, one
            // bottle left in the hand, and the kettle one bottle's
            // worth poorer.
            player.inventoryMenu.setCarried(new ItemStack(Items.GLASS_BOTTLE, 2));
            // canServe is checked against the carried pair of bottles before the spout click
            // pours.
            helper.assertTrue(setup.kettle.handson$canServe(player.inventoryMenu.getCarried()),
                "a bottle fills at the spout");
            setup.logic.onCustomAction(setup.station, player, "use", at("spout", false));
            helper.assertTrue(player.getInventory().countItem(tea) == 1, "one black tea into the inventory");
            helper.assertTrue(player.inventoryMenu.getCarried().is(Items.GLASS_BOTTLE)
                    && player.inventoryMenu.getCarried().getCount() == 1,
                "one bottle left in the hand");
            // One bottle takes 250: 1000 minus 250 leaves 750.
            helper.assertTrue(setup.kettle.handson$amount() == 750,
                "a bottle's worth poured, got " + setup.kettle.handson$amount());
            // An empty hand is offered the inventory's bottles, and with
            // shift the pour goes on until the tea runs out.
            player.inventoryMenu.setCarried(ItemStack.EMPTY);
            // Five bottles sit in slot 5 with an empty cursor. The shift pour from the inventory
            // fills 3 bottles from the remaining 750 at 250 each, leaving 0 in the kettle, 1 plus
            // 3 teas in all and 5 minus 3 bottles.
            player.getInventory().setItem(5, new ItemStack(Items.GLASS_BOTTLE, 5));
            CompoundTag offered = at("spout", true);
            offered.putBoolean("from_inventory", true);
            setup.logic.onCustomAction(setup.station, player, "use", offered);
            helper.assertTrue(setup.kettle.handson$amount() == 0,
                "an empty hand with shift pours the rest, got " + setup.kettle.handson$amount());
            helper.assertTrue(player.getInventory().countItem(tea) == 4, "four black teas in all");
            helper.assertTrue(player.getInventory().countItem(Items.GLASS_BOTTLE) == 2, "two bottles left");
            helper.succeed();
        });
    }

    /**
     * The kettle reads its recipes, black tea among them: a kettle of
     * water and four leaves.
     */
    public static void youkaiKettleReadsItsRecipes(GameTestHelper helper) {
        Setup setup = kettle(helper, false);
        if (setup == null) {
            return;
        }
        // Picks black tea by recipe id from the kettle's recipe list, or null if it is missing.
        // The checks after it dereference black directly.
        KitchenKettle.Brewing black = setup.kettle.handson$recipes().stream()
            .filter(recipe -> recipe.id().toString().equals(BLACK_TEA_RECIPE))
            .findFirst().orElse(null);
        helper.assertTrue(black != null, "black tea is among " + setup.kettle.handson$recipes().size() + " recipes");
        // The recipe must take 1000 of water as its base and list four ingredients.
        helper.assertTrue(black.base().isSame(Fluids.WATER) && black.baseAmount() == 1000
                && black.ingredients().size() == 4,
            "a kettle of water and four leaves");
        helper.assertTrue(BuiltInRegistries.FLUID.getKey(black.result()).toString().equals(BLACK_TEA),
            "it makes black tea");
        // 12 is only a lower bound on the kettle's recipe count; the message reports the actual
        // size.
        helper.assertTrue(setup.kettle.handson$recipes().size() >= 12,
            "every kettle recipe, got " + setup.kettle.handson$recipes().size());
        helper.succeed();
    }
}
