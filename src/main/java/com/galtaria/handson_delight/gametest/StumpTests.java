/*
 * Game tests for a chopping block that acts as a kitchen stump. Each test gets its setup from
 * stump(), which places the block and wraps it in a test station with a BoardLogic and a
 * survival-mode player. When Sable Trees is absent, stump() marks the test passed and returns
 * null, so every caller must return on null. The tests drive the station only through BoardLogic
 * custom actions ("place", "chop", "take"), with the player's carried stack standing in for the
 * hand. They read results from the KitchenStump's stored stack and cut counter and from the
 * player's inventory, and runAfterDelay steps see the state left by earlier steps.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.BoardLogic;
import com.galtaria.handson_delight.station.ChoppingBlockStation;
import com.galtaria.handson_delight.station.KitchenStump;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * The chopping block from Sable Trees as a kitchen stump: it cuts food like the cutting
 * board, gets too dirty for food after a number of cuts, and splits logs with an axe.
 */
public final class StumpTests {
    /**
     * Mod id checked with the platform, and also the namespace of the chopping block's identifier.
     */
    private static final String SABLE_TREES = "sabletrees";
    /**
     * Cut count at which the stump turns dirty: with 24 cuts already done, a further 16 cabbages
     * get only 8 cut before the counter reaches it.
     */
    private static final int MOST_FOOD_CUTS = 32;

    private StumpTests() {
    }

    /**
     * Looks an item up by path through FarmersDelightContent.id; the tests rely on these items
     * being registered.
     */
    private static Item fd(String path) {
        return BuiltInRegistries.ITEM.get(FarmersDelightContent.id(path));
    }

    /**
     * Food is laid on the stump and cut like on the board, the pieces go to the cook, and
     * no dish is started on the stump.
     */
    public static void stumpCutsFoodLikeTheBoard(GameTestHelper helper) {
        var at = new BlockPos(1, 2, 1);
        var setup = stump(helper, at);
        if (setup == null) {
            return;
        }

        setup.carry(new ItemStack(fd("cabbage"), 20));
        setup.place();
        helper.assertTrue(setup.stumpFood().handson$stored().getCount() == 20, "the whole stack lies on the stump");

        setup.chop(new ItemStack(fd("iron_knife")));
        // Twenty cabbages in and four left means one knife stroke took sixteen, and the 32 leaves
        // checked next mean two leaves per cabbage.
        helper.assertTrue(setup.stumpFood().handson$stored().getCount() == 4, "one cut goes through sixteen of them");
        helper.assertTrue(setup.count(fd("cabbage_leaf")) == 32, "the leaves go to the cook");
        // The counter counts cabbages, not strokes: one stroke adds sixteen.
        helper.assertTrue(setup.stumpFood().handson$foodCuts() == 16, "the stump counts every cabbage cut on it");
        nothingDropped(helper, at);

        // Bread is placed while four cabbages still lie on the stump; the check is that it stays
        // carried and no layer is laid.
        setup.carry(new ItemStack(Items.BREAD));
        setup.place();
        helper.assertTrue(
                setup.cook().inventoryMenu.getCarried().is(Items.BREAD)
                        && BoardLogic.layers(setup.station().state()).isEmpty(),
                "no dish is started on the stump");
        helper.succeed();
    }

    /**
     * From the thirty-second cut on, the stump is too dirty for more food,
     * but what still lies there can be taken back.
     */
    public static void stumpTakesNoFoodAfterThirtyTwoCuts(GameTestHelper helper) {
        var at = new BlockPos(1, 2, 1);
        var setup = stump(helper, at);
        if (setup == null) {
            return;
        }
        var knife = new ItemStack(fd("iron_knife"));

        // Trace: 24 cabbages; the first cut takes 16 (counter 16, 8 left), the second takes 8
        // (counter 24), then 16 more are laid and only 8 are cut before the counter hits 32,
        // leaving 8.
        setup.carry(new ItemStack(fd("cabbage"), 24));
        setup.place();
        setup.chop(knife);

        // The steps are spaced four ticks apart, and each check runs after the chop scheduled
        // before it.
        helper.runAfterDelay(4, () -> setup.chop(knife));
        helper.runAfterDelay(8, () -> {
            helper.assertTrue(
                    setup.stumpFood().handson$foodCuts() == 24 && setup.stumpFood().handson$stored().isEmpty(),
                    "twenty-four cabbages are cut in two cuts");
            setup.carry(new ItemStack(fd("cabbage"), 16));
            setup.place();
            setup.chop(knife);
        });
        helper.runAfterDelay(12, () -> {
            helper.assertTrue(
                    setup.stumpFood().handson$foodCuts() == MOST_FOOD_CUTS && setup.stumpFood().handson$isDirty(),
                    "the cut stops at thirty-two: the stump is too dirty");
            helper.assertTrue(setup.stumpFood().handson$stored().getCount() == 8, "the rest still lies there");
            // Chop on the dirty stump; the next step checks that the eight stay uncut.
            setup.chop(knife); // no more food is cut
        });
        helper.runAfterDelay(16, () -> {
            helper.assertTrue(setup.stumpFood().handson$stored().getCount() == 8, "no more food is cut");
            var more = new ItemStack(fd("cabbage"), 3);
            setup.carry(more);
            setup.place();
            // Placing on the dirty stump leaves all three cabbages in the hand.
            helper.assertTrue(setup.cook().inventoryMenu.getCarried().getCount() == 3,
                    "no more food is laid on it");

            // With an empty hand, "take" returns the eight cabbages, and the check then finds them
            // in the inventory.
            setup.carry(ItemStack.EMPTY);
            setup.act("take", new CompoundTag());
            helper.assertTrue(setup.stumpFood().handson$stored().isEmpty()
                    && setup.count(fd("cabbage")) == 8, "the rest is taken back");
            helper.succeed();
        });
    }

    /**
     * Without Sable Trees no block is a stump, a normal log is no stump, and the board
     * stays the board's station.
     */
    public static void stumpStationIsQuietWithoutSableTrees(GameTestHelper helper) {
        // With Sable Trees loaded the other tests cover the stump, so this one passes at once.
        if (Platform.INSTANCE.isLoaded(SABLE_TREES)) {
            helper.succeed();
            return;
        }
        // A missing tag counts as empty through orElse(true), just like a tag with no entries.
        helper.assertTrue(BuiltInRegistries.BLOCK
                        .getTag(ChoppingBlockStation.STUMPS)
                        .map(tag -> tag.size() == 0)
                        .orElse(true),
                "no block is a stump");
        helper.assertFalse(ChoppingBlockStation.TYPE.matches(Blocks.OAK_LOG.defaultBlockState()),
                "a log is no stump");
        helper.assertFalse(ChoppingBlockStation.TYPE.matches(FarmersDelightContent.CUTTING_BOARD.get().defaultBlockState()),
                "the board stays the board's station");
        helper.succeed();
    }

    /**
     * A log stands on the stump alone and is split into six planks by an axe over three
     * marks; the axe is worn once, by the split.
     */
    public static void stumpSplitsALogWithTheAxe(GameTestHelper helper) {
        var at = new BlockPos(1, 2, 1);
        var setup = stump(helper, at);
        if (setup == null) {
            return;
        }
        // The state is read once before any change and reused for both opens checks.
        var rooted = helper.getLevel().getBlockState(setup.station().pos());

        // A shovel in the hand does not open the station; an empty hand does.
        setup.cook().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SHOVEL));
        helper.assertFalse(
                ChoppingBlockStation.opens(setup.cook(), setup.station().pos(), rooted),
                "a shovel digs the roots out");
        setup.cook().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        helper.assertTrue(
                ChoppingBlockStation.opens(setup.cook(), setup.station().pos(), rooted),
                "an empty hand opens the station");

        // Three logs are carried but only one is placed; the other two stay carried.
        setup.carry(new ItemStack(Items.OAK_LOG, 3));
        setup.place();
        helper.assertTrue(setup.stumpFood().handson$stored().is(Items.OAK_LOG)
                        && setup.stumpFood().handson$stored().getCount() == 1,
                "one log stands on the stump");
        helper.assertTrue(setup.cook().inventoryMenu.getCarried().getCount() == 2,
                "the rest stays in the hand");

        // The axe goes only into inventory slot 5, and the wear check later reads that slot, so
        // the split uses the axe from the inventory.
        setup.carry(ItemStack.EMPTY);
        // The axe lies in the inventory, not in the hand.
        var axe = new ItemStack(Items.IRON_AXE);
        setup.cook().getInventory().setItem(5, axe);
        // The plan is read before any blow: a log has three marks.
        helper.assertTrue(setup.logic().plan().marks() == 3, "a log is split along three marks");

        // Trace: mark 0, mark 0 again, mark 1, mark 2. Only the third distinct mark splits the
        // log, giving six planks and one point of axe wear.
        blow(setup, 0);
        helper.runAfterDelay(4, () -> {
            helper.assertTrue(setup.stumpFood().handson$stored().is(Items.OAK_LOG)
                            && setup.count(Items.OAK_PLANKS) == 0,
                    "the first blow only cuts the log");
            blow(setup, 0); // the first mark again does not count twice
        });
        helper.runAfterDelay(8, () -> blow(setup, 1));
        helper.runAfterDelay(12, () -> {
            helper.assertTrue(setup.stumpFood().handson$stored().is(Items.OAK_LOG)
                            && setup.count(Items.OAK_PLANKS) == 0,
                    "the second blow only cuts the log");
            blow(setup, 2);
        });
        helper.runAfterDelay(16, () -> {
            helper.assertTrue(setup.stumpFood().handson$stored().isEmpty(), "the third blow splits the log");
            helper.assertTrue(setup.count(Items.OAK_PLANKS) == 6,
                    "six planks go to the cook, got " + setup.count(Items.OAK_PLANKS));
            helper.assertTrue(setup.cook().getInventory().getItem(5).getDamageValue() == 1,
                    "the axe is worn once, by the split");
            // Splitting a log leaves the food cut counter at zero.
            helper.assertTrue(setup.stumpFood().handson$foodCuts() == 0, "a log is no food");
            nothingDropped(helper, at);
            helper.succeed();
        });
    }

    /**
     * Sends a chop at the given mark without touching the carried stack; Stump.chop, by contrast,
     * carries the tool first and always uses mark 0.
     */
    private static void blow(Stump setup, int mark) {
        var at = new CompoundTag();
        at.putInt("mark", mark);
        at.putFloat("at", 8.0f);
        setup.act("chop", at);
    }

    /**
     * Looks for item entities in the block's box grown by two blocks on every side, a five-block
     * cube around the stump.
     */
    private static void nothingDropped(GameTestHelper helper, BlockPos at) {
        var pos = helper.absolutePos(at);
        helper.assertTrue(
                helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2.0)).isEmpty(),
                "nothing is dropped at the stump");
    }

    /**
     * The block is set before its block entity is fetched, and the station is built on the
     * absolute position after setBlock.
     */
    private static Stump stump(GameTestHelper helper, BlockPos at) {
        if (!Platform.INSTANCE.isLoaded(SABLE_TREES)) {
            helper.succeed();
            return null;
        }
        var block = (Block) BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(SABLE_TREES, "chopping_block"));
        helper.assertTrue(ChoppingBlockStation.TYPE.matches(block.defaultBlockState()),
                "the chopping block opens as the stump's station");

        helper.setBlock(at, block);
        var pos = helper.absolutePos(at);
        var station = new PotTests.TestStation(helper.getLevel(), pos, ChoppingBlockStation.TYPE);
        // Gets the stump view of the placed block entity; the next assertion fails the test if it
        // is null.
        var stump = KitchenStump.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(stump != null, "Sable Trees' chopping block is a kitchen stump");
        var cook = TestPlayers.serverPlayer(helper, "cook");
        // Survival mode matters because in creative the axe would take no wear, and the log test
        // checks that wear.
        cook.setGameMode(GameType.SURVIVAL);
        return new Stump(station, new BoardLogic(station), stump, cook);
    }

    /**
     * Bundles the station, its BoardLogic, the block entity's KitchenStump view and the player;
     * every helper acts through logic.onCustomAction as that player.
     */
    private record Stump(
            PotTests.TestStation station,
            BoardLogic logic,
            KitchenStump stumpFood,
            ServerPlayer cook) {
        /**
         * Sets the cursor stack of the player's inventory menu, which the actions treat as the
         * hand.
         */
        void carry(ItemStack stack) {
            cook.inventoryMenu.setCarried(stack);
        }

        void act(String action, CompoundTag data) {
            logic.onCustomAction(station, cook, action, data);
        }

        void place() {
            act("place", new CompoundTag());
        }

        /**
         * Always mark 0 at 8.0f; a food cut needs only one stroke.
         */
        void chop(ItemStack tool) {
            carry(tool);
            var at = new CompoundTag();
            at.putInt("mark", 0);
            at.putFloat("at", 8.0f);
            act("chop", at);
        }

        /**
         * Counts inventory slots only; the carried cursor stack is not included.
         */
        int count(Item item) {
            return cook.getInventory().countItem(item);
        }
    }
}
