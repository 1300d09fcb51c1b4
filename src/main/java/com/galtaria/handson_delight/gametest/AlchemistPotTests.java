/*
 * Game tests for the Alchemist's Pot station. Each test builds the pot through the pot helper,
 * which succeeds the test at once and returns null when farmers_spell is not loaded, so every test
 * must return early on null. The Setup record holds a test station, the PotLogic driving it, and
 * two views of one block entity: KitchenPot for slots, heat and recipes, and ScrollPot for the
 * hung scroll. Tests send custom actions such as "stir", "hang" and "fill" through the logic, then
 * check the result through the views. Timed checks are queued with runAfterDelay, and they must
 * fall after the last scheduled stir.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.CookingPotStation;
import com.galtaria.handson_delight.station.KitchenPot;
import com.galtaria.handson_delight.station.PotLogic;
import com.galtaria.handson_delight.station.ScrollPot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/**
 * The Alchemist's Pot is a pot with a scroll hung over it: its own recipes and Farmer's Delight's.
 * The scroll is the new rule.
 */
public final class AlchemistPotTests {

  /**
   * Only static tests live here, so the class cannot be instantiated.
   */
  private AlchemistPotTests() {
  }

  /** {@code pot} is the pot seen as a kitchen; {@code scrolls} is the thing it adds. */
  private record Setup(PotTests.TestStation station, PotLogic logic, KitchenPot pot, ScrollPot scrolls) {}

  /**
   * Resolves an item in the farmers_spell namespace by path; it is only reached after pot has
   * confirmed that mod is loaded.
   */
  private static net.minecraft.world.item.Item fs(String path) {
    return BuiltInRegistries.ITEM.get(ResourceLocation.tryParse("farmers_spell:" + path));
  }

  /**
   * Sets the heat block at relative (1,1,1) and the pot on top of it at (1,2,1), so the heat block
   * decides whether the pot starts heated.
   */
  private static Setup pot(GameTestHelper helper, Block heat) {
    if (!Platform.INSTANCE.isLoaded("farmers_spell")) {
      helper.succeed();
      return null;
    }
    BlockPos under = new BlockPos(1, 1, 1);
    helper.setBlock(under, heat);
    helper.setBlock(under.above(), FarmersDelightContent.ALCHEMIST_POT.get());
    // setBlock takes the test-relative position, while the station and block entity lookups need
    // the world position.
    BlockPos pos = helper.absolutePos(under.above());
    var station = new PotTests.TestStation(helper.getLevel(), pos, CookingPotStation.ALCHEMIST_TYPE);
    var pot = KitchenPot.of(helper.getLevel().getBlockEntity(pos));
    var scrolls = ScrollPot.of(helper.getLevel().getBlockEntity(pos));
    // Both views come from the same block entity; if either is missing, the assertion fails the
    // test before Setup is built.
    helper.assertTrue(pot != null && scrolls != null, "the alchemist pot is a kitchen pot with a scroll");
    return new Setup(station, new PotLogic(station), pot, scrolls);
  }

  /** A scroll of the given school, or an empty stack if there is none. */
  private static ItemStack scroll(Setup setup, ResourceLocation school) {
    // The first stack of the school is copied, so hanging it or handing it to a player leaves the
    // listed stack untouched.
    List<ItemStack> scrolls = setup.scrolls.handson$scrollsOf(school);
    return scrolls.isEmpty() ? ItemStack.EMPTY : scrolls.get(0).copy();
  }

  /**
   * Queues one "stir" every 20 ticks from tick 0 up to, but not including, ticks; 200 gives ten
   * stirs at 0, 20, … 180, all by one shared mock player.
   */
  private static void stir(GameTestHelper helper, Setup setup, int ticks) {
    Player player = helper.makeMockPlayer(GameType.CREATIVE);
    for (int tick = 0; tick < ticks; tick += 20)
      helper.runAfterDelay(tick, () -> setup.logic.onCustomAction(setup.station, player, "stir", new CompoundTag()));
  }

  // ---------- it is a pot, with its scroll on top

  /** The pot the station is, the heat it shares, its own recipes before the rest. */
  public static void theAlchemistPotIsAPotStation(GameTestHelper helper) {
    // A campfire underneath is what makes handson$isHeated true in the first assertion.
    Setup setup = pot(helper, Blocks.CAMPFIRE);
    if (setup == null) {
      return;
    }
    helper.assertTrue(CookingPotStation.ALCHEMIST_TYPE.matches(helper.getLevel().getBlockState(setup.station.pos())),
        "it opens as a station");
    helper.assertTrue(setup.pot.handson$slots() == 6 && setup.pot.handson$isHeated(),
        "six ingredients, heated by the campfire");

    // The shell's slots are the pot's slots: the station speaks the pot's language.
    setup.station.state().setItem(SlotRef.of("ingredients", 5), new ItemStack(Items.CARROT, 2));
    // The item is written through the station's "ingredients" slot 5 and read back from pot slot
    // 5, which proves both address the same storage.
    helper.assertTrue(setup.pot.handson$getItem(5).is(Items.CARROT), "the station's slots are the pot's own");

    // Its recipes, then Farmer's Delight's: the cook reads one book and both are in it.
    List<CookingPotRecipe> recipes = setup.pot.handson$recipes(helper.getLevel()).stream().map(RecipeHolder::value).toList();
    // The order matters: the first recipe must be the pot's own, and at least one later recipe
    // must not be.
    helper.assertTrue(!recipes.isEmpty() && setup.scrolls.handson$isOwnRecipe(recipes.get(0))
        && recipes.stream().anyMatch(recipe -> !setup.scrolls.handson$isOwnRecipe(recipe)),
        "its own recipes, then Farmer's Delight's");
    // An icy egg is not Farmer's Delight's to cook.
    helper.assertTrue(setup.pot.handson$findRecipe(helper.getLevel(), List.of(new ItemStack(fs("icy_egg"))))
        .filter(r -> r.value().getResultItem(helper.getLevel().registryAccess()).is(fs("fired_ice_egg"))).isPresent(),
        "an icy egg fires");
    // The stock pot's own food cooks too.
    ItemStack tomatoes = new ItemStack(BuiltInRegistries.ITEM.get(FarmersDelightContent.id("tomato")));
    // Two tomatoes must still match a Farmer's Delight recipe, so adding the pot's own recipes has
    // not hidden the stock ones.
    helper.assertTrue(setup.pot.handson$findRecipe(helper.getLevel(), List.of(tomatoes.copy(), tomatoes.copy())).isPresent(),
        "Farmer's Delight's tomato sauce cooks there too");
    helper.succeed();
  }

  /** The scroll has its own slot, only a scroll goes there, and hanging another swaps them. */
  public static void aScrollHangsOverThePot(GameTestHelper helper) {
    Setup setup = pot(helper, Blocks.CAMPFIRE);
    if (setup == null) {
      return;
    }
    // scroll returns an empty stack when no scroll of that school exists, which the next assertion
    // rules out.
    ItemStack ice = scroll(setup, ScrollPot.ICE);
    ItemStack holy = scroll(setup, ScrollPot.HOLY);
    helper.assertTrue(!ice.isEmpty() && !holy.isEmpty(), "Iron's Spells has ice and holy scrolls");
    Player player = helper.makeMockPlayer(GameType.CREATIVE);

    // A scroll is not food.
    helper.assertFalse(setup.logic.mayPlace(setup.station, player, SlotRef.of("ingredients", 0), ice),
        "a scroll does not go in with the food");
    // The scroll slot accepts the ice scroll, but the plain paper checked next is refused.
    helper.assertTrue(setup.logic.mayPlace(setup.station, player, CookingPotStation.SCROLL_SLOT, ice),
        "it hangs in its own place");
    helper.assertFalse(setup.logic.mayPlace(setup.station, player, CookingPotStation.SCROLL_SLOT, new ItemStack(Items.PAPER)),
        "nothing else hangs there");

    // Hanging takes what is held.
    player.inventoryMenu.setCarried(ice.copy());
    // "hang" takes the scroll from the inventory menu's carried stack, so the cursor must hold it
    // before the action.
    setup.logic.onCustomAction(setup.station, player, "hang", new CompoundTag());
    helper.assertTrue(ScrollPot.ICE.equals(setup.scrolls.handson$school()) && player.inventoryMenu.getCarried().isEmpty(),
        "the ice scroll hangs, the cursor is empty");

    // Hanging again puts the old scroll back on the cursor.
    player.inventoryMenu.setCarried(holy.copy());
    // With ice already hung, hanging holy swaps them, and the ice scroll comes back as the carried
    // stack.
    setup.logic.onCustomAction(setup.station, player, "hang", new CompoundTag());
    helper.assertTrue(ScrollPot.HOLY.equals(setup.scrolls.handson$school()), "the holy scroll hangs instead");
    helper.assertTrue(ScrollPot.ICE.equals(setup.scrolls.handson$schoolOf(player.inventoryMenu.getCarried())),
        "and the ice scroll is back on the cursor");
    helper.succeed();
  }

  // ---------- the scroll decides what may cook

  /** The wsip butter waits for a holy scroll and cooks once it hangs. */
  public static void aSchoolRecipeWaitsForItsScroll(GameTestHelper helper) {
    Setup setup = pot(helper, Blocks.CAMPFIRE);
    if (setup == null) {
      return;
    }
    // The three wsip butter ingredients; they go through findRecipe as a list before they are ever
    // put into slots.
    List<ItemStack> food = List.of(new ItemStack(Items.GOLD_NUGGET), new ItemStack(fs("amethyst_beetroot_seeds")),
        new ItemStack(Items.MILK_BUCKET));

    // Without the holy scroll nothing cooks, and the pot says why.
    helper.assertTrue(setup.pot.handson$findRecipe(helper.getLevel(), food).isEmpty(), "nothing cooks without the holy scroll");
    // handson$waiting finds a recipe the food would match but whose scroll is not hung;
    // handson$schoolFor names the school it needs, which must be holy.
    helper.assertTrue(setup.scrolls.handson$waiting(helper.getLevel(), food)
        .map(waiting -> setup.scrolls.handson$schoolFor(waiting.value())).filter(ScrollPot.HOLY::equals).isPresent(),
        "it waits for a holy scroll");

    // The food goes into slots 0 to 2 first, so the stirring has something to cook once the holy
    // scroll hangs.
    for (int i = 0; i < food.size(); i++)
      setup.pot.handson$setItem(i, food.get(i).copy());
    setup.scrolls.handson$setScroll(scroll(setup, ScrollPot.HOLY));
    helper.assertTrue(setup.pot.handson$findRecipe(helper.getLevel(), food).isPresent(), "with it, it cooks");

    // The ten stirs run at ticks 0 to 180, and the check at 200 comes after the last of them.
    stir(helper, setup, 200);
    helper.runAfterDelay(200, () -> {
      // Slot 8 is where the served result is read; one batch must give four butters.
      ItemStack served = setup.pot.handson$getItem(8);
      helper.assertTrue(served.is(fs("wsip_butter")) && served.getCount() == 4, "four wsip butters, got " + served);
      // Cooking does not consume the hung scroll.
      helper.assertTrue(!setup.scrolls.handson$scroll().isEmpty(), "the scroll is never used up");
      helper.succeed();
    });
  }

  /** A fire scroll heats a pot that stands on stone. */
  public static void aFireScrollHeatsThePot(GameTestHelper helper) {
    // Stone gives no heat, so any heat seen next can only come from the fire scroll.
    Setup setup = pot(helper, Blocks.STONE);
    if (setup == null) {
      return;
    }
    helper.assertFalse(setup.pot.handson$isHeated(), "cold on stone");
    setup.scrolls.handson$setScroll(scroll(setup, ScrollPot.FIRE));
    helper.assertTrue(setup.pot.handson$isHeated(), "hot under a fire scroll");
    helper.succeed();
  }

  /** Filling a dish hangs the scroll it needs from the inventory. */
  public static void theBookHangsTheScrollADishNeeds(GameTestHelper helper) {
    Setup setup = pot(helper, Blocks.CAMPFIRE);
    if (setup == null) {
      return;
    }
    Player player = helper.makeMockPlayer(GameType.CREATIVE);
    // Ice is hung first, so the fill has to swap it for the holy scroll held in the inventory.
    setup.scrolls.handson$setScroll(scroll(setup, ScrollPot.ICE));
    player.getInventory().add(new ItemStack(Items.GOLD_NUGGET));
    player.getInventory().add(new ItemStack(fs("amethyst_beetroot_seeds")));
    player.getInventory().add(new ItemStack(Items.MILK_BUCKET));
    player.getInventory().add(scroll(setup, ScrollPot.HOLY));

    // The waiting recipe supplies the dish id that the "fill" action reads from its "dish" key.
    RecipeHolder<CookingPotRecipe> recipe = setup.scrolls.handson$waiting(helper.getLevel(),
        List.of(new ItemStack(Items.GOLD_NUGGET), new ItemStack(fs("amethyst_beetroot_seeds")), new ItemStack(Items.MILK_BUCKET))).orElse(null);
    helper.assertTrue(recipe != null, "wsip butter waits for its scroll");
    CompoundTag fill = new CompoundTag();
    fill.putString("dish", recipe.id().toString());
    setup.logic.onCustomAction(setup.station, player, "fill", fill);
    helper.assertTrue(ScrollPot.HOLY.equals(setup.scrolls.handson$school()), "the holy scroll hangs");
    // The displaced ice scroll goes into the player's inventory rather than being lost.
    helper.assertTrue(player.getInventory().items.stream().anyMatch(stack -> ScrollPot.ICE.equals(setup.scrolls.handson$schoolOf(stack))),
        "the ice scroll is in the inventory");
    // Slots 0 to 2 now hold the food moved in from the inventory, and with holy hung it matches a
    // recipe.
    helper.assertTrue(setup.pot.handson$findRecipe(helper.getLevel(),
        List.of(setup.pot.handson$getItem(0), setup.pot.handson$getItem(1), setup.pot.handson$getItem(2))).isPresent(),
        "and the food in the pot cooks now");
    helper.succeed();
  }

  // ---------- and it cooks from a hopper

  public static void aHopperFedAlchemistPotCooksByItself(GameTestHelper helper) {
    Setup setup = pot(helper, Blocks.CAMPFIRE);
    if (setup == null) {
      return;
    }
    // The hopper sits directly above the pot at (1,2,1), so its default downward output feeds the
    // pot.
    BlockPos above = new BlockPos(1, 3, 1);
    helper.setBlock(above, Blocks.HOPPER);
    net.minecraft.world.level.block.entity.HopperBlockEntity hopper =
        (net.minecraft.world.level.block.entity.HopperBlockEntity) helper
            .getBlockEntity(above);
    // One icy egg is all the hopper carries; the fired-egg recipe needs nothing more.
    hopper.setItem(0, new ItemStack(fs("icy_egg"), 1));
    // Nobody stirs: the hopper feeds the egg and the pot fires it by itself.
    helper.runAfterDelay(260, () -> {
      // After 260 ticks the fired egg may be in the pot's meal or already served into slot 8, so
      // either one passes.
      helper.assertTrue(setup.pot.handson$meal().is(fs("fired_ice_egg"))
          || setup.pot.handson$getItem(8).is(fs("fired_ice_egg")),
          "the egg fired with nobody stirring, got " + setup.pot.handson$getItem(8));
      helper.succeed();
    });
  }
}
