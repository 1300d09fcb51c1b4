/*
 * Registers shared board game tests with Fabric's game-test API. Each method carries Fabric's
 * @GameTest annotation and hands its helper straight to a static body in BoardTests,
 * FullInventoryTests or RecipeAudit, so the checks themselves live in those classes. Before any
 * test here runs, the static initializer points TestPlayers at Fabric's FakePlayer::get, which the
 * bodies use to act as a player. Every test here gets the same limit of 100 ticks.
 */
package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.gametest.BoardTests;
import com.galtaria.handson_delight.gametest.FullInventoryTests;
import com.galtaria.handson_delight.gametest.RecipeAudit;
import com.galtaria.handson_delight.gametest.TestPlayers;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * The board on Fabric, on the same body as {@link BoardTests}.
 *
 * <p>The tests act through Fabric's fake player.
 */
public final class FabricBoardTests {
    static {
        // Runs once when the class is initialised, before the framework can call any instance test
        // method here. That way no body below runs without the fake-player source in place.
        TestPlayers.useFakePlayers(FakePlayer::get);
    }

    /**
     * The framework fails a test that has not succeeded within timeoutTicks, so each body must finish
     * its checks within 100 ticks.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void burgersLeaveTheCraftingTable(GameTestHelper helper) {
        // The shared body reports success or failure through this same helper, so nothing
        // Fabric-specific sits between the test and its checks.
        BoardTests.burgersLeaveTheCraftingTable(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void bowlDishesLeaveTheCraftingTable(GameTestHelper helper) {
        BoardTests.bowlDishesLeaveTheCraftingTable(helper);
    }

    /**
     * Unlike its neighbours, this body lives in FullInventoryTests rather than BoardTests. It
     * still runs under the fake players set above.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aKnifeThatBreaksOnTheLastCutLeavesThePieces(GameTestHelper helper) {
        FullInventoryTests.aKnifeThatBreaksOnTheLastCutLeavesThePieces(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aTaggedCraftOfAnyModComesToTheBoard(GameTestHelper helper) {
        BoardTests.aTaggedCraftOfAnyModComesToTheBoard(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aPouredWaterBottleLeavesItsBottle(GameTestHelper helper) {
        BoardTests.aPouredWaterBottleLeavesItsBottle(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void everyFoodCraftComesToTheBoard(GameTestHelper helper) {
        BoardTests.everyFoodCraftComesToTheBoard(helper);
    }

    /**
     * This body comes from RecipeAudit, but it is registered alongside the board tests and shares
     * their 100-tick limit and fake players.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void everyRecipeReachesItsStation(GameTestHelper helper) {
        RecipeAudit.everyRecipeReachesItsStation(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void doughKeepsItsWater(GameTestHelper helper) {
        BoardTests.doughKeepsItsWater(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aDishsIngredientsMakeAnotherRecipeInTheGrid(GameTestHelper helper) {
        BoardTests.aDishsIngredientsMakeAnotherRecipeInTheGrid(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aPieGoesIntoItsCrust(GameTestHelper helper) {
        BoardTests.aPieGoesIntoItsCrust(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void milkGivesItsBucketBack(GameTestHelper helper) {
        BoardTests.milkGivesItsBucketBack(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void cookiesComeEightARound(GameTestHelper helper) {
        BoardTests.cookiesComeEightARound(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aFeastIsLaidFromTheBook(GameTestHelper helper) {
        BoardTests.aFeastIsLaidFromTheBook(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aSaladStartsFromItsBowl(GameTestHelper helper) {
        BoardTests.aSaladStartsFromItsBowl(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theBookLaysADishFromTheInventory(GameTestHelper helper) {
        BoardTests.theBookLaysADishFromTheInventory(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aBurgerIsBuiltFromTheBreadUp(GameTestHelper helper) {
        BoardTests.aBurgerIsBuiltFromTheBreadUp(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theTopLayerComesBack(GameTestHelper helper) {
        BoardTests.theTopLayerComesBack(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void everyCuttableFoodLiesDownToBeCut(GameTestHelper helper) {
        BoardTests.everyCuttableFoodLiesDownToBeCut(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void cutFoodBecomesItsDishWhenTheNextLayerComes(GameTestHelper helper) {
        BoardTests.cutFoodBecomesItsDishWhenTheNextLayerComes(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aKnifeIsNoLayer(GameTestHelper helper) {
        BoardTests.aKnifeIsNoLayer(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void everyDishIsLaidByHand(GameTestHelper helper) {
        BoardTests.everyDishIsLaidByHand(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void anOrderTheBookDoesNotUseMakesTheDish(GameTestHelper helper) {
        BoardTests.anOrderTheBookDoesNotUseMakesTheDish(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aToolThatIsALayerCutsOnlyWhatItCuts(GameTestHelper helper) {
        BoardTests.aToolThatIsALayerCutsOnlyWhatItCuts(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aPickedDishWinsOverAnotherOfTheSameLayers(GameTestHelper helper) {
        BoardTests.aPickedDishWinsOverAnotherOfTheSameLayers(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aHamTakesTwoChopsAndFeedsTheCook(GameTestHelper helper) {
        BoardTests.aHamTakesTwoChopsAndFeedsTheCook(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void rawChickenFallsIntoItsCuts(GameTestHelper helper) {
        BoardTests.rawChickenFallsIntoItsCuts(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aClientPlansTheMarksItsServerPlans(GameTestHelper helper) {
        BoardTests.aClientPlansTheMarksItsServerPlans(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void noKnifeNoCut(GameTestHelper helper) {
        BoardTests.noKnifeNoCut(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void anEmptyHandCutsWithTheKnifeInTheInventory(GameTestHelper helper) {
        BoardTests.anEmptyHandCutsWithTheKnifeInTheInventory(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void anEmptyHandWithoutAKnifeCutsNothing(GameTestHelper helper) {
        BoardTests.anEmptyHandWithoutAKnifeCutsNothing(helper);
    }

    /**
     * The same 100-tick limit as the single-item tests applies here, so cutting sixteen at once
     * must also finish in time.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void sixteenAreCutAtOnce(GameTestHelper helper) {
        BoardTests.sixteenAreCutAtOnce(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void layersStayOnTheBoard(GameTestHelper helper) {
        BoardTests.layersStayOnTheBoard(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void everyCutIsTheStations(GameTestHelper helper) {
        BoardTests.everyCutIsTheStations(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void whatThePotServesOnIsCutAtTheStation(GameTestHelper helper) {
        BoardTests.whatThePotServesOnIsCutAtTheStation(helper);
    }

    /**
     * Sixteen burgers share the same 100-tick limit as a single one.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void sixteenBurgersAtOnce(GameTestHelper helper) {
        BoardTests.sixteenBurgersAtOnce(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void shiftClickLaysTheStackFromTheInventory(GameTestHelper helper) {
        BoardTests.shiftClickLaysTheStackFromTheInventory(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void marksAreCutInOrderAtNewPlaces(GameTestHelper helper) {
        BoardTests.marksAreCutInOrderAtNewPlaces(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void marksFollowWhatTheFoodFallsInto(GameTestHelper helper) {
        BoardTests.marksFollowWhatTheFoodFallsInto(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aToolStuckInTheBoardOpensTheStation(GameTestHelper helper) {
        BoardTests.aToolStuckInTheBoardOpensTheStation(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aToolIsStuckIntoTheBoardFromTheStation(GameTestHelper helper) {
        BoardTests.aToolIsStuckIntoTheBoardFromTheStation(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void foodMovesAFinishedDishAside(GameTestHelper helper) {
        BoardTests.foodMovesAFinishedDishAside(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void whatTheHandHeldStaysWhenTheBoardCannotTakeIt(GameTestHelper helper) {
        BoardTests.whatTheHandHeldStaysWhenTheBoardCannotTakeIt(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aKnifeInTheOffHandCuts(GameTestHelper helper) {
        BoardTests.aKnifeInTheOffHandCuts(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void takingACarvedKnifeLeavesTheBoardBare(GameTestHelper helper) {
        BoardTests.takingACarvedKnifeLeavesTheBoardBare(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aBookPickLeavesTheFoodUntilTheRestIsThere(GameTestHelper helper) {
        BoardTests.aBookPickLeavesTheFoodUntilTheRestIsThere(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aStackItsRecipeRefusesComesBackOff(GameTestHelper helper) {
        BoardTests.aStackItsRecipeRefusesComesBackOff(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void anIgnoredChopIsAnswered(GameTestHelper helper) {
        BoardTests.anIgnoredChopIsAnswered(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void anotherCookKeepsTheMarks(GameTestHelper helper) {
        BoardTests.anotherCookKeepsTheMarks(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void choppersDelightsBoardsAreStations(GameTestHelper helper) {
        // Like the rest, this body runs against whatever board classes are present; the test class
        // itself does not check which mods are installed.
        BoardTests.choppersDelightsBoardsAreStations(helper);
    }
}
