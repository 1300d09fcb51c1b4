/*
 * Game tests for the cuisine board added by Youkai's Feasts. Each test drives the board only
 * through CuisineLogic's custom actions ("put", "shape", "back", "take", "cut", "fill"), as a mock
 * player would, and reads the results back through the KitchenCuisine view of the same block
 * entity. Every test starts by calling board, which places the block and wraps it in a
 * PotTests.TestStation. When the mod is absent, board marks the test passed and returns null, so
 * each test must return at once on null. The act, cutAt and fill helpers build the CompoundTag
 * payload that each action reads.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.CuisineBoardStation;
import com.galtaria.handson_delight.station.CuisineLogic;
import com.galtaria.handson_delight.station.KitchenCuisine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

public final class YoukaiBoardTests {
    /**
     * Holds only static game-test methods and is never instantiated.
     */
    private YoukaiBoardTests() {
    }

    /**
     * An item of Youkai's Feasts by its path.
     */
    private static Item feasts(String path) {
        // Looks items up in the registry under the "youkaisfeasts" namespace, so the tests name
        // the mod's items by path alone.
        return BuiltInRegistries.ITEM
                .get(ResourceLocation.fromNamespaceAndPath("youkaisfeasts", path));
    }

    private static Item farmers(String path) {
        // Builds the Farmers' Delight id with FarmersDelightContent.id, which keeps the namespace
        // in one place.
        return BuiltInRegistries.ITEM
                .get(FarmersDelightContent.id(path));
    }

    /**
     * Bundles a station, the logic bound to that same station, and the board view of the block
     * entity at the station's position, so actions and checks refer to one block.
     */
    private record Setup(PotTests.TestStation station, CuisineLogic logic,
                         KitchenCuisine board) {
    }

    /**
     * Places a cuisine board and its station. Without Youkai's Feasts
     * the test passes at once and null comes back.
     */
    private static Setup board(GameTestHelper helper) {
        // Passing at once lets the suite run without the optional mod. Callers therefore have to
        // test for null before they touch the Setup.
        if (!Platform.INSTANCE.isLoaded("youkaisfeasts")) {
            helper.succeed();
            return null;
        }
        // This position is relative to the test structure. absolutePos turns it into world
        // coordinates, which the station and getBlockEntity need.
        BlockPos at = new BlockPos(1, 2, 1);
        helper.setBlock(at, CuisineBoardStation.BOARD.get());
        BlockPos pos = helper.absolutePos(at);
        PotTests.TestStation station = new PotTests.TestStation(helper.getLevel(),
                pos, CuisineBoardStation.TYPE);
        // Adapts the placed block entity to the board view. The assertion fails the test here if
        // the cuisine board's block entity is not recognised.
        KitchenCuisine board = KitchenCuisine.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(board != null,
                "Youkai's Feasts' cuisine board is a kitchen board");
        return new Setup(station, new CuisineLogic(station), board);
    }

    private static Player cook(GameTestHelper helper) {
        // A creative mock player keeps the test free of survival concerns. With instabuild
        // switched off, items are used up and handed back, so the item counts the tests assert
        // actually change.
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        player.getAbilities().instabuild = false;
        return player;
    }

    private static void act(Setup setup, Player player, String action,
                            boolean all) {
        CompoundTag data = new CompoundTag();
        // "all" tells the action whether to work on one item or one dish, or on as many as
        // possible.
        data.putBoolean("all", all);
        setup.logic.onCustomAction(setup.station, player, action, data);
    }

    private static void cutAt(Setup setup, Player player, int mark) {
        CompoundTag data = new CompoundTag();
        // "mark" is the index of the cut line on the rolled dish. A mark can only be cut once.
        data.putInt("mark", mark);
        setup.logic.onCustomAction(setup.station, player, "cut", data);
    }

    private static void fill(Setup setup, Player player, String dish,
                             boolean all) {
        CompoundTag data = new CompoundTag();
        // "dish" is the full recipe id as a string, for example
        // "youkaisfeasts:cuisine_ordered/kappa_maki".
        data.putString("dish", dish);
        data.putBoolean("all", all);
        setup.logic.onCustomAction(setup.station, player, "fill", data);
    }

    /**
     * The salmon nigiri reads as rice, a step by hand (an empty
     * ingredient), then salmon. A maki starts from kelp and is rolled
     * up by hand last.
     */
    public static void youkaiBoardReadsItsRecipes(GameTestHelper helper) {
        Setup setup = board(helper);
        if (setup == null) {
            return;
        }
        // Finds the recipe by its id string. orElse(null) lets the next assertion report how many
        // recipes were read instead of throwing.
        KitchenCuisine.Dish salmon = setup.board.handson$dishes().stream()
                .filter(dish -> dish.id().toString()
                        .equals("youkaisfeasts:cuisine_ordered/salmon_roll"))
                .findFirst().orElse(null);
        helper.assertTrue(salmon != null, "the salmon nigiri is among "
                + setup.board.handson$dishes().size() + " recipes");
        // Three steps are expected, in order. An empty Ingredient stands for a step done by hand,
        // with no item placed.
        helper.assertTrue(salmon.steps().size() == 3
                        && salmon.steps().get(0).test(new ItemStack(farmers("cooked_rice")))
                        && salmon.steps().get(1).isEmpty()
                        && salmon.steps().get(2).test(new ItemStack(Items.SALMON)),
                "rice, shaped by hand, then salmon; got "
                        + salmon.steps().size() + " steps");
        KitchenCuisine.Dish kappa = setup.board.handson$dishes().stream()
                .filter(dish -> dish.id().toString()
                        .equals("youkaisfeasts:cuisine_ordered/kappa_maki"))
                .findFirst().orElse(null);
        // handSteps() == 1 means rolling is the only hand step, and it is the last entry in
        // steps().
        helper.assertTrue(kappa != null
                        && kappa.steps().get(0).test(new ItemStack(Items.DRIED_KELP))
                        && kappa.handSteps() == 1
                        && kappa.steps().get(kappa.steps().size() - 1).isEmpty(),
                "a maki starts from kelp and is rolled up last");
        // The lower bound makes sure the whole recipe list was read, not only the two recipes
        // checked above.
        helper.assertTrue(setup.board.handson$dishes().size() >= 24,
                "every board recipe, got " + setup.board.handson$dishes().size());
        helper.succeed();
    }

    /**
     * The nigiri by hand: one rice goes on and its bowl comes back,
     * the rice is shaped, a carrot is refused as topping, the salmon
     * finishes two rolls, which are then taken by the cook.
     */
    public static void youkaiNigiriIsShapedAndTopped(GameTestHelper helper) {
        Setup setup = board(helper);
        if (setup == null) {
            return;
        }
        Player player = cook(helper);
        // Two rice are carried but all=false, so only one is laid down and the other stays in the
        // hand.
        player.inventoryMenu.setCarried(new ItemStack(farmers("cooked_rice"), 2));
        act(setup, player, "put", false);
        helper.assertTrue(setup.board.handson$contents().size() == 1
                        && player.inventoryMenu.getCarried().getCount() == 1,
                "one cooked rice went on, one stays in the hand");
        // Laying down cooked rice gives its bowl back to the player's inventory.
        helper.assertTrue(player.getInventory().countItem(Items.BOWL) == 1,
                "its bowl went back to the cook");
        // The hand is emptied so that the following shape step is done with an empty hand.
        player.inventoryMenu.setCarried(ItemStack.EMPTY);
        helper.assertTrue(setup.board.handson$byHand(),
                "rice waits to be shaped by hand");
        // Shaping appends an empty stack to the contents. That entry marks the hand step, so the
        // contents become [rice, empty].
        act(setup, player, "shape", false);
        helper.assertTrue(setup.board.handson$contents().size() == 2
                        && setup.board.handson$contents().get(1).isEmpty(),
                "shaped: a step done by hand");
        player.inventoryMenu.setCarried(new ItemStack(Items.CARROT));
        act(setup, player, "put", false);
        // A refused item adds nothing to the contents and stays carried.
        helper.assertTrue(setup.board.handson$contents().size() == 2
                        && player.inventoryMenu.getCarried().is(Items.CARROT),
                "a carrot is no nigiri topping: refused, it stays in the hand");
        player.inventoryMenu.setCarried(new ItemStack(Items.SALMON));
        act(setup, player, "put", false);
        // A single dish yields a stack of two salmon rolls, held as the board's finished stack.
        ItemStack finished = setup.board.handson$finished();
        helper.assertTrue(finished.is(farmers("salmon_roll"))
                        && finished.getCount() == 2,
                "two salmon rolls lie done, got " + finished);
        // modelsOf gives the models for a list of contents, and models() those for what lies on
        // the board now. Both must draw something.
        helper.assertTrue(setup.board.handson$modelsOf(setup.board.handson$contents()) != null
                        && !setup.board.handson$models().isEmpty(),
                "the board draws what lies on it");
        // The hand is emptied before "take", so the finished rolls go to the inventory.
        player.inventoryMenu.setCarried(ItemStack.EMPTY);
        act(setup, player, "take", false);
        helper.assertTrue(player.getInventory().countItem(farmers("salmon_roll")) == 2,
                "the two salmon rolls went to the cook");
        helper.assertTrue(setup.board.handson$contents().isEmpty(),
                "the board is empty again");
        helper.succeed();
    }

    /**
     * The maki from the book: one of each ingredient is taken from the
     * inventory, the sauce's bottle and the rice's bowl come back, the
     * roll is finished. Cutting both marks gives three slices and wears
     * the knife by one.
     */
    public static void youkaiMakiFromTheBookIsRolledAndCut(
            GameTestHelper helper) {
        Setup setup = board(helper);
        if (setup == null) {
            return;
        }
        Player player = cook(helper);
        // Each ingredient starts at three so the test can check that exactly one was used. The
        // knife sits in slot 4, where its wear is read at the end.
        player.getInventory().setItem(0, new ItemStack(Items.DRIED_KELP, 3));
        player.getInventory().setItem(1, new ItemStack(farmers("cooked_rice"), 3));
        player.getInventory().setItem(2, new ItemStack(feasts("soy_sauce_bottle"), 3));
        player.getInventory().setItem(3, new ItemStack(feasts("cucumber_slice"), 3));
        player.getInventory().setItem(4, new ItemStack(farmers("iron_knife")));
        // With all=false, fill takes one of each ingredient from the inventory and makes a single
        // dish.
        fill(setup, player, "youkaisfeasts:cuisine_ordered/kappa_maki", false);
        ItemStack finished = setup.board.handson$finished();
        helper.assertTrue(finished.is(feasts("kappa_maki")),
                "the book laid up and rolled a kappa maki, got " + finished
                        + " on " + setup.board.handson$contents());
        Inventory inventory = player.getInventory();
        helper.assertTrue(inventory.countItem(Items.DRIED_KELP) == 2
                        && inventory.countItem(farmers("cooked_rice")) == 2
                        && inventory.countItem(feasts("soy_sauce_bottle")) == 2
                        && inventory.countItem(feasts("cucumber_slice")) == 2,
                "one of each from the inventory");
        // The soy sauce comes back as a glass bottle and the rice as a bowl, one of each.
        helper.assertTrue(player.getInventory().countItem(Items.GLASS_BOTTLE) == 1
                        && player.getInventory().countItem(Items.BOWL) == 1,
                "the sauce's bottle and the rice's bowl went back to the cook");
        cutAt(setup, player, 0);
        // The board's cut count is kept in the station state data under "cuts".
        helper.assertTrue(setup.station.state().data().getInt("cuts") == 1
                        && setup.board.handson$finished().is(feasts("kappa_maki")),
                "the first mark is cut, the roll still lies whole");
        cutAt(setup, player, 0);
        // Cutting mark 0 again leaves "cuts" at 1.
        helper.assertTrue(setup.station.state().data().getInt("cuts") == 1,
                "a mark is cut once");
        // Cutting the second distinct mark finishes the dish. Two cuts give three slices for the
        // player, and the board is cleared.
        cutAt(setup, player, 1);
        helper.assertTrue(player.getInventory().countItem(feasts("kappa_maki_slice")) == 3,
                "cut into three pieces for the cook, got "
                        + player.getInventory().countItem(feasts("kappa_maki_slice")));
        helper.assertTrue(setup.board.handson$contents().isEmpty(),
                "the board is empty after the cut");
        helper.assertTrue(player.getInventory().getItem(4).getDamageValue() == 1,
                "the knife wore by one");
        helper.succeed();
    }

    /**
     * Back takes the last step: the shaped rice lies unshaped again;
     * without a bowl the rice stays; with one it goes back into it.
     */
    public static void youkaiBoardTakesTheLastStepBack(GameTestHelper helper) {
        Setup setup = board(helper);
        if (setup == null) {
            return;
        }
        Player player = cook(helper);
        player.inventoryMenu.setCarried(new ItemStack(farmers("cooked_rice")));
        act(setup, player, "put", false);
        act(setup, player, "shape", false);
        // "back" first undoes the hand step, so [rice, empty] becomes [rice] and the rice waits to
        // be shaped again.
        act(setup, player, "back", false);
        helper.assertTrue(setup.board.handson$contents().size() == 1
                        && setup.board.handson$byHand(),
                "unshaped: the rice lies there to be shaped again");
        // With no bowl in the inventory, the rice cannot be taken back, and the contents stay at
        // size 1.
        player.getInventory().clearContent();
        act(setup, player, "back", false);
        helper.assertTrue(setup.board.handson$contents().size() == 1,
                "without a bowl the rice stays");
        player.getInventory().setItem(0, new ItemStack(Items.BOWL));
        // With a bowl in slot 0, "back" uses the bowl and gives cooked rice to the player, which
        // empties the board.
        act(setup, player, "back", false);
        helper.assertTrue(setup.board.handson$contents().isEmpty()
                        && player.getInventory().countItem(farmers("cooked_rice")) == 1
                        && player.getInventory().countItem(Items.BOWL) == 0,
                "the rice went back into the cook's bowl");
        helper.succeed();
    }

    /**
     * For every step of every board recipe that adds one part to a
     * non-empty board: the models before and after are drawn, back
     * restores the contents as before, and the step is then redone.
     */
    public static void youkaiBoardTakesBackOnlyTheLastStep(
            GameTestHelper helper) {
        // The first call only checks whether the mod is loaded. The loop calls board again to get
        // the recipe list.
        if (board(helper) == null) {
            return;
        }
        List<String> wrong = new ArrayList<>();
        int checked = 0;
        int redrawn = 0;
        for (KitchenCuisine.Dish dish : board(helper).board.handson$dishes()) {
            // Clearing the block and placing it again gives each dish a fresh, empty board.
            helper.setBlock(new BlockPos(1, 2, 1), Blocks.AIR);
            Setup setup = board(helper);
            // Unlike cook, this player keeps its default abilities. Sixteen items are carried for
            // each step.
            Player player = helper.makeMockPlayer(GameType.CREATIVE);
            for (Ingredient step : dish.steps()) {
                // The contents are copied before and after the step, so later actions cannot
                // change the snapshots being compared.
                List<ItemStack> before = List.copyOf(setup.board.handson$contents());
                if (step.isEmpty()) {
                    act(setup, player, "shape", false);
                } else if (step.getItems().length > 0) {
                    player.inventoryMenu.setCarried(
                            step.getItems()[0].copyWithCount(16));
                    act(setup, player, "put", false);
                }
                List<ItemStack> after = List.copyOf(setup.board.handson$contents());
                // Only steps that add exactly one entry to a board that already holds something
                // are checked. For example, going from 2 to 3 entries counts. The first step, and
                // a step that finishes the dish, are skipped.
                if (after.size() != before.size() + 1 || before.isEmpty()) {
                    continue;
                }
                checked++;
                List<ResourceLocation> stays = setup.board.handson$modelsOf(before);
                List<ResourceLocation> shown = setup.board.handson$modelsOf(after);
                // Missing or empty models for the earlier state, or missing models for the new
                // state, mean the board cannot draw one of them, so the step is recorded as wrong.
                if (stays == null || stays.isEmpty() || shown == null) {
                    wrong.add(dish.id().getPath() + " " + before + " -> " + after);
                } else if (!shown.containsAll(stays)) {
                    redrawn++;
                }
                act(setup, player, "back", false);
                // List.equals compares the stacks themselves. sameItems accepts a match by item
                // type at each position, without comparing counts or components.
                if (!setup.board.handson$contents().equals(before)
                        && !sameItems(setup.board.handson$contents(), before)) {
                    wrong.add(dish.id().getPath() + " back from " + after
                            + " left " + setup.board.handson$contents());
                    // Once "back" fails for a dish, the later steps of that dish would start from
                    // the wrong contents, so the dish is left.
                    break;
                }
                // Redoing the step restores the state after it, so the next step of the recipe
                // builds on the full dish so far. Put uses whatever is still carried.
                act(setup, player, step.isEmpty() ? "shape" : "put", false);
            }
        }
        // Requiring more than 40 checked steps and at least one redraw keeps the test from passing
        // on an empty or trivial run.
        helper.assertTrue(checked > 40 && redrawn > 0,
                "steps checked " + checked + ", redrawn in place " + redrawn);
        helper.assertTrue(wrong.isEmpty(),
                wrong.size() + " of " + checked + " steps: "
                        + String.join("; ", wrong));
        helper.succeed();
    }

    private static boolean sameItems(List<ItemStack> a, List<ItemStack> b) {
        // Lists of different lengths never match. Otherwise the lists are compared pairwise with
        // isSameItem, which looks only at the item type.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!ItemStack.isSameItem(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The book filling several dishes: three salmon make three dishes,
     * two go to the cook and one lies on the board; a dish lying there
     * goes to the cook before the next one is made.
     */
    public static void youkaiBookMakesSeveralDishes(GameTestHelper helper) {
        Setup setup = board(helper);
        if (setup == null) {
            return;
        }
        Player player = cook(helper);
        // Three rice and three salmon are enough for three dishes of the same recipe.
        player.getInventory().setItem(0, new ItemStack(farmers("cooked_rice"), 3));
        player.getInventory().setItem(1, new ItemStack(Items.SALMON, 3));
        fill(setup, player, "youkaisfeasts:cuisine_ordered/salmon_roll", true);
        // With all=true, three dishes of two rolls make six. Four went to the inventory and the
        // last two still lie on the board.
        helper.assertTrue(player.getInventory().countItem(farmers("salmon_roll")) == 4,
                "two dishes of two went to the cook, got "
                        + player.getInventory().countItem(farmers("salmon_roll")));
        helper.assertTrue(setup.board.handson$finished().is(farmers("salmon_roll")),
                "the third lies on the board");
        helper.assertTrue(player.getInventory().countItem(Items.SALMON) == 0,
                "all three salmon used");
        player.getInventory().setItem(0, new ItemStack(farmers("cooked_rice")));
        player.getInventory().setItem(1, new ItemStack(Items.SALMON));
        // A single fill first moves the two rolls lying on the board to the player, giving 4 + 2 =
        // 6. It then makes one more dish, which stays on the board.
        fill(setup, player, "youkaisfeasts:cuisine_ordered/salmon_roll", false);
        helper.assertTrue(player.getInventory().countItem(farmers("salmon_roll")) == 6,
                "the dish lying there went to the cook first");
        helper.assertTrue(setup.board.handson$finished().is(farmers("salmon_roll")),
                "and the next was made");
        helper.succeed();
    }
}
