package com.galtaria.handson_delight.station;

import static com.galtaria.start.Start.AT;

import com.baisylia.culturaldelights.block.custom.OvenBlock;
import com.galtaria.start.Start;

import com.chenjdy.farmers_spell.block.AlchemistPotBlock;
import com.chenjdy.farmers_spell.recipe.AlchemistCookingRecipe;
import com.sammy.minersdelight.content.block.copper_pot.CopperPotBlock;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.yirmiri.dungeonsdelight.common.block.monster_pot.MonsterPotBlock;
import net.yirmiri.dungeonsdelight.common.block.monster_pot.MonsterPotRecipe;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import vectorwing.farmersdelight.common.block.CookingPotBlock;
import vectorwing.farmersdelight.common.block.SkilletBlock;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/** The same on NeoForge, and the add-on pots NeoForge's mixins make stations of. */
@Tag("neoforge")
class CookingStationsNeoForgeTest extends CookingStationScenarios {
    private static final String OPENED = "used: SUCCESS, sent ClientboundUpdateRecipesPacket, StateSync, Opened";
    private static final String SERVED = "served: 1 minecraft:mushroom_stew";
    private static final String SERVED_BY_USE = "served by use: 1 minecraft:mushroom_stew, stews crafted 1";
    private static final NonNullList<Ingredient> STEW = inputs(Items.BEETROOT, Items.POTATO);

    @Override
    String loader() {
        return "neoforge";
    }

    @Test
    void minersDelightsCopperPotCooksAFarmersDelightMealAndServesIt() {
        played(CopperPot.class, OPENED, SERVED);
    }

    @Test
    void dungeonsDelightsMonsterPotCooksItsOwnMealAndServesIt() {
        played(MonsterPot.class, OPENED, SERVED);
    }

    @Test
    void farmersSpellsAlchemistPotCooksItsOwnMealAndServesIt() {
        played(AlchemistPot.class, OPENED, SERVED);
    }

    @Test
    void aFocusedCopperPotWithFoodMakesNoBubblesOrSoundsWhileAnUnfocusedOneDoes() {
        played(CopperPotQuiet.class, "in 5 ticks, the focused copper_pot: 0 particles, 0 sounds; the other: 5 particles, 5 sounds");
    }

    @Test
    void aFocusedMonsterPotWithFoodMakesNoBubblesOrSoundsWhileAnUnfocusedOneDoes() {
        played(MonsterPotQuiet.class, "in 5 ticks, the focused monster_pot: 0 particles, 0 sounds; the other: 5 particles, 5 sounds");
    }

    @Test
    void aFocusedAlchemistPotWithFoodMakesNoBubblesOrSoundsWhileAnUnfocusedOneDoes() {
        played(AlchemistPotQuiet.class, "in 5 ticks, the focused alchemist_pot: 0 particles, 0 sounds; the other: 5 particles, 5 sounds");
    }

    @Test
    void aMealServedByUsingTheCopperPotIsCraftedByThePlayer() {
        played(CopperPotServed.class, SERVED_BY_USE);
    }

    @Test
    void aMealServedByUsingTheMonsterPotIsCraftedByThePlayer() {
        played(MonsterPotServed.class, SERVED_BY_USE);
    }

    @Test
    void aMealServedByUsingTheAlchemistPotIsCraftedByThePlayer() {
        played(AlchemistPotServed.class, SERVED_BY_USE);
    }

    public static final class CopperPotServed extends ServedByUse {
        public CopperPotServed() {
            super(new CopperPot());
        }
    }

    public static final class MonsterPotServed extends ServedByUse {
        public MonsterPotServed() {
            super(new MonsterPot());
        }
    }

    public static final class AlchemistPotServed extends ServedByUse {
        public AlchemistPotServed() {
            super(new AlchemistPot());
        }
    }

    /** The pot's stew cooked while stirred, then served by a player without the mods who uses the pot with a bowl. */
    abstract static class ServedByUse implements Consumer<Start> {
        private final CooksAndServes pot;

        ServedByUse(CooksAndServes pot) {
            this.pot = pot;
        }

        @Override
        public void accept(Start start) {
            pot.cook(start);
            ServerPlayer other = start.joinWithoutTheMods();
            other.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOWL));
            start.use(other, AT);
            start.say("served by use: " + new ItemStack(Items.MUSHROOM_STEW, other.getInventory().countItem(Items.MUSHROOM_STEW)) + ", stews crafted " + stewsCrafted(other));
        }
    }

    /** The copper pot's particles and sounds, as Farmer's Delight's pot's. */
    public static final class CopperPotQuiet extends QuietWhileFocused {
        public CopperPotQuiet() {
            super(registered("minersdelight:copper_pot", new CopperPotBlock()));
        }
    }

    public static final class MonsterPotQuiet extends QuietWhileFocused {
        public MonsterPotQuiet() {
            super(registered("dungeonsdelight:monster_pot", new MonsterPotBlock()));
        }
    }

    public static final class AlchemistPotQuiet extends QuietWhileFocused {
        public AlchemistPotQuiet() {
            super(registered("farmers_spell:alchemist_pot", new AlchemistPotBlock()));
        }
    }

    public static final class CopperPot extends CooksAndServes {
        public CopperPot() {
            super(registered("minersdelight:copper_pot", new CopperPotBlock()),
                    new CookingPotRecipe("", null, STEW, new ItemStack(Items.MUSHROOM_STEW), new ItemStack(Items.BOWL), 0, 60));
        }
    }

    @Test
    void aCopperPotCooksADishOfTheDataPacksCupConversionInCups() {
        played(CopperPotInCups.class, "meal: 2 test:stew_cup, served: 1 test:stew_cup");
    }

    /** The test's data pack turns test:stew into test:stew_cup (its remainder the copper cup): cooked, the meal is in cups and served into a cup. */
    public static final class CopperPotInCups extends CooksAndServes {
        private static final Item CUP = item("minersdelight:copper_cup", new Item());

        public CopperPotInCups() {
            super(registered("minersdelight:copper_pot", new CopperPotBlock()), new CookingPotRecipe("", null, STEW,
                    new ItemStack(item("test:stew", new Item())), new ItemStack(Items.BOWL), 0, 60));
            item("test:stew_cup", new Item(new Item.Properties().craftRemainder(CUP)));
        }

        private static Item item(String id, Item item) {
            return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse(id), item);
        }

        @Override
        public void accept(Start start) {
            cook(start);
            start.say("meal: " + KitchenPot.of(start.level().getBlockEntity(AT)).handson$meal() + ", served: " + scoop(start, AT, CUP));
        }
    }

    public static final class MonsterPot extends CooksAndServes {
        public MonsterPot() {
            super(registered("dungeonsdelight:monster_pot", new MonsterPotBlock()),
                    new MonsterPotRecipe("", null, STEW, new ItemStack(Items.MUSHROOM_STEW), new ItemStack(Items.BOWL), 0, 60));
        }
    }

    public static final class AlchemistPot extends CooksAndServes {
        public AlchemistPot() {
            super(registered("farmers_spell:alchemist_pot", new AlchemistPotBlock()), new AlchemistCookingRecipe("", null,
                    STEW, new ItemStack(Items.MUSHROOM_STEW), new ItemStack(Items.BOWL), 0, 60, null));
        }
    }

    /** The pot on a campfire, opened, its one recipe cooked while stirred and served into a bowl. */
    abstract static class CooksAndServes implements Consumer<Start> {
        private final Block pot;
        private final Recipe<?> recipe;

        CooksAndServes(Block pot, Recipe<?> recipe) {
            this.pot = pot;
            this.recipe = recipe;
        }

        @Override
        public void accept(Start start) {
            cook(start);
            start.say("served: " + scoop(start, AT, Items.BOWL));
        }

        /** The pot on a campfire, opened and its recipe cooked while stirred. */
        void cook(Start start) {
            start.recipes(List.of(holder("stew", recipe)));
            openOnCampfire(start, pot);
            cookStirred(start, AT, Items.BEETROOT, Items.POTATO);
        }
    }

    /**
     * Baked at the start, a focused skillet's and oven's blocks draw no quads while focused and draw
     * their six again once the focus ends; a pot, which does not hide, always draws.
     */
    @Test
    void aFocusedSkilletsAndOvensBlocksDrawNoQuadsThroughTheirSwappedModels() {
        played(HiddenBlocks.class, "farmersdelight:skillet focused 0, pot 6, after 6 6", "culturaldelights:oven focused 0, pot 6, after 6 6");
    }

    public static final class HiddenBlocks implements Consumer<Start> {
        private final Block skillet = registered("farmersdelight:skillet", new SkilletBlock());
        private final Block oven = registered("culturaldelights:oven", new OvenBlock());
        private final Block pot = registered("farmersdelight:cooking_pot", new CookingPotBlock());

        @Override
        public void accept(Start start) {
            BlockPos potAt = AT.offset(-2, 0, 0);
            start.place(potAt, "farmersdelight:cooking_pot", pot);
            for (Block station : List.of(skillet, oven)) {
                openOnCampfire(start, station);
                start.tick(1);
                String focused = quads(AT) + ", pot " + quads(potAt);
                start.escape();
                start.tick(1);
                start.say(BuiltInRegistries.BLOCK.getKey(station) + " focused " + focused + ", after " + quads(AT) + " " + quads(potAt));
            }
        }

        /** The quads the block at the position draws as its chunk is meshed: its model with its data there, side by side. */
        private static int quads(BlockPos pos) {
            Minecraft client = Minecraft.getInstance();
            BlockState state = client.level.getBlockState(pos);
            BakedModel model = client.getBlockRenderer().getBlockModel(state);
            ModelData data = model.getModelData(client.level, pos, state, ModelData.EMPTY);
            int count = model.getQuads(state, null, RandomSource.create(), data, null).size();
            for (Direction side : Direction.values()) count += model.getQuads(state, side, RandomSource.create(), data, null).size();
            return count;
        }
    }
}
