package com.galtaria.handson_delight.station;

import static com.galtaria.handson_delight.station.CookingStationScenarios.block;
import static com.galtaria.handson_delight.station.CookingStationScenarios.open;
import static com.galtaria.handson_delight.station.CookingStationScenarios.playedWithout;
import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baisylia.culturaldelights.block.entity.custom.VatBlockEntity;
import com.baisylia.culturaldelights.recipes.VatRecipe;
import com.baisylia.culturaldelights.util.VatTemperature;
import com.galtaria.start.MixinHost;
import com.galtaria.handson_delight.station.CookingStationScenarios.QuietWhileFocused;
import com.galtaria.start.Start;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cultural Delights' vat as a player works it from the start: things put in, the lid shut, aged, taken out. */
@Tag("neoforge")
class VatStationTest {
    @Test
    void theVatAgesItsRecipes() {
        MixinHost.play("neoforge", Ages.class.getName());
    }

    @Test
    void theVatBottlesWhatItAgedIntoServings() {
        MixinHost.play("neoforge", Bottles.class.getName());
    }

    @Test
    void aVatPlacedStandsUprightWithTheVatSwitchOnAndFacesThePlayerWithItOff(@TempDir Path dir) throws IOException {
        assertTrue(MixinHost.play("neoforge", Placed.class.getName()).contains("vat placed facing UP"));
        assertTrue(playedWithout("vat", dir, Placed.class).contains("vat placed facing SOUTH"));
    }

    @Test
    void withTheVatSwitchOnAnUprightVatHoldingSomethingMakesNoBubblesWhileOneOnItsSideDoes() {
        List<String> lines = MixinHost.play("neoforge", Bubbles.class.getName());
        assertTrue(lines.contains("in 5 ticks, the upright vat: 0 particles; the one on its side: 5 particles"), lines::toString);
    }

    /** Two vats with wheat in each, one upright and one on its side; the client ticks five times. */
    public static final class Bubbles implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block vat = block("culturaldelights:vat");
            BlockPos side = new BlockPos(AT.getX() - 2, AT.getY(), AT.getZ());
            start.place(AT, "culturaldelights:vat", vat);
            start.place(side, "culturaldelights:vat", vat);
            start.level().setBlock(side, vat.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH), 3);
            // The server's vats take the wheat; the block updates of the next tick bring the vats as they are to the client.
            for (BlockPos at : List.of(AT, side)) ((VatBlockEntity) start.level().getBlockEntity(at)).setItem(0, new ItemStack(Items.WHEAT));
            ClientLevel shown = Minecraft.getInstance().level;
            shown.particles.clear();
            start.tick(5);
            start.say("in 5 ticks, the upright vat: " + QuietWhileFocused.within(shown.particles, AT) + " particles; the one on its side: "
                    + QuietWhileFocused.within(shown.particles, side) + " particles");
        }
    }

    /** A player facing north places a vat on the block before it, through the game's use of the held vat. */
    public static final class Placed implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block vat = block("culturaldelights:vat");
            start.place(AT, "minecraft:oak_planks", Blocks.OAK_PLANKS);
            start.player().setYRot(180);
            start.hold(new ItemStack(vat.asItem()));
            start.use(AT);
            start.say("vat placed facing " + start.level().getBlockState(AT.above()).getValue(BlockStateProperties.FACING));
        }
    }

    public static final class Ages implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block vat = block("culturaldelights:vat");
            recipes(start, vat, Ingredient.EMPTY);
            assertEquals(new ItemStack(Items.COOKIE, 2).toString(), age(start, Items.WHEAT, Items.COCOA_BEANS));
            // With the lid down nothing is taken out.
            start.act(AT, StationActions.flag("lid", "open", false));
            start.act(AT, StationActions.flag("take", "all", true));
            assertEquals(0, start.player().getInventory().countItem(Items.COOKIE));
            start.act(AT, StationActions.flag("lid", "open", true));
            start.act(AT, StationActions.flag("take", "all", true));
            assertEquals(2, start.player().getInventory().countItem(Items.COOKIE));
            assertEquals(new ItemStack(Items.BREAD, 2).toString(), age(start, Items.WHEAT, Items.SUGAR));
        }
    }

    public static final class Bottles implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            Block vat = block("culturaldelights:vat");
            recipes(start, vat, Ingredient.of(Items.GLASS_BOTTLE));
            // A bottle is the recipes' container, not an ingredient: it is not put in.
            start.player().getInventory().setItem(5, new ItemStack(Items.GLASS_BOTTLE, 2));
            assertEquals(ItemStack.EMPTY.toString(), age(start, Items.WHEAT, Items.COCOA_BEANS), "the aged drink waits as servings");
            assertEquals(2, start.player().getInventory().countItem(Items.GLASS_BOTTLE));
            assertEquals(new ItemStack(Items.COOKIE, 2).toString(), bottled(start));
            assertEquals(ItemStack.EMPTY.toString(), age(start, Items.WHEAT, Items.SUGAR));
            assertEquals(new ItemStack(Items.BREAD, 2).toString(), bottled(start));
        }
    }

    /** The two things put in, the lid shut and the vat left to age; what lies in its served slot then, the lid opened. */
    static String age(Start start, Item first, Item second) {
        start.player().getInventory().setItem(0, new ItemStack(first));
        start.player().getInventory().setItem(1, new ItemStack(second));
        start.act(AT, StationActions.from("put", 0));
        start.act(AT, StationActions.from("put", 1));
        start.act(AT, StationActions.from("put", 5));
        start.act(AT, StationActions.flag("lid", "open", false));
        start.tick(5);
        start.act(AT, StationActions.flag("lid", "open", true));
        return KitchenVat.of(start.level().getBlockEntity(AT)).getItem(KitchenVat.OUTPUT_SLOT).toString();
    }

    /** The servings taken into the two bottles carried; what the hand holds then. */
    static String bottled(Start start) {
        start.player().inventoryMenu.setCarried(new ItemStack(Items.GLASS_BOTTLE, 2));
        start.act(AT, StationActions.flag("take", "all", true));
        ItemStack carried = start.player().inventoryMenu.getCarried();
        start.player().inventoryMenu.setCarried(ItemStack.EMPTY);
        return carried.toString();
    }

    /** Cookies and bread, two each, aged from wheat with cocoa or sugar in the given container; the vat set down and opened. */
    static void recipes(Start start, Block vat, Ingredient container) {
        start.recipes(List.of(
                new RecipeHolder<>(id("aging/cookies"), new VatRecipe(NonNullList.of(Ingredient.EMPTY,
                        Ingredient.of(Items.WHEAT), Ingredient.of(Items.COCOA_BEANS)), container, new ItemStack(Items.COOKIE, 2), VatTemperature.NORMAL, 3)),
                new RecipeHolder<>(id("aging/bread"), new VatRecipe(NonNullList.of(Ingredient.EMPTY,
                        Ingredient.of(Items.WHEAT), Ingredient.of(Items.SUGAR)), container, new ItemStack(Items.BREAD, 2), VatTemperature.NORMAL, 3))));
        start.place(AT, "culturaldelights:vat", vat);
        open(start, AT);
    }

    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("culturaldelights", path);
    }
}
