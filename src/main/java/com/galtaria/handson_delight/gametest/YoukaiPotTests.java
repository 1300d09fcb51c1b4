/*
 * Game tests for the Youkai's Feasts pots run as stations: turning the empty stockpot into a water
 * stockpot, reading each pot's recipe list, and cooking dishes from hand-placed ingredients or
 * from the book. pot() places a pot over a campfire and returns a Setup with the station, its
 * YoukaiPotLogic, the KitchenYoukaiPot view and the relative position. cook() makes a player who
 * uses items up, and opened() registers that player before actions are sent. The contents are
 * checked after each action, and the delayed checks wait COOKS ticks for the pot block to become
 * the cooked dish block.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.KitchenYoukaiPot;
import com.galtaria.handson_delight.station.YoukaiPotLogic;
import com.galtaria.handson_delight.station.YoukaiPotStation;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The Youkai's Feasts pots as stations: an empty stockpot takes its
 * water with a bucket, each pot reads its own recipes, and the dishes
 * cook from ingredients put in by hand or from the book.
 */
public final class YoukaiPotTests {
    /** Ticks the tests wait for a dish to cook. */
    static final int COOKS = 230;

    /**
     * Has no instances; the tests are static methods.
     */
    private YoukaiPotTests() {
    }

    /**
     * Item lookup by path in the youkaisfeasts namespace. feastsId below builds the same kind of
     * id for block lookups.
     */
    private static Item feasts(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("youkaisfeasts", path));
    }

    /**
     * at stays relative because assertBlockPresent at the end of a cook takes a position relative
     * to the test structure.
     */
    private record Setup(PotTests.TestStation station, YoukaiPotLogic logic, KitchenYoukaiPot pot, BlockPos at) {
    }

    /**
     * Like the kettle setup, this succeeds and returns null when youkaisfeasts is absent, and
     * callers must return on null. The pot always stands on a campfire so it is heated. The block
     * supplier and the station type are passed separately, so each pot variant pairs its block
     * with its own type.
     */
    private static Setup pot(GameTestHelper helper, Supplier<Block> block, StationType type) {
        if (!Platform.INSTANCE.isLoaded("youkaisfeasts")) {
            helper.succeed();
            return null;
        }
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at.below(), Blocks.CAMPFIRE);
        helper.setBlock(at, block.get());
        BlockPos pos = helper.absolutePos(at);
        PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), pos, type);
        KitchenYoukaiPot pot = KitchenYoukaiPot.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(pot != null, "Youkai's Feasts' pot is a kitchen pot");
        return new Setup(station, new YoukaiPotLogic(station), pot, at);
    }

    /**
     * Starts from a creative mock player but turns instabuild off, so actions consume and hand
     * back items as the count checks expect. The player stands two blocks north of the pot,
     * centred on that block.
     */
    private static Player cook(GameTestHelper helper, BlockPos at) {
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        player.getAbilities().instabuild = false;
        BlockPos stands = helper.absolutePos(at.north(2));
        player.setPos(stands.getX() + 0.5, stands.getY(), stands.getZ() + 0.5);
        return player;
    }

    /**
     * Payload holding only the shift flag "all".
     */
    private static void act(Setup setup, Player player, String action, boolean all) {
        CompoundTag data = new CompoundTag();
        data.putBoolean("all", all);
        setup.logic.onCustomAction(setup.station, player, action, data);
    }

    /**
     * Adds the player to the station's users before onOpen, the same order the stockpot test
     * follows by hand.
     */
    private static void opened(Setup setup, Player player) {
        setup.station.users.add(player);
        setup.logic.onOpen(setup.station, player);
    }

    /**
     * The empty stockpot is the station: an empty hand opens it, water in
     * the hand keeps its own click, and a water bucket put in at the
     * station makes the stockpot with water, the empty bucket coming back
     * to the hand.
     */
    public static void anEmptyYoukaiPotTakesItsWaterAtTheStation(GameTestHelper helper) {
        // Sets up without pot(), because pot() requires a kitchen pot at once, while here the
        // block is only checked as a kitchen pot after the water goes in.
        if (!Platform.INSTANCE.isLoaded("youkaisfeasts")) {
            helper.succeed();
            return;
        }
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at.below(), Blocks.CAMPFIRE);
        helper.setBlock(at, YoukaiPotStation.EMPTY_STOCKPOT.get());
        BlockPos pos = helper.absolutePos(at);
        helper.assertTrue(YoukaiPotStation.STOCKPOT_TYPE.matches(helper.getLevel().getBlockState(pos)),
                "the empty stockpot is the station");
        Player player = cook(helper, at);
        // opens is asked with an empty main hand and then with a water bucket: the first must open
        // the station, the second must not.
        helper.assertTrue(YoukaiPotStation.opens(player, pos, helper.getLevel().getBlockState(pos)),
                "an empty hand opens it");
        // The book lists the stockpot's dishes before any water is in it.
        helper.assertFalse(YoukaiPotStation.dishes(helper.getLevel(), helper.getLevel().getBlockState(pos)).isEmpty(),
            "its book lists the stockpot's dishes while it is empty");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
        helper.assertFalse(YoukaiPotStation.opens(player, pos, helper.getLevel().getBlockState(pos)),
                "water in the hand keeps its own click");
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The station and logic are built by hand on the empty stockpot, and the player is
        // registered and opened before the "put" with a water bucket on the cursor.
        PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(), pos, YoukaiPotStation.STOCKPOT_TYPE);
        YoukaiPotLogic logic = new YoukaiPotLogic(station);
        station.users.add(player);
        logic.onOpen(station, player);
        player.inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        // An empty payload leaves "all" unset. Afterwards the block must be the water stockpot,
        // still matched by STOCKPOT_TYPE, and the cursor must hold an empty bucket.
        logic.onCustomAction(station, player, "put", new CompoundTag());
        helper.assertTrue(helper.getLevel().getBlockState(pos)
                .is(YoukaiPotStation.STOCKPOT.get()), "the water made the stockpot with water");
        helper.assertTrue(YoukaiPotStation.STOCKPOT_TYPE.matches(helper.getLevel().getBlockState(pos)),
            "the station stays on it");
        helper.assertTrue(player.inventoryMenu.getCarried().is(Items.BUCKET),
            "the empty bucket comes back to the hand");
        // The block entity is looked up again because the block at pos was replaced by the put.
        KitchenYoukaiPot pot = KitchenYoukaiPot.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(pot != null, "and it is a kitchen pot now");
        helper.succeed();
    }

    /**
     * A pot reads its own recipes, the tofu crab stew among them, with
     * its ingredients, its time and the pot it cooks in; the stockpot's
     * dishes are not among this pot's.
     */
    public static void youkaiPotsReadTheirRecipes(GameTestHelper helper) {
        // Uses the short pot; the crab stew must be in its dish list and the mushroom soup must
        // not be.
        Setup setup = pot(helper, YoukaiPotStation.SHORT, YoukaiPotStation.SHORT_TYPE);
        if (setup == null) {
            return;
        }
        // Finds the tofu crab stew by id, or null. The checks after it expect exactly three
        // ingredients and a positive cook time.
        KitchenYoukaiPot.Dish crab = setup.pot.handson$dishes().stream()
            .filter(dish -> dish.id().toString().equals("youkaisfeasts:unordered_cooking/pot_of_tofu_crab_stew"))
            .findFirst().orElse(null);
        helper.assertTrue(crab != null && crab.ingredients().size() == 3 && crab.ticks() > 0,
            "the tofu crab stew and its three");
        // Reference comparison: the dish's pot must be the very object the short pot reports as
        // its own.
        helper.assertTrue(crab.pot() == setup.pot.handson$pot(), "it cooks in the short iron pot");
        helper.assertTrue(YoukaiPotStation.dishes(setup.pot).stream()
                .noneMatch(dish -> dish.id().toString().equals("youkaisfeasts:unordered_cooking/pot_of_mushroom_soup")),
            "the mushroom soup is the stockpot's, not this pot's");
        // 13 is only a lower bound on the short pot's dish count.
        helper.assertTrue(setup.pot.handson$dishes().size() >= 13,
            "every pot recipe, got " + setup.pot.handson$dishes().size());
        helper.succeed();
    }

    /**
     * The short pot cooks from ingredients put in by hand: one at a time,
     * a stick refused, the crab taken back and put in again, and with all
     * three in the stew cooks into its block.
     */
    public static void youkaiShortPotCooksAFeast(GameTestHelper helper) {
        Setup setup = pot(helper, YoukaiPotStation.SHORT, YoukaiPotStation.SHORT_TYPE);
        if (setup == null) {
            return;
        }
        Player player = cook(helper, setup.at);
        opened(setup, player);
        // Two tofu on the cursor with no shift: one goes in, so contents reach 1 and the cursor
        // keeps 1.
        player.inventoryMenu.setCarried(new ItemStack(feasts("tofu"), 2));
        act(setup, player, "put", false);
        helper.assertTrue(setup.pot.handson$contents().size() == 1 && player.inventoryMenu.getCarried().getCount() == 1,
            "one tofu went in, one stays in the hand");
        // An ingredient no recipe of this pot takes is refused.
        player.inventoryMenu.setCarried(new ItemStack(Items.STICK));
        act(setup, player, "put", false);
        helper.assertTrue(setup.pot.handson$contents().size() == 1 && player.inventoryMenu.getCarried().is(Items.STICK),
            "no recipe of this pot takes a stick: refused, it stays in the hand");
        player.inventoryMenu.setCarried(new ItemStack(feasts("crab")));
        act(setup, player, "put", false);
        // After the refused stick, the crab takes the contents to 2 and empties the cursor.
        helper.assertTrue(setup.pot.handson$contents().size() == 2 && player.inventoryMenu.getCarried().isEmpty(),
            "the crab went in");
        // Taken back: the crab returns to the cook's inventory.
        act(setup, player, "back", false);
        // "back" takes the crab out to the cook's inventory: contents fall to 1 and the inventory
        // holds one crab.
        helper.assertTrue(setup.pot.handson$contents().size() == 1
                && player.getInventory().countItem(feasts("crab")) == 1,
            "the crab came back out to the cook");
        // The crab goes back in from the inventory.
        player.inventoryMenu.setCarried(player.getInventory()
            .removeItem(player.getInventory().findSlotMatchingItem(new ItemStack(feasts("crab"))), 1));
        act(setup, player, "put", false);
        // With shift only as many go in as the pot takes.
        player.inventoryMenu.setCarried(new ItemStack(feasts("crab_meat"), 3));
        // Shift with three crab meat: the pot takes one, so the contents reach 3 and two stay on
        // the cursor.
        act(setup, player, "put", true);
        helper.assertTrue(setup.pot.handson$contents().size() == 3 && player.inventoryMenu.getCarried().getCount() == 2,
            "with shift only as many crab meat went in as the pot takes: one");
        // After 5 ticks on the campfire the pot must have a dish cooking with a positive cook
        // time. After COOKS ticks the pot's position must hold the stew block.
        helper.runAfterDelay(5L, () -> helper.assertTrue(
            setup.pot.handson$cooking() != null && setup.pot.handson$cookTime() > 0,
            "all three in: it cooks"));
        helper.runAfterDelay((long) COOKS, () -> {
            helper.assertBlockPresent(BuiltInRegistries.BLOCK.get(feastsId("pot_of_tofu_crab_stew")), setup.at);
            helper.succeed();
        });
    }

    /**
     * The small pot cooks from the book: soul sand put in by hand counts,
     * and the book takes only what is missing from the inventory.
     */
    public static void youkaiSmallPotCooksFromTheBook(GameTestHelper helper) {
        Setup setup = pot(helper, YoukaiPotStation.SMALL, YoukaiPotStation.SMALL_TYPE);
        if (setup == null) {
            return;
        }
        Player player = cook(helper, setup.at);
        opened(setup, player);
        // Two soul sand in slot 0 and two wheat in slot 1. Each count must end at 1.
        player.getInventory().setItem(0, new ItemStack(Items.SOUL_SAND, 2));
        player.getInventory().setItem(1, new ItemStack(Items.WHEAT, 2));
        // One soul sand goes in by hand first.
        helper.assertTrue(setup.pot.handson$put(player, player.getInventory().getItem(0)),
            "soul sand goes in by hand");
        // The book takes only what is missing: the wheat, from the inventory.
        CompoundTag fill = new CompoundTag();
        // No "all" in this fill. The assertion expects only the missing wheat to come from the
        // inventory: two items in the pot, with one soul sand and one wheat left.
        fill.putString("dish", "youkaisfeasts:unordered_cooking/higan_soup");
        setup.logic.onCustomAction(setup.station, player, "fill", fill);
        helper.assertTrue(setup.pot.handson$contents().size() == 2
                && player.getInventory().countItem(Items.SOUL_SAND) == 1
                && player.getInventory().countItem(Items.WHEAT) == 1,
            "the soul sand in it counted, the wheat came from the inventory, got "
                + setup.pot.handson$contents());
        // The message reports progress, total time and heat so that a stalled cook shows why.
        helper.runAfterDelay(5L, () -> helper.assertTrue(setup.pot.handson$cooking() != null,
            "it cooks the higan soup: " + setup.pot.handson$cooked() + "/" + setup.pot.handson$cookTime()
                + ", heated " + setup.pot.handson$isHeated()));
        // After COOKS ticks the small pot's position must hold the higan soup block.
        helper.runAfterDelay((long) COOKS, () -> {
            helper.assertBlockPresent(BuiltInRegistries.BLOCK.get(feastsId("higan_soup")), setup.at);
            helper.succeed();
        });
    }

    /**
     * Builds a youkaisfeasts id for the block registry lookups in the cooking checks.
     */
    private static ResourceLocation feastsId(String path) {
        return ResourceLocation.fromNamespaceAndPath("youkaisfeasts", path);
    }
}
