/*
 * Drives Cultural Delights' oven through the MixinHost harness, where each @Test replays one
 * Consumer<Start> scenario, named by class, on the fabric side. A scenario registers oven recipes
 * and sets the oven over a campfire with openOnCampfire. It then sends station actions at AT
 * (fill, the door flag, lay, slot clicks) and advances the game with tick, frame or live. bake is
 * the shared round: fill from the inventory, shut the door, show that a shut door refuses a laid
 * item, finish baking, then open the door and take the served stack.
 */
package com.galtaria.handson_delight.station;

import static com.galtaria.handson_delight.station.CookingStationScenarios.block;
import static com.galtaria.handson_delight.station.CookingStationScenarios.openOnCampfire;
import static com.galtaria.handson_delight.station.CookingStationScenarios.putOutCampfire;
import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baisylia.culturaldelights.recipes.OvenRecipe;
import com.baisylia.culturaldelights.recipes.OvenShapedRecipe;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Cultural Delights' oven over a campfire as a player works it from the start: a dish filled, the door shut, baked, taken. */
@Tag("fabric")
class OvenStationTest {
    @Test
    void theOvenBakesALooseAndAShapedDish() {
        MixinHost.play("fabric", Bakes.class.getName());
    }

    @Test
    void anOvenOverAPutOutCampfireGoesOut() {
        MixinHost.play("fabric", PutOut.class.getName());
    }

    public static final class Bakes implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block oven = block("culturaldelights:oven");
            // NonNullList.of takes its default, Ingredient.EMPTY, as its first argument, so bread
            // has three cells: wheat, wheat and egg. The apple cake is an OvenShapedRecipe with
            // sizes 1 and 2 over apple and sugar.
            start.recipes(List.of(
                    new RecipeHolder<>(id("baking/bread"), new OvenRecipe(
                            NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.WHEAT), Ingredient.of(Items.WHEAT), Ingredient.of(Items.EGG)),
                            new ItemStack(Items.BREAD, 2), 4)),
                    new RecipeHolder<>(id("baking/apple_cake"), new OvenShapedRecipe(1, 2,
                            NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.APPLE), Ingredient.of(Items.SUGAR)),
                            new ItemStack(Items.CAKE), 4))));
            openOnCampfire(start, oven);

            // Results are compared by toString, as count and item, because ItemStack does not
            // define value equality. Bread's two wheat come as one stack in slot 0, with the egg
            // in slot 1.
            assertEquals(new ItemStack(Items.BREAD, 2).toString(), bake(start, "bread", new ItemStack(Items.WHEAT, 2), new ItemStack(Items.EGG)));
            // No wheat left shows that fill moved the stack out of the inventory.
            assertEquals(0, start.player().getInventory().countItem(Items.WHEAT), "the dish was laid from the inventory");
            assertEquals(new ItemStack(Items.CAKE).toString(), bake(start, "apple_cake", new ItemStack(Items.APPLE), new ItemStack(Items.SUGAR)));
        }
    }

    @Test
    void anItemLaidInACellEmptiedBeforeItsFlyInLandedShows() {
        // play returns the lines the scenario passed to start.say, so the check is on that text.
        List<String> lines = MixinHost.play("fabric", EmptiedMidFlight.class.getName());
        assertTrue(lines.contains("the apple laid in the emptied cell shows: true"), lines::toString);
    }

    /**
     * A dish filled into the focused oven flies in from the player item by item; the egg's cell,
     * the last to land, is taken back a frame on, before its egg lands, and an apple laid there
     * later shows.
     */
    public static final class EmptiedMidFlight implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block oven = block("culturaldelights:oven");
            start.recipes(List.of(new RecipeHolder<>(id("baking/bread"), new OvenRecipe(
                    NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.WHEAT), Ingredient.of(Items.WHEAT), Ingredient.of(Items.EGG)),
                    new ItemStack(Items.BREAD, 2), 4))));
            openOnCampfire(start, oven);
            // The frames let the focus on the oven arrive before the fill starts its fly-in.
            start.live(10);
            start.player().getInventory().setItem(0, new ItemStack(Items.WHEAT, 2));
            start.player().getInventory().setItem(1, new ItemStack(Items.EGG));
            start.act(AT, StationActions.fill("culturaldelights:baking/bread"));
            // Only one frame passes, so the items are still in flight when cell 2 is clicked.
            start.frame();
            // A PICKUP with an empty hand takes cell 2, the egg's cell, before its egg lands.
            start.act(AT, new StationAction.Click(new StationAction.Target.Station(SlotRef.of("ingredients", 2)), 0, StationAction.ClickKind.PICKUP));
            start.frame();
            // With the apple carried, the next PICKUP on the emptied cell lays it there.
            start.player().inventoryMenu.setCarried(new ItemStack(Items.APPLE));
            // These ten frames let the flights already under way finish before the apple goes in.
            start.live(10);
            start.act(AT, new StationAction.Click(new StationAction.Target.Station(SlotRef.of("ingredients", 2)), 0, StationAction.ClickKind.PICKUP));
            start.live(5);
            // item_2 is the scene node drawn for ingredients cell 2. The earlier flight must not
            // leave it hidden.
            start.say("the apple laid in the emptied cell shows: " + FocusController.get().station().scene().node("item_2").isVisible());
        }
    }

    /** An oven lit over a campfire, then the campfire put out: the oven goes out. */
    public static final class PutOut implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block oven = block("culturaldelights:oven");
            openOnCampfire(start, oven);
            // One tick lets the oven read the campfire under it before LIT is checked.
            start.tick(1);
            assertTrue(start.level().getBlockState(AT).getValue(BlockStateProperties.LIT), "lit over the campfire");
            putOutCampfire(start);
            // Another tick is needed before the oven sees the put-out campfire.
            start.tick(1);
            assertFalse(start.level().getBlockState(AT).getValue(BlockStateProperties.LIT), "out over the put-out campfire");
        }
    }

    /**
     * The dish filled from the inventory onto the tray, the door shut and the oven left to bake; the
     * served dish taken through the opened door. While it bakes the shut door lays nothing more in.
     */
    static String bake(Start start, String dish, ItemStack... things) {
        // things fill inventory slots from 0 upward, overwriting whatever those slots held.
        for (int slot = 0; slot < things.length; slot++) start.player().getInventory().setItem(slot, things[slot]);
        start.act(AT, StationActions.fill("culturaldelights:baking/" + dish));
        // An open flag of false shuts the door, which lets baking start.
        start.act(AT, StationActions.flag("door", "open", false));
        start.tick(2);
        // Slot 8 lies past the dish's slots, so this apple is the only thing lay could take.
        start.player().getInventory().setItem(8, new ItemStack(Items.APPLE));
        start.act(AT, StationActions.from("lay", 8));
        assertEquals(1, start.player().getInventory().getItem(8).getCount(), "a baking oven's shut door lays nothing in");
        // Clearing the apple keeps it out of the next bake's fill.
        start.player().getInventory().setItem(8, ItemStack.EMPTY);
        // Together with the two ticks before, six ticks pass while the door is shut.
        start.tick(4);
        // The served slot is taken only after the door is opened again.
        start.act(AT, StationActions.flag("door", "open", true));
        start.act(AT, new StationAction.Click(new StationAction.Target.Station(SlotRef.of("served", 0)), 0, StationAction.ClickKind.PICKUP));
        ItemStack taken = start.player().inventoryMenu.getCarried();
        // Emptying the hand makes the next bake's click pick up rather than swap with a carried
        // stack.
        start.player().inventoryMenu.setCarried(ItemStack.EMPTY);
        return taken.toString();
    }

    /**
     * Gives culturaldelights ids, matching the "culturaldelights:baking/" prefix that bake fills
     * by.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("culturaldelights", path);
    }
}
