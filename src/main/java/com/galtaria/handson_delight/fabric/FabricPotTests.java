/*
 * Registers the cooking-pot game tests for Fabric. Each method passes Fabric's test helper to the
 * PotTests body of the same name, with a tick budget after which the framework fails the test. One
 * body also needs a recipe type built on this side: aMealOfWhatLiesThereCooksAsABatch hands
 * PotTests a constructor for MealOfWhatLiesThere. That cooking-pot recipe matches by what lies in
 * the first six slots rather than by its listed inputs. No state is shared between tests.
 */
package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.gametest.PotTests;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

import vectorwing.farmersdelight.common.crafting.CookingPotBookCategory;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.refabricated.inventory.RecipeWrapper;

/**
 * Registration of the pot tests on Fabric; the bodies live in {@link PotTests}.
 */
public final class FabricPotTests {

    /**
     * Budgets in this class run from 60 to 500 ticks, and 100 is the common one. Changing a number
     * only alters how long the framework waits, not what the body checks.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void whatWentInWithoutFloatingComesBackOut(final GameTestHelper helper) {
        PotTests.whatWentInWithoutFloatingComesBackOut(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void slotsAreThePotsOwn(final GameTestHelper helper) {
        PotTests.slotsAreThePotsOwn(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theMealStaysInThePot(final GameTestHelper helper) {
        PotTests.theMealStaysInThePot(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aBowlClickedOnTheSoupFills(final GameTestHelper helper) {
        PotTests.aBowlClickedOnTheSoupFills(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void anEmptyHandScoopsWithBowlsFromTheInventory(final GameTestHelper helper) {
        PotTests.anEmptyHandScoopsWithBowlsFromTheInventory(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void milkAskedForAsFoodIsMilk(final GameTestHelper helper) {
        PotTests.milkAskedForAsFoodIsMilk(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void twoAlikeThrownInMakeTheirDish(final GameTestHelper helper) {
        PotTests.twoAlikeThrownInMakeTheirDish(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theFullerDishOnceItsLastIngredientIsIn(final GameTestHelper helper) {
        PotTests.theFullerDishOnceItsLastIngredientIsIn(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aTagTakesWhatTheOtherIngredientsLeave(final GameTestHelper helper) {
        PotTests.aTagTakesWhatTheOtherIngredientsLeave(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theBookKeepsThePickedDish(final GameTestHelper helper) {
        PotTests.theBookKeepsThePickedDish(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aDishNobodyCanMakeIsNotOffered(final GameTestHelper helper) {
        PotTests.aDishNobodyCanMakeIsNotOffered(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void everyDishFromItsFoodThrownIn(final GameTestHelper helper) {
        PotTests.everyDishFromItsFoodThrownIn(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aStackIsSharedOutForARecipeOfTwoAlike(final GameTestHelper helper) {
        PotTests.aStackIsSharedOutForARecipeOfTwoAlike(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void dishesStayOutOfTheWater(final GameTestHelper helper) {
        PotTests.dishesStayOutOfTheWater(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void shiftFillsTheWholeStack(final GameTestHelper helper) {
        PotTests.shiftFillsTheWholeStack(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 340)
    public void theWholeBatchCooksAtOnce(final GameTestHelper helper) {
        PotTests.theWholeBatchCooksAtOnce(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theCooksClockJudgesThePace(final GameTestHelper helper) {
        PotTests.theCooksClockJudgesThePace(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aFloodOfStrokesFillsNoFaster(final GameTestHelper helper) {
        PotTests.aFloodOfStrokesFillsNoFaster(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theBookFillsThePot(final GameTestHelper helper) {
        PotTests.theBookFillsThePot(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aBonusIsCarriedOn(final GameTestHelper helper) {
        PotTests.aBonusIsCarriedOn(helper);
    }

    /**
     * This test and the next two get 400, 450 and 500 ticks; 500 is the largest budget in the
     * class.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 400)
    public void theSetsSavedGoBack(final GameTestHelper helper) {
        PotTests.theSetsSavedGoBack(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 450)
    public void theSetsSavedStayWhenTheCookLeft(final GameTestHelper helper) {
        PotTests.theSetsSavedStayWhenTheCookLeft(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 500)
    public void theEmptiedContainerGoesToTheCook(final GameTestHelper helper) {
        PotTests.theEmptiedContainerGoesToTheCook(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 360)
    public void aPotLeftByItsCookCooksOn(final GameTestHelper helper) {
        PotTests.aPotLeftByItsCookCooksOn(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 260)
    public void aCookWhoKnowsTheDishGetsMore(final GameTestHelper helper) {
        PotTests.aCookWhoKnowsTheDishGetsMore(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 260)
    public void theFirstTimeHasOneStar(final GameTestHelper helper) {
        PotTests.theFirstTimeHasOneStar(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void onlyGoodStirringEarnsStars(final GameTestHelper helper) {
        PotTests.onlyGoodStirringEarnsStars(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 200)
    public void nothingCooksWithoutStirring(final GameTestHelper helper) {
        PotTests.nothingCooksWithoutStirring(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theStationReadsHeat(final GameTestHelper helper) {
        PotTests.theStationReadsHeat(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 220)
    public void theSmallestStackSetsTheBatch(final GameTestHelper helper) {
        PotTests.theSmallestStackSetsTheBatch(helper);
    }

    /**
     * The two hopper tests share a 300-tick budget.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 300)
    public void aHopperFedPotCooksByItself(final GameTestHelper helper) {
        PotTests.aHopperFedPotCooksByItself(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 300)
    public void aHopperFeedsThePotByItselfBesideACook(final GameTestHelper helper) {
        PotTests.aHopperFeedsThePotByItselfBesideACook(helper);
    }

    /**
     * At 60 ticks this is the shortest budget in the class, leaving its body the least time of any
     * here to succeed.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 60)
    public void oneSpoonOneHand(final GameTestHelper helper) {
        PotTests.oneSpoonOneHand(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aServingTakenByHandCounts(final GameTestHelper helper) {
        PotTests.aServingTakenByHandCounts(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 160)
    public void aModdedRecipeCooksAsABatch(final GameTestHelper helper) {
        PotTests.aModdedRecipeCooksAsABatch(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 160)
    public void aMealOfWhatLiesThereCooksAsABatch(final GameTestHelper helper) {
        // The constructor reference fits a factory taking the inputs, the stack the recipe makes
        // and the plain stack, in that order. PotTests chooses all three; this class only supplies
        // the type.
        PotTests.aMealOfWhatLiesThereCooksAsABatch(helper, MealOfWhatLiesThere::new);
    }

    /**
     * A meal that matches when the first six slots hold exactly its inputs in any order; it shows no
     * inputs and a plain result.
     */
    private static final class MealOfWhatLiesThere extends CookingPotRecipe {
        /**
         * The inputs are kept here because input() below reports none, so matches cannot read them
         * back from the recipe.
         */
        private final List<Ingredient> inputs;
        /**
         * result() returns this stack instead of the made stack given to the parent, so the
         * reported result and the built output can differ.
         */
        private final ItemStack plain;

        /**
         * The parent receives an empty group, the MEALS category, the inputs, the made stack as
         * its output, a bowl as the container, and 0.1F and 40 as its last two values.
         */
        MealOfWhatLiesThere(final List<Ingredient> inputs, final ItemStack made, final ItemStack plain) {
            super("", CookingPotBookCategory.MEALS, inputs,
                    ItemStackTemplate.fromNonEmptyStack(made),
                    Optional.of(new ItemStackTemplate(Items.BOWL)), 0.1F, 40);
            this.inputs = inputs;
            this.plain = plain;
        }

        /**
         * Collects the non-empty stacks in slots 0 to 5. It then requires their count to equal the
         * number of inputs, and each input Ingredient, used as a predicate, to accept at least one
         * of them. Stack sizes are ignored: inputs of carrot and potato match slots holding 5
         * carrots and 1 potato. A third non-empty slot gives three stacks against two inputs and
         * fails.
         */
        @Override
        public boolean matches(final RecipeWrapper input, final Level level) {
            final List<ItemStack> there = new ArrayList<>();
            for (int slot = 0; slot < 6; slot++) {
                if (!input.getItem(slot).isEmpty()) there.add(input.getItem(slot));
            }
            return there.size() == this.inputs.size() && this.inputs.stream()
                    .allMatch(ingredient -> there.stream().anyMatch(ingredient));
        }

        /**
         * Returns an empty list, so code that reads the recipe's inputs sees none; within this
         * class only matches knows them.
         */
        @Override
        public List<Ingredient> input() {
            return List.of();
        }

        /**
         * Builds a fresh template from plain on every call.
         */
        @Override
        public ItemStackTemplate result() {
            return ItemStackTemplate.fromNonEmptyStack(this.plain);
        }
    }

    /**
     * This test and those after it go back to plain delegation.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 220)
    public void aDishWithoutAContainerComesOutWhole(final GameTestHelper helper) {
        PotTests.aDishWithoutAContainerComesOutWhole(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 320)
    public void moreRiceThanAStackStillCooks(final GameTestHelper helper) {
        PotTests.moreRiceThanAStackStillCooks(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 200)
    public void riceAddedWhileCookingKeepsTheProgress(final GameTestHelper helper) {
        PotTests.riceAddedWhileCookingKeepsTheProgress(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theCookingTimeFollowsTheConfig(final GameTestHelper helper) {
        PotTests.theCookingTimeFollowsTheConfig(helper);
    }
}
