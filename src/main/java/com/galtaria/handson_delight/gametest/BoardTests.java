/*
 * Game tests for the cutting board station. Each test sets a real cutting board block entity
 * inside a small `StationContext` of its own and drives `BoardLogic` through `onCustomAction`,
 * using the action names `place`, `chop`, `take`, `assemble`, `pick` and `carve`. The tests then
 * check what lies on the board, the layer list kept in the station state, the cook's inventory and
 * carried stack, and the effect ids the station recorded. Other tests check recipe routing: which
 * crafting recipes become board assemblies and stay out of a player's crafting grid while
 * autocrafters still find them. Some tests check how cutting plans are built. Tests that depend on
 * optional content call `succeed` early when its items, blocks or recipes are absent. Chops that
 * must land on different ticks are spaced with `runAfterDelay`, because the tests expect a second
 * chop in the same tick to be refused.
 */
package com.galtaria.handson_delight.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.KitchenRecipes;
import com.galtaria.handson_delight.RecipeParts;
import com.galtaria.handson_delight.assembly.Assembling;
import com.galtaria.handson_delight.assembly.AssemblyRecipes;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.BoardLayers;
import com.galtaria.handson_delight.station.BoardLogic;
import com.galtaria.handson_delight.station.Cutting;
import com.galtaria.handson_delight.station.CuttingBoardStation;
import com.galtaria.handson_delight.station.KitchenBoard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import vectorwing.farmersdelight.common.block.entity.CuttingBoardBlockEntity;
import vectorwing.farmersdelight.client.recipebook.CookingPotRecipeBookTab;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

/**
 * Holds only static test methods and their helpers. Every public method takes a `GameTestHelper`
 * and ends either in `helper.succeed()` or in a failed assertion, which throws and stops the rest
 * of that method.
 */
public final class BoardTests {

  /**
   * No instances: everything here is reached statically.
   */
  private BoardTests() {}

  /**
   * Resolves a path in the Farmer's Delight namespace through `FarmersDelightContent.id`. The item
   * registry answers an unknown id with its default item, so a missing path yields air rather than
   * null.
   */
  private static Item fd(String path) {
    return BuiltInRegistries.ITEM.get(FarmersDelightContent.id(path));
  }

  /**
   * Bundles everything one board test needs. Items reach the logic as the stack carried on the
   * cook's inventory menu, and every action goes through the same station, logic and cook, so the
   * layer state and marks build up across calls in order.
   */
  private record Board(
      Station station,
      BoardLogic logic,
      CuttingBoardBlockEntity board,
      Player cook,
      ItemStack knife) {

    /**
     * Replaces the carried stack outright. Whatever was carried before is simply dropped, not
     * returned to the inventory, so counts the tests read later come only from what the logic
     * itself moved.
     */
    void carry(ItemStack stack) {
      cook.inventoryMenu.setCarried(stack);
    }

    /**
     * Every action goes through this one entry point. The tag carries the action's parameters,
     * such as `mark` and `at` for a chop, `from` and `by_use` for placing from a slot, and `dish`
     * and `all` for a book pick.
     */
    void act(String action, CompoundTag data) {
      logic.onCustomAction(station, cook, action, data);
    }

    /**
     * An empty tag has no `from` slot, so the logic lays whatever the cook is carrying.
     */
    void place() {
      act("place", new CompoundTag());
    }

    /**
     * Only an empty hand is given the knife. A hand that already holds something, such as the
     * stick in `noKnifeNoCut` or the axe in `everyCutIsTheStations`, chops with that item instead.
     * The knife put in the hand is this record's own instance, not a copy.
     */
    void chop(int mark) {
      if (cook.inventoryMenu.getCarried().isEmpty()) {
        carry(knife);
      }
      CompoundTag at = new CompoundTag();
      at.putInt("mark", mark);
      // The `at` value sent depends only on whether the mark is zero; the cutting tests assert
      // only on counts and marks, never on this value.
      at.putFloat("at", mark == 0 ? 10F : 6F);
      act("chop", at);
    }

    /**
     * Reads the layer list back from the station state each time, so it always reflects the latest
     * action, including an automatic assemble.
     */
    int layers() {
      return BoardLogic.layers(station.state()).size();
    }

    /**
     * Asks for assembly only when layers remain. A dish made at once when its last layer went down
     * leaves nothing to assemble, so the call is a no-op then, and tests can call it whether or
     * not the dish waits for the cook's word.
     */
    void finishIfItWaits() {
      if (layers() > 0) {
        act("assemble", new CompoundTag());
      }
    }

    /**
     * Reads the single stack the block entity holds through `Platform`. This is food lying to be
     * cut, a finished dish, or a tool stuck in; layers live in the station state instead.
     */
    ItemStack onBoard() {
      return Platform.INSTANCE.getItem(board);
    }
  }

  /**
   * The default board sits one block in from the test structure's corner; tests that need a second
   * board pass another position.
   */
  private static Board board(GameTestHelper helper) {
    return board(helper, new BlockPos(1, 1, 1));
  }

  /**
   * Builds a fresh board on every call: a new block, station, logic and player, so two boards in
   * one test share no marks, layers or inventory.
   */
  private static Board board(GameTestHelper helper, BlockPos at) {
    helper.setBlock(at, FarmersDelightContent.CUTTING_BOARD.get());
    // The station works in world coordinates, while `setBlock` takes coordinates relative to the
    // test structure, so the position is converted once here and reused for the block entity
    // lookup.
    BlockPos pos = helper.absolutePos(at);
    Station station = new Station(helper.getLevel(), pos);
    // The cast relies on the block just placed carrying Farmer's Delight's cutting board block
    // entity; another entity type would fail the test here with a class cast error.
    CuttingBoardBlockEntity board =
        (CuttingBoardBlockEntity) helper.getLevel().getBlockEntity(pos);
    ServerPlayer cook = TestPlayers.serverPlayer(helper, "cook");
    // Every board cook plays in creative mode.
    cook.setGameMode(GameType.CREATIVE);
    return new Board(
        station, new BoardLogic(station), board, cook, new ItemStack(fd("iron_knife")));
  }

  /** The hamburger leaves the crafting table for the board; autocrafters still make it. */
  public static void burgersLeaveTheCraftingTable(GameTestHelper helper) {
    Level level = helper.getLevel();
    ServerPlayer cook = TestPlayers.withTheMod(helper, "cook");
    // Crafting menu slot 0 is the result and slots 1 to 9 are the 3×3 grid, hence the `1 + slot`
    // offset below. The menu is tied to the cook, who has the mod, so the result slot shows what
    // such a player would get.
    CraftingMenu table =
        new CraftingMenu(
            0, cook.getInventory(), ContainerLevelAccess.create(level, helper.absolutePos(BlockPos.ZERO)));
    for (int slot = 0; slot < 5; slot++) {
      // `burger()` builds a new list on each call, so every grid slot gets its own stack. The five
      // stacks fill the top row and the first two cells of the middle row.
      table.getSlot(1 + slot).set(burger().get(slot));
    }
    helper.assertTrue(table.getSlot(0).getItem().isEmpty(), "the crafting table makes no hamburger");
    // A transient container owned by `MachineMenu` has no player behind it; its `asCraftInput` is
    // what the recipe lookup is given, modelling a block that crafts without a player.
    TransientCraftingContainer machine = new TransientCraftingContainer(new MachineMenu(), 3, 3);
    for (int slot = 0; slot < 5; slot++) {
      machine.setItem(slot, burger().get(slot));
    }
    helper.assertTrue(
        KitchenRecipes.find(level, RecipeType.CRAFTING, machine.asCraftInput())
            .filter(recipe -> RecipeParts.result(recipe.value()).is(fd("hamburger")))
            .isPresent(),
        "an autocrafter still does");
    RecipeHolder<?> hamburger =
        KitchenRecipes.byId(level, FarmersDelightContent.id("hamburger")).orElseThrow();
    // `addRecipes` returns how many recipes were newly learned, so zero together with `contains`
    // being false means the book neither took nor already held the hamburger.
    helper.assertTrue(
        cook.getRecipeBook().addRecipes(List.of(hamburger), cook) == 0
            && !cook.getRecipeBook().contains(hamburger.id()),
        "and the recipe book does not learn it");
    helper.assertTrue(
        AssemblyRecipes.all().stream().anyMatch(dish -> dish.id().getPath().equals("hamburger")),
        "the board does");
    // `cooking_pot` is a block recipe; its presence shows only food recipes are moved, not every
    // Farmer's Delight craft.
    helper.assertTrue(
        KitchenRecipes.byId(level, FarmersDelightContent.id("cooking_pot")).isPresent(),
        "blocks are still crafted");
    helper.succeed();
  }

  /** Bowl dishes are made on the board from their bowl; other crafts stay in the table. */
  public static void bowlDishesLeaveTheCraftingTable(GameTestHelper helper) {
    for (String dish :
        List.of(
            "bacon_and_eggs",
            "steak_and_potatoes",
            "roasted_mutton_chops",
            "grilled_salmon",
            "mixed_salad",
            "fruit_salad",
            "nether_salad")) {
      // A dish passes only if it is among the board's assemblies and its base kind is `BOWL`; a
      // missing assembly fails the check just like a wrong base.
      helper.assertTrue(
          made(dish).filter(it -> it.kind() == AssemblyRecipes.Base.BOWL).isPresent(),
          dish + " starts from its bowl");
    }
    for (String crafted :
        List.of(
            "apple_pie_from_slices",
            "cabbage_from_leaves",
            "horse_feed",
            "milk_bottle",
            "cooking_pot")) {
      // Each of these must have no board assembly at all, so they keep working in the crafting
      // grid.
      helper.assertTrue(made(crafted).isEmpty(), crafted + " stays in the crafting table");
    }
    Level level = helper.getLevel();
    // `tableMakes` fills a player's grid; an empty result means the nether salad does not craft
    // there.
    helper.assertTrue(tableMakes(helper, netherSalad()).isEmpty(), "the table makes no salad");
    TransientCraftingContainer machine = new TransientCraftingContainer(new MachineMenu(), 3, 3);
    // The container's slot indices 0 to 8 match the map keys directly; only the crafting menu
    // needs the plus-one offset for its result slot.
    netherSalad().forEach(machine::setItem);
    helper.assertTrue(
        KitchenRecipes.find(level, RecipeType.CRAFTING, machine.asCraftInput()).isPresent(),
        "an autocrafter does");
    helper.succeed();
  }

  /**
   * Builds a fresh crafting menu for a player with the mod and fills it from a map of grid index
   * to stack. It returns the live result-slot stack, which is empty when no recipe is shown.
   */
  private static ItemStack tableMakes(GameTestHelper helper, Map<Integer, ItemStack> grid) {
    ServerPlayer cook = TestPlayers.withTheMod(helper, "cook");
    CraftingMenu table =
        new CraftingMenu(
            0, cook.getInventory(), ContainerLevelAccess.create(helper.getLevel(), helper.absolutePos(BlockPos.ZERO)));
    // Map keys are grid indices 0 to 8; adding one skips the result slot at menu index 0.
    grid.forEach((slot, stack) -> table.getSlot(1 + slot).set(stack));
    return table.getSlot(0).getItem();
  }

  /**
   * Looks an assembly up by the Farmer's Delight id of the same path. Assemblies under other ids,
   * such as those `mealDish` finds, are not matched here.
   */
  private static Optional<AssemblyRecipes.Assembly> made(String path) {
    return AssemblyRecipes.all().stream().filter(dish -> dish.id().equals(FarmersDelightContent.id(path))).findFirst();
  }

  /** Whether the recipe of that id is there but is no crafting recipe. */
  private static boolean madeElsewhere(GameTestHelper helper, String path) {
    // A missing recipe gives false, as does a crafting recipe, so callers skip only when the id
    // exists but was given a recipe of another type.
    return KitchenRecipes.byId(helper.getLevel(), FarmersDelightContent.id(path))
        .filter(holder -> !(holder.value() instanceof CraftingRecipe))
        .isPresent();
  }

  /**
   * A fresh immutable map on every call: crimson and warped fungus in the two left cells of the
   * top row and the bowl in the centre cell.
   */
  private static Map<Integer, ItemStack> netherSalad() {
    return Map.of(
        0, new ItemStack(Items.CRIMSON_FUNGUS),
        1, new ItemStack(Items.WARPED_FUNGUS),
        4, new ItemStack(Items.BOWL));
  }

  /** A craft of any mod is read as a dish; a tagged one is made on the board. */
  public static void aTaggedCraftOfAnyModComesToTheBoard(GameTestHelper helper) {
    // Registry access is needed because `fromCraft` reads ingredients and results that refer to
    // registered items.
    HolderLookup.Provider registries = helper.getLevel().registryAccess();
    // A shapeless craft.
    KitchenRecipes.byId(helper.getLevel(), ResourceLocation.parse("minecraft:mushroom_stew"))
        .ifPresent(
            craft -> {
              // `orElseThrow` fails the test when a shapeless craft is not read as a dish. A stew
              // counts three ingredients, and a bowl among them makes its base `BOWL`.
              AssemblyRecipes.Assembly stew =
                  AssemblyRecipes.fromCraft(craft, registries).orElseThrow();
              helper.assertTrue(
                  stew.kind() == AssemblyRecipes.Base.BOWL
                      && stew.result().is(Items.MUSHROOM_STEW)
                      && stew.ingredients().size() == 3,
                  "a shapeless craft is read with its ingredients and result");
            });
    // A shaped craft.
    KitchenRecipes.byId(helper.getLevel(), ResourceLocation.parse("minecraft:cake"))
        .ifPresent(
            craft -> {
              // A shaped craft is read cell by cell: the cake's full 3×3 pattern gives nine
              // ingredients, and its base kind comes out as `WHEAT`.
              AssemblyRecipes.Assembly cake =
                  AssemblyRecipes.fromCraft(craft, registries).orElseThrow();
              helper.assertTrue(
                  cake.result().is(Items.CAKE)
                      && cake.ingredients().size() == 9
                      && cake.kind() == AssemblyRecipes.Base.WHEAT,
                  "a shaped craft keeps its shape");
            });
    // A craft of one kind of thing is no dish.
    KitchenRecipes.byId(helper.getLevel(), ResourceLocation.parse("minecraft:bread"))
        .ifPresent(
            craft ->
                helper.assertTrue(
                    AssemblyRecipes.fromCraft(craft, registries).isEmpty(),
                    "one kind of thing is no dish"));
    // Which way mushroom stew goes depends on whether a `kubejs` script tags its result. With the
    // script present, every craft of that result moves to the board; without it, the vanilla stew
    // stays a crafting-table recipe.
    if (Platform.INSTANCE.isLoaded("kubejs")) {
      helper.assertTrue(
          AssemblyRecipes.isMadeOnTheBoard(ResourceLocation.parse("kubejs:fungus_stew")),
          "a script's recipe with a tagged result is made on the board");
      helper.assertTrue(
          AssemblyRecipes.isMadeOnTheBoard(ResourceLocation.parse("minecraft:mushroom_stew")),
          "and so is every craft of that result");
    } else {
      helper.assertTrue(
          !AssemblyRecipes.isMadeOnTheBoard(ResourceLocation.parse("minecraft:mushroom_stew")),
          "an untagged vanilla dish stays in the crafting table");
    }
    helper.succeed();
  }

  /** A water bottle poured into a dish gives its empty bottle back. */
  public static void aPouredWaterBottleLeavesItsBottle(GameTestHelper helper) {
    // A water bottle is a potion item whose contents are water; it is built through
    // `PotionContents` so the stack carries those contents.
    ItemStack water = PotionContents.createItemStack(Items.POTION, Potions.WATER);
    Item dough = BuiltInRegistries.ITEM.get(FarmersDelightContent.id("wheat_dough"));
    // The fourth ingredient matches the potion item itself, not its contents, so any potion stack
    // satisfies it when the craft is read.
    ShapelessRecipe craft =
        TestRecipes.shapeless(
            new ItemStack(dough, 3),
            Ingredient.of(Items.WHEAT),
            Ingredient.of(Items.WHEAT),
            Ingredient.of(Items.WHEAT),
            Ingredient.of(water.getItem()));
    // The craft is wrapped in a holder under a key in the mod's own namespace, because `fromCraft`
    // needs a recipe holder with an id, not a bare recipe.
    AssemblyRecipes.Assembly dish =
        AssemblyRecipes.fromCraft(
                new RecipeHolder<>(TestRecipes.key(HandsOnDelight.id("test_dough_from_water_bottle")), craft),
                helper.getLevel().registryAccess())
            .orElseThrow();
    // The water sits third, between wheats, so making the dish must find it regardless of where it
    // lies in the stack of layers.
    List<ItemStack> layers = new ArrayList<>();
    layers.add(new ItemStack(Items.WHEAT));
    layers.add(new ItemStack(Items.WHEAT));
    layers.add(water.copy());
    layers.add(new ItemStack(Items.WHEAT));
    // Makes the dish directly, without a board, from the layers in order. `rounds` counts how many
    // times the dish was made, `dishes` lists the products, `leftovers` lists what goes back to
    // the cook, and `layers` gives the layer stacks after use.
    Assembling.Made made = Assembling.make(dish, layers, helper.getLevel(), 1);
    helper.assertTrue(made.rounds() == 1 && made.dishes().size() == 1 && made.dishes().get(0).is(dough), "the dough is made");
    // Every reported layer must be empty, so all four stacks were used up in the single round, and
    // the bottle is returned as a leftover rather than kept as a layer.
    helper.assertTrue(
        made.leftovers().size() == 1
            && made.leftovers().get(0).is(Items.GLASS_BOTTLE)
            && made.layers().stream().allMatch(ItemStack::isEmpty),
        "the water is poured in and its bottle goes back to the cook");
    helper.succeed();
  }

  /** Farmer's Delight's food crafts are made on the board, each from its base and with its finish. */
  public static void everyFoodCraftComesToTheBoard(GameTestHelper helper) {
    // What each dish starts from.
    Map<String, AssemblyRecipes.Base> kinds =
        Map.ofEntries(
            Map.entry("kelp_roll", AssemblyRecipes.Base.KELP),
            Map.entry("cod_roll", AssemblyRecipes.Base.RICE),
            Map.entry("salmon_roll", AssemblyRecipes.Base.RICE),
            Map.entry("barbecue_stick", AssemblyRecipes.Base.STICK),
            Map.entry("melon_popsicle", AssemblyRecipes.Base.STICK),
            Map.entry("wheat_dough_from_egg", AssemblyRecipes.Base.WHEAT),
            Map.entry("wheat_dough_from_water", AssemblyRecipes.Base.WHEAT),
            Map.entry("pie_crust", AssemblyRecipes.Base.WHEAT),
            Map.entry("honey_cookie", AssemblyRecipes.Base.WHEAT),
            Map.entry("sweet_berry_cookie", AssemblyRecipes.Base.WHEAT),
            Map.entry("cake_from_milk_bottle", AssemblyRecipes.Base.WHEAT),
            Map.entry("apple_pie", AssemblyRecipes.Base.CRUST),
            Map.entry("chocolate_pie", AssemblyRecipes.Base.CRUST),
            Map.entry("sweet_berry_cheesecake", AssemblyRecipes.Base.CRUST),
            Map.entry("pumpkin_pie_from_pie_crust", AssemblyRecipes.Base.CRUST),
            Map.entry("melon_juice", AssemblyRecipes.Base.BOTTLE),
            Map.entry("stuffed_potato", AssemblyRecipes.Base.FIRST),
            Map.entry("roast_chicken_block", AssemblyRecipes.Base.BOWL),
            Map.entry("honey_glazed_ham_block", AssemblyRecipes.Base.BOWL),
            Map.entry("shepherds_pie_block", AssemblyRecipes.Base.BOWL),
            Map.entry("rice_roll_medley_block", AssemblyRecipes.Base.BOWL),
            Map.entry("gleaming_salad_block", AssemblyRecipes.Base.BOWL));
    // A dish passes when its id resolves to a recipe of another type (`madeElsewhere`) or when its
    // assembly exists with exactly the expected base; a missing assembly without such a
    // replacement fails.
    kinds.forEach(
        (dish, base) ->
            helper.assertTrue(
                madeElsewhere(helper, dish)
                    || made(dish).filter(it -> it.kind() == base).isPresent(),
                dish + " goes down from its " + base));
    // How each dish is finished.
    Map<String, AssemblyRecipes.Finish> finishes =
        Map.ofEntries(
            Map.entry("honey_glazed_ham_block", AssemblyRecipes.Finish.ARRANGE),
            Map.entry("bacon_and_eggs", AssemblyRecipes.Finish.ARRANGE),
            Map.entry("steak_and_potatoes", AssemblyRecipes.Finish.ARRANGE),
            Map.entry("grilled_salmon", AssemblyRecipes.Finish.ARRANGE),
            Map.entry("mixed_salad", AssemblyRecipes.Finish.TOSS),
            Map.entry("fruit_salad", AssemblyRecipes.Finish.TOSS),
            Map.entry("nether_salad", AssemblyRecipes.Finish.TOSS),
            Map.entry("hamburger", AssemblyRecipes.Finish.SANDWICH),
            Map.entry("egg_sandwich", AssemblyRecipes.Finish.SANDWICH),
            Map.entry("mutton_wrap", AssemblyRecipes.Finish.ROLL),
            Map.entry("cod_roll", AssemblyRecipes.Finish.SHAPE),
            Map.entry("kelp_roll", AssemblyRecipes.Finish.ROLL),
            Map.entry("barbecue_stick", AssemblyRecipes.Finish.SKEWER),
            Map.entry("melon_popsicle", AssemblyRecipes.Finish.FREEZE),
            Map.entry("apple_pie", AssemblyRecipes.Finish.PRESS));
    // Finishes are compared as enum identities; a missing assembly maps to null, which never
    // equals a finish, so it fails unless `madeElsewhere` excuses it.
    finishes.forEach(
        (dish, finish) ->
            helper.assertTrue(
                madeElsewhere(helper, dish)
                    || made(dish).map(AssemblyRecipes.Assembly::finish).orElse(null) == finish,
                dish + " is finished by " + finish));
    // Crafts that are no dish stay in the crafting table.
    for (String crafted :
        List.of("cake_from_slices", "pumpkin_pie_from_slices", "pumpkin_from_slices", "milk_bucket_from_bottles", "milk_bottle", "rice_panicle", "tomato_seeds")) {
      // These crafts either produce a base ingredient or turn parts back into a whole, and must
      // not appear among the assemblies.
      helper.assertTrue(made(crafted).isEmpty(), crafted + " stays in the crafting table");
    }
    // Wheat and a water bucket in the first two grid cells give no result for a player with the
    // mod, even though that dough recipe is of a type of its own.
    helper.assertTrue(
        tableMakes(helper, Map.of(0, new ItemStack(Items.WHEAT), 1, new ItemStack(Items.WATER_BUCKET)))
            .isEmpty(),
        "the table makes no dough from water either, though it is a recipe of its own type");
    helper.succeed();
  }

  /** Five wheat and a water bucket make five dough, and the water bucket comes back. */
  public static void doughKeepsItsWater(GameTestHelper helper) {
    // Five wheat become one layer, and the water bucket completes the dough when it is placed;
    // there is no `assemble` call.
    Board setup = board(helper);
    setup.carry(new ItemStack(Items.WHEAT, 5));
    setup.place();
    setup.carry(new ItemStack(Items.WATER_BUCKET));
    setup.place();
    helper.assertTrue(setup.onBoard().is(fd("wheat_dough")) && setup.onBoard().getCount() == 5, "five dough of five wheat");
    // The bucket is counted in the inventory rather than the carried stack, so the logic returns
    // it there instead of leaving it in the hand.
    helper.assertTrue(setup.cook.getInventory().countItem(Items.WATER_BUCKET) == 1, "and the water comes back");
    helper.succeed();
  }

  /**
   * Another recipe of a board dish's ingredients is still made in the crafting table, while a
   * player without the mod and an autocrafter still make the dish itself.
   */
  public static void aDishsIngredientsMakeAnotherRecipeInTheGrid(GameTestHelper helper) {
    // The server level, whose recipe manager is used below.
    ServerLevel level = helper.getLevel();
    // Both lookups throw, failing the test, when the dough or hamburger recipe is absent.
    RecipeHolder<?> dough =
        KitchenRecipes.byId(level, FarmersDelightContent.id("wheat_dough_from_water")).orElseThrow();
    RecipeHolder<?> hamburger =
        KitchenRecipes.byId(level, FarmersDelightContent.id("hamburger")).orElseThrow();
    helper.assertTrue(
        AssemblyRecipes.isMadeOnTheBoard(dough.id())
            && AssemblyRecipes.isMadeOnTheBoard(hamburger.id()),
        "the dough and the hamburger are the board's");
    // Two recipes of the same ingredients as the board's dishes.
    RecipeHolder<?> paperOfDough =
        new RecipeHolder<>(
            TestRecipes.key(HandsOnDelight.id("paper_of_dough")),
            TestRecipes.shapeless(new ItemStack(Items.PAPER), Ingredient.of(Items.WHEAT), Ingredient.of(Items.WATER_BUCKET)));
    // Copying the hamburger's ingredients gives the paper recipe exactly the same
    // inputs, so the grid has two recipes it could match.
    Ingredient[] burgerParts =
        hamburger.value().getIngredients().toArray(Ingredient[]::new);
    RecipeHolder<?> paperOfBurger =
        new RecipeHolder<>(TestRecipes.key(HandsOnDelight.id("paper_of_burger")), TestRecipes.shapeless(new ItemStack(Items.PAPER), burgerParts));
    // Only the cook has the mod; the stranger is a plain server player, and the two must see
    // different results from the same grid.
    ServerPlayer cook = TestPlayers.withTheMod(helper, "cook");
    ServerPlayer stranger = TestPlayers.serverPlayer(helper, "stranger");
    // The checks run inside `TestRecipes.whileHolding`, given the level's recipe manager and these
    // four holders, so the two paper recipes compete with the real ones during the checks.
    TestRecipes.whileHolding(
        level.getRecipeManager(), List.of(dough, hamburger, paperOfDough, paperOfBurger), () -> {
          // The same checks run twice: first for the dough and its paper, then for the hamburger
          // and its paper.
          for (boolean ofDough : List.of(true, false)) {
            RecipeHolder<?> dish = ofDough ? dough : hamburger;
            Item made = fd(ofDough ? "wheat_dough" : "hamburger");
            // For the dough the bucket comes first, so it lands in grid slot 1, which the
            // remainder checks below read.
            List<ItemStack> stacks =
                ofDough ? List.of(new ItemStack(Items.WATER_BUCKET), new ItemStack(Items.WHEAT)) : burger();
            String name = dish.id().getPath();
            // The cook with the mod gets the paper.
            CraftingMenu table = tableWith(helper, cook, stacks);
            helper.assertTrue(table.getSlot(0).getItem().is(Items.PAPER),
                "the table makes the paper of " + name + "'s ingredients");
            // A player without the mod still makes the dish itself.
            CraftingMenu theirs = tableWith(helper, stranger, stacks);
            helper.assertTrue(theirs.getSlot(0).getItem().is(made), "a player without the mod makes " + name);
            // The paper empties the bucket; the dough keeps its water.
            if (ofDough) {
              // `onTake` consumes the grid and leaves each ingredient's remainder behind. The
              // paper recipe turns the water bucket into an empty bucket in menu slot 1.
              table.getSlot(0).onTake(cook, table.getSlot(0).getItem().copy());
              helper.assertTrue(table.getSlot(1).getItem().is(Items.BUCKET),
                  "the paper leaves the bucket empty: " + table.getSlot(1).getItem());
              // The stranger's grid made the dough, whose recipe leaves the water bucket itself in
              // slot 1, so the same grid gives different remainders depending on which recipe
              // matched.
              theirs.getSlot(0).onTake(stranger, theirs.getSlot(0).getItem().copy());
              helper.assertTrue(theirs.getSlot(1).getItem().is(Items.WATER_BUCKET),
                  "the dough keeps its water: " + theirs.getSlot(1).getItem());
            }
            // An autocrafter finds the dish's own recipe.
            TransientCraftingContainer machine = new TransientCraftingContainer(new MachineMenu(), 3, 3);
            for (int slot = 0; slot < stacks.size(); slot++) {
              machine.setItem(slot, stacks.get(slot).copy());
            }
            // The filter compares holders by identity, so the lookup must return the dish's own
            // recipe, not the paper recipe of the same ingredients.
            helper.assertTrue(
                KitchenRecipes.find(level, RecipeType.CRAFTING, machine.asCraftInput())
                    .filter(recipe -> recipe == dish)
                    .isPresent(),
                "an autocrafter makes " + name);
          }
        });
    helper.succeed();
  }

  /**
   * Fills a new crafting menu for the given player from a list, in grid order starting at the
   * first cell. Stacks are copied so the same list can fill several menus.
   */
  private static CraftingMenu tableWith(GameTestHelper helper, ServerPlayer player, List<ItemStack> stacks) {
    CraftingMenu table =
        new CraftingMenu(0, player.getInventory(), ContainerLevelAccess.create(helper.getLevel(), helper.absolutePos(BlockPos.ZERO)));
    for (int slot = 0; slot < stacks.size(); slot++) {
      table.getSlot(1 + slot).set(stacks.get(slot).copy());
    }
    return table;
  }

  /**
   * Two crusts, then eight more layers of two each. Nine layers of pairs should give two pies with
   * no layers left, so the pie is made as its last layer goes down, without an `assemble` call.
   */
  public static void aPieGoesIntoItsCrust(GameTestHelper helper) {
    // Skipped where the pie is made by a recipe that is no craft.
    if (madeElsewhere(helper, "apple_pie")) {
      helper.succeed();
      return;
    }
    Board setup = board(helper);
    setup.carry(new ItemStack(fd("pie_crust"), 2));
    setup.place();
    for (Item layer :
        List.of(Items.APPLE, Items.SUGAR, Items.WHEAT, Items.APPLE, Items.WHEAT, Items.SUGAR, Items.APPLE, Items.WHEAT)) {
      setup.carry(new ItemStack(layer, 2));
      setup.place();
    }
    helper.assertTrue(
        setup.layers() == 0 && setup.onBoard().is(fd("apple_pie")) && setup.onBoard().getCount() == 2, "two apple pies of nine layers");
    helper.succeed();
  }

  /**
   * Three potatoes and three fillings with a single milk bucket: the one bucket limits the dish to
   * one round. The unused potatoes and fillings, two of each, and the emptied bucket must all end
   * in the inventory.
   */
  public static void milkGivesItsBucketBack(GameTestHelper helper) {
    // Skipped where the stuffed potato is made by a recipe that is no craft.
    if (madeElsewhere(helper, "stuffed_potato")) {
      helper.succeed();
      return;
    }
    Board setup = board(helper);
    // Finds the filling as the first of the dish's ingredients that matches neither a baked potato
    // nor a milk bucket, and takes that ingredient's first item. Cooked beef is used when the dish
    // or such an ingredient is missing.
    Item filling =
        made("stuffed_potato")
            .flatMap(
                dish ->
                    dish.ingredients().stream()
                        .filter(in -> !in.test(new ItemStack(Items.BAKED_POTATO))
                            && !in.test(new ItemStack(Items.MILK_BUCKET)))
                        .findFirst())
            .map(in -> RecipeParts.items(in)[0].getItem())
            .orElse(Items.COOKED_BEEF);
    setup.carry(new ItemStack(Items.BAKED_POTATO, 3));
    setup.place();
    setup.carry(new ItemStack(filling, 3));
    setup.place();
    setup.carry(new ItemStack(Items.MILK_BUCKET));
    setup.place();
    // The dish may be made as the bucket goes down or may wait; either way it is finished before
    // the counts are read.
    setup.finishIfItWaits();
    helper.assertTrue(setup.onBoard().is(fd("stuffed_potato")) && setup.onBoard().getCount() == 1, "one stuffed potato");
    Inventory inventory = setup.cook.getInventory();
    helper.assertTrue(
        inventory.countItem(Items.BUCKET) == 1 && inventory.countItem(Items.MILK_BUCKET) == 0, "the empty bucket comes back");
    helper.assertTrue(inventory.countItem(Items.BAKED_POTATO) == 2 && inventory.countItem(filling) == 2, "and the rest");
    helper.succeed();
  }

  /**
   * Pairs of wheat, honey bottle and wheat make two rounds. The assertion of sixteen cookies means
   * eight per round, and each honey bottle leaves one glass bottle, so two come back.
   */
  public static void cookiesComeEightARound(GameTestHelper helper) {
    Board setup = board(helper);
    for (Item layer : List.of(Items.WHEAT, Items.HONEY_BOTTLE, Items.WHEAT)) {
      setup.carry(new ItemStack(layer, 2));
      setup.place();
    }
    setup.finishIfItWaits();
    helper.assertTrue(setup.onBoard().is(fd("honey_cookie")) && setup.onBoard().getCount() == 16, "sixteen cookies of two rounds");
    helper.assertTrue(setup.cook.getInventory().countItem(Items.GLASS_BOTTLE) == 2, "two empty bottles");
    helper.succeed();
  }

  /** A feast picked in the book is laid from the inventory. */
  public static void aFeastIsLaidFromTheBook(GameTestHelper helper) {
    Board setup = board(helper);
    Inventory inventory = setup.cook.getInventory();
    inventory.setItem(0, new ItemStack(Items.SWEET_BERRIES, 4));
    inventory.setItem(1, new ItemStack(Items.HONEY_BOTTLE));
    inventory.setItem(2, new ItemStack(fd("smoked_ham")));
    inventory.setItem(3, new ItemStack(fd("cooked_rice"), 2));
    inventory.setItem(4, new ItemStack(Items.BOWL));
    CompoundTag pick = new CompoundTag();
    pick.putString("dish", FarmersDelightContent.id("honey_glazed_ham_block").toString());
    setup.act("pick", pick);
    helper.assertTrue(setup.onBoard().is(fd("honey_glazed_ham_block")), "the ham feast lies on the board");
    // Berries at zero show all four were used, and exactly one glass bottle shows the single honey
    // bottle was poured in and its container returned.
    helper.assertTrue(
        inventory.countItem(Items.SWEET_BERRIES) == 0 && inventory.countItem(Items.GLASS_BOTTLE) == 1, "everything was used; the honey's bottle came back");
    helper.succeed();
  }

  /** A salad is laid on its bowl, as many as there are bowls. */
  public static void aSaladStartsFromItsBowl(GameTestHelper helper) {
    Board setup = board(helper);
    // A fungus alone is a layer, not something to cut, because a dish starts with it; the board
    // holds nothing as food to cut.
    setup.carry(new ItemStack(Items.CRIMSON_FUNGUS, 5));
    setup.place();
    helper.assertTrue(setup.layers() == 1 && setup.onBoard().isEmpty(), "a fungus starts the layers");
    // `take` removes the top layer back to the cook.
    setup.act("take", new CompoundTag());
    helper.assertTrue(setup.layers() == 0, "and is taken off again");
    // The inventory is cleared so the fungus just taken back cannot be counted in the leftover
    // checks below.
    setup.cook.getInventory().clearContent();
    setup.carry(new ItemStack(Items.BOWL, 3));
    setup.place();
    // Five fungi onto three bowls: only three go down, since the bowls set how many salads can be
    // made, and two stay carried. That gives bowl and fungus as two layers.
    setup.carry(new ItemStack(Items.CRIMSON_FUNGUS, 5));
    setup.place();
    helper.assertTrue(setup.layers() == 2 && setup.cook.inventoryMenu.getCarried().getCount() == 2, "three fungi, as three bowls");
    // Two warped fungi bound the round to two salads. The unused third bowl and third crimson
    // fungus come off the board into the inventory, which the final assertion counts.
    setup.carry(new ItemStack(Items.WARPED_FUNGUS, 2));
    setup.place();
    setup.finishIfItWaits();
    helper.assertTrue(setup.layers() == 0, "the last one makes the salad");
    helper.assertTrue(setup.onBoard().is(fd("nether_salad")) && setup.onBoard().getCount() == 2, "two, as there were two warped");
    Inventory inventory = setup.cook.getInventory();
    helper.assertTrue(
        inventory.countItem(Items.BOWL) == 1 && inventory.countItem(Items.CRIMSON_FUNGUS) == 1, "a bowl and a fungus go back");
    helper.succeed();
  }

  /** The book lays a dish from the inventory: sixteen with shift, one without. */
  public static void theBookLaysADishFromTheInventory(GameTestHelper helper) {
    Board setup = board(helper);
    // Plenty of bowls and fungi.
    setup.cook.getInventory().setItem(5, new ItemStack(Items.BOWL, 20));
    setup.cook.getInventory().setItem(6, new ItemStack(Items.CRIMSON_FUNGUS, 20));
    setup.cook.getInventory().setItem(7, new ItemStack(Items.WARPED_FUNGUS, 20));
    CompoundTag pick = new CompoundTag();
    pick.putString("dish", FarmersDelightContent.id("nether_salad").toString());
    // Shift held: up to sixteen.
    pick.putBoolean("all", true);
    setup.act("pick", pick);
    helper.assertTrue(setup.onBoard().is(fd("nether_salad")) && setup.onBoard().getCount() == 16, "sixteen salads with shift");
    Inventory inventory = setup.cook.getInventory();
    helper.assertTrue(
        inventory.countItem(Items.BOWL) == 4 && inventory.countItem(Items.WARPED_FUNGUS) == 4, "taken from the inventory");
    // Without shift: just one.
    pick.putBoolean("all", false);
    // A pick while finished salads lie on the board must move them to the cook first; then `all`
    // set to false lays one more.
    setup.act("pick", pick);
    helper.assertTrue(setup.onBoard().getCount() == 1 && inventory.countItem(fd("nether_salad")) == 16, "one more without shift; the sixteen went to the cook");
    // Nothing in the inventory: nothing is laid.
    setup.cook.getInventory().clearContent();
    setup.act("take", new CompoundTag());
    setup.act("pick", pick);
    helper.assertTrue(setup.layers() == 0 && setup.onBoard().isEmpty(), "nothing in the inventory, nothing on the board");
    // Onto bowls already laid, the book lays the rest.
    setup.carry(new ItemStack(Items.BOWL, 3));
    setup.place();
    // The three bowls were laid by hand; the pick takes fungi from the inventory only for the
    // bowls already there, so it makes three salads even though `all` is false.
    setup.cook.getInventory().setItem(1, new ItemStack(Items.CRIMSON_FUNGUS, 5));
    setup.cook.getInventory().setItem(2, new ItemStack(Items.WARPED_FUNGUS, 5));
    setup.act("pick", pick);
    helper.assertTrue(
        setup.onBoard().is(fd("nether_salad")) && setup.onBoard().getCount() == 3, "onto three bowls the book lays the rest of three salads");
    helper.succeed();
  }

  /** An item of Modest Meals, air when the mod is not there. */
  private static Item meal(String path) {
    // The lookup uses the `modest_meals` namespace directly; callers compare the result with air
    // to skip when those items are not registered.
    return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("modest_meals", path));
  }

  /**
   * These assemblies live under this mod's own namespace with a `modest_meals/` prefix, not under
   * Farmer's Delight ids, so `made` cannot find them.
   */
  private static Optional<AssemblyRecipes.Assembly> mealDish(String path) {
    ResourceLocation id = HandsOnDelight.id("modest_meals/" + path);
    return AssemblyRecipes.all().stream().filter(dish -> dish.id().equals(id)).findFirst();
  }

  /**
   * Lays each stack as a copy, so a caller's list can be reused, then finishes a dish that waits
   * for the cook's word, and returns what lies on the board.
   */
  private static ItemStack lay(Board setup, List<ItemStack> layers) {
    for (ItemStack layer : layers) {
      setup.carry(layer.copy());
      setup.place();
    }
    setup.finishIfItWaits();
    return setup.onBoard();
  }

  /**
   * Encodes the stack with registry-aware JSON ops so components that refer to registered entries
   * serialize; callers search the resulting string for ids.
   */
  private static String saved(GameTestHelper helper, ItemStack stack) {
    DynamicOps<JsonElement> ops = helper.getLevel().registryAccess().createSerializationContext(JsonOps.INSTANCE);
    return ItemStack.CODEC.encodeStart(ops, stack).getOrThrow().toString();
  }

  public static void modestMealsComeToTheBoard(GameTestHelper helper) {
    // The sandwich item's presence decides whether the optional meal content is installed at all.
    if (meal("sandwich") == Items.AIR) {
      helper.succeed();
      return;
    }
    // Modest Meals' hamburger is a dish of the board with a page in the book.
    AssemblyRecipes.Assembly hamburger =
        mealDish("farmersdelight/hamburger").orElse(null);
    // If the hamburger assembly is missing, this assertion fails and throws before the next line
    // could dereference null.
    helper.assertTrue(
        hamburger != null && hamburger.inBook() && hamburger.result().is(fd("hamburger")),
        "the hamburger is a dish of the board with its page");
    helper.assertTrue(
        hamburger.kind() == AssemblyRecipes.Base.BREAD && hamburger.finish() == AssemblyRecipes.Finish.PRESS,
        "laid on bread and pressed shut, got " + hamburger.kind() + " " + hamburger.finish());
    // A sandwich of any three fillings is a dish too, without a page.
    helper.assertTrue(
        mealDish("sandwich/3").filter(dish -> !dish.inBook() && dish.result().is(meal("sandwich"))).isPresent(),
        "a sandwich of any three fillings is one too, without a page");
    helper.assertTrue(
        AssemblyRecipes.isMadeOnTheBoard(ResourceLocation.fromNamespaceAndPath("modest_meals", "meal_crafting")),
        "Modest Meals' recipe is made on the board");
    // The crafting table makes no hamburger; an autocrafter still does.
    Map<Integer, ItemStack> grid =
        Map.of(
            1, new ItemStack(Items.BREAD),
            3, new ItemStack(fd("beef_patty")),
            4, new ItemStack(fd("cabbage_leaf")),
            5, new ItemStack(fd("tomato")),
            7, new ItemStack(Items.BREAD));
    helper.assertTrue(tableMakes(helper, grid).isEmpty(), "a player's crafting table makes no hamburger");
    TransientCraftingContainer machine = new TransientCraftingContainer(new MachineMenu(), 3, 3);
    grid.forEach(machine::setItem);
    Level level = helper.getLevel();
    helper.assertTrue(
        KitchenRecipes.find(level, RecipeType.CRAFTING, machine.asCraftInput()).isPresent(),
        "an autocrafter still does");
    helper.succeed();
  }

  /** Modest Meals' hamburger is laid between two breads. */
  public static void aModestHamburgerIsPutTogether(GameTestHelper helper) {
    if (meal("sandwich") == Items.AIR) {
      helper.succeed();
      return;
    }
    Board setup = board(helper);
    // Bread, patty, leaf, tomato and bread: a single burger built up from its bottom slice, and
    // the assertions require both breads to be used.
    ItemStack made =
        lay(
            setup,
            List.of(
                new ItemStack(Items.BREAD),
                new ItemStack(fd("beef_patty")),
                new ItemStack(fd("cabbage_leaf")),
                new ItemStack(fd("tomato")),
                new ItemStack(Items.BREAD)));
    helper.assertTrue(made.is(fd("hamburger")),
        "a hamburger, got " + made + " and layers " + BoardLogic.layers(setup.station.state()));
    helper.assertTrue(setup.layers() == 0, "both breads went into it");
    helper.succeed();
  }

  /** A Modest Meals sandwich takes any three fillings and keeps them. */
  public static void aSandwichOfFreeFillings(GameTestHelper helper) {
    if (meal("sandwich") == Items.AIR) {
      helper.succeed();
      return;
    }
    Board setup = board(helper);
    // Two of each layer gives two sandwiches; the three fillings are ones the dish takes freely
    // rather than a fixed recipe list.
    ItemStack made =
        lay(
            setup,
            List.of(
                new ItemStack(Items.BREAD, 2),
                new ItemStack(Items.COOKED_BEEF, 2),
                new ItemStack(Items.CARROT, 2),
                new ItemStack(Items.BAKED_POTATO, 2),
                new ItemStack(Items.BREAD, 2)));
    helper.assertTrue(
        made.is(meal("sandwich")) && made.getCount() == 2,
        "two sandwiches, got " + made + " and layers " + BoardLogic.layers(setup.station.state()));
    // The fillings are saved with the sandwich.
    helper.assertTrue(saved(helper, made).contains("cooked_beef"),
        "of beef, got " + saved(helper, made));
    helper.succeed();
  }

  /** A Modest Meals pie of any fillings is laid into its crust. */
  public static void aPieOfFreeFillingsGoesIntoItsCrust(GameTestHelper helper) {
    if (meal("pie") == Items.AIR) {
      helper.succeed();
      return;
    }
    Board setup = board(helper);
    // A crust followed by five single items of sugar, sugar, apple, sweet berries and glow
    // berries; any fillings should fill the pie.
    ItemStack made =
        lay(
            setup,
            List.of(
                new ItemStack(fd("pie_crust")),
                new ItemStack(Items.SUGAR),
                new ItemStack(Items.SUGAR),
                new ItemStack(Items.APPLE),
                new ItemStack(Items.SWEET_BERRIES),
                new ItemStack(Items.GLOW_BERRIES)));
    helper.assertTrue(made.is(meal("pie")),
        "a pie, got " + made + " and layers " + BoardLogic.layers(setup.station.state()));
    helper.succeed();
  }

  /** A Modest Meals salad waits for the cook's word before it is made. */
  public static void aSaladOfTwoWaitsForAThird(GameTestHelper helper) {
    if (meal("salad") == Items.AIR) {
      helper.succeed();
      return;
    }
    Board setup = board(helper);
    // Bowl, leaf, carrot and beetroot must all stay as layers: this salad is not made on its last
    // layer but only at the cook's word below.
    for (ItemStack layer :
        List.of(
            new ItemStack(Items.BOWL),
            new ItemStack(fd("cabbage_leaf")),
            new ItemStack(Items.CARROT),
            new ItemStack(Items.BEETROOT))) {
      setup.carry(layer);
      setup.place();
    }
    helper.assertTrue(setup.layers() == 4, "bowl, leaf, carrot and beetroot wait, got "
        + BoardLogic.layers(setup.station.state()));
    setup.finishIfItWaits();
    ItemStack made = setup.onBoard();
    helper.assertTrue(made.is(meal("salad")), "a salad at the cook's word, got " + made);
    // The assembly with the id `salad/2` must be finished by `TOSS`; a missing assembly maps to
    // null and fails.
    helper.assertTrue(
        mealDish("salad/2").map(AssemblyRecipes.Assembly::finish).orElse(null)
            == AssemblyRecipes.Finish.TOSS,
        "tossed in its bowl");
    helper.succeed();
  }

  /**
   * A fresh list of five single stacks on each call, in bottom-to-top burger order, so callers may
   * place them into grids without sharing stacks.
   */
  private static List<ItemStack> burger() {
    return List.of(
        new ItemStack(Items.BREAD),
        new ItemStack(fd("beef_patty")),
        new ItemStack(fd("cabbage_leaf")),
        new ItemStack(fd("tomato")),
        new ItemStack(fd("onion")));
  }

  /** A menu standing in for an autocrafter's. */
  private static final class MachineMenu extends AbstractContainerMenu {

    /**
     * A null menu type and container id 0: the menu is never opened; it only owns the transient
     * crafting container.
     */
    MachineMenu() {
      super(null, 0);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
      return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
      return true;
    }
  }

  public static void aBurgerIsBuiltFromTheBreadUp(GameTestHelper helper) {
    Board setup = board(helper);
    // A stone is no layer and is not cut.
    setup.carry(new ItemStack(Items.COBBLESTONE, 4));
    setup.place();
    helper.assertTrue(setup.layers() == 0 && setup.onBoard().isEmpty(), "no dish takes a stone, and the board does not cut it");
    helper.assertTrue(setup.cook.inventoryMenu.getCarried().getCount() == 4, "it stays in the hand");
    // Three breads go down as one layer; bread with a cut of its own lies down to be cut instead.
    setup.carry(new ItemStack(Items.BREAD, 3));
    setup.place();
    // Bread takes one of two paths. If some cutting recipe takes bread, it lies on the board to be
    // cut; otherwise it becomes the first layer. The assertion accepts either.
    boolean sliced = !Cutting.recipesFor(helper.getLevel(), new ItemStack(Items.BREAD)).isEmpty();
    helper.assertTrue(sliced ? setup.onBoard().is(Items.BREAD) : setup.layers() == 1, "the bread goes down");
    // An empty hand shows all three breads went down together as one batch of three.
    helper.assertTrue(setup.cook.inventoryMenu.getCarried().isEmpty(), "all three: a batch of three");
    for (Item layer : List.of(fd("beef_patty"), fd("cabbage_leaf"), fd("tomato"))) {
      setup.carry(new ItemStack(layer));
      setup.place();
    }
    // Four layers and nothing lying to be cut: bread that lay waiting to be cut became the first
    // layer once the patty came.
    helper.assertTrue(setup.layers() == 4 && setup.onBoard().isEmpty(), "bread, patty, leaf and tomato");
    // A carrot belongs to no burger: placed, it is no layer.
    setup.carry(new ItemStack(Items.CARROT));
    setup.place();
    helper.assertTrue(setup.layers() == 4, "a carrot belongs to no burger");
    // Without the onion it is no burger yet.
    setup.act("assemble", new CompoundTag());
    helper.assertTrue(setup.layers() == 4, "without the onion it is no burger yet");
    // The last layer makes the burger at once, unless a bigger dish starts this way.
    boolean bigger =
        AssemblyRecipes.canGrow(
            List.of(
                new ItemStack(Items.BREAD),
                new ItemStack(fd("beef_patty")),
                new ItemStack(fd("cabbage_leaf")),
                new ItemStack(fd("tomato")),
                new ItemStack(fd("onion"))));
    setup.carry(new ItemStack(fd("onion")));
    setup.place();
    if (bigger) {
      helper.assertTrue(setup.layers() == 5, "a bigger burger starts this way: the burger waits for the cook's word");
      setup.finishIfItWaits();
    }
    helper.assertTrue(setup.layers() == 0, "the last layer makes the burger at once when nothing bigger starts this way");
    // One burger, since the patty was laid as a single item and so bounds the batch; the two spare
    // breads go back to the inventory.
    helper.assertTrue(setup.onBoard().is(fd("hamburger")) && setup.onBoard().getCount() == 1, "one, as the patty was one");
    helper.assertTrue(setup.cook.getInventory().countItem(Items.BREAD) == 2, "the bread not used goes back");
    // It stays there until the cook takes it.
    setup.act("take", new CompoundTag());
    helper.assertTrue(setup.cook.getInventory().countItem(fd("hamburger")) == 1, "a click gives it to the cook");
    helper.succeed();
  }

  /** A batch is at most sixteen: stacks of twenty make sixteen burgers. */
  public static void sixteenBurgersAtOnce(GameTestHelper helper) {
    Board setup = board(helper);
    // Each layer is carried as a stack of twenty and only sixteen are laid. Each later `carry`
    // replaces what was left carried, so only the last layer's leftover is still visible: 20 − 16
    // = 4 onions.
    for (Item layer : List.of(Items.BREAD, fd("beef_patty"), fd("cabbage_leaf"), fd("tomato"), fd("onion"))) {
      setup.carry(new ItemStack(layer, 20));
      setup.place();
    }
    setup.finishIfItWaits();
    helper.assertTrue(
        setup.onBoard().is(fd("hamburger")) && setup.onBoard().getCount() == 16, "sixteen burgers from stacks of twenty");
    helper.assertTrue(setup.cook.inventoryMenu.getCarried().getCount() == 4, "the onions over sixteen stay in the hand");
    helper.succeed();
  }

  /**
   * Bread then tomato; `take` must remove the tomato, the layer laid last, not the bread.
   */
  public static void theTopLayerComesBack(GameTestHelper helper) {
    Board setup = board(helper);
    setup.carry(new ItemStack(Items.BREAD));
    setup.place();
    setup.carry(new ItemStack(fd("tomato")));
    setup.place();
    setup.act("take", new CompoundTag());
    helper.assertTrue(setup.layers() == 1, "one layer off");
    helper.assertTrue(setup.cook.getInventory().countItem(fd("tomato")) == 1, "the top one, back to the cook");
    helper.succeed();
  }

  /** Every food with a cut lies down to be cut, and comes back with a click. */
  public static void everyCuttableFoodLiesDownToBeCut(GameTestHelper helper) {
    Board setup = board(helper);
    // Tries every cutting recipe's first input item once on a single board, clearing the inventory
    // each time so one food's leftovers never affect the next check.
    for (CuttingBoardRecipe recipe : Cutting.all(helper.getLevel())) {
      ItemStack[] items =
          RecipeParts.items(RecipeParts.ingredients(recipe).get(0));
      // An ingredient that resolves to no items cannot be placed, so that recipe is skipped.
      if (items.length == 0) {
        continue;
      }
      ItemStack food = items[0].copyWithCount(1);
      setup.cook.getInventory().clearContent();
      setup.carry(food.copy());
      setup.place();
      // The item must lie whole, with its components, and not as a layer; the recipe id in the
      // message names which recipe was being checked.
      helper.assertTrue(
          (setup.layers() == 0 && ItemStack.isSameItemSameComponents(setup.onBoard(), food)),
          food.getItem() + " lies down to be cut (" + Cutting.id(helper.getLevel(), recipe) + ")");
      // `take` must clear the board so the next recipe starts on a bare board.
      setup.act("take", new CompoundTag());
      helper.assertTrue(setup.onBoard().isEmpty(), food.getItem() + " comes back");
    }
    helper.succeed();
  }

  /** Food lying to be cut becomes a layer of its dish when the next layer comes. */
  public static void cutFoodBecomesItsDishWhenTheNextLayerComes(GameTestHelper helper) {
    // Looks for a dish whose base item has a cutting recipe, paired with another of its
    // ingredients that can be laid on that base. The check runs on the first pair found and passes
    // trivially if no dish has such a base.
    for (AssemblyRecipes.Assembly dish : AssemblyRecipes.all()) {
      for (ItemStack base : RecipeParts.items(dish.ingredients().get(dish.base()))) {
        if (Cutting.recipesFor(helper.getLevel(), base).isEmpty()) {
          continue;
        }
        for (int i = 0; i < dish.ingredients().size(); i++) {
          ItemStack[] next = RecipeParts.items(dish.ingredients().get(i));
          // Skips the base's own slot, ingredients with no items, a second copy of the base, and
          // any ingredient that is itself a tool cutting the base, since placing that would cut
          // the food instead of laying a layer.
          if (i == dish.base()
              || next.length == 0
              || ItemStack.isSameItemSameComponents(next[0], base)
              || Cutting.findWith(helper.getLevel(), base, next[0]).isPresent()) {
            continue;
          }
          Board setup = board(helper);
          setup.carry(base.copyWithCount(3));
          setup.place();
          // Three of the base lie whole to be cut, not as a layer.
          helper.assertTrue(setup.layers() == 0 && setup.onBoard().getCount() == 3,
              "it lies down to be cut first");
          setup.carry(next[0].copyWithCount(3));
          setup.place();
          helper.assertTrue(setup.onBoard().isEmpty()
                  || !ItemStack.isSameItemSameComponents(setup.onBoard(), base),
              base.getItem() + " is no longer there to be cut once " + next[0].getItem()
                  + " goes on it");
          // Either both are now layers, or the two layers completed the dish and it already lies
          // on the board.
          helper.assertTrue(
              setup.layers() == 2 || (setup.layers() == 0 && setup.onBoard().is(dish.result().getItem())),
              "they are the layers of " + dish.id() + ", or the dish already");
          helper.succeed();
          return;
        }
      }
    }
    helper.succeed();
  }

  /** A knife is no layer: it stays in the hand. */
  public static void aKnifeIsNoLayer(GameTestHelper helper) {
    Board setup = board(helper);
    // The bowl goes down first, so there is a dish in progress the knife could have joined.
    setup.carry(new ItemStack(Items.BOWL));
    setup.place();
    setup.carry(setup.knife.copy());
    setup.place();
    // The knife must not become a second layer; it stays carried as the tool.
    helper.assertTrue(setup.layers() == 1, "the bowl alone lies there");
    helper.assertTrue(setup.cook.inventoryMenu.getCarried().is(setup.knife.getItem()),
        "the knife stays in the hand");
    helper.succeed();
  }

  /**
   * The layers of a dish: its base first, then the other ingredients, those like the base last;
   * null where an ingredient has no items.
   */
  private static List<ItemStack> layersOf(AssemblyRecipes.Assembly dish) {
    // Uses the first item of each ingredient, one of each. With bread as base and ingredients
    // bread, patty, bread, the result is [bread, patty, bread]: the second bread waits in `same`
    // and is added after the patty.
    ItemStack[] first = RecipeParts.items(dish.ingredients().get(dish.base()));
    if (first.length == 0) {
      return null;
    }
    List<ItemStack> order = new ArrayList<>(List.of(first[0].copyWithCount(1)));
    List<ItemStack> same = new ArrayList<>();
    for (int i = 0; i < dish.ingredients().size(); i++) {
      ItemStack[] items = RecipeParts.items(dish.ingredients().get(i));
      // A single ingredient without items makes the whole order unusable, so null is returned
      // rather than a partial list.
      if (items.length == 0) {
        return null;
      }
      if (i == dish.base()) {
        continue;
      }
      (ItemStack.isSameItemSameComponents(items[0], first[0]) ? same : order)
          .add(items[0].copyWithCount(1));
    }
    order.addAll(same);
    return order;
  }

  /** Every dish is laid by hand: in the book's order, in its reverse and in three shuffles. */
  public static void everyDishIsLaidByHand(GameTestHelper helper) {
    Level level = helper.getLevel();
    Board setup = board(helper);
    List<String> failed = new ArrayList<>();
    for (AssemblyRecipes.Assembly dish : AssemblyRecipes.all()) {
      // Dishes with no usable order, or with a single layer, cannot be laid layer by layer and are
      // skipped.
      List<ItemStack> book = layersOf(dish);
      if (book == null || book.size() < 2) {
        continue;
      }
      // Only dishes their own layers make.
      if (Assembling.make(dish, book, level, 1).rounds() == 0) {
        continue;
      }
      // An insertion-ordered map keeps the order names for the failure report, and a later order
      // with the same name would replace an earlier one.
      Map<String, List<ItemStack>> orders = new LinkedHashMap<>();
      orders.put("book", book);
      List<ItemStack> reversed = new ArrayList<>(book);
      Collections.reverse(reversed);
      orders.put("reversed", reversed);
      // Seeding by the dish id's hash makes the three shuffles the same on every run for a given
      // dish.
      Random random = new Random(dish.id().hashCode());
      for (int shuffle = 0; shuffle < 3; shuffle++) {
        List<ItemStack> order = new ArrayList<>(book);
        Collections.shuffle(order, random);
        orders.put("shuffle " + shuffle, order);
      }
      for (Map.Entry<String, List<ItemStack>> entry : orders.entrySet()) {
        List<ItemStack> order = entry.getValue();
        // Skip orders whose first two layers are cut together, or that start with two of a
        // food lying down to be cut.
        if ((Cutting.findWith(level, order.get(0), order.get(1)).isPresent())
            || (ItemStack.isSameItemSameComponents(order.get(0), order.get(1))
                && !Cutting.recipesFor(level, order.get(0)).isEmpty())) {
          continue;
        }
        // Clear the board.
        for (int i = 0; i < 18 && (setup.layers() > 0 || !setup.onBoard().isEmpty()); i++) {
          setup.act("take", new CompoundTag());
        }
        // Clearing the inventory keeps everything taken off from feeding later picks or counts.
        setup.cook.getInventory().clearContent();
        order.forEach(
            layer -> {
              setup.carry(layer.copy());
              setup.place();
            });
        // Empties the hand so whatever stayed carried after the last place is no part of the final
        // assemble.
        setup.carry(ItemStack.EMPTY);
        setup.finishIfItWaits();
        // Any remaining layer, or a board stack that is not a dish item, records this dish and
        // order; all failures are reported together in one assertion at the end.
        if (setup.layers() > 0 || !AssemblyRecipes.isDish(setup.onBoard().getItem())) {
          failed.add(dish.id() + " (" + entry.getKey() + ": "
              + order.stream().map(stack -> stack.getItem().toString()).toList() + ")");
        }
      }
    }
    helper.assertTrue(failed.isEmpty(), failed.size() + " laid by hand: " + failed);
    helper.succeed();
  }

  /**
   * A hamburger laid filling first and bread last is still made, and so is one picked over a
   * layer of its filling.
   */
  public static void anOrderTheBookDoesNotUseMakesTheDish(GameTestHelper helper) {
    Level level = helper.getLevel();
    ItemStack hamburger = new ItemStack(fd("hamburger"));
    // Takes the first assembly that makes a hamburger from a bread base; without one the test
    // passes.
    Optional<AssemblyRecipes.Assembly> dish =
        AssemblyRecipes.all().stream()
            .filter(assembly -> assembly.result().is(hamburger.getItem()))
            .filter(assembly -> assembly.kind() == AssemblyRecipes.Base.BREAD)
            .findFirst();
    if (dish.isEmpty()) {
      helper.succeed();
      return;
    }
    List<ItemStack> layers = layersOf(dish.get());
    helper.assertTrue(layers != null && layers.size() > 2, "the hamburger's layers: " + layers);
    Board setup = board(helper);
    // The filling goes down first, the food with a cut of its own last.
    List<ItemStack> filling = new ArrayList<>(layers.subList(1, layers.size()));
    filling.sort(Comparator.comparing((ItemStack stack) -> !Cutting.recipesFor(level, stack).isEmpty()));
    filling.forEach(
        layer -> {
          setup.carry(layer.copy());
          setup.place();
        });
    // Every filling item must be a layer even though the bread base is not there yet.
    helper.assertTrue(setup.layers() == filling.size(), "the filling lies there without its bread: " + setup.layers());
    // The bread goes in under the filling.
    setup.carry(layers.get(0).copy());
    setup.place();
    // If the bread completed the burger at once there are no layers to inspect; otherwise it must
    // sit at index 0, under the filling.
    if (setup.layers() > 0) {
      helper.assertTrue(BoardLogic.layers(setup.station.state()).get(0).is(layers.get(0).getItem()),
          "the bread went in under the filling");
    }
    setup.carry(ItemStack.EMPTY);
    setup.finishIfItWaits();
    helper.assertTrue(
        setup.layers() == 0 && setup.onBoard().is(hamburger.getItem()), "the hamburger is made: " + setup.onBoard());
    // Picked over a layer of the filling, the rest is laid from the inventory.
    Board picked = board(helper, new BlockPos(3, 1, 1));
    picked.carry(filling.get(0).copy());
    picked.place();
    // One of each layer, bread included, goes into inventory slots 0 upward, so the pick can lay
    // everything missing over the filling already on the board.
    for (int i = 0; i < layers.size(); i++) {
      picked.cook.getInventory().setItem(i, layers.get(i).copy());
    }
    CompoundTag pick = new CompoundTag();
    pick.putString("dish", dish.get().id().toString());
    picked.act("pick", pick);
    picked.finishIfItWaits();
    helper.assertTrue(
        picked.layers() == 0 && picked.onBoard().is(hamburger.getItem()),
        "picked over a patty, the hamburger is made: " + picked.onBoard() + ", layers " + picked.layers());
    helper.succeed();
  }

  /** A tool that is also a layer stays in the hand over food it cuts, and is laid on a bare board. */
  public static void aToolThatIsALayerCutsOnlyWhatItCuts(GameTestHelper helper) {
    Level level = helper.getLevel();
    for (CuttingBoardRecipe recipe : Cutting.all(level)) {
      ItemStack[] inputs =
          RecipeParts.items(RecipeParts.ingredients(recipe).get(0));
      // Looks for a tool that is also a dish ingredient and has no cut of its own; the check runs
      // on the first such tool and input found.
      for (ItemStack tool : RecipeParts.items(Cutting.tool(recipe))) {
        if (inputs.length == 0
            || !AssemblyRecipes.isIngredient(tool)
            || !Cutting.recipesFor(level, tool).isEmpty()) {
          continue;
        }
        Board setup = board(helper);
        // The tool's input goes down first, so the tool lands over food it can cut.
        setup.carry(inputs[0].copyWithCount(1));
        setup.place();
        // Over food it cuts, the tool stays in the hand.
        setup.carry(tool.copyWithCount(1));
        setup.place();
        // Over that food the tool is not laid; the food stays whole and the tool stays carried.
        helper.assertTrue(setup.layers() == 0
                && ItemStack.isSameItemSameComponents(setup.onBoard(), inputs[0])
                && setup.cook.inventoryMenu.getCarried().is(tool.getItem()),
            tool.getItem() + " is the tool over " + inputs[0].getItem());
        // On a bare board it is laid as a layer.
        setup.act("take", new CompoundTag());
        setup.carry(tool.copyWithCount(1));
        setup.place();
        // After `take` clears the food, the same tool on the bare board becomes the first layer
        // and leaves the hand.
        helper.assertTrue(setup.layers() == 1 && setup.cook.inventoryMenu.getCarried().isEmpty(),
            tool.getItem() + " is laid on the bare board, as the first layer of a dish");
        helper.succeed();
        return;
      }
    }
    helper.succeed();
  }

  /** The picked dish is made, not another dish of the same layers. */
  public static void aPickedDishWinsOverAnotherOfTheSameLayers(GameTestHelper helper) {
    Level level = helper.getLevel();
    for (AssemblyRecipes.Assembly dish : AssemblyRecipes.all()) {
      List<ItemStack> order = layersOf(dish);
      // Skips dishes without a full order of items or that their own layers cannot make.
      if (order == null || Assembling.make(dish, order, level, 1).rounds() == 0) {
        continue;
      }
      // `dishOf` names the dish those layers make without a pick; the check needs a dish whose
      // layers resolve to a different result.
      Optional<AssemblyRecipes.Assembly> first = Assembling.dishOf(order, level);
      if (first.isEmpty() || first.get().result().is(dish.result().getItem())) {
        continue;
      }
      Board setup = board(helper);
      // The layers go into inventory slots 0 upward; the pick draws from there.
      for (int slot = 0; slot < order.size(); slot++) {
        setup.cook.getInventory().setItem(slot, order.get(slot).copy());
      }
      CompoundTag pick = new CompoundTag();
      pick.putString("dish", dish.id().toString());
      setup.act("pick", pick);
      // The picked dish's result must be made, overriding the dish the same layers would otherwise
      // resolve to.
      helper.assertTrue(setup.layers() == 0 && setup.onBoard().is(dish.result().getItem()),
          dish.id() + " is made, not " + first.get().id() + " of the same layers");
      helper.succeed();
      return;
    }
    helper.succeed();
  }

  /** A ham is cut at its second mark, and all of its pieces go to the cook. */
  public static void aHamTakesTwoChopsAndFeedsTheCook(GameTestHelper helper) {
    Board setup = board(helper);
    setup.carry(new ItemStack(fd("ham"), 2));
    setup.place();
    // Both hams lie whole; each chop can go through the whole stack.
    helper.assertTrue(setup.onBoard().getCount() == 2, "the whole stack lies on the board");
    // Two marks; the first does not cut the ham.
    setup.chop(0);
    helper.assertTrue(setup.onBoard().getCount() == 2, "one chop does not cut a ham");
    // The same mark again does not count either.
    helper.runAfterDelay(4, () -> {
      setup.chop(0);
      helper.assertTrue(setup.onBoard().getCount() == 2, "nor two on the same mark");
    });
    helper.runAfterDelay(8, () -> {
      // Mark 1 after mark 0 completes the plan and cuts both hams at once.
      setup.chop(1);
      helper.assertTrue(setup.onBoard().isEmpty(), "the second mark cuts both hams");
      helper.assertTrue(
          setup.cook.getInventory().countItem(Items.PORKCHOP) == 4, "their pieces go to the cook");
      helper.assertTrue(setup.cook.getInventory().countItem(Items.BONE) == 2, "all of them");
      // With no item entities within three blocks of the board, every piece went to the cook's
      // inventory rather than being dropped.
      helper.assertTrue(
          helper
              .getLevel()
              .getEntitiesOfClass(ItemEntity.class, new AABB(setup.station.pos()).inflate(3.0))
              .isEmpty(),
          "nothing falls on the floor");
      helper.succeed();
    });
  }

  /** Raw chicken is cut at two marks into its cuts and bone meal. */
  public static void rawChickenFallsIntoItsCuts(GameTestHelper helper) {
    Board setup = board(helper);
    setup.carry(new ItemStack(Items.CHICKEN, 2));
    setup.place();
    helper.assertTrue(
        setup.onBoard().is(Items.CHICKEN) && setup.onBoard().getCount() == 2, "the chicken lies there to be cut");
    // The plan counts the marks this food needs before it is cut; the chicken's two cuts and bone
    // give two.
    int marks = setup.logic.plan().marks();
    helper.assertTrue(marks == 2, "two cuts and a bone: two marks, not " + marks);
    setup.chop(0);
    // The second chop waits four ticks to land on a later tick.
    helper.runAfterDelay(4, () -> {
      helper.assertTrue(setup.onBoard().getCount() == 2, "one mark does not cut it");
      setup.chop(1);
      helper.assertTrue(setup.onBoard().isEmpty(), "the last mark cuts both");
      helper.assertTrue(
          setup.cook.getInventory().countItem(fd("chicken_cuts")) == 4, "their cuts go to the cook");
      // Two chickens yield four cuts and two bone meal, so each chicken gives two cuts and one
      // bone meal.
      helper.assertTrue(
          setup.cook.getInventory().countItem(Items.BONE_MEAL) == 2, "with their bone meal");
      helper.succeed();
    });
  }

  /**
   * The client plans the same marks as the server, though its recipes list another cut of the
   * chicken first.
   */
  public static void aClientPlansTheMarksItsServerPlans(GameTestHelper helper) {
    Level level = helper.getLevel();
    ItemStack chicken = new ItemStack(Items.CHICKEN);
    // A test cutting recipe for chicken giving cuts, feathers and bone meal, so the chicken has a
    // second cut that could change the plan.
    CuttingBoardRecipe wings =
        TestRecipes.cutting(Ingredient.of(Items.CHICKEN), Ingredient.of(fd("iron_knife")),
            new ItemStack(fd("chicken_cuts"), 2), new ItemStack(Items.FEATHER, 2),
            new ItemStack(Items.BONE_MEAL));
    // An insertion-ordered map whose first entry is the test recipe; `putAll` appends the level's
    // recipes after it.
    Map<ResourceLocation, RecipeHolder<?>> client = new LinkedHashMap<>();
    ResourceLocation wingsId = HandsOnDelight.id("test_chicken_wings_5808");
    client.put(wingsId, new RecipeHolder<>(TestRecipes.key(wingsId), wings));
    client.putAll(KitchenRecipes.byName(level));
    // The test recipe comes first among the client's recipes.
    Optional<?> first =
        client.values().stream()
            .map(RecipeHolder::value)
            .filter(recipe -> recipe instanceof CuttingBoardRecipe cutting && cutting.getIngredients().get(0).test(chicken))
            .findFirst();
    helper.assertTrue(first.orElse(null) == wings, "the client's recipes give the four pieces first");
    // On the server, Farmer's Delight's recipe gives two marks.
    int marks = Cutting.plan(level, chicken).marks();
    helper.assertTrue(marks == 2, "Farmer's Delight's own recipe plans the chicken on the server: two marks, not " + marks);
    // The client plans the same from its own recipes.
    int clientMarks =
        Cutting.plan(new Object(), client, level, chicken).marks();
    helper.assertTrue(
        clientMarks == marks,
        "and on the client, by its id first: " + marks + " marks, not " + clientMarks);
    helper.succeed();
  }

  /** An empty hand cuts with the knife in the inventory, which stays in its slot. */
  public static void anEmptyHandCutsWithTheKnifeInTheInventory(GameTestHelper helper) {
    Board setup = board(helper);
    setup.carry(new ItemStack(fd("cabbage"), 2));
    setup.place();
    Inventory inventory = setup.cook.getInventory();
    // The knife goes into inventory slot 7; the hand stays empty because the chop is sent through
    // `act` directly, not through `chop`, which would put the knife in the hand.
    inventory.setItem(7, setup.knife.copy());
    CompoundTag first = new CompoundTag();
    first.putInt("mark", 0);
    first.putFloat("at", 10F);
    setup.act("chop", first);
    helper.runAfterDelay(4, () -> {
      // A cabbage needs a single mark, so one chop halves both, giving four leaves.
      helper.assertTrue(setup.onBoard().isEmpty(), "one cut halves both cabbages");
      helper.assertTrue(inventory.countItem(fd("cabbage_leaf")) == 4, "the leaves go to the cook");
      helper.assertTrue(inventory.getItem(7).is(fd("iron_knife")), "the knife stays in its slot");
      helper.assertTrue(setup.cook.inventoryMenu.getCarried().isEmpty(), "the hand stays empty");
      helper.succeed();
    });
  }

  /** Without a knife, an empty hand cuts nothing. */
  public static void anEmptyHandWithoutAKnifeCutsNothing(GameTestHelper helper) {
    Board setup = board(helper);
    // No knife anywhere: `act` is used so nothing puts one in the hand.
    setup.carry(new ItemStack(fd("cabbage"), 1));
    setup.place();
    CompoundTag first = new CompoundTag();
    first.putInt("mark", 0);
    setup.act("chop", first);
    // The second mark comes four ticks later, so it is not refused for landing in the same tick;
    // with no tool neither chop may cut.
    helper.runAfterDelay(4, () -> {
      CompoundTag second = new CompoundTag();
      second.putInt("mark", 1);
      setup.act("chop", second);
      helper.assertTrue(setup.onBoard().getCount() == 1, "no knife, no cut");
      helper.succeed();
    });
  }

  /** One cut goes through at most sixteen: twenty cabbages take two cuts. */
  public static void sixteenAreCutAtOnce(GameTestHelper helper) {
    Board setup = board(helper);
    // Twenty cabbages lie on the board; a chop goes through at most sixteen.
    setup.carry(new ItemStack(fd("cabbage"), 20));
    setup.place();
    setup.chop(0);
    // 20 − 16 = 4 cabbages remain, and 16 × 2 = 32 leaves reach the cook.
    helper.assertTrue(setup.onBoard().getCount() == 4, "one cut goes through sixteen cabbages");
    helper.assertTrue(
        setup.cook.getInventory().countItem(fd("cabbage_leaf")) == 32, "two leaves each");
    helper.runAfterDelay(
        4,
        () -> {
          // Four ticks later a chop on mark 0 again cuts the remaining four, since a cabbage needs
          // only that one mark.
          setup.chop(0);
          helper.assertTrue(setup.onBoard().isEmpty(), "the next cut takes the rest");
          helper.succeed();
        });
  }

  /** A stack is laid whole from an inventory slot; what no dish takes stays in its slot. */
  public static void shiftClickLaysTheStackFromTheInventory(GameTestHelper helper) {
    Board setup = board(helper);
    setup.cook.getInventory().setItem(3, new ItemStack(fd("cabbage"), 5));
    CompoundTag from = new CompoundTag();
    // The inventory slot to lay from.
    from.putInt("from", 3);
    setup.act("place", from);
    helper.assertTrue(
        setup.onBoard().is(fd("cabbage")) && setup.onBoard().getCount() == 5, "the whole stack lies on the board");
    helper.assertTrue(setup.cook.getInventory().getItem(3).isEmpty(), "and left its slot");
    // Cobblestone is no layer: it stays in its slot.
    setup.cook.getInventory().setItem(4, new ItemStack(Items.COBBLESTONE, 2));
    from.putInt("from", 4);
    setup.act("place", from);
    helper.assertTrue(
        setup.cook.getInventory().getItem(4).getCount() == 2 && setup.onBoard().getCount() == 5, "what no dish takes does not go onto food being cut");
    // A slot that does not exist does not fail.
    from.putInt("from", 99);
    setup.act("place", from);
    helper.succeed();
  }

  /** Marks are cut in order, lie apart on the item, and each item gets marks of its own. */
  public static void marksAreCutInOrderAtNewPlaces(GameTestHelper helper) {
    Board setup = board(helper);
    setup.carry(new ItemStack(fd("ham"), 2));
    setup.place();
    helper.assertTrue(setup.logic.plan().marks() == 2, "a ham falls into three pieces: two marks");
    // `spots` gives each mark's position along the item; the two must differ by at least 0.15.
    float[] first = setup.logic.spots();
    helper.assertTrue(Math.abs(first[0] - first[1]) >= 0.15F, "the two marks lie apart");
    // Marks lie on the item, away from its ends, and lean no more than the most allowed.
    for (int mark = 0; mark < 2; mark++) {
      helper.assertTrue(first[mark] >= 0.2F && first[mark] <= 0.8F, "on the item, never at its ends");
    }
    // `angles` gives each mark's lean as a share of the largest lean allowed, so it stays within
    // ±1.
    float[] angles = setup.logic.angles();
    for (int mark = 0; mark < 2; mark++) {
      helper.assertTrue(Math.abs(angles[mark]) <= 1F, "a share of the most lean: never along the item");
    }
    // The two cuts never cross on the item.
    helper.assertFalse(
        BoardLogic.crossOnTheItem(first[0], angles[0] * 0.61086524F, first[1], angles[1] * 0.61086524F),
        "the two cuts never meet on the item");
    // Two sanity cases: marks through one point with opposite lean cross, while marks straight
    // across at 0.2 and 0.8 do not.
    helper.assertTrue(BoardLogic.crossOnTheItem(0.5F, 0.5F, 0.5F, -0.5F), "two marks through one point do");
    helper.assertFalse(BoardLogic.crossOnTheItem(0.2F, 0, 0.8F, 0), "two straight across do not");

    // Mark 1 is chopped before mark 0 and must cut nothing.
    setup.chop(1);
    helper.runAfterDelay(
        4,
        () -> {
          // The second mark is not cut before the first.
          setup.chop(0);
          helper.assertTrue(setup.onBoard().getCount() == 2, "the second mark is not there before the first is cut");
        });
    helper.runAfterDelay(
        8,
        () -> {
          // Mark 1 after mark 0 completes the plan.
          setup.chop(1);
          helper.assertTrue(setup.onBoard().isEmpty(), "then it cuts");
          // The next item gets marks of its own.
          setup.carry(new ItemStack(fd("ham")));
          setup.place();
          float[] next = setup.logic.spots();
          // A new item gets a fresh plan, so its spots must not repeat the first ham's pair.
          helper.assertFalse(next[0] == first[0] && next[1] == first[1], "the next item has marks of its own");
          helper.succeed();
        });
  }

  /** Layers stay on the board and are saved with it. */
  public static void layersStayOnTheBoard(GameTestHelper helper) {
    Board setup = board(helper);
    setup.carry(new ItemStack(Items.BREAD));
    setup.place();
    setup.carry(new ItemStack(fd("beef_patty")));
    setup.place();
    // A new logic for the same board finds the layers.
    Station again = new Station(helper.getLevel(), setup.station.pos());
    new BoardLogic(again);
    helper.assertTrue(BoardLogic.layers(again.state()).size() == 2, "the next cook finds the dish where it was");

    // A saved board loads them again.
    CompoundTag saved = setup.board.saveWithoutMetadata(helper.getLevel().registryAccess());
    CuttingBoardBlockEntity copy =
        new CuttingBoardBlockEntity(setup.station.pos(), setup.station.blockState());
    copy.loadWithComponents(saved, helper.getLevel().registryAccess());
    // The loaded entity is read through the `BoardLayers` interface; index 1 must be the patty
    // laid second.
    helper.assertTrue(
        ((BoardLayers) copy).handson$layers().get(1).is(fd("beef_patty")), "it is saved with the board");
    helper.succeed();
  }

  /**
   * Every cut is the station's: logs are stripped with an axe, leather armour cut with shears; the
   * kitchen's own cuts come first in the book.
   */
  public static void everyCutIsTheStations(GameTestHelper helper) {
    Level level = helper.getLevel();
    List<CuttingBoardRecipe> all = Cutting.all(level);
    // `indexOf` gives the first cutting recipe whose input takes the item, or −1; its place in
    // `Cutting.all` is its place in the book.
    int log = indexOf(all, new ItemStack(Items.OAK_LOG));
    int cabbage = indexOf(all, new ItemStack(fd("cabbage")));
    helper.assertTrue(
        log >= 0 && indexOf(all, new ItemStack(Items.LEATHER_CHESTPLATE)) >= 0,
        "logs and leather armour are cut at the station");
    helper.assertTrue(cabbage >= 0 && cabbage < log, "the kitchen's cuts come first in the book");

    Board setup = board(helper);
    BlockPos pos = setup.station.pos();
    // A log in the hand opens the station.
    setup.cook.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.OAK_LOG));
    helper.assertTrue(
        CuttingBoardStation.opens(setup.cook, pos, helper.getLevel().getBlockState(pos)),
        "a log in the hand opens it");
    setup.cook.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

    // The logs lie down to be cut.
    setup.carry(new ItemStack(Items.OAK_LOG, 2));
    setup.place();
    helper.assertTrue(setup.onBoard().is(Items.OAK_LOG), "the station puts the logs down");
    // The axe cuts them, one mark after another.
    setup.carry(new ItemStack(Items.IRON_AXE));
    int marks = setup.logic.plan().marks();
    // Chops are scheduled at ticks 1, 5, 9 and so on, four ticks apart; the check runs at `4 *
    // marks + 2`, five ticks after the last chop at `4 * marks - 3`.
    for (int mark = 0; mark < marks; mark++) {
      // A fresh final copy of the loop index for the lambda, as a lambda may capture only
      // effectively final variables.
      int next = mark;
      helper.runAfterDelay(1 + mark * 4, () -> setup.chop(next));
    }
    helper.runAfterDelay(
        4 * marks + 2,
        () -> {
          Inventory inventory = setup.cook.getInventory();
          // Two stripped logs and at least two bark show both logs were cut and their bark went to
          // the cook.
          helper.assertTrue(
              inventory.countItem(Items.STRIPPED_OAK_LOG) == 2 && inventory.countItem(fd("tree_bark")) >= 2,
              "stripped with the axe, the bark for the cook");
          // Shears cut leather armour.
          setup.carry(new ItemStack(Items.LEATHER_CHESTPLATE));
          setup.place();
          helper.assertTrue(
              setup.onBoard().is(Items.LEATHER_CHESTPLATE), "leather armour lies down to be cut");
          setup.carry(new ItemStack(Items.SHEARS));
          // Delays scheduled inside this callback count from the tick it runs, so the shears'
          // chops follow the same four-tick spacing afresh.
          int cuts = setup.logic.plan().marks();
          for (int cutMark = 0; cutMark < cuts; cutMark++) {
            int cutNext = cutMark;
            helper.runAfterDelay(1 + cutMark * 4, () -> setup.chop(cutNext));
          }
          helper.runAfterDelay(
              4 * cuts + 2,
              () -> {
                helper.assertTrue(
                    setup.onBoard().isEmpty()
                        && setup.cook.getInventory().countItem(Items.LEATHER) >= 1,
                    "cut into leather");
                helper.succeed();
              });
        });
  }

  /** Bread that an add-on has a cut for lies down and is sliced into that cut's result. */
  public static void breadAnAddonCutsIsSliced(GameTestHelper helper) {
    Level level = helper.getLevel();
    // Without any cutting recipe for bread the test passes early.
    if (Cutting.recipesFor(level, new ItemStack(Items.BREAD)).isEmpty()) {
      // No cut for bread: nothing to test.
      helper.succeed();
      return;
    }
    Board setup = board(helper);
    setup.carry(new ItemStack(Items.BREAD));
    setup.place();
    helper.assertTrue(
        setup.onBoard().is(Items.BREAD) && setup.layers() == 0,
        "the bread lies down to be cut: " + setup.onBoard() + ", layers " + setup.layers());
    // A copy of the knife is carried, so later chops use it and do not put the record's own
    // instance in the hand.
    setup.carry(setup.knife().copy());
    int marks = setup.logic.plan().marks();
    helper.assertTrue(marks >= 1, "the bread has marks: " + setup.logic.plan());
    // The expected product is the first result of the first bread recipe, created as a stack with
    // its count.
    ItemStack result =
        Cutting.recipesFor(level, new ItemStack(Items.BREAD)).get(0).getResults().get(0).copy();
    for (int mark = 0; mark < marks; mark++) {
      int next = mark;
      helper.runAfterDelay(1 + mark * 4, () -> setup.chop(next));
    }
    helper.runAfterDelay(
        4 * marks + 2,
        () -> {
          // One bread must give exactly that result's count, with the board empty.
          helper.assertTrue(
              setup.onBoard().isEmpty()
                  && setup.cook.getInventory().countItem(result.getItem()) == result.getCount(),
              "cut into " + result + ", board " + setup.onBoard());
          helper.succeed();
        });
  }

  /**
   * Linear search over the list's order; only each recipe's first ingredient is tested, and −1
   * means no recipe takes the item.
   */
  private static int indexOf(List<CuttingBoardRecipe> recipes, ItemStack input) {
    for (int i = 0; i < recipes.size(); i++) {
      if (RecipeParts.ingredients(recipes.get(i)).get(0).test(input)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * A cut by knife into what a cooking pot meal is served on counts as cooking, and where an
   * add-on cuts bones into shards, the bones are cut at the station.
   */
  public static void whatThePotServesOnIsCutAtTheStation(GameTestHelper helper) {
    // A test meal served on a stick.
    Ingredient flesh = Ingredient.of(Items.ROTTEN_FLESH);
    // A pot meal made from two rotten flesh and served on a stick, so a stick counts as a serving
    // container.
    CookingPotRecipe kebab =
        TestRecipes.cooking(
            CookingPotRecipeBookTab.MEALS,
            List.of(flesh, flesh),
            new ItemStack(Items.COOKED_MUTTON),
            new ItemStack(Items.STICK),
            1F,
            100);
    Ingredient knife = Ingredient.of(fd("iron_knife"));
    // Bone cut by knife into two sticks: the sticks are what the test meal is served on.
    CuttingBoardRecipe skewers =
        TestRecipes.cutting(Ingredient.of(Items.BONE), knife, new ItemStack(Items.STICK, 2));
    // A barrel taken apart is no cooking, though a stick comes off it; nor a bush an axe
    // cuts into sticks.
    CuttingBoardRecipe basket =
        TestRecipes.cutting(
            Ingredient.of(Items.BARREL),
            knife,
            new ItemStack(Items.LEATHER),
            new ItemStack(Items.STICK));
    // A dead bush cut into sticks by an axe rather than a knife.
    CuttingBoardRecipe bush =
        TestRecipes.cutting(
            Ingredient.of(Items.DEAD_BUSH), Ingredient.of(Items.IRON_AXE), new ItemStack(Items.STICK, 2));

    // `isCooking` takes a cutting recipe and a list of pot recipes; the bone-to-sticks cut counts
    // only when the kebab meal is in that list.
    helper.assertTrue(
        Cutting.isCooking(skewers, List.of(kebab)),
        "a bone cut into the sticks a kebab is served on is cooking");
    helper.assertFalse(Cutting.isCooking(skewers, List.of()), "without such a meal it is not");
    helper.assertFalse(
        Cutting.isCooking(basket, List.of(kebab)), "a basket taken apart is not, though a stick comes off it");
    helper.assertFalse(
        Cutting.isCooking(bush, List.of(kebab)), "nor a bush an axe cuts into sticks");

    Level level = helper.getLevel();
    // The optional `bone_shard` id; without that item registered the rest of the test is skipped.
    ResourceLocation shard = ResourceLocation.tryParse("frightsdelight:bone_shard");
    if (!BuiltInRegistries.ITEM.containsKey(shard)) {
      helper.succeed();
      return;
    }
    // Some cutting recipe must take a bone as its first input.
    helper.assertTrue(
        Cutting.all(level).stream()
            .anyMatch(recipe -> RecipeParts.ingredients(recipe).get(0).test(new ItemStack(Items.BONE))),
        "and in its book");
    Board setup = board(helper);
    setup.carry(new ItemStack(Items.BONE, 3));
    setup.place();
    helper.assertTrue(
        setup.onBoard().is(Items.BONE) && setup.onBoard().getCount() == 3, "the bones lie down to be cut");
    int marks = setup.logic.plan().marks();
    for (int mark = 0; mark < marks; mark++) {
      int next = mark;
      helper.runAfterDelay(1 + mark * 4, () -> setup.chop(next));
    }
    helper.runAfterDelay(
        4 * marks + 2,
        () -> {
          helper.assertTrue(setup.onBoard().isEmpty(), "every mark cut, the bones are cut");
          // Three bones must give at least six shards to the cook.
          helper.assertTrue(
              setup.cook.getInventory().countItem(BuiltInRegistries.ITEM.get(shard)) >= 6,
              "into shards for the cook");
          helper.succeed();
        });
  }

  /** A board with a tool stuck in opens the station; laying food takes the tool out. */
  public static void aToolStuckInTheBoardOpensTheStation(GameTestHelper helper) {
    Board setup = board(helper);
    BlockPos pos = setup.station.pos();
    BlockState state = helper.getLevel().getBlockState(pos);
    // The knife is carved in directly on the block entity, with no station action.
    setup.board.carveToolOnBoard(new ItemStack(fd("iron_knife")));
    helper.assertTrue(
        CuttingBoardStation.opens(setup.cook, pos, state), "a board with a knife stuck in opens");
    // While the cook sneaks, `opens` returns false, leaving Farmer's Delight's own handling of the
    // block.
    setup.cook.setShiftKeyDown(true);
    helper.assertFalse(
        CuttingBoardStation.opens(setup.cook, pos, state), "sneaking keeps Farmer's Delight's own use");
    setup.cook.setShiftKeyDown(false);

    // Food laid on it takes the knife out into the inventory.
    setup.carry(new ItemStack(fd("cabbage"), 3));
    setup.place();
    // `isItemCarvingBoard` false means no tool is stuck in any more; the cabbages lie whole
    // instead.
    helper.assertTrue(
        setup.onBoard().is(fd("cabbage"))
            && setup.onBoard().getCount() == 3
            && !setup.board.isItemCarvingBoard(),
        "the cabbages lie there to be cut, nothing stuck in");
    helper.assertTrue(
        setup.cook.getInventory().countItem(fd("iron_knife")) == 1, "the knife came out into the inventory");
    // `toolSlot` finds the ejected knife in the inventory, which is how an empty hand can cut
    // afterwards.
    helper.assertTrue(
        Cutting.toolSlot(helper.getLevel(), setup.onBoard(), setup.cook.getInventory()) >= 0,
        "and cuts from there");
    helper.succeed();
  }

  /** A tool in the hand is stuck into a bare board from the station, and taken out with a click. */
  public static void aToolIsStuckIntoTheBoardFromTheStation(GameTestHelper helper) {
    Board setup = board(helper);
    // Food is no tool to stick in.
    setup.carry(new ItemStack(fd("cabbage")));
    // `carve` with a cabbage in hand must change nothing; it stays carried.
    setup.act("carve", new CompoundTag());
    helper.assertTrue(
        setup.onBoard().isEmpty() && setup.cook.inventoryMenu.getCarried().is(fd("cabbage")),
        "food is no tool to stick in");

    // A knife is stuck in, and taken out into the inventory.
    setup.carry(setup.knife.copy());
    setup.act("carve", new CompoundTag());
    helper.assertTrue(
        setup.board.isItemCarvingBoard() && setup.onBoard().is(fd("iron_knife")), "the knife stands in the board");
    helper.assertTrue(setup.cook.inventoryMenu.getCarried().isEmpty(), "and left the hand");
    // Sticking the knife in records `EFFECT_CARVED` through the station's `effect` call.
    helper.assertTrue(setup.station.effects.contains(CuttingBoardStation.EFFECT_CARVED),
        "everybody hears it go in");
    setup.act("take", new CompoundTag());
    helper.assertTrue(
        !setup.board.isItemCarvingBoard() && setup.onBoard().isEmpty(), "a click takes it out");
    helper.assertTrue(
        setup.cook.getInventory().countItem(fd("iron_knife")) == 1, "into the inventory");

    // Nothing is stuck into food lying on the board.
    setup.carry(new ItemStack(fd("cabbage")));
    setup.place();
    // With a cabbage lying to be cut, even a sword is not carved in; it stays carried and the
    // cabbage stays.
    setup.carry(new ItemStack(Items.IRON_SWORD));
    setup.act("carve", new CompoundTag());
    helper.assertTrue(
        !setup.board.isItemCarvingBoard()
            && setup.onBoard().is(fd("cabbage")),
        "nothing is stuck into food");
    helper.assertTrue(
        setup.cook.inventoryMenu.getCarried().is(Items.IRON_SWORD), "the sword stays in the hand");
    helper.succeed();
  }

  /** A food that fits no dish together with the given item, in either order; empty if there is none. */
  private static ItemStack foodWithoutADish(Item lying) {
    ItemStack under = new ItemStack(lying);
    // Candidates are tried in a fixed order; `fits` is asked for both orders, so the answer holds
    // whichever lies first.
    for (Item candidate :
        List.of(
            fd("cabbage"), Items.BEEF, Items.SUGAR, Items.EGG, Items.APPLE, Items.HONEY_BOTTLE, Items.BREAD)) {
      ItemStack food = new ItemStack(candidate);
      if (candidate != lying
          && !AssemblyRecipes.fits(List.of(under, food))
          && !AssemblyRecipes.fits(List.of(food, under))) {
        return food;
      }
    }
    return ItemStack.EMPTY;
  }

  /**
   * Food moves a finished dish or a block on the board over to the cook; food that fits no dish
   * with what lies there bounces back.
   */
  public static void foodMovesAFinishedDishAside(GameTestHelper helper) {
    Board setup = board(helper);
    // Two finished hamburgers are put straight onto the block entity, as if left from an earlier
    // dish.
    Platform.INSTANCE.setItem(setup.board, new ItemStack(fd("hamburger"), 2));
    setup.carry(new ItemStack(Items.BEEF, 3));
    // Placing beef moves the burgers to the inventory and lays the three beef whole in their
    // place.
    setup.place();
    helper.assertTrue(setup.onBoard().is(Items.BEEF) && setup.onBoard().getCount() == 3, "the beef lies there to be cut");
    helper.assertTrue(setup.cook.getInventory().countItem(fd("hamburger")) == 2, "the burgers went to the cook");

    ItemStack bounced = foodWithoutADish(Items.BEEF);
    // With no candidate that fits no dish with beef, the bounce check is skipped.
    if (!bounced.isEmpty()) {
      setup.carry(bounced.copy());
      setup.place();
      helper.assertTrue(
          setup.onBoard().is(Items.BEEF) && setup.cook.inventoryMenu.getCarried().is(bounced.getItem()),
          "beef waiting to be cut stays, the " + bounced.getItem() + " stays in the hand");
      // A refused placement records `EFFECT_REFUSED` and leaves both the board and the hand as
      // they were.
      helper.assertTrue(setup.station.effects.contains(CuttingBoardStation.EFFECT_REFUSED), "it bounced back");
    }

    Board other = board(helper, new BlockPos(3, 1, 1));
    // A cobblestone block set on a second board's entity must likewise go to that board's cook
    // when the cabbage is laid.
    Platform.INSTANCE.setItem(other.board, new ItemStack(Items.COBBLESTONE));
    other.carry(new ItemStack(fd("cabbage")));
    other.place();
    helper.assertTrue(
        other.onBoard().is(fd("cabbage")) && other.cook.getInventory().countItem(Items.COBBLESTONE) == 1,
        "a block put there before goes to the cook too");
    helper.succeed();
  }

  /** Placing by use leaves in the hand what the board cannot take. */
  public static void whatTheHandHeldStaysWhenTheBoardCannotTakeIt(GameTestHelper helper) {
    Board setup = board(helper);
    Inventory inventory = setup.cook.getInventory();
    inventory.setItem(0, new ItemStack(Items.COBBLESTONE, 5));
    // `by_use` laying from slot 0: a block is not taken and all five stay in that slot.
    setup.act("place", byUse(0));
    helper.assertTrue(
        inventory.getItem(0).getCount() == 5 && setup.onBoard().isEmpty(), "a block stays in the hand");
    // Food goes down whole.
    inventory.setItem(1, new ItemStack(fd("cabbage"), 4));
    setup.act("place", byUse(1));
    helper.assertTrue(
        setup.onBoard().is(fd("cabbage")) && setup.onBoard().getCount() == 4 && inventory.getItem(1).isEmpty(), "food goes down whole");
    // Food that fits no dish with the cabbage stays in the hand, without a refusal.
    ItemStack other = foodWithoutADish(fd("cabbage"));
    // Other food is tried only when some candidate fits no dish with the cabbage.
    if (!other.isEmpty()) {
      inventory.setItem(2, other.copyWithCount(2));
      setup.act("place", byUse(2));
      helper.assertTrue(
          inventory.getItem(2).getCount() == 2 && setup.onBoard().is(fd("cabbage")),
          "other food stays in the hand: " + other.getItem());
      // No placement in this test records a refusal: placing by use is declined without the
      // refusal effect a carried placement gets.
      helper.assertFalse(
          setup.station.effects.contains(CuttingBoardStation.EFFECT_REFUSED), "without a word");
    }
    helper.succeed();
  }

  /**
   * Builds the tag for laying from an inventory slot with `by_use` set; the flag distinguishes
   * this from a shift-click lay.
   */
  private static CompoundTag byUse(int slot) {
    CompoundTag data = new CompoundTag();
    data.putInt("from", slot);
    data.putBoolean("by_use", true);
    return data;
  }

  /** The knife in the off hand cuts, and stays there. */
  public static void aKnifeInTheOffHandCuts(GameTestHelper helper) {
    Board setup = board(helper);
    setup.carry(new ItemStack(fd("cabbage"), 2));
    setup.place();
    Inventory inventory = setup.cook.getInventory();
    // Index 40 is the off-hand slot of a player inventory; `toolSlot` must report it.
    inventory.setItem(40, setup.knife.copy());
    helper.assertTrue(Cutting.toolSlot(helper.getLevel(), setup.onBoard(), inventory) == 40, "the off hand's knife is found");
    CompoundTag first = new CompoundTag();
    first.putInt("mark", 0);
    first.putFloat("at", 10F);
    // The chop is sent through `act` with the hand empty, so the tool can come only from the off
    // hand.
    setup.act("chop", first);
    helper.runAfterDelay(
        4,
        () -> {
          helper.assertTrue(
              setup.onBoard().isEmpty()
                  && inventory.countItem(fd("cabbage_leaf")) == 4, "one cut halves both cabbages");
          helper.assertTrue(
              inventory.getItem(40).is(fd("iron_knife")), "the knife stays in the off hand");
          helper.succeed();
        });
  }

  /** Taking a carved knife leaves the board bare, and the station opens on it again. */
  public static void takingACarvedKnifeLeavesTheBoardBare(GameTestHelper helper) {
    Board setup = board(helper);
    BlockPos pos = setup.station.pos();
    // A knife is carved straight into the block entity; `take` must return it rather than treat it
    // as food.
    setup.board.carveToolOnBoard(new ItemStack(fd("iron_knife")));
    setup.act("take", new CompoundTag());
    helper.assertTrue(
        setup.onBoard().isEmpty() && setup.cook.getInventory().countItem(fd("iron_knife")) == 1,
        "the knife goes to the cook");
    helper.assertFalse(setup.board.isItemCarvingBoard(), "nothing is carved into the board any more");
    // The same bare board opens the station again once nothing is carved in.
    helper.assertTrue(
        CuttingBoardStation.opens(setup.cook, pos, helper.getLevel().getBlockState(pos)),
        "the station opens on it again");
    setup.carry(new ItemStack(fd("cabbage")));
    setup.place();
    helper.assertTrue(
        setup.onBoard().is(fd("cabbage")) && !setup.board.isItemCarvingBoard(),
        "a cabbage lies there to be cut");
    helper.succeed();
  }

  /** A pick leaves food lying to be cut until the rest of the dish is in the inventory. */
  public static void aBookPickLeavesTheFoodUntilTheRestIsThere(GameTestHelper helper) {
    for (AssemblyRecipes.Assembly dish : AssemblyRecipes.all()) {
      List<ItemStack> rest = new ArrayList<>();
      // Collects the first item of every non-base ingredient, one of each, as the rest of the
      // dish.
      for (int i = 0; i < dish.ingredients().size(); i++) {
        ItemStack[] items = RecipeParts.items(dish.ingredients().get(i));
        if (i != dish.base() && items.length > 0) {
          rest.add(items[0].copyWithCount(1));
        }
      }
      // A dish with an ingredient that has no items cannot be completed from the inventory and is
      // skipped.
      if (rest.size() != dish.ingredients().size() - 1) {
        continue;
      }
      // Only base items with a cut of their own can lie waiting; the check runs on the first such
      // dish and base.
      for (ItemStack base : RecipeParts.items(dish.ingredients().get(dish.base()))) {
        if (Cutting.recipesFor(helper.getLevel(), base).isEmpty()) {
          continue;
        }
        Board setup = board(helper);
        setup.carry(base.copyWithCount(3));
        setup.place();
        CompoundTag pick = new CompoundTag();
        pick.putString("dish", dish.id().toString());
        // The inventory holds none of the rest yet, so the pick must leave all three base items
        // lying whole.
        setup.act("pick", pick);
        helper.assertTrue(
            (setup.layers() == 0
                    && ItemStack.isSameItemSameComponents(setup.onBoard(), base)
                    && setup.onBoard().getCount() == 3), base.getItem() + " stays to be cut: the inventory has nothing else of " + dish.id());
        // With the rest in the inventory, the pick lays the dish.
        for (ItemStack item : rest) {
          // `add` merges each item into the inventory wherever there is room, so the second pick
          // can find every remaining layer.
          setup.cook.getInventory().add(item.copy());
        }
        setup.act("pick", pick);
        // After the second pick the base must no longer lie whole on the board with no layers: it
        // joined the dish.
        helper.assertFalse(
            (setup.layers() == 0 && ItemStack.isSameItemSameComponents(setup.onBoard(), base)), base.getItem() + " goes into " + dish.id() + " once the rest is there");
        helper.succeed();
        return;
      }
    }
    helper.succeed();
  }

  /** A dish is shown ready exactly when its recipe makes it, and the click does what is shown. */
  public static void aStackItsRecipeRefusesComesBackOff(GameTestHelper helper) {
    Board setup = board(helper);
    // A hamburger with a renamed tomato.
    ItemStack prize = new ItemStack(fd("tomato"));
    // A custom name changes the tomato's components, so a recipe that compares components may
    // reject it.
    prize.set(DataComponents.CUSTOM_NAME, Component.literal("Prize tomato"));
    for (ItemStack layer :
        List.of(
            new ItemStack(Items.BREAD),
            new ItemStack(fd("beef_patty")),
            new ItemStack(fd("cabbage_leaf")),
            prize,
            new ItemStack(fd("onion")))) {
      setup.carry(layer);
      setup.place();
    }
    // A snapshot of the layers: later actions change the state, while the check below needs the
    // count from before the click.
    List<ItemStack> layers = List.copyOf(BoardLogic.layers(setup.station.state()));
    if (layers.isEmpty()) {
      // The recipe took the renamed tomato.
      helper.assertTrue(
          setup.onBoard().is(fd("hamburger")), "the recipe took the renamed tomato: the burger is made");
      helper.succeed();
      return;
    }
    // `makes` asks the recipes directly; `shown` reads the dish id the logic wrote to the state
    // data, and an empty string means no dish is shown ready.
    boolean makes = Assembling.dishOf(layers, helper.getLevel()).isPresent();
    boolean shown = !setup.station.state().data().getString("dish").isEmpty();
    helper.assertTrue(makes == shown, "a dish is shown ready exactly when its recipe makes it");
    // The click follows what is shown: `assemble` must then clear every layer, and `take` must
    // remove exactly one.
    setup.act(shown ? "assemble" : "take", new CompoundTag());
    helper.assertTrue(
        shown ? setup.layers() == 0 : setup.layers() == layers.size() - 1, "the click does what the cook sees");
    helper.succeed();
  }

  /** A chop that cuts nothing is answered with a refusal. */
  public static void anIgnoredChopIsAnswered(GameTestHelper helper) {
    Board setup = board(helper);
    setup.carry(new ItemStack(fd("ham"), 2));
    setup.place();
    // The second mark before the first.
    setup.station.effects.clear();
    // Mark 1 before mark 0 is out of order and must record a refusal.
    setup.chop(1);
    helper.assertTrue(setup.station.effects.contains(CuttingBoardStation.EFFECT_REFUSED),
        "the second mark before the first: refused");
    // Two chops in one tick: the second is refused.
    setup.station.effects.clear();
    // Both chops fall in the same tick; the second must be refused, and the hams stay uncut since
    // two marks are needed.
    setup.chop(0);
    setup.chop(1);
    helper.assertTrue(setup.station.effects.contains(CuttingBoardStation.EFFECT_REFUSED),
        "two chops in one tick: the second refused");
    helper.assertTrue(setup.onBoard().getCount() == 2, "and nothing was cut");
    helper.succeed();
  }

  /** The marks stay while another cook uses the board, and start over when the last one leaves. */
  public static void anotherCookKeepsTheMarks(GameTestHelper helper) {
    Board setup = board(helper);
    Player other = helper.makeMockPlayer(GameType.CREATIVE);
    // The mock player is in the station's users list; the cook is not. `onClose` decides whether
    // anyone is still using the board from that list, which the test edits by hand.
    setup.station.users.add(other);
    setup.carry(new ItemStack(fd("ham"), 2));
    setup.place();
    setup.chop(0);
    // One cook leaves while the other still uses the board.
    setup.logic.onClose(setup.station, setup.cook);
    // Mark 0 was cut; with another user still present, the `marks` entry in the state data stays
    // at 1.
    helper.assertTrue(setup.station.state().data().getInt("marks") == 1, "the first mark stays cut for the other cook");
    // The last cook leaves.
    setup.station.users.clear();
    setup.logic.onClose(setup.station, other);
    helper.assertTrue(
        setup.station.state().data().getInt("marks") == 0, "and starts over when the board is left");
    helper.succeed();
  }

  public static void noKnifeNoCut(GameTestHelper helper) {
    Board setup = board(helper);
    // A knife sits in slot 5, but the carried stick below is what the chop uses.
    setup.cook.getInventory().setItem(5, new ItemStack(fd("iron_knife")));
    setup.carry(new ItemStack(fd("cabbage")));
    setup.place();
    // A non-empty hand keeps `chop` from swapping in the knife.
    setup.carry(new ItemStack(Items.STICK)); // not a knife
    setup.chop(0);
    // The hand is emptied so nothing carried affects the check or the `take` below.
    setup.carry(ItemStack.EMPTY);
    helper.assertTrue(
        setup.onBoard().is(fd("cabbage")),
        "a knife in the inventory does not cut: it must be in the hand");
    // And it can be taken back.
    setup.act("take", new CompoundTag());
    helper.assertTrue(setup.onBoard().isEmpty(), "and can be taken back");
    helper.assertTrue(
        setup.cook.getInventory().countItem(fd("cabbage")) == 1, "into the inventory");
    helper.succeed();
  }

  /** The marks follow what the food is cut into. */
  public static void marksFollowWhatTheFoodFallsInto(GameTestHelper helper) {
    Level level = helper.getLevel();
    // Mark counts follow the number of pieces: beef into two needs one cut, while a cod's two
    // slices and bones need two.
    helper.assertTrue(
        Cutting.plan(level, new ItemStack(Items.BEEF)).marks() == 1, "beef into two: one cut");
    helper.assertTrue(
        Cutting.plan(level, new ItemStack(Items.COD)).marks() == 2, "a cod into two slices and its bones: two");
    // A plan also carries a style; a kelp roll is cut straight and a pie in wedges through its
    // middle.
    Cutting.Plan roll = Cutting.plan(level, new ItemStack(fd("kelp_roll")));
    helper.assertTrue(
        roll.marks() == 2 && roll.style() == Cutting.Style.STRAIGHT, "a kelp roll into three even slices");
    Cutting.Plan pie = Cutting.plan(level, new ItemStack(fd("apple_pie")));
    helper.assertTrue(
        pie.marks() == 2 && pie.style() == Cutting.Style.WEDGES, "a pie into four wedges: two cuts through its middle");
    // Three marks at most, even for a cake that falls into seven pieces.
    helper.assertTrue(
        Cutting.plan(level, new ItemStack(Items.CAKE)).marks() == 3, "a cake into seven: three cuts at most");
    helper.assertTrue(
        Cutting.plan(level, new ItemStack(fd("wheat_dough"))).style() == Cutting.Style.STRIPS,
        "dough into strips");
    // A kelp roll's marks lie at a third and two thirds, straight across.
    Board setup = board(helper);
    setup.carry(new ItemStack(fd("kelp_roll")));
    setup.place();
    float[] spots = setup.logic.spots();
    float[] angles = setup.logic.angles();
    // An even three-way split puts marks at one third and two thirds; a tolerance of 1e-4 allows
    // for float rounding.
    helper.assertTrue(
        Math.abs(spots[0] - 1 / 3F) < 1e-4F && Math.abs(spots[1] - 2 / 3F) < 1e-4F,
        "even slices");
    helper.assertTrue(angles[0] == 0F && angles[1] == 0F, "square across");
    setup.chop(0);
    helper.runAfterDelay(
        4,
        () -> {
          // After the second mark, one kelp roll gives three slices to the cook.
          setup.chop(1);
          helper.assertTrue(
              setup.cook.getInventory().countItem(fd("kelp_roll_slice")) == 3, "the second cut makes the slices");
          helper.succeed();
        });
  }

  /**
   * Implements `StationContext` for the tests. It keeps its own state, lets tests add and remove
   * users, and records effect ids in a list instead of sending them, so tests can inspect them.
   */
  private static final class Station implements StationContext {
    private final Level level;
    private final BlockPos pos;
    /**
     * Every station starts with an empty state of the cutting board's schema; a new station at the
     * same position sees nothing until a `BoardLogic` fills it.
     */
    private final StationState state = new StationState(CuttingBoardStation.SCHEMA);
    /**
     * Mutable and exposed: tests add or clear users directly to model who still has the board
     * open.
     */
    private final List<Player> users = new ArrayList<>();
    /**
     * Only effect ids are kept, in the order they occur; node and data are dropped, and tests
     * clear the list to check a single step.
     */
    private final List<ResourceLocation> effects = new ArrayList<>();

    Station(Level level, BlockPos pos) {
      this.level = level;
      this.pos = pos;
    }

    @Override
    public StationType type() {
      return CuttingBoardStation.TYPE;
    }

    @Override
    public Level level() {
      return level;
    }

    @Override
    public BlockPos pos() {
      return pos;
    }

    /**
     * Read from the level on each call, so it reflects the block as it currently is.
     */
    public BlockState blockState() {
      return level.getBlockState(pos);
    }

    /**
     * Always north: every test board faces the same way.
     */
    public Direction facing() {
      return Direction.NORTH;
    }

    @Override
    public StationState state() {
      return state;
    }

    @Override
    public Collection<? extends Player> users() {
      return users;
    }

    @Override
    public void effect(ResourceLocation effect, String node, CompoundTag data) {
      effects.add(effect);
    }
  }

  /**
   * Barbeque's Delight's wraps and sandwiches are dishes of the board, and a kebab wrap keeps the
   * seasoning of its skewer.
   */
  public static void kebabsKeepTheSeasoningOfTheirSkewers(GameTestHelper helper) {
    Item wrap =
        BuiltInRegistries.ITEM.get(ResourceLocation.parse("barbequesdelight:kebab_wrap"));
    Item skewer =
        BuiltInRegistries.ITEM.get(ResourceLocation.parse("barbequesdelight:grilled_beef_skewer"));
    // The component registry has no default entry, so an unknown id gives null here, while the
    // item lookups above give air.
    DataComponentType<?> seasoning =
        BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse("barbequesdelight:seasoning"));
    if (wrap == Items.AIR || skewer == Items.AIR || seasoning == null) {
      helper.succeed();
      return;
    }
    // Each of the three dishes must exist as a board assembly under the `barbequesdelight`
    // namespace.
    for (String dish : List.of("kebab_wrap", "kebab_sandwich", "bibimbap")) {
      ResourceLocation id = ResourceLocation.parse("barbequesdelight:" + dish);
      helper.assertTrue(
          AssemblyRecipes.all().stream().anyMatch(candidate -> candidate.id().equals(id)),
          dish + " is a dish of the board");
    }

    DynamicOps<JsonElement> ops =
        helper.getLevel().registryAccess().createSerializationContext(JsonOps.INSTANCE);
    ItemStack skewed = new ItemStack(skewer);
    // The seasoning name is tried in upper case and then in lower case; either one parsing sets it
    // on the skewer.
    helper.assertTrue(
        season(skewed, seasoning, ops, "CHILI") || season(skewed, seasoning, ops, "chili"),
        "the skewer takes chili");
    Board setup = board(helper);
    // Bread, the seasoned skewer and a cabbage must make the wrap.
    lay(setup, List.of(new ItemStack(Items.BREAD), skewed, new ItemStack(fd("cabbage"))));
    helper.assertTrue(
        setup.onBoard().is(wrap),
        "a kebab wrap, got " + setup.onBoard() + " and layers " + BoardLogic.layers(setup.station.state()));
    // The wrap is encoded to JSON; it must carry the skewer's id and its seasoning, compared
    // case-insensitively through a root-locale lower-casing.
    String saved =
        ItemStack.CODEC.encodeStart(ops, setup.onBoard()).getOrThrow().toString();
    helper.assertTrue(
        saved.contains("grilled_beef_skewer") && saved.toLowerCase(Locale.ROOT).contains("chili"),
        "with its skewer's chili, got " + saved);
    helper.succeed();
  }

  /** Sets the seasoning of that name on the stack; false if the name cannot be read. */
  private static <T> boolean season(
      ItemStack stack, DataComponentType<T> type, DynamicOps<JsonElement> ops, String name) {
    // Empty when the name does not parse, which leaves the stack unchanged.
    Optional<T> value;
    try {
      // `codecOrThrow` throws for a component type without a codec, and `result()` is empty for a
      // name the codec rejects. Both cases return false.
      value = type.codecOrThrow().parse(ops, new JsonPrimitive(name)).result();
    } catch (RuntimeException unknown) {
      return false;
    }
    // The component is set only when parsing succeeded.
    value.ifPresent(read -> stack.set(type, read));
    return value.isPresent();
  }

  /**
   * Chopper's Delight's boards open as the station and cut like Farmer's Delight's; the oak board
   * is drawn by its block, the decorated board by its renderer.
   */
  public static void choppersDelightsBoardsAreStations(GameTestHelper helper) {
    // The oak board's id decides whether the optional boards exist at all; when it gives air the
    // test passes.
    Block oak = BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse("choppersdelight:oak_cutting_board"));
    if (oak == Blocks.AIR) {
      helper.succeed();
      return;
    }
    Block decorated =
        BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse("choppersdelight:decorated_cutting_board"));

    // `matches` on each block's default state decides whether the station opens on it.
    helper.assertTrue(CuttingBoardStation.TYPE.matches(oak.defaultBlockState()), "the oak board opens as the station");
    helper.assertTrue(
        CuttingBoardStation.TYPE.matches(decorated.defaultBlockState()),
        "the decorated board opens as the station");

    // Both boards are set up and chopped at once, at different positions, and checked together
    // after four ticks.
    ChoppersCut oakCut = cutAtChoppersBoard(helper, oak, new BlockPos(1, 1, 1));
    ChoppersCut decoratedCut = cutAtChoppersBoard(helper, decorated, new BlockPos(3, 1, 1));

    // The oak board is drawn by its block; the decorated board by its renderer.
    helper.assertFalse(oakCut.board().handson$rendersBoard(), "the oak board's block draws it");
    helper.assertTrue(decoratedCut.board().handson$rendersBoard(), "the decorated board's renderer draws it");

    helper.runAfterDelay(
        4,
        () -> {
          for (ChoppersCut cut : List.of(oakCut, decoratedCut)) {
            KitchenBoard board = cut.board();
            // An empty stored stack and four leaves show the single chop halved both cabbages.
            helper.assertTrue(
                board.handson$stored().isEmpty()
                    && cut.cook().getInventory().countItem(fd("cabbage_leaf")) == 4,
                "one cut halves both, the leaves go to the cook");
            // Layers are saved with the board.
            board.handson$layers().set(0, new ItemStack(Items.BREAD));
            CompoundTag saved = board.handson$blockEntity().saveWithoutMetadata(helper.getLevel().registryAccess());
            helper.assertTrue(
                saved.contains("handson_delight:layers"), "a dish being put together is saved with the board");
            board.handson$layers().clear();
          }
          helper.succeed();
        });
  }

  /**
   * Pairs a chopped board with its cook so the delayed check can read both.
   */
  private record ChoppersCut(KitchenBoard board, Player cook) {}

  /**
   * Places the block, builds a station and logic around it, lays two cabbages and sends one chop.
   * The result is checked later by the caller, not here.
   */
  private static ChoppersCut cutAtChoppersBoard(GameTestHelper helper, Block block, BlockPos at) {
    helper.setBlock(at, block);
    Station station = new Station(helper.getLevel(), helper.absolutePos(at));
    BoardLogic logic = new BoardLogic(station);
    // `KitchenBoard.of` adapts the block entity; a null result fails the assertion below.
    KitchenBoard board =
        KitchenBoard.of(helper.getLevel().getBlockEntity(station.pos()));
    helper.assertTrue(board != null, "its block entity is a kitchen board");

    ServerPlayer cook = TestPlayers.serverPlayer(helper, "cook");
    // The carried stack is set directly, as `Board.carry` would.
    cook.inventoryMenu.setCarried(new ItemStack(fd("cabbage"), 2));
    logic.onCustomAction(station, cook, "place", new CompoundTag());
    helper.assertTrue(board.handson$stored().is(fd("cabbage")) && board.handson$stored().getCount() == 2,
        "both cabbages lie there");

    // The knife goes into slot 7 so the empty hand cuts with it from the inventory.
    cook.getInventory().setItem(7, new ItemStack(fd("iron_knife")));
    CompoundTag chop = new CompoundTag();
    chop.putInt("mark", 0);
    chop.putFloat("at", 10F);
    logic.onCustomAction(station, cook, "chop", chop);
    return new ChoppersCut(board, cook);
  }
}
