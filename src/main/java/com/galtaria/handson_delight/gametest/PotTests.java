/*
 * Game tests that drive the cooking pot station against a real cooking pot block entity, each
 * public static method taking a GameTestHelper and ending in succeed or a failed assertion. Each
 * test builds a campfire with a pot on it through pot(), which pairs a TestStation context with a
 * PotLogic over that pot's block entity. Tests then either write the pot's slots directly through
 * Platform or go through the station state and PotLogic's hooks (onSlotChanged, tick,
 * onCustomAction, mayPlace, mayTake), and read back pot slots, the meal, station controls or
 * player inventories. Time-dependent tests schedule stirs and ticks with runAfterDelay and check
 * at later ticks, so their assertions hold only for those schedules. Recipes a test needs are put
 * into the level's recipe manager by addRecipe under ids prefixed test_ and taken out again when
 * the test ends, and many tests clear the pot with empty() before succeeding.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.CookingPotStation;
import com.galtaria.handson_delight.station.KitchenPot;
import com.galtaria.handson_delight.station.PotLogic;
import com.galtaria.handson_delight.station.PotRecipes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import vectorwing.farmersdelight.client.recipebook.CookingPotRecipeBookTab;
import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/** The cooking pot station, against Farmer's Delight itself. */
public final class PotTests {
    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private PotTests() {}

    /**
     * Looks an item up in the item registry by a path under FarmersDelightContent.id, so tests can
     * name the pot's dishes and ingredients, such as beef_stew or tomato, by path.
     */
    private static Item fd(String path) { return BuiltInRegistries.ITEM.get(FarmersDelightContent.id(path)); }

    /**
     * Bundles what every pot test needs: the station context the logic is called with, the logic
     * under test, and the real block entity whose slots the assertions read. All three come from
     * pot() and refer to the same block position.
     */
    private record Setup(TestStation station, PotLogic logic, CookingPotBlockEntity pot) {}

    /** The pot's slots are its own slots. Putting an item into the station's slot puts it in the
     *  pot, and reading one reads the pot's. The serving slot is its own thing. */
    public static void slotsAreThePotsOwn(GameTestHelper helper) {
        Setup s = pot(helper);
        var ingredient = SlotRef.of("ingredients", 0);
        // The write goes through the station state rather than Platform, and the assertion after
        // it reads the pot directly, so this only passes if the ingredient slot is backed by pot
        // slot 0.
        s.station.state().setItem(ingredient, new ItemStack(Items.CARROT, 3));
        helper.assertTrue(Platform.INSTANCE.getItem(s.pot, 0).is(Items.CARROT), "the slot writes into the pot");
        // Pot slot 8 is the one the station exposes as SERVED_SLOT; here the direction is
        // reversed, writing the pot and reading the station.
        Platform.INSTANCE.setItem(s.pot, 8, new ItemStack(Items.BOWL, 2));
        helper.assertTrue(s.station.state().getItem(CookingPotStation.SERVED_SLOT).is(Items.BOWL),
                "and reads from it");
        helper.succeed();
    }

    /** The meal is served, not taken out by hand: only the servings are takeable. */
    public static void theMealStaysInThePot(GameTestHelper helper) {
        Setup s = pot(helper);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        helper.assertFalse(s.logic.mayTake(s.station, player, CookingPotStation.MEAL_SLOT),
                "the meal is only served");
        helper.assertTrue(s.logic.mayTake(s.station, player, CookingPotStation.SERVED_SLOT),
                "servings are taken");
        helper.succeed();
    }

    /** A bowl clicked on the stew fills from the pot, one serving at a time. With nothing cooked
     *  the click does nothing, and a bowl for the soup does not go in as an ingredient. */
    public static void aBowlClickedOnTheSoupFills(GameTestHelper helper) {
        Setup s = pot(helper);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        player.inventoryMenu.setCarried(new ItemStack(Items.BOWL, 3));
        // A scoop with no meal in the pot must leave the three carried bowls untouched; the empty
        // tag sets neither from_inventory nor all.
        s.logic.onCustomAction(s.station, player, "scoop", new CompoundTag());
        helper.assertTrue(player.inventoryMenu.getCarried().getCount() == 3, "nothing happens without a meal");
        // Slot 6 is the pot's meal slot, the one getMeal reads later; two servings leave room to
        // fill one bowl and still have one left.
        Platform.INSTANCE.setItem(s.pot, 6, new ItemStack(fd("beef_stew"), 2));
        // The pot keeps the container its meal is served in under the Container key of its saved
        // data, so a save, an edit of that key and a reload set the container to a bowl without
        // cooking anything. The scoops below rely on the meal being served in bowls.
        var full = s.pot.saveWithoutMetadata(helper.getLevel().registryAccess());
        full.put("Container", new ItemStack(Items.BOWL).save(helper.getLevel().registryAccess()));
        s.pot.loadWithComponents(full, helper.getLevel().registryAccess());
        // Checked after the meal and its bowl container are set, so the refusal covers a bowl that
        // could serve the soup, not only the empty pot of dishesStayOutOfTheWater.
        helper.assertFalse(s.logic.mayPlace(s.station, player, SlotRef.of("ingredients", 0),
                new ItemStack(Items.BOWL)), "a bowl for the soup does not go in");
        // Trace: three carried bowls and two servings. One scoop takes one bowl from the hand (3
        // to 2), puts one stew in the inventory and leaves one serving in the pot.
        s.logic.onCustomAction(s.station, player, "scoop", new CompoundTag());
        helper.assertTrue(player.inventoryMenu.getCarried().getCount() == 2, "one bowl fills");
        helper.assertTrue(player.getInventory().contains(new ItemStack(fd("beef_stew"))), "and goes to the inventory");
        helper.assertTrue(s.pot.getMeal().getCount() == 1, "one serving left");
        // A single bowl in the hand is filled where it is, rather than going to the inventory.
        player.inventoryMenu.setCarried(new ItemStack(Items.BOWL));
        // With the carried stack down to a single bowl, the filled stew takes its place in the
        // hand, so the carried stack itself is checked instead of the inventory.
        s.logic.onCustomAction(s.station, player, "scoop", new CompoundTag());
        helper.assertTrue(player.inventoryMenu.getCarried().is(fd("beef_stew")),
                "the last bowl in the hand stays in it, full");
        helper.succeed();
    }

    /** With your hand empty a full pot takes a bowl from the inventory, and with Shift every
     *  bowl there is. */
    public static void anEmptyHandScoopsWithBowlsFromTheInventory(GameTestHelper helper) {
        Setup s = pot(helper);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // Three bowls sit in inventory slot 5 while the carried stack stays empty, so any bowl
        // used must come from the inventory.
        player.getInventory().setItem(5, new ItemStack(Items.BOWL, 3));
        // Four servings against three bowls: the later Shift scoop runs out of bowls before
        // servings, leaving one serving behind.
        Platform.INSTANCE.setItem(s.pot, 6, new ItemStack(fd("beef_stew"), 4));
        // The same save, Container edit and reload as in the bowl test above, so the meal is
        // served in bowls.
        var full = s.pot.saveWithoutMetadata(helper.getLevel().registryAccess());
        full.put("Container", new ItemStack(Items.BOWL).save(helper.getLevel().registryAccess()));
        s.pot.loadWithComponents(full, helper.getLevel().registryAccess());
        var click = new CompoundTag();
        // from_inventory asks the scoop to take its bowl from the inventory instead of the carried
        // stack.
        click.putBoolean("from_inventory", true);
        s.logic.onCustomAction(s.station, player, "scoop", click);
        helper.assertTrue(player.getInventory().countItem(Items.BOWL) == 2, "one bowl from the inventory fills");
        helper.assertTrue(player.getInventory().countItem(fd("beef_stew")) == 1, "into the inventory");
        helper.assertTrue(player.inventoryMenu.getCarried().isEmpty(), "the hand stays empty");
        // The copy keeps from_inventory set and adds all, making the Shift form of the same click.
        // Trace: two bowls and three servings before; both bowls fill, leaving no bowl and one
        // serving.
        var shift = click.copy();
        shift.putBoolean("all", true);
        s.logic.onCustomAction(s.station, player, "scoop", shift);
        helper.assertTrue(player.getInventory().countItem(Items.BOWL) == 0, "Shift fills every bowl there is");
        helper.assertTrue(s.pot.getMeal().getCount() == 1, "and leaves the serving it has no bowl for");
        helper.succeed();
    }

    /** Where a single stack matches nothing by itself, a stack of tomatoes is shared out over the
     *  two slots tomato sauce wants. What makes nothing is left exactly as it was. */
    public static void aStackIsSharedOutForARecipeOfTwoAlike(GameTestHelper helper) {
        Setup s = pot(helper);
        var first = SlotRef.of("ingredients", 0);
        // Asked before anything is in the pot, so the answer depends only on the loaded recipes:
        // whether five tomatoes in one slot already match on their own.
        boolean stackMatches = stacksMatch(helper);
        Platform.INSTANCE.setItem(s.pot, 0, new ItemStack(fd("tomato"), 5));
        // onSlotChanged then tick is the order in which the station learns of an ingredient
        // change; the share-out is checked only after both.
        s.logic.onSlotChanged(s.station, first);
        s.logic.tick(s.station);
        // The share-out is checked only where one stack matches nothing. Trace: five tomatoes in
        // slot 0 become three in slot 0 and two in slot 1, still five in all.
        if (!stackMatches) {
            helper.assertTrue(Platform.INSTANCE.getItem(s.pot, 0).getCount() == 3, "tomatoes are shared out");
            helper.assertTrue(Platform.INSTANCE.getItem(s.pot, 1).is(fd("tomato")),
                    "over two slots, as tomato sauce wants");
            helper.assertTrue(Platform.INSTANCE.getItem(s.pot, 1).getCount() == 2, "and none get lost");
        }
        // Six carrots with slot 1 cleared make no recipe here, so the same onSlotChanged and tick
        // must leave the count at six.
        Platform.INSTANCE.setItem(s.pot, 0, new ItemStack(Items.CARROT, 6));
        Platform.INSTANCE.setItem(s.pot, 1, ItemStack.EMPTY);
        s.logic.onSlotChanged(s.station, first);
        s.logic.tick(s.station);
        helper.assertTrue(Platform.INSTANCE.getItem(s.pot, 0).getCount() == 6, "what makes nothing stays as it is");
        helper.succeed();
    }

    /** What the pot is cooking, if it is anything: the id of the dish, or nothing at all. */
    private static net.minecraft.resources.ResourceLocation made(GameTestHelper helper,
            CookingPotBlockEntity pot) {
        // Only slots 0 to 5 are the pot's ingredient slots, so the meal and the slots from 6 up
        // never sway the lookup. The matched recipe's id comes back, or null where
        // Platform.findRecipe finds none, so callers can compare it with an expected id or print
        // it in a failure message.
        var stacks = new java.util.ArrayList<net.minecraft.world.item.ItemStack>();
        for (int slot = 0; slot < 6; slot++) stacks.add(Platform.INSTANCE.getItem(pot, slot));
        return Platform.INSTANCE.findRecipe(helper.getLevel(), stacks)
                .map(net.minecraft.world.item.crafting.RecipeHolder::id).orElse(null);
    }

    /** Whether a single stack of tomatoes already matches a recipe on its own. */
    private static boolean stacksMatch(GameTestHelper helper) {
        // The same single stack of five tomatoes that aStackIsSharedOutForARecipeOfTwoAlike puts
        // in; a present result means that stack alone already matches a loaded recipe.
        return Platform.INSTANCE.findRecipe(helper.getLevel(), java.util.List.of(
                new net.minecraft.world.item.ItemStack(fd("tomato"), 5))).isPresent();
    }

    /** Whether the pot makes the given dish; where single stacks already match on their own,
     *  whether it makes anything at all. */
    private static boolean makes(GameTestHelper helper,
            CookingPotBlockEntity pot, String path) {
        // Where stacksMatch holds, only the presence of some recipe is checked; otherwise the made
        // id must equal HandsOnDelight.id(path), for example test_cane for the recipe added under
        // the name cane, since addRecipe prefixes test_.
        return stacksMatch(helper)
                ? made(helper, pot) != null
                : com.galtaria.handson_delight.HandsOnDelight.id(path).equals(made(helper, pot));
    }

    /** Puts a stack in and lets the station tick once. */
    private static void throwIn(Setup s, int slot, ItemStack stack) {
        // putIn goes through the station state and onSlotChanged; the tick afterwards lets the
        // logic act on that change before the next stack goes in.
        putIn(s, slot, stack);
        s.logic.tick(s.station);
    }

    /** Two alike and a third thrown in one at a time make the dish that takes them; other counts
     *  of the same make the smaller dish. */
    public static void twoAlikeThrownInMakeTheirDish(GameTestHelper helper) {
        // cane takes two glowstone dust and one red dye, cane_half one of each, so the same two
        // items can answer either dish.
        addRecipe(helper, "cane", new ItemStack(Items.STICK), ItemStack.EMPTY, 40,
                Ingredient.of(Items.GLOWSTONE_DUST), Ingredient.of(Items.GLOWSTONE_DUST),
                Ingredient.of(Items.RED_DYE));
        addRecipe(helper, "cane_half", new ItemStack(Items.STRING), ItemStack.EMPTY, 40,
                Ingredient.of(Items.GLOWSTONE_DUST), Ingredient.of(Items.RED_DYE));
        checks(helper, true, () -> {
            Setup s = pot(helper);
            // Trace: two dust in slot 0 and one dye in slot 1 match the cane exactly once, so that
            // dish is expected.
            throwIn(s, 0, new ItemStack(Items.GLOWSTONE_DUST, 2));
            throwIn(s, 1, new ItemStack(Items.RED_DYE));
            helper.assertTrue(makes(helper, s.pot, "test_cane"), "the cane, got " + made(helper, s.pot));
            // Cleared between rounds so each round starts from an empty pot.
            empty(s.pot);
            // Ten dust and six dye: the dye allows at most six sets of the half, and the assertion
            // expects the half rather than the cane.
            throwIn(s, 0, new ItemStack(Items.GLOWSTONE_DUST, 10));
            throwIn(s, 1, new ItemStack(Items.RED_DYE, 6));
            helper.assertTrue(makes(helper, s.pot, "test_cane_half"),
                    "six of the half, got " + made(helper, s.pot));
            empty(s.pot);
            // Three dust and one dye: expected once more as the half, not the cane.
            throwIn(s, 0, new ItemStack(Items.GLOWSTONE_DUST, 3));
            throwIn(s, 1, new ItemStack(Items.RED_DYE));
            helper.assertTrue(makes(helper, s.pot, "test_cane_half"),
                    "the half as before, got " + made(helper, s.pot));
            empty(s.pot);
            helper.succeed();
        });
    }

    /** Of two dishes resting on what is in the pot, the fuller recipe wins once its last
     *  ingredient is in. */
    public static void theFullerDishOnceItsLastIngredientIsIn(GameTestHelper helper) {
        // burek takes one each of amethyst, prismarine and echo shard; cevapi takes the same plus
        // a second prismarine and a nautilus shell, so it rests on everything the burek needs.
        addRecipe(helper, "burek", new ItemStack(Items.STICK), ItemStack.EMPTY, 40,
                Ingredient.of(Items.AMETHYST_SHARD), Ingredient.of(Items.PRISMARINE_SHARD),
                Ingredient.of(Items.ECHO_SHARD));
        addRecipe(helper, "cevapi", new ItemStack(Items.STRING), ItemStack.EMPTY, 40,
                Ingredient.of(Items.AMETHYST_SHARD), Ingredient.of(Items.PRISMARINE_SHARD),
                Ingredient.of(Items.PRISMARINE_SHARD), Ingredient.of(Items.ECHO_SHARD),
                Ingredient.of(Items.NAUTILUS_SHELL));
        checks(helper, true, () -> {
            Setup s = pot(helper);
            throwIn(s, 0, new ItemStack(Items.AMETHYST_SHARD));
            // Two prismarine go in as one stack; the burek needs only one, so the cevapi's second is
            // already in place when the shell arrives.
            throwIn(s, 1, new ItemStack(Items.PRISMARINE_SHARD, 2));
            throwIn(s, 2, new ItemStack(Items.ECHO_SHARD));
            helper.assertTrue(makes(helper, s.pot, "test_burek"),
                    "burek so far, got " + made(helper, s.pot));
            // The shell is the cevapi's last ingredient; before it the pot answered the burek.
            throwIn(s, 3, new ItemStack(Items.NAUTILUS_SHELL));
            helper.assertTrue(makes(helper, s.pot, "test_cevapi"),
                    "the cevapi, got " + made(helper, s.pot));
            empty(s.pot);
            helper.succeed();
        });
    }

    /** A tag ingredient takes what the other ingredients leave, and never the other way round. */
    public static void aTagTakesWhatTheOtherIngredientsLeave(GameTestHelper helper) {
        // posy asks for any small flower by tag plus two dandelions. A dandelion is itself a small
        // flower, so both the tag and the dandelion ingredients can claim one.
        addRecipe(helper, "posy", new ItemStack(Items.STICK), ItemStack.EMPTY, 40,
                Ingredient.of(net.minecraft.tags.ItemTags.SMALL_FLOWERS),
                Ingredient.of(Items.DANDELION), Ingredient.of(Items.DANDELION));
        checks(helper, true, () -> {
            Setup s = pot(helper);
            // Trace: two dandelions and one poppy. Fitting the poppy to the tag leaves both dandelions
            // for the two dandelion ingredients, one whole set; the assertion below expects that fit.
            throwIn(s, 0, new ItemStack(Items.DANDELION, 2));
            throwIn(s, 1, new ItemStack(Items.POPPY));
            // Settled wrongly, the tag would take a dandelion and the recipe would be lost.
            helper.assertTrue(makes(helper, s.pot, "test_posy"), "the posy, got " + made(helper, s.pot));
            empty(s.pot);
            helper.succeed();
        });
    }

    /** The dish picked in the book is the one the pot makes, even where the same ingredients
     *  thrown in would make another. */
    public static void theBookKeepsThePickedDish(GameTestHelper helper) {
        // pair takes a quartz and a flint, pairs two of each; two quartz and two flint match both,
        // as two sets of pair or one set of pairs.
        addRecipe(helper, "pair", new ItemStack(Items.STICK), ItemStack.EMPTY, 40,
                Ingredient.of(Items.QUARTZ), Ingredient.of(Items.FLINT));
        addRecipe(helper, "pairs", new ItemStack(Items.STRING), ItemStack.EMPTY, 40,
                Ingredient.of(Items.QUARTZ), Ingredient.of(Items.QUARTZ),
                Ingredient.of(Items.FLINT), Ingredient.of(Items.FLINT));
        checks(helper, true, () -> {
            Setup s = pot(helper);
            throwIn(s, 0, new ItemStack(Items.QUARTZ, 2));
            throwIn(s, 1, new ItemStack(Items.FLINT, 2));
            // Nothing asked which dish it was to be, and these match both: the pot settles on its own.
            helper.assertTrue(makes(helper, s.pot, "test_pairs"),
                    "thrown in: the dish of four, got " + made(helper, s.pot));
            empty(s.pot);
            // The same items put in by the book, for the dish picked there.
            s.logic.tick(s.station);
            // A survival mock player holding exactly the two quartz and two flint that were thrown in
            // above.
            Player player = helper.makeMockPlayer(GameType.SURVIVAL);
            player.getInventory().add(new ItemStack(Items.QUARTZ, 2));
            player.getInventory().add(new ItemStack(Items.FLINT, 2));
            var click = new CompoundTag();
            // dish names the recipe picked in the book by its full id; all asks for every whole set in
            // the inventory, here two sets of pair.
            click.putString("dish", com.galtaria.handson_delight.HandsOnDelight.id("test_pair").toString());
            click.putBoolean("all", true);
            s.logic.onCustomAction(s.station, player, "fill", click);
            s.logic.tick(s.station);
            helper.assertTrue(makes(helper, s.pot, "test_pair"),
                    "picked: the dish of two, got " + made(helper, s.pot));
            // No quartz left confirms both sets went from the inventory, while the pot still answers
            // test_pair rather than test_pairs.
            helper.assertTrue(player.getInventory().countItem(Items.QUARTZ) == 0, "both sets went in");
            empty(s.pot);
            helper.succeed();
        });
    }

    /** A dish with an ingredient no item is cannot be made, and the book puts nothing in for it.
     *  An empty tag is no ingredient anyone has. */
    public static void aDishNobodyCanMakeIsNotOffered(GameTestHelper helper) {
        // A tag under this mod's namespace that the assertions below treat as holding no item, so
        // an ingredient built from it matches nothing.
        var nothing = Ingredient.of(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                com.galtaria.handson_delight.HandsOnDelight.id("test_nothing")));
        // yogurt needs honey plus two of that empty ingredient, so no inventory can ever supply a
        // whole set.
        addRecipe(helper, "yogurt", new ItemStack(Items.STICK), ItemStack.EMPTY, 40,
                Ingredient.of(Items.HONEY_BOTTLE), nothing, nothing);
        checks(helper, true, () -> {
            helper.assertFalse(com.galtaria.handson_delight.Cookable.ingredient(nothing),
                    "an empty tag is no ingredient anyone has");
            // Ingredient.EMPTY counts as cookable, so gaps in a recipe's ingredient list do not make a
            // dish unmakeable.
            helper.assertTrue(com.galtaria.handson_delight.Cookable.ingredient(
                    Ingredient.of(Items.HONEY_BOTTLE)) && com.galtaria.handson_delight.Cookable.ingredient(
                    Ingredient.EMPTY), "an item is, and a gap asks for nothing");
            Setup s = pot(helper);
            Player player = helper.makeMockPlayer(GameType.SURVIVAL);
            player.getInventory().add(new ItemStack(Items.HONEY_BOTTLE, 2));
            var click = new CompoundTag();
            click.putString("dish", com.galtaria.handson_delight.HandsOnDelight.id("test_yogurt").toString());
            // A single click without all; the player does hold honey, yet even that partial set must
            // not go in.
            s.logic.onCustomAction(s.station, player, "fill", click);
            // Nothing went in, and the honey is still in the inventory.
            helper.assertTrue(PotRecipes.kinds((KitchenPot) s.pot).isEmpty()
                    && player.getInventory().countItem(Items.HONEY_BOTTLE) == 2, "the book puts nothing in");
            empty(s.pot);
            helper.succeed();
        });
    }

    /** A recipe asking for "c:foods/milk" asks for milk, and a bottle of cow's milk is milk. */
    public static void milkAskedForAsFoodIsMilk(GameTestHelper helper) {
        // Builds the common-namespace tag c:foods/milk as a recipe would name it.
        var needed = Ingredient.of(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("c", "foods/milk")));
        helper.assertTrue(needed.test(new ItemStack(fd("milk_bottle"))), "a milk bottle is milk");
        helper.assertTrue(needed.test(new ItemStack(Items.MILK_BUCKET)), "a milk bucket is milk");
        helper.assertTrue(com.galtaria.handson_delight.Cookable.ingredient(needed),
                "so the dishes of milk can be made");
        helper.succeed();
    }

    /** Every dish the pot can cook comes out of its ingredients thrown in. */
    public static void everyDishFromItsFoodThrownIn(GameTestHelper helper) {
        // The pot's candidates, from PotRecipes.candidates over all loaded cooking recipes, go to
        // StationAudit under the name cooking pot; this method calls no succeed itself.
        StationAudit.audit(helper, "cooking pot",
                PotRecipes.candidates(Platform.INSTANCE.cookingRecipes(helper.getLevel())),
                recipe -> null, 6);
    }

    /** A bowl does not go into an empty pot. Food goes in. */
    public static void dishesStayOutOfTheWater(GameTestHelper helper) {
        Setup s = pot(helper);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        var anyIngredient = SlotRef.of("ingredients", 0);
        // Slot 0 is used for the ingredient slot, and the pot holds no meal here, so this is the
        // bowl rule for an empty pot.
        helper.assertFalse(s.logic.mayPlace(s.station, player, anyIngredient, new ItemStack(Items.BOWL)),
                "no bowl in an empty pot");
        helper.assertTrue(s.logic.mayPlace(s.station, player, anyIngredient, new ItemStack(Items.CARROT)),
                "food goes in");
        helper.succeed();
    }

    /** Shift serves the whole pot into the bowls in your hand, keeping the stack. */
    public static void shiftFillsTheWholeStack(GameTestHelper helper) {
        Setup s = pot(helper);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // Two servings, with the bowl container set by the save, edit and reload below, against
        // five carried bowls.
        Platform.INSTANCE.setItem(s.pot, 6, new ItemStack(fd("beef_stew"), 2));
        var full = s.pot.saveWithoutMetadata(helper.getLevel().registryAccess());
        full.put("Container", new ItemStack(Items.BOWL).save(helper.getLevel().registryAccess()));
        s.pot.loadWithComponents(full, helper.getLevel().registryAccess());
        player.inventoryMenu.setCarried(new ItemStack(Items.BOWL, 5));
        var all = new CompoundTag();
        all.putBoolean("all", true);
        // all without from_inventory serves from the carried stack. Trace: five bowls and two
        // servings; two bowls fill, three stay carried and the meal slot empties.
        s.logic.onCustomAction(s.station, player, "scoop", all);
        helper.assertTrue(s.pot.getMeal().isEmpty(), "the soup is gone");
        helper.assertTrue(player.inventoryMenu.getCarried().getCount() == 3, "three bowls are left");
        helper.assertTrue(player.getInventory().countItem(fd("beef_stew")) == 2, "two are full");
        helper.succeed();
    }

    /**
     * Places a campfire at relative (1, 1, 1) and the cooking pot block on top, so the pot has
     * heat under it, as theStationReadsHeat checks. The station gets the absolute position because
     * it works on the level, while the helper's calls take relative ones. The cast expects the
     * block entity at the pot position to be a CookingPotBlockEntity; every call builds a fresh
     * TestStation with no users and a new PotLogic.
     */
    private static Setup pot(GameTestHelper helper) {
        var fire = new BlockPos(1, 1, 1);
        helper.setBlock(fire, Blocks.CAMPFIRE);
        helper.setBlock(fire.above(), FarmersDelightContent.COOKING_POT.get());
        var pos = helper.absolutePos(fire.above());
        var station = new TestStation(helper.getLevel(), pos);
        var pot = (CookingPotBlockEntity) helper.getLevel().getBlockEntity(pos);
        return new Setup(station, new PotLogic(station), pot);
    }

    /**
     * Works the way a player's change does: writes the station state's ingredient slot, which is
     * backed by the pot slot, then calls onSlotChanged so the logic hears of it. Writing the pot
     * through Platform, as many tests do, sends no such notice.
     */
    private static void putIn(Setup s, int slot, ItemStack stack) {
        var ref = SlotRef.of("ingredients", slot);
        s.station.state().setItem(ref, stack);
        s.logic.onSlotChanged(s.station, ref);
    }

    /**
     * Puts the given number of beef, carrots and potatoes in slots 0 to 2, the ingredients the
     * beef stew tests expect; one set is one of each, so fill(pot, 4) puts four sets in.
     */
    private static void fill(CookingPotBlockEntity pot, int sets) {
        Platform.INSTANCE.setItem(pot, 0, new ItemStack(Items.BEEF, sets));
        Platform.INSTANCE.setItem(pot, 1, new ItemStack(Items.CARROT, sets));
        Platform.INSTANCE.setItem(pot, 2, new ItemStack(Items.POTATO, sets));
    }

    /**
     * Returns a stir position on a circle of radius 0.9 round the pot's middle at the given angle
     * in radians, as x and z in the stir action's tag. Example: angle 0 gives x 0.9 and z 0; angle
     * π/2 gives x about 0 and z 0.9.
     */
    private static CompoundTag spoonAt(double angle) {
        var action = new CompoundTag();
        action.putFloat("x", (float) (Math.cos(angle) * 0.9));
        action.putFloat("z", (float) (Math.sin(angle) * 0.9));
        return action;
    }

    /** The whole batch cooks at once: four sets come out as four servings together. */
    public static void theWholeBatchCooksAtOnce(GameTestHelper helper) {
        Setup s = pot(helper);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // Four sets, so four servings are expected together.
        fill(s.pot, 4);
        // Stirred once a second.
        for (int i = 0; i < 320; i += 20) {
            // A plain stir, with no position, at ticks 0, 20, and so on up to 300, sixteen in all.
            helper.runAfterDelay(i, () ->
                    s.logic.onCustomAction(s.station, player, "stir", new CompoundTag()));
        }
        // At tick 200 the batch must be past halfway yet have put nothing in the meal slot:
        // servings do not come out one at a time.
        helper.runAfterDelay(200, () -> {
            s.logic.tick(s.station);
            helper.assertTrue(s.pot.getMeal().isEmpty(), "no serving comes out on its own");
            helper.assertTrue(s.station.state().getControl("progress") > 0.5f, "the batch is more than half done");
        });
        // By tick 300 all four servings are in the meal slot and the beef in slot 0 is used up.
        helper.runAfterDelay(300, () -> {
            helper.assertTrue(s.pot.getMeal().getCount() == 4, "all four come out together, in about thirteen seconds");
            helper.assertTrue(Platform.INSTANCE.getItem(s.pot, 0).isEmpty(), "out of all the ingredients");
            helper.succeed();
        });
    }

    /** A batch is no more than its smallest stack: one potato makes one stew even beside four
     *  beef, and the rest stays where it was put. */
    public static void theSmallestStackSetsTheBatch(GameTestHelper helper) {
        Setup s = pot(helper);
        // Four beef, four carrots, one potato: the potato limits the batch to one set. Trace:
        // after one stew, 4 - 1 = 3 beef and 3 carrots stay.
        Platform.INSTANCE.setItem(s.pot, 0, new ItemStack(Items.BEEF, 4));
        Platform.INSTANCE.setItem(s.pot, 1, new ItemStack(Items.CARROT, 4));
        Platform.INSTANCE.setItem(s.pot, 2, new ItemStack(Items.POTATO, 1));
        // Plain stirs every twenty ticks for two hundred ticks, the same time the check below
        // waits.
        stirFor(helper, s, 200);
        helper.runAfterDelay(200, () -> {
            helper.assertTrue(s.pot.getMeal().getCount() == 1, "one potato makes one stew, got " + s.pot.getMeal());
            helper.assertTrue(Platform.INSTANCE.getItem(s.pot, 0).getCount() == 3, "the beef left over stays");
            helper.assertTrue(Platform.INSTANCE.getItem(s.pot, 1).getCount() == 3, "and the carrots");
            helper.succeed();
        });
    }

    /** Filled from a hopper above, the pot cooks at Farmer's Delight's pace with nobody
     *  stirring. */
    public static void aHopperFedPotCooksByItself(GameTestHelper helper) {
        Setup s = pot(helper);
        // The pot stands at relative (1, 2, 1) on the campfire, so a hopper at (1, 3, 1) sits
        // directly above it and feeds down into it.
        var above = new BlockPos(1, 3, 1);
        helper.setBlock(above, Blocks.HOPPER);
        var hopper = (HopperBlockEntity) helper.getBlockEntity(above);
        // Two sets spread over three hopper slots; the hopper moves them into the pot at its own
        // pace.
        hopper.setItem(0, new ItemStack(Items.BEEF, 2));
        hopper.setItem(1, new ItemStack(Items.CARROT, 2));
        hopper.setItem(2, new ItemStack(Items.POTATO, 2));
        // No stirs and no station ticks are scheduled; after 270 ticks exactly one stew is
        // expected.
        helper.runAfterDelay(270, () -> {
            helper.assertTrue(s.pot.getMeal().is(fd("beef_stew")) && s.pot.getMeal().getCount() == 1,
                    "one stew with nobody stirring, at Farmer's Delight's pace, got " + s.pot.getMeal());
            helper.succeed();
        });
    }

    /** The same with the station ticking every tick beside the pot: nobody stirring, it still
     *  cooks on its own. */
    public static void aHopperFeedsThePotByItselfBesideACook(GameTestHelper helper) {
        Setup s = pot(helper);
        var above = new BlockPos(1, 3, 1);
        helper.setBlock(above, Blocks.HOPPER);
        var hopper = (HopperBlockEntity) helper.getBlockEntity(above);
        hopper.setItem(0, new ItemStack(Items.BEEF, 2));
        hopper.setItem(1, new ItemStack(Items.CARROT, 2));
        hopper.setItem(2, new ItemStack(Items.POTATO, 2));
        // Unlike the test above, the station logic ticks every game tick, still with nobody
        // stirring; the same single stew is expected after 270 ticks.
        helper.onEachTick(() -> s.logic.tick(s.station));
        helper.runAfterDelay(270, () -> {
            helper.assertTrue(s.pot.getMeal().is(fd("beef_stew")) && s.pot.getMeal().getCount() == 1,
                    "one stew with the cook beside it and nobody stirring, got " + s.pot.getMeal());
            empty(s.pot);
            helper.succeed();
        });
    }

    /** Two cooks, one spoon: it stays with whoever holds it, and once it is left still the other
     *  cook can take it. */
    public static void oneSpoonOneHand(GameTestHelper helper) {
        Setup s = pot(helper);
        Player first = helper.makeMockPlayer(GameType.CREATIVE);
        Player second = helper.makeMockPlayer(GameType.CREATIVE);
        // Only x is set, so the two stirs sit on opposite sides of the pot: -0.5 for the first
        // cook, 0.5 for the second.
        var left = new CompoundTag();
        left.putFloat("x", -0.5f);
        var right = new CompoundTag();
        right.putFloat("x", 0.5f);
        s.logic.onCustomAction(s.station, first, "stir", left);
        // Both stirs arrive in the same tick; spoon_x staying negative shows the second cook's
        // stir did not move the spoon while the first held it.
        s.logic.onCustomAction(s.station, second, "stir", right);
        helper.assertTrue(s.station.state().getControl("spoon_x") < 0, "the spoon stays in the first cook's hand");
        // Twenty ticks later, with no stir from the first cook in between, the second cook's same
        // stir must move the spoon to positive x.
        helper.runAfterDelay(20, () -> {
            s.logic.onCustomAction(s.station, second, "stir", right);
            helper.assertTrue(s.station.state().getControl("spoon_x") > 0, "left still, it is the second cook's");
            helper.succeed();
        });
    }

    /** A serving taken with a bowl on the pot block counts as made. */
    public static void aServingTakenByHandCounts(GameTestHelper helper) {
        Setup s = pot(helper);
        // A server player rather than a mock, because getStats, read below, belongs to
        // ServerPlayer.
        ServerPlayer player = TestPlayers.serverPlayer(helper, "server");
        Platform.INSTANCE.setItem(s.pot, 6, new ItemStack(fd("beef_stew"), 2));
        var full = s.pot.saveWithoutMetadata(helper.getLevel().registryAccess());
        full.put("Container", new ItemStack(Items.BOWL).save(helper.getLevel().registryAccess()));
        s.pot.loadWithComponents(full, helper.getLevel().registryAccess());
        // Two bowls in the main hand, used on the pot block as a right click would be, bypassing
        // PotLogic entirely.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOWL, 2));
        BlockPos pos = s.station.pos();
        // The hit is at the centre of the block, on its top face.
        helper.getLevel().getBlockState(pos).useItemOn(player.getMainHandItem(), helper.getLevel(), player,
                InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // The crafted count for beef stew must go from zero to one, with one serving taken from
        // two.
        int made = player.getStats().getValue(Stats.ITEM_CRAFTED.get(fd("beef_stew")));
        helper.assertTrue(s.pot.getMeal().getCount() == 1, "the bowl took a serving");
        helper.assertTrue(made == 1, "and it counts as made, got " + made);
        helper.succeed();
    }

    /**
     * Records the cook as having crafted beef stew timesMade times, fills two sets, and schedules
     * a stir every two ticks for 240 ticks at angle i·π/10. That advances π/5 per stroke, one full
     * turn every twenty ticks on spoonAt's circle of 0.9, the motion onlyGoodStirringEarnsStars
     * grades as three stars. Each lambda captures its own angle, computed outside it, so every
     * scheduled stir keeps the position for its tick.
     */
    private static void stirWell(GameTestHelper helper, Setup s, int timesMade) {
        ServerPlayer cook = TestPlayers.serverPlayer(helper, "cook");
        cook.awardStat(Stats.ITEM_CRAFTED.get(fd("beef_stew")), timesMade);
        fill(s.pot, 2);
        for (int i = 0; i < 240; i += 2) {
            double angle = i * Math.PI / 10.0;
            helper.runAfterDelay(i, () ->
                    s.logic.onCustomAction(s.station, cook, "stir", spoonAt(angle)));
        }
    }

    /** A cook who knows the dish and stirs well earns three stars, and more servings with them. */
    public static void aCookWhoKnowsTheDishGetsMore(GameTestHelper helper) {
        Setup s = pot(helper);
        // Forty past cooks of the dish and good stirring; at tick 120 the stars control is read
        // just after a tick.
        stirWell(helper, s, 40);
        helper.runAfterDelay(120, () -> {
            s.logic.tick(s.station);
            helper.assertTrue(s.station.state().getControl("stars") > 2.99f,
                    "steady wide rounds earn three stars");
        });
        // Two sets at three stars: with half a serving per serving, as aBonusIsCarriedOn pins, 2 +
        // 1 = 3 servings.
        helper.runAfterDelay(240, () -> {
            helper.assertTrue(s.pot.getMeal().getCount() == 3, "and two servings come out as three");
            helper.succeed();
        });
    }

    /** The recipe book fills the pot's ingredient slots from the inventory: a click puts one set
     *  in, Shift every whole set there is. */
    public static void theBookFillsThePot(GameTestHelper helper) {
        Setup s = pot(helper);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // Three sets with two carrots over.
        player.getInventory().add(new ItemStack(Items.BEEF, 3));
        player.getInventory().add(new ItemStack(Items.CARROT, 5));
        player.getInventory().add(new ItemStack(Items.POTATO, 3));
        var click = new CompoundTag();
        click.putString("dish", FarmersDelightContent.id("cooking/beef_stew").toString());
        // A click without all puts in one set; the loop below sums slots 0 to 2 and expects three,
        // one of each.
        s.logic.onCustomAction(s.station, player, "fill", click);
        int filled = 0;
        for (int i = 0; i < 3; i++) filled += Platform.INSTANCE.getItem(s.pot, i).getCount();
        helper.assertTrue(filled == 3, "a click puts one set in, got " + filled);
        // The same tag now with all. Trace: after the first set the inventory holds 2 beef, 4
        // carrots and 2 potatoes, two more whole sets; both go in, leaving no beef and two
        // carrots.
        click.putBoolean("all", true);
        s.logic.onCustomAction(s.station, player, "fill", click);
        helper.assertTrue(player.getInventory().countItem(Items.BEEF) == 0
                && player.getInventory().countItem(Items.CARROT) == 2,
                "shift puts in every whole set, the carrots left over stay");
        // The three slots, now holding all three sets, must still match a recipe.
        helper.assertTrue(Platform.INSTANCE.findRecipe(helper.getLevel(), java.util.List.of(
                Platform.INSTANCE.getItem(s.pot, 0), Platform.INSTANCE.getItem(s.pot, 1),
                Platform.INSTANCE.getItem(s.pot, 2))).isPresent(),
                "and the pot makes the stew");
        helper.succeed();
    }

    /** The fraction of a bonus serving carries from one batch to the next. */
    public static void aBonusIsCarriedOn(GameTestHelper helper) {
        // bonus is called directly with servings, stars and the fraction carried in. The
        // assertions pin its rule: three stars give half a serving per serving, two stars one per
        // four, one star none. So one serving gives 0.5, nothing whole on its own but one with 0.5
        // carried in, and sixteen give eight.
        helper.assertTrue(PotLogic.bonus(1, 3, 0f) == 0, "one serving at three stars brings half of one");
        helper.assertTrue(PotLogic.bonus(1, 3, 0.5f) == 1, "the next one makes it whole");
        helper.assertTrue(PotLogic.bonus(4, 2, 0f) == 1 && PotLogic.bonus(3, 2, 0f) == 0,
                "two stars one for every four");
        helper.assertTrue(PotLogic.bonus(16, 3, 0f) == 8, "a full pot at three stars half again");
        // Even 0.9 carried in adds nothing at one star.
        helper.assertTrue(PotLogic.bonus(16, 1, 0.9f) == 0, "one star none");
        helper.succeed();
    }

    /** When the bonus fills the stack, the set it saved goes back to the cook at the pot. */
    public static void theSetsSavedGoBack(GameTestHelper helper) {
        Setup s = pot(helper);
        ServerPlayer cook = TestPlayers.serverPlayer(helper, "cook");
        // Forty past cooks so the stirring below can earn the full stars; the cook is added to
        // users so the station has someone at the pot to hand the saved set to.
        cook.awardStat(Stats.ITEM_CRAFTED.get(fd("beef_stew")), 40);
        s.station.users.add(cook);
        // Twelve servings already: only a few more fit before the stack is full.
        Platform.INSTANCE.setItem(s.pot, 6, new ItemStack(fd("beef_stew"), 12));
        var full = s.pot.saveWithoutMetadata(helper.getLevel().registryAccess());
        full.put("Container", new ItemStack(Items.BOWL).save(helper.getLevel().registryAccess()));
        s.pot.loadWithComponents(full, helper.getLevel().registryAccess());
        // Six sets in slots 0 to 2 against a meal stack of twelve that is full at sixteen.
        fill(s.pot, 6);
        for (int i = 0; i < 340; i += 2) {
            // A stir at the good pace and a station tick every two ticks, up to tick 338.
            double angle = i * Math.PI / 10.0;
            helper.runAfterDelay(i, () -> {
                s.logic.onCustomAction(s.station, cook, "stir", spoonAt(angle));
                s.logic.tick(s.station);
            });
        }
        // Trace from the assertions: the meal reaches sixteen, slot 0 keeps two of the six beef
        // and the cook holds one beef; three sets cooked, one set handed back, 6 - 3 - 1 = 2.
        helper.runAfterDelay(345, () -> {
            s.logic.tick(s.station);
            helper.assertTrue(s.pot.getMeal().getCount() == 16, "the stack is full, got " + s.pot.getMeal());
            helper.assertTrue(Platform.INSTANCE.getItem(s.pot, 0).getCount() == 2,
                    "three sets cooked and one went back, left " + Platform.INSTANCE.getItem(s.pot, 0));
            helper.assertTrue(cook.getInventory().countItem(Items.BEEF) == 1, "the cook has the saved set");
            helper.succeed();
        });
    }

    /** If the cook walked away, the saved set waits in the pot, and opening it again later hands
     *  the cook nothing. */
    public static void theSetsSavedStayWhenTheCookLeft(GameTestHelper helper) {
        Setup s = pot(helper);
        ServerPlayer cook = TestPlayers.serverPlayer(helper, "cook");
        cook.awardStat(Stats.ITEM_CRAFTED.get(fd("beef_stew")), 40);
        s.station.users.add(cook);
        Platform.INSTANCE.setItem(s.pot, 6, new ItemStack(fd("beef_stew"), 12));
        var full = s.pot.saveWithoutMetadata(helper.getLevel().registryAccess());
        full.put("Container", new ItemStack(Items.BOWL).save(helper.getLevel().registryAccess()));
        s.pot.loadWithComponents(full, helper.getLevel().registryAccess());
        fill(s.pot, 6);
        // The station ticks only until the stack is full, as if the cook had walked off.
        for (int i = 0; i < 340; i += 1) {
            double angle = i * Math.PI / 10.0;
            // at copies the loop index so the lambda can test it: stirs land on even ticks as in
            // the test above, while the tick check runs on every tick.
            int at = i;
            helper.runAfterDelay(i, () -> {
                if (at % 2 == 0) {
                    s.logic.onCustomAction(s.station, cook, "stir", spoonAt(angle));
                }
                // Once the meal reaches sixteen the station gets no more ticks in the loop, so the
                // logic never acts while the cook could still be handed the saved set.
                if (s.pot.getMeal().getCount() < 16) {
                    s.logic.tick(s.station);
                }
            });
        }
        // Trace: of six sets three cooked and three beef remain in slot 0; the one tick given
        // after the stack is full must not hand the cook the saved set late.
        helper.runAfterDelay(400, () -> {
            helper.assertTrue(s.pot.getMeal().getCount() == 16, "the stack is full, got " + s.pot.getMeal());
            s.logic.tick(s.station);
            helper.assertTrue(cook.getInventory().countItem(Items.BEEF) == 0,
                    "the cook opening it again later is handed nothing");
            helper.assertTrue(Platform.INSTANCE.getItem(s.pot, 0).getCount() == 3,
                    "the saved set stays in the pot, left " + Platform.INSTANCE.getItem(s.pot, 0));
            helper.succeed();
        });
    }

    /** The bottle the milk came in goes to the cook's inventory, not onto the ground beside the
     *  pot. */
    public static void theEmptiedContainerGoesToTheCook(GameTestHelper helper) {
        Setup s = pot(helper);
        ServerPlayer cook = TestPlayers.serverPlayer(helper, "cook");
        s.station.users.add(cook);
        // A milk bottle, sugar and two cocoa beans in slots 0 to 3, the ingredients the hot cocoa
        // assertion expects.
        Platform.INSTANCE.setItem(s.pot, 0, new ItemStack(fd("milk_bottle")));
        Platform.INSTANCE.setItem(s.pot, 1, new ItemStack(Items.SUGAR));
        Platform.INSTANCE.setItem(s.pot, 2, new ItemStack(Items.COCOA_BEANS));
        Platform.INSTANCE.setItem(s.pot, 3, new ItemStack(Items.COCOA_BEANS));
        // Every tick for 400 ticks, a stir at the next point on the 0.9 circle and then a station
        // tick.
        for (int i = 0; i < 400; i++) {
            double angle = i * Math.PI / 10.0;
            helper.runAfterDelay(i, () -> {
                s.logic.onCustomAction(s.station, cook, "stir", spoonAt(angle));
                s.logic.tick(s.station);
            });
        }
        helper.runAfterDelay(405, () -> {
            helper.assertTrue(s.pot.getMeal().is(fd("hot_cocoa")), "the cocoa is made, got " + s.pot.getMeal());
            helper.assertTrue(cook.getInventory().countItem(Items.GLASS_BOTTLE) == 1,
                    "the cook has the bottle back");
            // Looks for dropped glass bottles in the pot's block box grown by three blocks each
            // way; any found means the bottle was dropped instead of given to the cook.
            var landed = helper.getLevel().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(s.station.pos()).inflate(3),
                    entity -> entity.getItem().is(Items.GLASS_BOTTLE));
            helper.assertTrue(landed.isEmpty(), "the bottle does not land beside the pot, got "
                    + landed.stream().map(e -> e.getItem() + " at " + e.blockPosition()).toList());
            helper.succeed();
        });
    }

    /** What went in without floating comes back out, one click at a time, the last in first;
     *  what floats stays. */
    public static void whatWentInWithoutFloatingComesBackOut(GameTestHelper helper) {
        Setup s = pot(helper);
        ServerPlayer cook = TestPlayers.serverPlayer(helper, "cook");
        s.station.users.add(cook);
        // Milk bucket in slot 0, two carrots in slot 1, three sugar in slot 2; the take-back order
        // follows the slots, so the sugar in slot 2 is the last in.
        Platform.INSTANCE.setItem(s.pot, 0, new ItemStack(Items.MILK_BUCKET));
        Platform.INSTANCE.setItem(s.pot, 1, new ItemStack(Items.CARROT, 2));
        Platform.INSTANCE.setItem(s.pot, 2, new ItemStack(Items.SUGAR, 3));
        // The last in comes out first.
        s.logic.onCustomAction(s.station, cook, "take_back", new CompoundTag());
        helper.assertTrue(cook.getInventory().countItem(Items.SUGAR) == 3, "the sugar, the last in, comes back first");
        helper.assertTrue(cook.getInventory().countItem(Items.MILK_BUCKET) == 0, "the milk stays for the next click");
        // The milk comes back in its bucket.
        s.logic.onCustomAction(s.station, cook, "take_back", new CompoundTag());
        helper.assertTrue(cook.getInventory().countItem(Items.MILK_BUCKET) == 1, "the milk comes back in its bucket");
        helper.assertTrue(Platform.INSTANCE.getItem(s.pot, 0).isEmpty(), "no milk is left in the pot");
        // The carrots float, and stay.
        s.logic.onCustomAction(s.station, cook, "take_back", new CompoundTag());
        helper.assertTrue(Platform.INSTANCE.getItem(s.pot, 1).getCount() == 2, "the carrots float and stay");
        helper.assertTrue(cook.getInventory().countItem(Items.CARROT) == 0, "no carrot comes back this way");
        helper.succeed();
    }

    /** A pot left by its cook first waits, then cooks on by itself. */
    public static void aPotLeftByItsCookCooksOn(GameTestHelper helper) {
        Setup s = pot(helper);
        // The three ingredients go in through putIn, as a player's changes would, and the station
        // then ticks at 0, 20 and 40.
        putIn(s, 0, new ItemStack(Items.BEEF, 2));
        putIn(s, 1, new ItemStack(Items.CARROT, 2));
        putIn(s, 2, new ItemStack(Items.POTATO, 2));
        s.logic.tick(s.station);
        helper.runAfterDelay(20, () -> s.logic.tick(s.station));
        // By tick 40 progress must still be zero, though a whole set is in and the fire is lit.
        helper.runAfterDelay(40, () -> {
            s.logic.tick(s.station);
            helper.assertTrue(s.station.state().getControl("progress") == 0, "with the cook there it waits");
        });
        // With no station ticks after tick 40, one stew is expected by tick 320.
        helper.runAfterDelay(320, () -> {
            helper.assertTrue(s.pot.getMeal().is(fd("beef_stew")) && s.pot.getMeal().getCount() == 1,
                    "one stew without the cook, got " + s.pot.getMeal());
            helper.succeed();
        });
    }

    /** A dish cooked for the first time opens a single star, and the badge shows only that one. */
    public static void theFirstTimeHasOneStar(GameTestHelper helper) {
        Setup s = pot(helper);
        stirWell(helper, s, 0); // never made before
        // Stars are read at tick 120 after a tick; with no past cooks only one star opens however
        // well the stirring goes, and the open_stars entry of the state data must show one as
        // well.
        helper.runAfterDelay(120, () -> {
            s.logic.tick(s.station);
            helper.assertTrue(s.station.state().getControl("stars") == 1f,
                    "a dish cooked for the first time opens one star");
            helper.assertTrue(s.station.state().data().getInt("open_stars") == 1, "and the badge shows only that one");
        });
        // Two sets at one star earn no bonus, so two servings come out.
        helper.runAfterDelay(240, () -> {
            helper.assertTrue(s.pot.getMeal().getCount() == 2, "one star brings nothing more");
            helper.succeed();
        });
    }

    /** The skill grades the motion: wide steady rounds one way earn all the stars, a
     *  back-and-forth shake earns none, and so does the same turn in a small circle round the
     *  pot's middle. */
    public static void onlyGoodStirringEarnsStars(GameTestHelper helper) {
        // Four skills fed strokes at the same ticks, every two ticks from 0 to 200, each differing
        // from the perfect round in one respect.
        var perfect = new com.galtaria.handson_delight.station.StirSkill();
        var shaking = new com.galtaria.handson_delight.station.StirSkill();
        var infield = new com.galtaria.handson_delight.station.StirSkill();
        var unmoving = new com.galtaria.handson_delight.station.StirSkill();
        for (int i = 0; i <= 200; i += 2) {
            double angle = i * Math.PI / 10.0; // wide, and one full turn every twenty ticks
            perfect.move(i, (float) Math.cos(angle) * 0.9f, (float) Math.sin(angle) * 0.9f, true, 3);
            // back swings between -1 and 1 radian, an arc of about 115 degrees that turns back
            // before ever closing a circle.
            double back = Math.sin(i * Math.PI / 6.0); // sweeping side to side, never finishing a turn
            shaking.move(i, (float) Math.cos(back) * 0.9f, (float) Math.sin(back) * 0.9f, true, 3);
            // The same angles as the perfect round, on a radius of 0.2 instead of 0.9.
            infield.move(i, (float) Math.cos(angle) * 0.2f, (float) Math.sin(angle) * 0.2f, true, 3);
            // The same path as the perfect round, but with false in the fourth argument, for a pot
            // that is not cooking.
            unmoving.move(i, (float) Math.cos(angle) * 0.9f, (float) Math.sin(angle) * 0.9f, false, 3);
        }
        helper.assertTrue(perfect.grade(200) == 3,
                "wide rounds one way earn three stars, got " + perfect.stars(200));
        helper.assertTrue(shaking.grade(200) == 0,
                "shaking back and forth earns none, got " + shaking.stars(200));
        helper.assertTrue(infield.grade(200) == 0, "circling the middle earns none, got " + infield.stars(200));
        helper.assertTrue(unmoving.grade(200) == 0, "stirring a pot that does not cook earns none");
        // And stopping costs the stars.
        helper.assertTrue(perfect.grade(230) == 2, "a pause takes a star, got " + perfect.stars(230));
        helper.assertTrue(perfect.grade(400) == 0, "a long one all of them");
        helper.succeed();
    }

    /** The pace is judged by the cook's own clock: steady rounds that arrive in bunches still
     *  earn three stars. */
    public static void theCooksClockJudgesThePace(GameTestHelper helper) {
        var bunched = new com.galtaria.handson_delight.station.StirSkill();
        for (int i = 0; i <= 200; i += 2) {
            double angle = i * Math.PI / 10.0;
            long swing = i / 6 * 6 + 1; // arrives in bunches every six ticks
            // Each stroke carries two times: the tick it arrives on, first, and the cook's own
            // tick, second. Trace: i = 0, 2, 4 arrive at 1; i = 6, 8, 10 at 7; i = 12, 14, 16 at
            // 13; the cook's clock meanwhile steps evenly by two.
            bunched.move(swing, i, (float) Math.cos(angle) * 0.9f, (float) Math.sin(angle) * 0.9f, true, 3);
        }
        helper.assertTrue(bunched.grade(199) == 3, "steady rounds that arrive in bunches earn three stars, got "
                + bunched.stars(199));
        helper.succeed();
    }

    /** Two hundred strokes arriving in one tick earn no star. */
    public static void aFloodOfStrokesFillsNoFaster(GameTestHelper helper) {
        var flood = new com.galtaria.handson_delight.station.StirSkill();
        for (int i = 0; i <= 200; i++) {
            double angle = i * 0.6;
            // All 201 strokes arrive at tick 100, while the cook's clock claims 0, 2, and so on up
            // to 400, and the angle steps 0.6 radians per stroke; grading at tick 100 must give no
            // star, so the claimed clock alone cannot make up the pace.
            flood.move(100, i * 2f, (float) Math.cos(angle) * 0.9f, (float) Math.sin(angle) * 0.9f, true, 3);
        }
        helper.assertTrue(flood.grade(100) == 0,
                "two hundred strokes in one tick earn no star, got " + flood.stars(100));
        helper.succeed();
    }

    /** A cook's clock that runs eleven ticks ahead on every tick earns no faster than time passes. */
    public static void aClockRunningAheadFillsNoFaster(GameTestHelper helper) {
        var ahead = new com.galtaria.handson_delight.station.StirSkill();
        for (int i = 0; i <= 20; i++) {
            // One stroke a tick for twenty ticks, while the cook's clock claims eleven ticks each
            // time and the spoon turns a steady 0.25 radians for each tick claimed.
            double angle = i * 11 * 0.25;
            ahead.move(i, i * 11f, (float) Math.cos(angle) * 0.9f, (float) Math.sin(angle) * 0.9f, true, 3);
        }
        helper.assertTrue(ahead.grade(20) <= 1,
                "a clock running ahead earns no more than the ticks that passed, got " + ahead.stars(20));
        helper.succeed();
    }

    /** The pot cooks while you stir and stops while you don't: leave it and nothing cooks, take
     *  the spoon and it cooks, let go and it stops where it got to. */
    public static void nothingCooksWithoutStirring(GameTestHelper helper) {
        Setup s = pot(helper);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        putIn(s, 0, new ItemStack(Items.BEEF));
        putIn(s, 1, new ItemStack(Items.CARROT));
        putIn(s, 2, new ItemStack(Items.POTATO));
        s.logic.tick(s.station);
        // At tick 30, after thirty ticks with no stir, progress must still be zero; one stir at x
        // 0.5 and a tick then set stirring and spoon_x.
        helper.runAfterDelay(30, () -> {
            s.logic.tick(s.station);
            helper.assertTrue(s.station.state().getControl("progress") == 0, "left alone it does not cook");
            var in = new CompoundTag();
            in.putFloat("x", 0.5f);
            s.logic.onCustomAction(s.station, player, "stir", in);
            s.logic.tick(s.station);
            helper.assertTrue(s.station.state().getControl("stirring") > 0.5f, "the spoon counts");
            helper.assertTrue(s.station.state().getControl("spoon_x") > 0.4f, "and everybody sees where it is");
        });
        // Thirty ticks after that single stir, progress must have moved above zero.
        helper.runAfterDelay(60, () -> {
            s.logic.tick(s.station);
            float stirred = s.station.state().getControl("progress");
            helper.assertTrue(stirred > 0, "stirred it cooks");
        });
        // By tick 100, seventy ticks after the only stir, stirring has fallen below 0.5; the
        // progress read here is kept, and twenty ticks later a tick must leave it exactly equal.
        helper.runAfterDelay(100, () -> {
            s.logic.tick(s.station);
            float stopped = s.station.state().getControl("progress");
            helper.assertTrue(s.station.state().getControl("stirring") < 0.5f, "the stir runs out");
            helper.runAfterDelay(20, () -> {
                s.logic.tick(s.station);
                helper.assertTrue(s.station.state().getControl("progress") == stopped, "and it stops where it got to");
                helper.succeed();
            });
        });
    }

    /** The station reads the pot as it is: heat under it, and the water and ingredients in it. */
    public static void theStationReadsHeat(GameTestHelper helper) {
        Setup s = pot(helper);
        // A tick first, so the heated control and the broth tank reflect the pot before anything
        // is read.
        s.logic.tick(s.station);
        helper.assertTrue(s.station.state().getControl("heated") > 0.5f, "a lit campfire heats the pot");
        int water = s.station.state().getTank("broth").amount();
        // The broth amount with the pot empty is the baseline the next check compares against.
        helper.assertTrue(water > 0, "there is water in an empty pot");
        // One carrot written into pot slot 0, then a tick, must raise the broth amount above that
        // baseline.
        Platform.INSTANCE.setItem(s.pot, 0, new ItemStack(Items.CARROT));
        s.logic.tick(s.station);
        helper.assertTrue(s.station.state().getTank("broth").amount() > water, "ingredients raise it");
        helper.succeed();
    }

    /** The ids of the recipes each running test added, taken out when it ends. */
    private static final Map<GameTestHelper, List<ResourceLocation>> ADDED = new IdentityHashMap<>();

    /**
     * Runs checks of a test that added recipes. When they fail, or when they are its last and pass,
     * the test has ended, and the recipes it added are taken out, as TestRecipes.whileHolding puts
     * the level's recipes back after its checks.
     */
    private static void checks(GameTestHelper helper, boolean last, Runnable checks) {
        try {
            checks.run();
        } catch (RuntimeException | Error failed) {
            takeOut(helper);
            throw failed;
        }
        if (last) takeOut(helper);
    }

    /** Takes the recipes the test added out of the level's recipe manager. */
    private static void takeOut(GameTestHelper helper) {
        List<ResourceLocation> added = ADDED.remove(helper);
        var recipes = helper.getLevel().getRecipeManager();
        var left = new ArrayList<net.minecraft.world.item.crafting.RecipeHolder<?>>(recipes.getRecipes());
        left.removeIf(holder -> added.contains(holder.id()));
        recipes.replaceRecipes(left);
    }

    /** Adds a cooking pot recipe, so the pot answers to it without a datapack reload. */
    private static void addRecipe(GameTestHelper helper, String name, ItemStack result, ItemStack container,
                                  int cookTime, Ingredient... ingredients) {
        // Builds a CookingPotRecipe with an empty group, the MISC book tab and 0.1 experience.
        // NonNullList.of takes Ingredient.EMPTY as its default element and then the given
        // ingredients, so the list has exactly ingredients.length entries.
        addRecipe(helper, name, new CookingPotRecipe("",
                CookingPotRecipeBookTab.MISC, net.minecraft.core.NonNullList.of(Ingredient.EMPTY, ingredients),
                result, container, 0.1f, cookTime));
    }

    /** Adds a cooking pot recipe to the recipe manager, and has Autochef's Delight rebuild its
     *  recipe cache if it is installed. */
    private static void addRecipe(GameTestHelper helper, String name, CookingPotRecipe recipe) {
        var recipes = helper.getLevel().getRecipeManager();
        var id = com.galtaria.handson_delight.HandsOnDelight.id("test_" + name);
        // The manager's recipes are copied into a new list so one entry can be swapped; any holder
        // already under this id is removed first, so adding the same name twice replaces it
        // instead of duplicating it.
        var all = new java.util.ArrayList<net.minecraft.world.item.crafting.RecipeHolder<?>>(recipes.getRecipes());
        all.removeIf(holder -> holder.id().equals(id));
        all.add(new net.minecraft.world.item.crafting.RecipeHolder(id, recipe));
        // replaceRecipes installs the whole list at once, so the new recipe is found by the next
        // lookup.
        recipes.replaceRecipes(all);
        ADDED.computeIfAbsent(helper, running -> new ArrayList<>()).add(id);
        // ReflectiveOperationException covers a missing class, a missing method and a failure
        // inside the call, and all of them are ignored.
        try {
            Class.forName("snownee.autochefsdelight.AutochefsDelight")
                    .getMethod("buildRecipeCache", net.minecraft.world.item.crafting.RecipeManager.class)
                    .invoke(null, recipes);
        } catch (ReflectiveOperationException ignored) {
            // Autochef's Delight is not installed.
        }
    }

    /**
     * Class.forName with initialize set to false only checks that the class can be found, without
     * running its static initialisers; ClassNotFoundException means it is absent.
     */
    private static boolean isLoaded(String mod) {
        try {
            Class.forName(mod, false, PotTests.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * A fresh creative mock player stirs with an empty tag every twenty ticks from 0 up to, but
     * not including, ticks: stirFor(helper, s, 200) stirs at 0, 20, and so on to 180, ten times.
     */
    private static void stirFor(GameTestHelper helper, Setup s, int ticks) {
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        for (int i = 0; i < ticks; i += 20) {
            helper.runAfterDelay(i, () ->
                    s.logic.onCustomAction(s.station, player, "stir", new CompoundTag()));
        }
    }

    /** A recipe added at runtime, of a stack and a tag, cooks as a batch too. */
    public static void aModdedRecipeCooksAsABatch(GameTestHelper helper) {
        // nectar serves two honey bottles per set in a glass bottle, from one sugar and any small
        // flower.
        addRecipe(helper, "nectar", new ItemStack(Items.HONEY_BOTTLE, 2), new ItemStack(Items.GLASS_BOTTLE),
                40, Ingredient.of(Items.SUGAR), Ingredient.of(net.minecraft.tags.ItemTags.SMALL_FLOWERS));
        checks(helper, false, () -> {
            Setup s = pot(helper);
            // Five sugar and five dandelions are five sets. Trace: 5 × 2 = 10 honey bottles in the
            // meal slot and both ingredient slots empty.
            Platform.INSTANCE.setItem(s.pot, 0, new ItemStack(Items.SUGAR, 5));
            Platform.INSTANCE.setItem(s.pot, 1, new ItemStack(Items.DANDELION, 5));
            // The bottle the drink is served in is no ingredient.
            helper.assertFalse(s.logic.mayPlace(s.station, helper.makeMockPlayer(GameType.CREATIVE),
                    SlotRef.of("ingredients", 2), new ItemStack(Items.GLASS_BOTTLE)),
                    "what the drink is served in does not go in");
            // Stirs from tick 0 to 120, and the check at tick 140.
            stirFor(helper, s, 140);
            helper.runAfterDelay(140, () -> checks(helper, true, () -> {
                helper.assertTrue(s.pot.getMeal().is(Items.HONEY_BOTTLE) && s.pot.getMeal().getCount() == 10,
                        "five servings of two come out together, got " + s.pot.getMeal());
                helper.assertTrue(Platform.INSTANCE.getItem(s.pot, 0).isEmpty()
                        && Platform.INSTANCE.getItem(s.pot, 1).isEmpty(), "out of all the ingredients");
                helper.succeed();
            }));
        });
    }

    /**
     * Builds a CookingPotRecipe from an ingredient list, a result and a container, so the caller
     * of aMealOfWhatLiesThereCooksAsABatch decides how the recipe object is constructed.
     */
    public interface MealMaker {
        CookingPotRecipe make(net.minecraft.core.NonNullList<Ingredient> ingredients, ItemStack result,
                ItemStack container);
    }

    /** Beside a recipe of a dead bush and a spider eye, the inventory offers whatever the pot
     *  takes, and the meal cooks as a batch with its components kept. */
    public static void aMealOfWhatLiesThereCooksAsABatch(GameTestHelper helper, MealMaker meal) {
        Level level = helper.getLevel();
        // The recipes loaded now, taken out of their holders.
        var recipes = Platform.INSTANCE.cookingRecipes(level).stream()
                .map(net.minecraft.world.item.crafting.RecipeHolder::value).toList();
        var tail = new ItemStack(Items.DEAD_BUSH);
        // The dead bush is checked as hidden only when no loaded recipe takes anything, as
        // PotLogic.takesAnything judges it; otherwise the inventory may already offer it.
        if (recipes.stream().noneMatch(PotLogic::takesAnything)) {
            helper.assertFalse(PotLogic.offered(recipes, tail), "Farmer's Delight's recipes take no dead bush: the inventory hides it");
        }
        // The result is a cookie renamed through CUSTOM_NAME, so the served stack can be checked
        // for its components as well as its item.
        var onOffer = new ItemStack(Items.COOKIE);
        onOffer.set(DataComponents.CUSTOM_NAME, Component.literal("Meal of what lay there"));
        // The new dish takes a dead bush and a spider eye, yields the named cookie and has a plain
        // cookie as its container.
        var theDish = meal.make(net.minecraft.core.NonNullList.of(Ingredient.EMPTY,
                Ingredient.of(Items.DEAD_BUSH), Ingredient.of(Items.SPIDER_EYE)), onOffer, new ItemStack(Items.COOKIE));
        // A copy of the loaded recipes with the new dish added, handed to offered without touching
        // the recipe manager.
        var book = new java.util.ArrayList<>(recipes);
        book.add(theDish);
        // Smooth stone is in no ingredient of the dish, yet must be offered beside it; a bowl must
        // be offered too.
        helper.assertTrue(PotLogic.offered(book, tail) && PotLogic.offered(book, new ItemStack(Items.SMOOTH_STONE)),
                "beside a meal of anything the inventory offers whatever the pot takes");
        helper.assertTrue(PotLogic.offered(book, new ItemStack(Items.BOWL)), "and the bowl to serve with, as before");
        // With that class present the test ends here, after the offer checks and before any recipe
        // is registered or cooked.
        if (isLoaded("snownee.autochefsdelight.AutochefsDelight")) {
            helper.succeed();
            return;
        }
        addRecipe(helper, "meal_of_anything", theDish);
        checks(helper, false, () -> {
            Setup s = pot(helper);
            // Nine of each make nine sets; stirs from tick 0 to 100, and the check at tick 110.
            Platform.INSTANCE.setItem(s.pot, 0, new ItemStack(Items.DEAD_BUSH, 9));
            Platform.INSTANCE.setItem(s.pot, 1, new ItemStack(Items.SPIDER_EYE, 9));
            stirFor(helper, s, 120);
            helper.runAfterDelay(110, () -> checks(helper, true, () -> {
                var served = s.pot.getMeal();
                // isSameItemSameComponents compares the item and its components, the custom name
                // included, but not the count, which is checked on its own.
                helper.assertTrue(ItemStack.isSameItemSameComponents(served, onOffer) && served.getCount() == 9,
                        "nine meals as the recipe makes them come out together, got " + served);
                helper.assertTrue(Platform.INSTANCE.getItem(s.pot, 0).isEmpty()
                        && Platform.INSTANCE.getItem(s.pot, 1).isEmpty(), "out of all the ingredients");
                helper.succeed();
            }));
        });
    }

    /** A dish without a container comes out as itself, one for each set. */
    public static void aDishWithoutAContainerComesOutWhole(GameTestHelper helper) {
        // loaf makes one bread per set from a string and a feather, with no container.
        addRecipe(helper, "loaf", new ItemStack(Items.BREAD), ItemStack.EMPTY,
                40, Ingredient.of(Items.STRING), Ingredient.of(Items.FEATHER));
        checks(helper, false, () -> {
            Setup s = pot(helper);
            // Trace: twenty string against sixteen feathers make sixteen sets; sixteen bread, with 20
            // - 16 = 4 string left.
            Platform.INSTANCE.setItem(s.pot, 0, new ItemStack(Items.STRING, 20));
            Platform.INSTANCE.setItem(s.pot, 1, new ItemStack(Items.FEATHER, 16));
            stirFor(helper, s, 200);
            helper.runAfterDelay(200, () -> checks(helper, true, () -> {
                // Read from slot 8, the served slot, not from the meal slot: a dish with no container
                // comes out there as itself.
                var served = Platform.INSTANCE.getItem(s.pot, 8);
                helper.assertTrue(served.is(Items.BREAD) && served.getCount() == 16,
                        "sixteen loaves, as many as there are feathers, got " + served);
                helper.assertTrue(Platform.INSTANCE.getItem(s.pot, 0).getCount() == 4, "the string left over stays");
                helper.succeed();
            }));
        });
    }

    /** Rice makes the recipe alone, and more than a stack of it still cooks, without any rice
     *  being lost. */
    public static void moreRiceThanAStackStillCooks(GameTestHelper helper) {
        Setup s = pot(helper);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // The player is among the station's users, and the count check below adds the player's
        // inventory to what is in the pot, so rice moved out of the pot still counts.
        s.station.users.add(player);
        // Two stacks in separate slots.
        Platform.INSTANCE.setItem(s.pot, 0, new ItemStack(fd("rice"), 40));
        Platform.INSTANCE.setItem(s.pot, 1, new ItemStack(fd("rice"), 40));
        // Eighty rice over two slots; onSlotChanged for slot 1 and a tick let the logic act on
        // them before the recipe check.
        s.logic.onSlotChanged(s.station, SlotRef.of("ingredients", 1));
        s.logic.tick(s.station);
        helper.assertTrue(cooks(helper, s.pot), "the rice makes the recipe, got "
                + Platform.INSTANCE.getItem(s.pot, 0) + " + " + Platform.INSTANCE.getItem(s.pot, 1));
        // Whatever the logic moved, pot and inventory together must still hold 40 + 40 = 80.
        helper.assertTrue(riceInPot(s.pot) + player.getInventory().countItem(fd("rice")) == 80,
                "no rice is lost");
        stirFor(helper, s, 300);
        helper.runAfterDelay(300, () -> {
            var served = s.pot.getMeal();
            helper.assertTrue(served.is(fd("cooked_rice")) && served.getCount() == 16,
                    "sixteen servings of rice, got " + served);
            // Two carried bowls and a plain scoop take one serving into the inventory.
            player.inventoryMenu.setCarried(new ItemStack(Items.BOWL, 2));
            s.logic.onCustomAction(s.station, player, "scoop", new CompoundTag());
            helper.assertTrue(player.getInventory().contains(new ItemStack(fd("cooked_rice"))),
                    "a bowl takes a serving");
            empty(s.pot);
            helper.succeed();
        });
    }

    /** Rice added while the pot is cooking keeps the progress already made. */
    public static void riceAddedWhileCookingKeepsTheProgress(GameTestHelper helper) {
        Setup s = pot(helper);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        s.station.users.add(player);
        // Sixty rice in slot 0, with plain stirs every twenty ticks up to tick 280.
        Platform.INSTANCE.setItem(s.pot, 0, new ItemStack(fd("rice"), 60));
        stirFor(helper, s, 300);
        // A one-element array, since lambdas can capture only effectively final locals, yet one
        // lambda must store the progress the other reads.
        float[] aMoment = new float[1];
        helper.runAfterDelay(100, () -> {
            s.logic.tick(s.station);
            aMoment[0] = s.station.state().getControl("progress");
            // Twenty more rice go into slot 1 mid-cook, followed by onSlotChanged and a tick as
            // for a player's change.
            Platform.INSTANCE.setItem(s.pot, 1, new ItemStack(fd("rice"), 20));
            s.logic.onSlotChanged(s.station, SlotRef.of("ingredients", 1));
            s.logic.tick(s.station);
        });
        helper.runAfterDelay(110, () -> {
            s.logic.tick(s.station);
            float later = s.station.state().getControl("progress");
            // Progress must be over 0.2 at tick 100 and higher still ten ticks after the rice was
            // added.
            helper.assertTrue(aMoment[0] > 0.2f && later > aMoment[0],
                    "the progress goes on, " + aMoment[0] + " -> " + later);
            helper.assertTrue(cooks(helper, s.pot), "the rice makes the recipe");
            empty(s.pot);
            helper.succeed();
        });
    }

    /** The pot's cooking time is the recipe's time scaled by the configured factor. */
    public static void theCookingTimeFollowsTheConfig(GameTestHelper helper) {
        Setup s = pot(helper);
        // Four rice in slot 0; the recipe is looked up from a single rice, which must match for
        // orElseThrow to return.
        Platform.INSTANCE.setItem(s.pot, 0, new ItemStack(fd("rice"), 4));
        var recipe = (CookingPotRecipe) Platform.INSTANCE.findRecipe(helper.getLevel(),
                List.of(new ItemStack(fd("rice")))).orElseThrow().value();
        // The pot's block state, which cookingTick below takes.
        var state = helper.getLevel().getBlockState(s.pot.getBlockPos());
        // All three current times are saved so the finally block can restore them; only the pot's
        // factor changes here.
        float pot = HandsOnConfig.cookingPotTime(), skillet = HandsOnConfig.skilletTime(),
                stove = HandsOnConfig.stoveTime();
        int normalTicking = 0, slowedTicking = 0;
        try {
            HandsOnConfig.setCookingTimes(1f, skillet, stove);
            // One cookingTick after each factor change lets the pot take up the new total, read
            // back through the KitchenPot cast.
            CookingPotBlockEntity.cookingTick(helper.getLevel(), s.pot.getBlockPos(), state, s.pot);
            normalTicking = ((com.galtaria.handson_delight.station.KitchenPot) s.pot).handson$cookTimeTotal();
            HandsOnConfig.setCookingTimes(2f, skillet, stove);
            CookingPotBlockEntity.cookingTick(helper.getLevel(), s.pot.getBlockPos(), state, s.pot);
            slowedTicking = ((com.galtaria.handson_delight.station.KitchenPot) s.pot).handson$cookTimeTotal();
        } finally {
            // Restored even if a call throws, so the changed factor does not carry over into later
            // tests.
            HandsOnConfig.setCookingTimes(pot, skillet, stove);
        }
        // Trace: with factor 1 the total equals the recipe's cook time t; with factor 2 it is 2t.
        helper.assertTrue(normalTicking == recipe.getCookTime(),
                "1.0: the recipe's " + recipe.getCookTime() + " ticks, got " + normalTicking);
        helper.assertTrue(slowedTicking == 2 * recipe.getCookTime(),
                "2.0: twice the recipe's time, got " + slowedTicking);
        empty(s.pot);
        helper.succeed();
    }

    /**
     * Like made, over ingredient slots 0 to 5, but only asks whether any recipe matches.
     */
    private static boolean cooks(GameTestHelper helper, CookingPotBlockEntity pot) {
        var stacks = new java.util.ArrayList<ItemStack>();
        for (int slot = 0; slot < 6; slot++) {
            stacks.add(Platform.INSTANCE.getItem(pot, slot));
        }
        return Platform.INSTANCE.findRecipe(helper.getLevel(), stacks).isPresent();
    }

    /**
     * Sums the rice counts over the six ingredient slots, counting any other item as zero.
     */
    private static int riceInPot(CookingPotBlockEntity pot) {
        int total = 0;
        for (int slot = 0; slot < 6; slot++) {
            total += Platform.INSTANCE.getItem(pot, slot).is(fd("rice"))
                    ? Platform.INSTANCE.getItem(pot, slot).getCount() : 0;
        }
        return total;
    }

    /**
     * Clears every slot from 0 to 8: the six ingredients, the meal in 6, slot 7 and the served
     * slot 8. Writing through Platform touches only the pot, never the station's state.
     */
    private static void empty(CookingPotBlockEntity pot) {
        for (int slot = 0; slot <= 8; slot++) Platform.INSTANCE.setItem(pot, slot, ItemStack.EMPTY);
    }

    /** A bare context. */
    static final class TestStation implements StationContext {
        /**
         * The level and position are those of the pot block; blockState reads the level at that
         * position on every call.
         */
        private final Level level;
        private final BlockPos pos;
        private final StationType type;
        private final StationState state;
        /**
         * Package-visible and mutable so tests can add players as cooks at the pot; users()
         * returns this same list.
         */
        final List<Player> users = new ArrayList<>();

        /**
         * Defaults to the cooking pot's station type.
         */
        TestStation(Level level, BlockPos pos) {
            this(level, pos, CookingPotStation.TYPE);
        }

        /**
         * The state is built from the type's schema, so its slots, controls and tanks are those of
         * that station type.
         */
        TestStation(Level level, BlockPos pos, StationType type) {
            this.level = level;
            this.pos = pos;
            this.type = type;
            this.state = new StationState(type.schema());
        }

        public StationType type() { return type; }
        @Override public Level level() { return level; }
        @Override public BlockPos pos() { return pos; }
        public BlockState blockState() { return level.getBlockState(pos); }
        /**
         * Facing is always north, whatever the block state says.
         */
        public Direction facing() { return Direction.NORTH; }
        @Override public StationState state() { return state; }
        @Override public Collection<? extends Player> users() { return users; }
        /**
         * Effects are dropped, so tests see nothing of them.
         */
        @Override public void effect(ResourceLocation effect, String node, CompoundTag data) {}
    }
}
