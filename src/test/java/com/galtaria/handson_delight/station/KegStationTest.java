/*
 * Works the Brewin' and Chewin' keg as a station in a game hosted on Fabric's start, with each
 * test playing one scenario class through MixinHost.play. The scenarios share static helpers:
 * recipes registers the beer and mead fluids, their drinks and the keg recipes; place empties the
 * player and sets a keg down and opens it; brew pours in water, fills the recipe, shuts the lid
 * and ticks. Two positions are used, and the position picks the recipe: beer at BEER_KEG, mead at
 * MEAD_KEG. recipes must run before brew and drink, since the fluids, drinks and recipes they need
 * are registered there.
 */
package com.galtaria.handson_delight.station;

import static com.galtaria.handson_delight.station.CookingStationScenarios.block;
import static com.galtaria.handson_delight.station.CookingStationScenarios.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;
import com.mojang.datafixers.util.Either;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import umpaz.brewinandchewin.common.crafting.FluidIngredient;
import umpaz.brewinandchewin.common.crafting.FluidIngredientWithAmount;
import umpaz.brewinandchewin.common.crafting.KegFermentingRecipe;
import umpaz.brewinandchewin.common.crafting.KegPouringRecipe;
import umpaz.brewinandchewin.common.utility.AbstractedFluidStack;

/** Brewin' and Chewin's keg as a player works it from the start: water in, a recipe filled, brewed, tapped, poured back. */
@Tag("fabric")
class KegStationTest {
    private static final BlockPos BEER_KEG = Start.AT;
    /**
     * Two blocks along x from the beer keg, so both kegs can stand in the same world at once.
     */
    private static final BlockPos MEAD_KEG = Start.AT.offset(2, 0, 0);

    @Test
    void theKegBrewsItsRecipesFromWater() {
        MixinHost.play("fabric", Brews.class.getName());
    }

    @Test
    void theKegIsTappedIntoBottles() {
        MixinHost.play("fabric", Taps.class.getName());
    }

    @Test
    void theKegTakesADrinkPouredBack() {
        MixinHost.play("fabric", PoursBack.class.getName());
    }

    @Test
    void aFocusedKegsRendererIsLeftOutWhileItsSceneIsDrawn() {
        List<String> lines = MixinHost.play("fabric", RendererLeftOut.class.getName());
        // The scenario passes when the shared renderer lines are all among the lines it said.
        assertTrue(lines.containsAll(List.of(CookingStationScenarios.RENDERER_LEFT_OUT)), lines::toString);
    }

    public static final class RendererLeftOut implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            // The mead keg is only set down, while place below also opens the beer keg;
            // rendererRuns then looks at the mead keg's position.
            start.place(MEAD_KEG, "brewinandchewin:keg", block("brewinandchewin:keg"));
            place(start, BEER_KEG);
            CookingStationScenarios.rendererRuns(start, MEAD_KEG);
        }
    }

    public static final class Brews implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            // Unlike brew, place leaves the lid shut, which is the state this first step tests.
            recipes(start);
            place(start, BEER_KEG);
            // With the lid shut the mouth takes no water: the bucket stays full in the hand.
            start.player().inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
            start.act(BEER_KEG, StationActions.use("mouth", false));
            // handson$amount() is read on the server's keg; the shut mouth left it at 0.
            assertEquals(0, keg(start, BEER_KEG).handson$amount());
            assertTrue(start.player().inventoryMenu.getCarried().is(Items.WATER_BUCKET));
            start.player().inventoryMenu.setCarried(ItemStack.EMPTY);

            // The first brew of the scenario is at BEER_KEG, so it is beer.
            assertEquals("brewinandchewin:beer", brew(start, BEER_KEG));
            // One tick lets the server's update reach the client's level before the client's keg
            // is read.
            start.tick(1);
            KitchenKeg shown = KitchenKeg.of(Minecraft.getInstance().level.getBlockEntity(BEER_KEG));
            // The client's copy has to show the server's amount and fluid, and its data entry at
            // index 2 has to read 3.
            assertEquals("1000 of brewinandchewin:beer at 3", shown.handson$amount() + " of "
                    + BuiltInRegistries.FLUID.getKey(shown.handson$fluid()) + " at " + shown.handson$data().get(2), "the client's keg");
            // brewed first calls place, which empties the inventory, so the mead keg is brewed
            // from a clean start.
            assertEquals("brewinandchewin:mead", brewed(start, MEAD_KEG));
            assertEquals(1000, keg(start, MEAD_KEG).handson$amount());
            // brew put one sugar in slot 0, and filling the mead recipe took it.
            assertEquals(0, start.player().getInventory().countItem(Items.SUGAR), "the ingredients went into the brew");
        }
    }

    public static final class Taps implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            recipes(start);
            for (BlockPos at : List.of(BEER_KEG, MEAD_KEG)) {
                // Each pass calls place through brewed, so the inventory left over from the beer
                // keg never reaches the mead keg.
                brewed(start, at);
                // An apple is no container of the keg's: the tap refuses it.
                start.player().inventoryMenu.setCarried(new ItemStack(Items.APPLE));
                start.act(at, StationActions.use("tap", false));
                // Still 1000: the apple matches no pouring recipe, so nothing is drawn.
                assertEquals(1000, keg(start, at).handson$amount());
                // Four bottles at the tap, all of them: a quarter each, the keg drained.
                start.player().inventoryMenu.setCarried(new ItemStack(Items.GLASS_BOTTLE, 4));
                // With the last argument true, every bottle is served: four bottles at 250 each
                // take 4 × 250 = 1000, all the keg holds.
                start.act(at, StationActions.use("tap", true));
                // The drink is picked by identity with the BEER_KEG constant, as in brew.
                Item drink = drink(at == BEER_KEG ? "beer" : "mead");
                assertEquals(0, keg(start, at).handson$amount());
                // The four drinks may end up split between the inventory and the carried stack, so
                // both are counted.
                assertEquals(4, start.player().getInventory().countItem(drink) + start.player().inventoryMenu.getCarried().getCount());
                assertTrue(start.player().inventoryMenu.getCarried().is(drink));
            }
        }
    }

    public static final class PoursBack implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            recipes(start);
            for (BlockPos at : List.of(BEER_KEG, MEAD_KEG)) {
                boolean beer = brewed(start, at).equals("brewinandchewin:beer");
                start.player().inventoryMenu.setCarried(new ItemStack(Items.GLASS_BOTTLE));
                // A single bottle draws one quarter: 1000 − 250 = 750.
                start.act(at, StationActions.use("tap", false));
                assertEquals(750, keg(start, at).handson$amount());
                // Opened first, since a shut mouth takes nothing in, as Brews shows.
                start.act(at, StationActions.flag("lid", "open", true));
                // The other drink is another fluid: the mouth refuses it.
                start.player().inventoryMenu.setCarried(new ItemStack(drink(beer ? "mead" : "beer")));
                // Still 750: the other drink's fluid differs from the keg's, so none of it goes
                // in.
                start.act(at, StationActions.use("mouth", false));
                assertEquals(750, keg(start, at).handson$amount());
                // Its own drink pours back in, and the bottle comes back.
                start.player().inventoryMenu.setCarried(new ItemStack(drink(beer ? "beer" : "mead")));
                // The keg's own drink adds its 250 back: 750 + 250 = 1000.
                start.act(at, StationActions.use("mouth", false));
                assertEquals(1000, keg(start, at).handson$amount());
                assertTrue(start.player().inventoryMenu.getCarried().is(Items.GLASS_BOTTLE));
            }
        }
    }

    /** The keg at {@code at} set down and brewed: beer at BEER_KEG, mead at MEAD_KEG; the fluid it holds. */
    static String brewed(Start start, BlockPos at) {
        // place empties the player's hands and inventory, so brewed must not be called between
        // filling the inventory and using it.
        place(start, at);
        return brew(start, at);
    }

    /**
     * Water poured in, the keg's recipe (beer at BEER_KEG, mead at MEAD_KEG) filled from the inventory,
     * the lid shut and the keg left to ferment; the fluid it holds then.
     */
    static String brew(Start start, BlockPos at) {
        // Compared by identity with the BEER_KEG constant, so any other BlockPos object, MEAD_KEG
        // included, brews mead.
        boolean beer = at == BEER_KEG;
        start.act(at, StationActions.flag("lid", "open", true));
        start.player().inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        // The water pouring recipe takes a water bucket and gives back an empty bucket with 1000
        // of water, which the assertion below checks.
        start.act(at, StationActions.use("mouth", false));
        assertTrue(start.player().inventoryMenu.getCarried().is(Items.BUCKET), "the water went in");
        start.player().inventoryMenu.setCarried(ItemStack.EMPTY);
        // Slots 0 and 1 hold one each of the two ingredients the recipe lists, which fill draws
        // on.
        start.player().getInventory().setItem(0, new ItemStack(beer ? Items.WHEAT : Items.SUGAR));
        start.player().getInventory().setItem(1, new ItemStack(beer ? Items.WHEAT_SEEDS : Items.SWEET_BERRIES));
        start.act(at, StationActions.fill("brewinandchewin:fermenting/" + (beer ? "beer" : "mead")));
        // The lid is shut before the five ticks in which the keg must turn its water into the
        // recipe's fluid.
        start.act(at, StationActions.flag("lid", "open", false));
        start.tick(5);
        // The fluid's registry key is read from the server's keg, so it reflects the state without
        // waiting for the client.
        return BuiltInRegistries.FLUID.getKey(keg(start, at).handson$fluid()).toString();
    }

    /** The keg set down and opened with empty hands (emptied on the server, which tells the client at its next tick). */
    static void place(Start start, BlockPos at) {
        // The inventory is cleared, and one tick passes so the client hears of it before the keg
        // is set down and opened.
        start.escape();
        start.live(10);
        start.player().getInventory().clearContent();
        start.player().inventoryMenu.setCarried(ItemStack.EMPTY);
        start.tick(1);
        start.place(at, "brewinandchewin:keg", block("brewinandchewin:keg"));
        open(start, at);
    }

    static KitchenKeg keg(Start start, BlockPos at) {
        // Reads the server level's block entity through KitchenKeg.of; the client's keg is read
        // separately, as in Brews.
        return KitchenKeg.of(start.level().getBlockEntity(at));
    }

    static Item drink(String name) {
        // Looks the drink up by the id it was registered under in recipes.
        return BuiltInRegistries.ITEM.get(id(name));
    }

    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("brewinandchewin", path);
    }

    /** Beer and mead, each fermented from a bucket of water and two things and drawn a quarter at a time into a bottle. */
    static void recipes(Start start) {
        // A mutable list, because the loop adds two recipes for each drink after the water recipe.
        List<RecipeHolder<?>> recipes = new java.util.ArrayList<>(List.of(new RecipeHolder<>(id("pouring/water"),
                new KegPouringRecipe(new ItemStack(Items.BUCKET), new AbstractedFluidStack(Fluids.WATER, 1000), new ItemStack(Items.WATER_BUCKET), true))));
        for (String name : List.of("beer", "mead")) {
            // The fluid and its drink share one id under the brewinandchewin namespace, which is
            // what drink and the fluid key checks rely on.
            Fluid fluid = Registry.register(BuiltInRegistries.FLUID, id(name), new Fluid());
            Item drink = Registry.register(BuiltInRegistries.ITEM, id(name), new Item());
            List<Item> things = name.equals("beer") ? List.of(Items.WHEAT, Items.WHEAT_SEEDS) : List.of(Items.SUGAR, Items.SWEET_BERRIES);
            // Each fermenting recipe takes its two items and 1000 of water and makes 1000 of its
            // own fluid.
            recipes.add(new RecipeHolder<>(id("fermenting/" + name), new KegFermentingRecipe(
                    NonNullList.of(Ingredient.EMPTY, Ingredient.of(things.get(0)), Ingredient.of(things.get(1))),
                    Optional.of(new FluidIngredientWithAmount(new FluidIngredient(List.of(new AbstractedFluidStack(Fluids.WATER, 1000))), 1000)),
                    Either.left(new AbstractedFluidStack(fluid, 1000)), 3, 3)));
            // A glass bottle draws 250 of the fluid into one drink, and the drink poured back adds
            // 250 again, so four bottles empty a full keg.
            recipes.add(new RecipeHolder<>(id("pouring/" + name),
                    new KegPouringRecipe(new ItemStack(Items.GLASS_BOTTLE), new AbstractedFluidStack(fluid, 250), new ItemStack(drink), true)));
        }
        start.recipes(recipes);
    }
}
