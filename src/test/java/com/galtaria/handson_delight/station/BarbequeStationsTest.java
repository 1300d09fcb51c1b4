/*
 * Plays Barbeque's Delight grill and basin scenarios in a NeoForge game through MixinHost, each
 * nested Consumer<Start> run by one test method. grill installs two grilling recipes and opens a
 * grill on a campfire. act puts a stack in the player's cursor and sends a StationAction at AT, so
 * each step reads as a click made with something carried. The scenarios then check the block
 * entity's entries, the carried stack and the inventory. Quiet reuses QuietWhileFocused and
 * supplies only the grill's cooking setup.
 */
package com.galtaria.handson_delight.station;

import static com.galtaria.handson_delight.station.CookingStationScenarios.block;
import static com.galtaria.handson_delight.station.CookingStationScenarios.open;
import static com.galtaria.handson_delight.station.CookingStationScenarios.openOnCampfire;
import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.handson_delight.station.CookingStationScenarios.QuietWhileFocused;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import com.mao.barbequesdelight.content.block.BasinBlockEntity;
import com.mao.barbequesdelight.content.block.GrillBlockEntity;
import com.mao.barbequesdelight.content.item.SeasoningItem;
import com.mao.barbequesdelight.content.recipe.GrillingRecipe;
import com.mao.barbequesdelight.content.recipe.SkeweringRecipe;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Barbeque's Delight's grill and basin, played from the start as a player works them. */
@Tag("neoforge")
class BarbequeStationsTest {
    /** The grill over a campfire, grilling beef for 20 ticks and chicken for 40, opened bare-handed. */
    static GrillBlockEntity grill(Start start, Block grill) {
        // These recipe times are what the Grilling and Flipping tick counts rest on: beef 20 and
        // chicken 40.
        start.recipes(List.of(
                new RecipeHolder<>(ResourceLocation.parse("test:beef"), new GrillingRecipe(Ingredient.of(Items.BEEF), new ItemStack(Items.COOKED_BEEF), 20)),
                new RecipeHolder<>(ResourceLocation.parse("test:chicken"), new GrillingRecipe(Ingredient.of(Items.CHICKEN), new ItemStack(Items.COOKED_CHICKEN), 40))));
        openOnCampfire(start, grill);
        // The block entity is read after opening, and the cast assumes the block placed at AT is a
        // grill.
        return (GrillBlockEntity) start.level().getBlockEntity(AT);
    }

    /** A custom action with the carried stack, as the station's client sends it. */
    static void act(Start start, ItemStack carried, StationAction action) {
        // The cursor stack is replaced, not added to, so whatever an earlier step left carried is
        // dropped before the action runs at AT.
        start.player().inventoryMenu.setCarried(carried);
        start.act(AT, action);
    }

    /** Two items laid from the hand grill; an apple, which no recipe grills, stays in the hand; flipped once their first sides are done, they grill through and are taken. */
    public static final class Grilling implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            GrillBlockEntity grill = grill(start, block("barbequesdelight:grill"));
            act(start, new ItemStack(Items.APPLE), StationActions.plain("place"));
            // The apple is still carried because no grilling recipe takes it.
            assertEquals(Items.APPLE, start.player().inventoryMenu.getCarried().getItem());
            act(start, new ItemStack(Items.BEEF), StationActions.plain("place"));
            act(start, new ItemStack(Items.CHICKEN), StationActions.plain("place"));
            // Entries fill in the order the items were laid: beef at 0, chicken at 1.
            assertTrue(grill.entries[0].stack.is(Items.BEEF) && grill.entries[1].stack.is(Items.CHICKEN));
            // Going by the Flipping numbers, a side takes half the recipe time: 10 ticks for beef,
            // 20 for chicken, so after 20 ticks both first sides are done. Another 20 ticks after
            // the turn finishes both second sides.
            start.tick(20);
            // The second argument picks the grill entry by index.
            act(start, ItemStack.EMPTY, StationActions.place("turn", 0));
            act(start, ItemStack.EMPTY, StationActions.place("turn", 1));
            start.tick(20);
            act(start, ItemStack.EMPTY, StationActions.place("take", 0));
            act(start, ItemStack.EMPTY, StationActions.place("take", 1));
            assertEquals(1, start.player().getInventory().countItem(Items.COOKED_BEEF));
            assertEquals(1, start.player().getInventory().countItem(Items.COOKED_CHICKEN));
        }
    }

    @Test
    void theGrillGrillsWhatItsRecipesTake() {
        MixinHost.play("neoforge", Grilling.class.getName());
    }

    /** A side not yet done does not turn; a done one turns once, and the grill then goes on with the other side. */
    public static final class Flipping implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            GrillBlockEntity grill = grill(start, block("barbequesdelight:grill"));
            act(start, new ItemStack(Items.CHICKEN), StationActions.plain("place"));
            start.tick(5);
            act(start, ItemStack.EMPTY, StationActions.place("turn", 0));
            // After 5 ticks the chicken's first side (20 ticks) is not done, so the turn is
            // refused.
            assertFalse(grill.entries[0].flipped);
            start.tick(30);
            // 5 + 30 = 35 ticks have passed, but time stays at 20, the side's length, until the
            // entry is turned.
            assertEquals(20, grill.entries[0].time);
            act(start, ItemStack.EMPTY, StationActions.place("turn", 0));
            assertTrue(grill.entries[0].flipped);
            start.tick(5);
            // After the turn, time goes on from 20: 20 + 5 = 25.
            assertEquals(25, grill.entries[0].time);
        }
    }

    @Test
    void aDoneSideFlipsAndTheOtherGrills() {
        MixinHost.play("neoforge", Flipping.class.getName());
    }

    /** Two seasonings each season a skewer on the grill, one used up each; a seasoned skewer takes no more. */
    public static final class Seasoning implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            // Two distinct seasoning items are registered, so each entry can be checked for which
            // one it carries.
            Item salt = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("test:salt"), new SeasoningItem());
            Item pepper = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("test:pepper"), new SeasoningItem());
            GrillBlockEntity grill = grill(start, block("barbequesdelight:grill"));
            act(start, new ItemStack(Items.BEEF), StationActions.plain("place"));
            act(start, new ItemStack(Items.CHICKEN), StationActions.plain("place"));
            act(start, new ItemStack(salt, 2), StationActions.place("season", 0));
            // Seasoning uses up one item: the carried stack goes from 2 to 1.
            assertEquals(1, start.player().inventoryMenu.getCarried().getCount());
            act(start, new ItemStack(pepper, 2), StationActions.place("season", 1));
            assertEquals(salt, grill.entries[0].stack.get(SeasoningItem.SEASONING));
            assertEquals(pepper, grill.entries[1].stack.get(SeasoningItem.SEASONING));
            // Entry 1 already holds pepper, so salt is refused: the carried count stays at 2 and
            // the seasoning stays pepper.
            act(start, new ItemStack(salt, 2), StationActions.place("season", 1));
            assertEquals(2, start.player().inventoryMenu.getCarried().getCount());
            assertEquals(pepper, grill.entries[1].stack.get(SeasoningItem.SEASONING));
        }
    }

    @Test
    void seasoningSeasonsASkewerOnTheGrill() {
        MixinHost.play("neoforge", Seasoning.class.getName());
    }

    @Test
    void aFocusedGrillMakesNoSmokeOrSizzleWhileAnUnfocusedOneDoes() {
        List<String> lines = MixinHost.play("neoforge", Quiet.class.getName());
        // Over 5 ticks the focused grill must make no particles or sounds, while the unfocused one
        // makes 5 of each.
        assertTrue(lines.contains("in 5 ticks, the focused grill: 0 particles, 0 sounds; the other: 5 particles, 5 sounds"), lines::toString);
    }

    /** Two grills on lit campfires, one focused, each with beef laid on it on the server. */
    public static final class Quiet extends QuietWhileFocused {
        public Quiet() {
            super("barbequesdelight:grill");
        }

        @Override
        void cooking(Start start, BlockPos at) {
            // Called for each grill's position. The beef recipe is installed and the beef is laid
            // with addItem at slot 0 on the server, bypassing station actions, so both grills
            // start cooking the same way whether focused or not.
            start.recipes(List.of(new RecipeHolder<>(ResourceLocation.parse("test:beef"), new GrillingRecipe(Ingredient.of(Items.BEEF), new ItemStack(Items.COOKED_BEEF), 20))));
            ((GrillBlockEntity) start.level().getBlockEntity(at)).addItem(0, new ItemStack(Items.BEEF));
        }
    }

    /** Food and a side go in the basin's compartments; a stick skewers them by one recipe, then a plain one; with nothing to skewer the stick is kept. */
    public static final class Skewering implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Item beefSkewer = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("test:beef_skewer"), new Item());
            Item chickenSkewer = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("test:chicken_skewer"), new Item());
            // The basin is placed on its own, with no campfire under it.
            start.place(AT, "barbequesdelight:basin", block("barbequesdelight:basin"));
            start.recipes(List.of(
                    new RecipeHolder<>(ResourceLocation.parse("test:beef_skewer"), new SkeweringRecipe(Ingredient.of(Items.STICK),
                            Ingredient.of(Items.BEEF), 2, Ingredient.of(Items.CARROT), 1, new ItemStack(beefSkewer))),
                    new RecipeHolder<>(ResourceLocation.parse("test:chicken_skewer"), new SkeweringRecipe(Ingredient.of(Items.STICK),
                            Ingredient.of(Items.CHICKEN), 1, Ingredient.EMPTY, 0, new ItemStack(chickenSkewer)))));
            open(start, AT);
            BasinBlockEntity basin = (BasinBlockEntity) start.level().getBlockEntity(AT);
            // With both compartments empty nothing is skewered, and all 3 sticks stay carried.
            act(start, new ItemStack(Items.STICK, 3), StationActions.plain("skewer"));
            assertEquals(3, start.player().inventoryMenu.getCarried().getCount());
            act(start, new ItemStack(Items.BEEF), StationActions.plain("put"));
            act(start, new ItemStack(Items.BEEF), StationActions.plain("put"));
            act(start, new ItemStack(Items.CARROT), StationActions.plain("put"));
            // Both beef go into compartment 0, which now holds 2.
            assertEquals(2, basin.items.getItem(0).getCount());
            // The beef recipe takes 2 beef and 1 carrot; afterwards one beef skewer is in the
            // inventory and both compartments are empty.
            act(start, new ItemStack(Items.STICK, 3), StationActions.plain("skewer"));
            assertEquals(1, start.player().getInventory().countItem(beefSkewer));
            assertTrue(basin.items.getItem(0).isEmpty() && basin.items.getItem(1).isEmpty());
            act(start, new ItemStack(Items.CHICKEN), StationActions.plain("put"));
            // The chicken recipe takes 1 chicken and no side. This call starts from a fresh stack
            // of 3 sticks, so the count of 2 afterwards means this skewer used exactly one.
            act(start, new ItemStack(Items.STICK, 3), StationActions.plain("skewer"));
            assertEquals(1, start.player().getInventory().countItem(chickenSkewer));
            assertEquals(2, start.player().inventoryMenu.getCarried().getCount());
        }
    }

    @Test
    void theBasinSkewersWhatItsRecipesTake() {
        MixinHost.play("neoforge", Skewering.class.getName());
    }

    /** A stick in the inventory rests in the focused basin; Esc hides it, and the basin focused again with the same stick shows it again. */
    public static final class StickAgain implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Item beefSkewer = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("test:beef_skewer"), new Item());
            start.place(AT, "barbequesdelight:basin", block("barbequesdelight:basin"));
            start.recipes(List.of(new RecipeHolder<>(ResourceLocation.parse("test:beef_skewer"), new SkeweringRecipe(Ingredient.of(Items.STICK),
                    Ingredient.of(Items.BEEF), 2, Ingredient.EMPTY, 0, new ItemStack(beefSkewer)))));
            // The sticks go in inventory slot 0, not the cursor, so whether the stick shows
            // depends on the inventory alone.
            start.player().getInventory().setItem(0, new ItemStack(Items.STICK, 3));
            open(start, AT);
            start.live(10);
            // The visibility is captured before Esc, because the scene is read from
            // FocusController's current station each time.
            boolean first = FocusController.get().station().scene().node("stick").isVisible();
            start.escape();
            start.live(10);
            // The result of using the basin again is printed, so a failed refocus shows in the
            // lines.
            start.say("used again: " + start.use(AT));
            start.live(10);
            start.say("the stick shows " + first + ", and again " + FocusController.get().station().scene().node("stick").isVisible());
        }
    }

    @Test
    void theStickShowsAgainWhenTheBasinIsFocusedAgain() {
        List<String> lines = MixinHost.play("neoforge", StickAgain.class.getName());
        // The stick node must be visible both on the first focus and after refocusing.
        assertTrue(lines.contains("the stick shows true, and again true"), lines::toString);
    }
}
