/*
 * Game tests for the Barbeque's Delight basin station. The basin helper places the basin at
 * relative (1,2,1); when barbequesdelight is not loaded, it succeeds the test and returns null, so
 * each test returns early. cook registers a survival mock player as a station user and calls
 * onOpen, and this must happen before any action. act builds the tag a panel would send, and tests
 * then compare basin slot 0 (food), slot 1 (side) and inventory counts against recipe amounts.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.BasinLogic;
import com.galtaria.handson_delight.station.BasinStation;
import com.galtaria.handson_delight.station.KitchenBasin;

import java.util.List;
import java.util.function.Supplier;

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

/**
 * The basin's hands and its reading: slots, sticks, and recipes over real stacks. The recipes come
 * from the book itself, which is also the check that the book still has the shape the basin expects.
 */
public final class BasinTests {

  /**
   * Only static tests live here, so the class cannot be instantiated.
   */
  private BasinTests() {
  }

  /** An item of Barbeque's Delight. */
  private static net.minecraft.world.item.Item barbeque(String path) {
    return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("barbequesdelight", path));
  }

  /**
   * Setup keeps the world position beside the station, the logic and the basin view.
   */
  private record Setup(PotTests.TestStation station, BasinLogic logic, KitchenBasin basin, BlockPos pos) {}

  private static Setup basin(GameTestHelper helper) {
    if (!Platform.INSTANCE.isLoaded("barbequesdelight")) {
      helper.succeed();
      return null;
    }
    BlockPos at = new BlockPos(1, 2, 1);
    helper.setBlock(at, BasinStation.BASIN.get().defaultBlockState());
    BlockPos pos = helper.absolutePos(at);
    var station = new PotTests.TestStation(helper.getLevel(), pos, BasinStation.TYPE);
    var basin = KitchenBasin.of(helper.getLevel().getBlockEntity(pos));
    // A block entity that is not a kitchen basin fails the test here.
    helper.assertTrue(basin != null, "the basin is a kitchen basin");
    return new Setup(station, new BasinLogic(station), basin, pos);
  }

  /**
   * The player is added to the station's users before onOpen, so the logic knows it as a user of
   * the station when actions arrive.
   */
  private static Player cook(Setup setup, GameTestHelper helper) {
    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
    setup.station.users.add(player);
    setup.logic.onOpen(setup.station, player);
    return player;
  }

  /** One action, with the data the panel would send; negative places are left out. */
  private static void act(Setup setup, Player player, String action, int place, int from, boolean all) {
    CompoundTag data = new CompoundTag();
    // A negative place or from is left out of the tag entirely, not sent as -1.
    if (place >= 0) {
      data.putInt("place", place);
    }
    if (from >= 0) {
      data.putInt("from", from);
    }
    data.putBoolean("all", all);
    setup.logic.onCustomAction(setup.station, player, action, data);
  }

  // ---------- the book, read by the basin

  public static void theBasinReadsItsRecipes(GameTestHelper helper) {
    Setup setup = basin(helper);
    if (setup == null) {
      return;
    }
    // The recipes are read from the level's recipe book; fewer than ten means the book has lost
    // recipes the basin expects.
    List<KitchenBasin.Skewering> recipes = KitchenBasin.recipes(helper.getLevel());
    helper.assertTrue(recipes.size() >= 10, "ten skewering recipes, got " + recipes.size());

    KitchenBasin.Skewering beef = recipes.stream()
        .filter(it -> it.result().is(barbeque("raw_beef_skewer"))).findFirst().orElse(null);
    // The beef skewer recipe must accept a stick as its tool and take two food and two side items
    // per skewer.
    helper.assertTrue(beef != null && beef.tool().test(new ItemStack(Items.STICK))
            && beef.foodCount() == 2 && beef.sideCount() == 2,
        "a beef skewer is a stick, two beef and two of a side, got " + beef);
    helper.succeed();
  }

  // ---------- the hands

  /**
   * Put food and a side into the two compartments, and the sticks skewer both: a plain click for one
   * skewer, shift for every skewer there is food for.
   */
  public static void aStickSkewersTheFoodOfOneCompartmentWithTheSideOfTheOther(GameTestHelper helper) {
    Setup setup = basin(helper);
    if (setup == null) {
      return;
    }
    Player player = cook(setup, helper);
    // Inventory: five beef in slot 0, four cabbage in slot 1, three sticks in slot 2.
    player.getInventory().setItem(0, new ItemStack(Items.BEEF, 5));
    player.getInventory().setItem(1, new ItemStack(CABBAGE.get(), 4));
    player.getInventory().setItem(2, new ItemStack(Items.STICK, 3));

    // With all set, the whole stack from slot 0 moves; without it, only one item moves from slot
    // 1.
    act(setup, player, "put", -1, 0, true);   // five beef into the food compartment
    act(setup, player, "put", -1, 1, false);  // one cabbage into the side
    helper.assertTrue(setup.basin.getItem(0).is(Items.BEEF) && setup.basin.getItem(0).getCount() == 5,
        "all the beef went into one");
    helper.assertTrue(setup.basin.getItem(1).getCount() == 1 && player.getInventory().getItem(1).getCount() == 3,
        "one cabbage went into the other");

    // A plain click makes one skewer, and one cabbage is not enough for it.
    act(setup, player, "skewer", -1, -1, false);
    // A skewer needs two side items and only one cabbage is in, so nothing is made.
    helper.assertTrue(player.getInventory().countItem(barbeque("raw_beef_skewer")) == 0, "one cabbage is not enough");
    // Puts the remaining three cabbage into place 1, leaving four in the side compartment.
    act(setup, player, "put", 1, 1, true);    // the rest of the stack of cabbage
    act(setup, player, "skewer", -1, -1, false);
    helper.assertTrue(player.getInventory().countItem(barbeque("raw_beef_skewer")) == 1, "one skewer made");
    // One skewer costs 2 beef, 2 cabbage and 1 stick: 5-2=3 beef, 4-2=2 cabbage, 3-1=2 sticks.
    helper.assertTrue(setup.basin.getItem(0).getCount() == 3 && setup.basin.getItem(1).getCount() == 2
        && player.getInventory().countItem(Items.STICK) == 2,
        "of two beef, two cabbage and a stick");

    // Shift makes every skewer there is food for: one more.
    act(setup, player, "skewer", -1, -1, true);
    // Three beef and two cabbage cover only one more two-and-two skewer, so shift makes one, for a
    // total of two.
    helper.assertTrue(player.getInventory().countItem(barbeque("raw_beef_skewer")) == 2,
        "shift made the one more there was for");
    helper.succeed();
  }

  // ---------- the book, used

  /** Fill reads the dish, takes what one skewer needs from the inventory, and skewers it. */
  public static void aRecipeFromTheBookFillsAndSkewers(GameTestHelper helper) {
    Setup setup = basin(helper);
    if (setup == null) {
      return;
    }
    Player player = cook(setup, helper);
    // Four beef and four cabbage are enough for two skewers, but the single stick allows only one.
    player.getInventory().setItem(0, new ItemStack(Items.BEEF, 4));
    player.getInventory().setItem(1, new ItemStack(CABBAGE.get(), 4));
    player.getInventory().setItem(2, new ItemStack(Items.STICK, 1));

    KitchenBasin.Skewering beef = KitchenBasin.recipes(helper.getLevel()).stream()
        .filter(it -> it.result().is(barbeque("raw_beef_skewer"))).findFirst().orElseThrow();
    CompoundTag data = new CompoundTag();
    data.putString("dish", beef.id().toString());
    // "fill" moves one skewer's worth of ingredients out of the inventory and skewers them
    // straight away.
    setup.logic.onCustomAction(setup.station, player, "fill", data);
    // Skewering is instant: the skewer is there right after the fill.
    helper.assertTrue(player.getInventory().countItem(barbeque("raw_beef_skewer")) == 1,
        "the book made a skewer, basin " + setup.basin.getItem(0) + " " + setup.basin.getItem(1)
            + " inv " + player.getInventory().items.stream().filter(it -> !it.isEmpty()).toList());
    // Exactly 2 beef and 2 cabbage were taken, so 4-2=2 of each remain.
    helper.assertTrue(player.getInventory().countItem(Items.BEEF) == 2
        && player.getInventory().countItem(CABBAGE.get()) == 2, "of just what one takes");
    helper.succeed();
  }

  /**
   * The lambda looks up the Farmer's Delight cabbage each time get is called, not when the class
   * loads.
   */
  private static final Supplier<Item> CABBAGE =
      () -> BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("farmersdelight", "cabbage"));
}
