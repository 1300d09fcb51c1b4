package com.galtaria.handson_delight.station;

import com.galtaria.start.Start;

import com.chenjdy.farmers_spell.block.AlchemistPotBlock;
import com.chenjdy.farmers_spell.recipe.AlchemistCookingRecipe;
import com.sammy.minersdelight.content.block.copper_pot.CopperPotBlock;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Block;
import net.yirmiri.dungeonsdelight.common.block.monster_pot.MonsterPotBlock;
import net.yirmiri.dungeonsdelight.common.block.monster_pot.MonsterPotRecipe;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/** The same on NeoForge, and the add-on pots NeoForge's mixins make stations of. */
@Tag("neoforge")
class CookingStationsNeoForgeTest extends CookingStationScenarios {
    private static final String OPENED = "used: SUCCESS, sent StateSync, Opened";
    private static final String SERVED = "served: 1 minecraft:mushroom_stew";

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

    public static final class CopperPot implements Consumer<Start> {
        private final Block pot = registered("minersdelight:copper_pot", new CopperPotBlock());

        @Override
        public void accept(Start start) {
            cooksAndServes(start, pot,
                    new CookingPotRecipe("", null, inputs(Items.BEETROOT, Items.POTATO), new ItemStack(Items.MUSHROOM_STEW),
                            new ItemStack(Items.BOWL), 0, 60));
        }
    }

    public static final class MonsterPot implements Consumer<Start> {
        private final Block pot = registered("dungeonsdelight:monster_pot", new MonsterPotBlock());

        @Override
        public void accept(Start start) {
            cooksAndServes(start, pot,
                    new MonsterPotRecipe("", null, inputs(Items.BEETROOT, Items.POTATO), new ItemStack(Items.MUSHROOM_STEW),
                            new ItemStack(Items.BOWL), 0, 60));
        }
    }

    public static final class AlchemistPot implements Consumer<Start> {
        private final Block pot = registered("farmers_spell:alchemist_pot", new AlchemistPotBlock());

        @Override
        public void accept(Start start) {
            cooksAndServes(start, pot,
                    new AlchemistCookingRecipe("", null, inputs(Items.BEETROOT, Items.POTATO), new ItemStack(Items.MUSHROOM_STEW),
                            new ItemStack(Items.BOWL), 0, 60, null));
        }
    }

    /** The pot on a campfire, opened, its one recipe cooked while stirred and served into a bowl. */
    private static void cooksAndServes(Start start, Block pot, Recipe<?> recipe) {
        recipes(start, holder("stew", recipe));
        openOnCampfire(start, pot);
        cookStirred(start, AT, Items.BEETROOT, Items.POTATO);
        start.say("served: " + scoop(start, AT, Items.BOWL));
    }
}
