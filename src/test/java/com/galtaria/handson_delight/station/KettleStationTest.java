/*
 * Works the Farmer's Respite kettle over a campfire as a station in a game hosted on NeoForge's
 * start, with each test playing one scenario class through MixinHost.play. Brews, LongBrew and
 * PutOut set the kettle on a campfire, open its lid, pour water in and fill a recipe through the
 * shared brew helper, then check the fluid, the serving or the dial. Bubbles counts the client's
 * particles near the kettle, and its test plays it twice: once as usual and once through
 * playedWithout with "kettle", expecting no particles the first time and five the second. tea
 * registers a fluid and a drink for each recipe, so it must run before the recipe is filled or its
 * drink is looked up.
 */
package com.galtaria.handson_delight.station;

import static com.galtaria.handson_delight.station.CookingStationScenarios.block;
import static com.galtaria.handson_delight.station.CookingStationScenarios.openOnCampfire;
import static com.galtaria.handson_delight.station.CookingStationScenarios.playedWithout;
import static com.galtaria.handson_delight.station.CookingStationScenarios.putOutCampfire;
import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.farmersrespite.common.block.entity.KettleBlockEntity;
import com.farmersrespite.common.crafting.KettleRecipe;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.client.mesh.Mesh;
import com.galtaria.handson_delight.client.PotBehavior;
import com.galtaria.handson_delight.station.CookingStationScenarios.QuietWhileFocused;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Vector3f;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Farmer's Respite's kettle over a campfire as a player works it from the start: water in, a recipe filled, brewed, served. */
@Tag("neoforge")
class KettleStationTest {
    @Test
    void theKettleBrewsItsRecipesFromWater() {
        MixinHost.play("neoforge", Brews.class.getName());
    }

    @Test
    void aKettleOverAPutOutCampfireBrewsNothing() {
        MixinHost.play("neoforge", PutOut.class.getName());
    }

    @Test
    void withTheKettleSwitchOnAHeatedKettleWithWaterMakesNoBubblesAndWithItOffItDoes(@TempDir Path dir) throws IOException {
        List<String> on = MixinHost.play("neoforge", Bubbles.class.getName());
        // With the kettle switch on, the heated kettle with water makes no particles in the five
        // ticks.
        assertTrue(on.contains("in 5 ticks, the kettle: 0 particles"), on::toString);
        List<String> off = playedWithout("kettle", dir, Bubbles.class);
        // Played again through playedWithout with "kettle", the same five ticks give five
        // particles.
        assertTrue(off.contains("in 5 ticks, the kettle: 5 particles"), off::toString);
    }

    @Test
    void aBrewOfMinutesShowsItsTimeLeftWhereTheLocaleWritesOtherDigits() {
        // The default locale belongs to the whole JVM, so it is saved here and restored in
        // finally, even when the play or the assertion fails.
        Locale was = Locale.getDefault();
        try {
            Locale.setDefault(Locale.forLanguageTag("fa"));
            List<String> lines = MixinHost.play("neoforge", LongBrew.class.getName());
            // 2400 ticks is two minutes at twenty ticks a second; one second later, 1 minute 59
            // seconds are left, and the scan below reads only the digit glyphs, giving "159".
            assertTrue(lines.contains("the dial reads 159"), lines::toString);
        } finally {
            Locale.setDefault(was);
        }
    }

    /** A kettle over a campfire with a bucket of water poured in; the client ticks five times. */
    public static final class Bubbles implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block kettle = block("farmersrespite:kettle");
            // The campfire goes below the kettle, where it heats it.
            start.place(AT.below(), "minecraft:campfire", Blocks.CAMPFIRE);
            start.place(AT, "farmersrespite:kettle", kettle);
            // The server's kettle takes the water; the block entity update of the next tick brings it to the client's.
            KettleBlockEntity water = (KettleBlockEntity) start.level().getBlockEntity(AT);
            // The water goes straight into the server's kettle, without any station action.
            water.fluidExtract(water, new ItemStack(Items.WATER_BUCKET), true);
            ClientLevel shown = Minecraft.getInstance().level;
            // Particles left over from setting up are cleared, so only those of the five ticks are
            // counted.
            shown.particles.clear();
            start.tick(5);
            // Only particles found within the kettle's position are counted, by
            // QuietWhileFocused.within.
            start.say("in 5 ticks, the kettle: " + QuietWhileFocused.within(shown.particles, AT) + " particles");
        }
    }

    public static final class Brews implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block kettle = block("farmersrespite:kettle");
            start.recipes(List.of(tea("berry_tea", Items.SWEET_BERRIES), tea("cocoa", Items.COCOA_BEANS)));
            openOnCampfire(start, kettle);
            // The kettle is placed with its lid on; the cook takes it off to pour.
            start.act(AT, StationActions.flag(KettleStation.ACTION_LID, KettleStation.OPEN, true));

            // Six ticks outlast the four-tick recipe, so the water has become berry tea.
            assertEquals("farmersrespite:berry_tea", brew(start, "farmersrespite:brewing/berry_tea", Items.SWEET_BERRIES, 6));
            // The kettle is full: a second bucket is not poured in, and stays full in the hand.
            start.player().inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
            start.act(AT, StationActions.use("mouth", false));
            // The kettle already holds its full brew, so the mouth refuses the bucket and it stays
            // a water bucket.
            assertTrue(start.player().inventoryMenu.getCarried().is(Items.WATER_BUCKET));
            start.player().inventoryMenu.setCarried(new ItemStack(Items.GLASS_BOTTLE, 4));
            // With the last argument true, the four carried bottles are all served, and the
            // assertions after it expect the kettle empty and the bottles holding tea.
            start.act(AT, StationActions.use("spout", true));
            assertTrue(start.player().inventoryMenu.getCarried().is(BuiltInRegistries.ITEM.get(id("berry_tea"))), "the tea is served into the bottles");
            assertEquals(0, KitchenKettle.of(start.level().getBlockEntity(AT)).handson$amount());

            // The kettle was emptied above, so a second bucket of water goes in and the second
            // recipe brews in it.
            assertEquals("farmersrespite:cocoa", brew(start, "farmersrespite:brewing/cocoa", Items.COCOA_BEANS, 6));
        }
    }

    /** A brewing of two minutes filled in the focused kettle; after a second the dial reads the time left. */
    public static final class LongBrew implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block kettle = block("farmersrespite:kettle");
            Fluid fluid = Registry.register(BuiltInRegistries.FLUID, id("slow_tea"), new Fluid());
            Registry.register(BuiltInRegistries.ITEM, id("slow_tea"), new Item());
            start.recipes(List.of(new RecipeHolder<>(id("brewing/slow_tea"), new KettleRecipe(
                    NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.SWEET_BERRIES), Ingredient.of(Items.SUGAR)),
                    new FluidStack(Fluids.WATER, 1000), new FluidStack(fluid, 1000), 2400))));
            openOnCampfire(start, kettle);
            start.act(AT, StationActions.flag(KettleStation.ACTION_LID, KettleStation.OPEN, true));
            // Zero ticks: the kettle only begins the two-minute brew here, and its fluid is not
            // checked.
            brew(start, "farmersrespite:brewing/slow_tea", Items.SWEET_BERRIES, 0);
            start.live(20);
            // The dial's mesh is taken from the scene of the station that is in focus.
            Mesh dial = FocusController.get().station().scene().node("dial").shape().mesh();
            // Each digit's rows are joined into one string, so a scanned glyph can be matched with
            // a single indexOf.
            List<String> digits = Arrays.stream(PotBehavior.DIGITS).map(rows -> String.join("", rows)).toList();
            String read = "";
            // Sweeps a window three columns wide and five rows high (rows 13 to 17) across x from
            // −10 to 9, building a 15-character glyph for each position.
            for (int x = -10; x < 10; x++) {
                StringBuilder glyph = new StringBuilder();
                for (int row = 13; row < 18; row++)
                    for (int column = x; column < x + 3; column++)
                        glyph.append(dial.intersect(new Vector3f(column + 0.5F, -row - 0.5F, 1), new Vector3f(0, 0, -1)) >= 0 ? '#' : '.');
                // indexOf gives the digit's value, since DIGITS is listed in order, or −1 when the
                // window matches no digit.
                int digit = digits.indexOf(glyph.toString());
                if (digit >= 0) {
                    read += digit;
                    // After a match, x moves on by 3 and then 1 more in the loop, so the next
                    // window starts four columns along and does not read the same glyph again.
                    x += 3;
                }
            }
            start.say("the dial reads " + read);
        }
    }

    /** A kettle over a campfire put out: it reads cold, and its water with a recipe filled stays water. */
    public static final class PutOut implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block kettle = block("farmersrespite:kettle");
            start.recipes(List.of(tea("berry_tea", Items.SWEET_BERRIES)));
            openOnCampfire(start, kettle);
            // The campfire is put out before the lid comes off and the water goes in.
            putOutCampfire(start);
            start.act(AT, StationActions.flag(KettleStation.ACTION_LID, KettleStation.OPEN, true));
            // Six ticks would finish the four-tick tea, but over a put-out campfire the fluid is
            // still water.
            assertEquals("minecraft:water", brew(start, "farmersrespite:brewing/berry_tea", Items.SWEET_BERRIES, 6));
            assertFalse(KitchenKettle.of(start.level().getBlockEntity(AT)).handson$isHeated());
        }
    }

    /** A brewing recipe of four ticks: the leaves and sugar in a bucket of water make a tea of its own fluid and drink. */
    static RecipeHolder<?> tea(String tea, Item leaves) {
        Fluid fluid = Registry.register(BuiltInRegistries.FLUID, id(tea), new Fluid());
        Registry.register(BuiltInRegistries.ITEM, id(tea), new Item());
        // The recipe takes the leaves and one sugar with 1000 of water and makes 1000 of the new
        // fluid in 4 ticks.
        return new RecipeHolder<>(id("brewing/" + tea), new KettleRecipe(NonNullList.of(Ingredient.EMPTY, Ingredient.of(leaves), Ingredient.of(Items.SUGAR)),
                new FluidStack(Fluids.WATER, 1000), new FluidStack(fluid, 1000), 4));
    }

    /** A bucket of water poured in, the recipe filled from the inventory and the kettle left to brew for some ticks; the fluid it holds then. */
    static String brew(Start start, String recipe, Item leaves, int ticks) {
        start.player().inventoryMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        start.act(AT, StationActions.use("mouth", false));
        // The assertion also needs room in the kettle: a full kettle keeps the water bucket, as
        // Brews shows.
        assertTrue(start.player().inventoryMenu.getCarried().is(Items.BUCKET), "the water went in");
        start.player().inventoryMenu.setCarried(ItemStack.EMPTY);
        // The leaves go in slot 0 and the sugar in slot 1, which fill draws on.
        start.player().getInventory().setItem(0, new ItemStack(leaves));
        start.player().getInventory().setItem(1, new ItemStack(Items.SUGAR));
        start.act(AT, StationActions.fill(recipe));
        start.tick(ticks);
        // The fluid is read from the server's kettle right after the ticks, as its registry key.
        return BuiltInRegistries.FLUID.getKey(KitchenKettle.of(start.level().getBlockEntity(AT)).handson$fluid()).toString();
    }

    static ResourceLocation id(String path) {
        // Every id lives in the farmersrespite namespace, matching the recipe names passed to
        // brew.
        return ResourceLocation.fromNamespaceAndPath("farmersrespite", path);
    }
}
