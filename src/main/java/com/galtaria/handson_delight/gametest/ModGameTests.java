/*
 * Registers the mod's game tests with the NeoForge game-test framework, where every annotated
 * static method is one test that builds nothing itself and passes its helper straight to the
 * matching station test class, such as PotTests, BoardTests or KegTests. All tests share the one
 * structure named "empty" and differ only in the ticks they are allowed and, for one test, their
 * batch. Before any test method runs, the static initializer gives TestPlayers a fake-player
 * factory. The Alchemist pot tests first call spellSchools, which uses a static flag so that the
 * datapack sync it posts happens at most once. The nested recipe class is not registered anywhere;
 * a PotTests method receives its constructor and builds it.
 */
package com.galtaria.handson_delight.gametest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.wrapper.RecipeWrapper;

import vectorwing.farmersdelight.client.recipebook.CookingPotRecipeBookTab;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/**
 * The mod's game tests; each one hands its helper to the test class of its station.
 */
@GameTestHolder("handson_delight")
@PrefixGameTestTemplate(false)
public final class ModGameTests {
    /**
     * Set on the first spellSchools call that finds Iron's Spellbooks loaded and never cleared
     * again, so it outlives single tests and keeps the sync event to one post while the class
     * stays loaded; it stays false forever when that mod is absent.
     */
    private static boolean spellSchools;

    static {
        // Runs once, when the class is initialized, which happens before the framework can invoke
        // any of the static test methods below, so every test already sees the factory.
        // FakePlayerFactory::get is NeoForge's source of server-side fake players; what
        // TestPlayers does with it is up to TestPlayers.
        TestPlayers.useFakePlayers(FakePlayerFactory::get);
    }

    /**
     * Everything here is static and reached through the annotations, so no instance is ever needed
     * and the private constructor keeps one from being made.
     */
    private ModGameTests() {}

    /**
     * With the class-name prefix turned off at class level, "empty" names a structure in the
     * handson_delight namespace, and every test in this class loads that same one. No timeoutTicks
     * is given, so the annotation's default limit applies. Tests of one batch are placed side by
     * side in the level and run at the same time, each in its own copy of the structure.
     */
    @GameTest(template = "empty")
    public static void slotsAreThePotsOwn(GameTestHelper helper) {
        // The helper is handed over unchanged: the PotTests method schedules its own steps and
        // checks through it and has to mark the test as passed, or the framework fails it once the
        // limit runs out.
        PotTests.slotsAreThePotsOwn(helper);
    }

    @GameTest(template = "empty")
    public static void theMealStaysInThePot(GameTestHelper helper) {
        PotTests.theMealStaysInThePot(helper);
    }

    @GameTest(template = "empty")
    public static void aBowlClickedOnTheSoupFills(GameTestHelper helper) {
        PotTests.aBowlClickedOnTheSoupFills(helper);
    }

    @GameTest(template = "empty")
    public static void anEmptyHandScoopsWithBowlsFromTheInventory(GameTestHelper helper) {
        PotTests.anEmptyHandScoopsWithBowlsFromTheInventory(helper);
    }

    /**
     * timeoutTicks = 100 lets the test run for up to 100 game ticks, five seconds at the normal 20
     * ticks per second, before the framework fails it as timed out.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void anEmptyHandCutsWithTheKnifeInTheInventory(GameTestHelper helper) {
        // Although the name speaks of the pot's neighbour methods, this one and the next belong to
        // the cutting board and are handled in BoardTests.
        BoardTests.anEmptyHandCutsWithTheKnifeInTheInventory(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void anEmptyHandWithoutAKnifeCutsNothing(GameTestHelper helper) {
        BoardTests.anEmptyHandWithoutAKnifeCutsNothing(helper);
    }

    @GameTest(template = "empty")
    public static void milkAskedForAsFoodIsMilk(GameTestHelper helper) {
        PotTests.milkAskedForAsFoodIsMilk(helper);
    }

    @GameTest(template = "empty")
    public static void twoAlikeThrownInMakeTheirDish(GameTestHelper helper) {
        PotTests.twoAlikeThrownInMakeTheirDish(helper);
    }

    @GameTest(template = "empty")
    public static void theFullerDishOnceItsLastIngredientIsIn(GameTestHelper helper) {
        PotTests.theFullerDishOnceItsLastIngredientIsIn(helper);
    }

    @GameTest(template = "empty")
    public static void aTagTakesWhatTheOtherIngredientsLeave(GameTestHelper helper) {
        PotTests.aTagTakesWhatTheOtherIngredientsLeave(helper);
    }

    @GameTest(template = "empty")
    public static void theBookKeepsThePickedDish(GameTestHelper helper) {
        PotTests.theBookKeepsThePickedDish(helper);
    }

    @GameTest(template = "empty")
    public static void aDishNobodyCanMakeIsNotOffered(GameTestHelper helper) {
        PotTests.aDishNobodyCanMakeIsNotOffered(helper);
    }

    @GameTest(template = "empty")
    public static void everyDishFromItsFoodThrownIn(GameTestHelper helper) {
        PotTests.everyDishFromItsFoodThrownIn(helper);
    }

    @GameTest(template = "empty")
    public static void aStackIsSharedOutForARecipeOfTwoAlike(GameTestHelper helper) {
        PotTests.aStackIsSharedOutForARecipeOfTwoAlike(helper);
    }

    @GameTest(template = "empty")
    public static void dishesStayOutOfTheWater(GameTestHelper helper) {
        PotTests.dishesStayOutOfTheWater(helper);
    }

    @GameTest(template = "empty")
    public static void shiftFillsTheWholeStack(GameTestHelper helper) {
        PotTests.shiftFillsTheWholeStack(helper);
    }

    /**
     * 340 ticks is seventeen seconds at 20 ticks per second, one of the longer limits for pot
     * tests, since the test has to wait out a whole batch cooking in the world.
     */
    @GameTest(template = "empty", timeoutTicks = 340)
    public static void theWholeBatchCooksAtOnce(GameTestHelper helper) {
        PotTests.theWholeBatchCooksAtOnce(helper);
    }

    /**
     * No timeoutTicks here, so this test and the next run under the default limit even though they
     * concern the pot's pace.
     */
    @GameTest(template = "empty")
    public static void theCooksClockJudgesThePace(GameTestHelper helper) {
        PotTests.theCooksClockJudgesThePace(helper);
    }

    @GameTest(template = "empty")
    public static void aFloodOfStrokesFillsNoFaster(GameTestHelper helper) {
        PotTests.aFloodOfStrokesFillsNoFaster(helper);
    }

    @GameTest(template = "empty")
    public static void aClockRunningAheadFillsNoFaster(GameTestHelper helper) {
        PotTests.aClockRunningAheadFillsNoFaster(helper);
    }

    @GameTest(template = "empty")
    public static void theBookFillsThePot(GameTestHelper helper) {
        PotTests.theBookFillsThePot(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void aBonusIsCarriedOn(GameTestHelper helper) {
        PotTests.aBonusIsCarriedOn(helper);
    }

    /**
     * The three tests from here on are given 400, 450 and 500 ticks, that is 20, 22.5 and 25
     * seconds at 20 ticks per second.
     */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void theSetsSavedGoBack(GameTestHelper helper) {
        PotTests.theSetsSavedGoBack(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 450)
    public static void theSetsSavedStayWhenTheCookLeft(GameTestHelper helper) {
        PotTests.theSetsSavedStayWhenTheCookLeft(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 500)
    public static void theEmptiedContainerGoesToTheCook(GameTestHelper helper) {
        PotTests.theEmptiedContainerGoesToTheCook(helper);
    }

    @GameTest(template = "empty")
    public static void whatWentInWithoutFloatingComesBackOut(GameTestHelper helper) {
        PotTests.whatWentInWithoutFloatingComesBackOut(helper);
    }

    /**
     * 360 ticks gives eighteen seconds for a pot that has to keep cooking on its own after its
     * cook is gone.
     */
    @GameTest(template = "empty", timeoutTicks = 360)
    public static void aPotLeftByItsCookCooksOn(GameTestHelper helper) {
        PotTests.aPotLeftByItsCookCooksOn(helper);
    }

    /**
     * 260 ticks is thirteen seconds; this test and the next share the same limit.
     */
    @GameTest(template = "empty", timeoutTicks = 260)
    public static void aCookWhoKnowsTheDishGetsMore(GameTestHelper helper) {
        PotTests.aCookWhoKnowsTheDishGetsMore(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 260)
    public static void theFirstTimeHasOneStar(GameTestHelper helper) {
        PotTests.theFirstTimeHasOneStar(helper);
    }

    @GameTest(template = "empty")
    public static void onlyGoodStirringEarnsStars(GameTestHelper helper) {
        PotTests.onlyGoodStirringEarnsStars(helper);
    }

    /**
     * 200 ticks, ten seconds; a test that expects nothing to cook still has to wait in the world
     * long enough to observe that.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void nothingCooksWithoutStirring(GameTestHelper helper) {
        PotTests.nothingCooksWithoutStirring(helper);
    }

    @GameTest(template = "empty")
    public static void theStationReadsHeat(GameTestHelper helper) {
        PotTests.theStationReadsHeat(helper);
    }

    /**
     * 220 ticks is eleven seconds at 20 ticks per second.
     */
    @GameTest(template = "empty", timeoutTicks = 220)
    public static void theSmallestStackSetsTheBatch(GameTestHelper helper) {
        PotTests.theSmallestStackSetsTheBatch(helper);
    }

    /**
     * Both hopper tests get 300 ticks, fifteen seconds, for the hopper to move items into the pot
     * and the pot to cook them without anyone stirring.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void aHopperFedPotCooksByItself(GameTestHelper helper) {
        PotTests.aHopperFedPotCooksByItself(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void aHopperFeedsThePotByItselfBesideACook(GameTestHelper helper) {
        PotTests.aHopperFeedsThePotByItselfBesideACook(helper);
    }

    /**
     * 60 ticks, three seconds, the shortest limit in this class.
     */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void oneSpoonOneHand(GameTestHelper helper) {
        PotTests.oneSpoonOneHand(helper);
    }

    @GameTest(template = "empty")
    public static void aServingTakenByHandCounts(GameTestHelper helper) {
        PotTests.aServingTakenByHandCounts(helper);
    }

    @GameTest(template = "empty")
    public static void aToolStuckInTheBoardOpensTheStation(GameTestHelper helper) {
        BoardTests.aToolStuckInTheBoardOpensTheStation(helper);
    }

    @GameTest(template = "empty")
    public static void aToolIsStuckIntoTheBoardFromTheStation(GameTestHelper helper) {
        BoardTests.aToolIsStuckIntoTheBoardFromTheStation(helper);
    }

    @GameTest(template = "empty")
    public static void foodMovesAFinishedDishAside(GameTestHelper helper) {
        BoardTests.foodMovesAFinishedDishAside(helper);
    }

    @GameTest(template = "empty")
    public static void whatTheHandHeldStaysWhenTheBoardCannotTakeIt(GameTestHelper helper) {
        BoardTests.whatTheHandHeldStaysWhenTheBoardCannotTakeIt(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void aKnifeInTheOffHandCuts(GameTestHelper helper) {
        BoardTests.aKnifeInTheOffHandCuts(helper);
    }

    @GameTest(template = "empty")
    public static void takingACarvedKnifeLeavesTheBoardBare(GameTestHelper helper) {
        BoardTests.takingACarvedKnifeLeavesTheBoardBare(helper);
    }

    @GameTest(template = "empty")
    public static void aBookPickLeavesTheFoodUntilTheRestIsThere(GameTestHelper helper) {
        BoardTests.aBookPickLeavesTheFoodUntilTheRestIsThere(helper);
    }

    @GameTest(template = "empty")
    public static void aStackItsRecipeRefusesComesBackOff(GameTestHelper helper) {
        BoardTests.aStackItsRecipeRefusesComesBackOff(helper);
    }

    @GameTest(template = "empty")
    public static void anIgnoredChopIsAnswered(GameTestHelper helper) {
        BoardTests.anIgnoredChopIsAnswered(helper);
    }

    @GameTest(template = "empty")
    public static void anotherCookKeepsTheMarks(GameTestHelper helper) {
        BoardTests.anotherCookKeepsTheMarks(helper);
    }

    /**
     * 160 ticks is eight seconds at 20 ticks per second.
     */
    @GameTest(template = "empty", timeoutTicks = 160)
    public static void aModdedRecipeCooksAsABatch(GameTestHelper helper) {
        PotTests.aModdedRecipeCooksAsABatch(helper);
    }

    /**
     * 200 ticks here and 320 ticks on the next test, ten and sixteen seconds.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void riceAddedWhileCookingKeepsTheProgress(GameTestHelper helper) {
        PotTests.riceAddedWhileCookingKeepsTheProgress(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 320)
    public static void moreRiceThanAStackStillCooks(GameTestHelper helper) {
        PotTests.moreRiceThanAStackStillCooks(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 160)
    public static void aMealOfWhatLiesThereCooksAsABatch(GameTestHelper helper) {
        // The constructor reference fits a factory of three arguments, the ingredient list, the
        // made stack and the plain stack, so PotTests chooses the ingredients and stacks and
        // creates the MealOfWhatLiesThere recipe itself.
        PotTests.aMealOfWhatLiesThereCooksAsABatch(helper, MealOfWhatLiesThere::new);
    }

    @GameTest(template = "empty", timeoutTicks = 220)
    public static void aDishWithoutAContainerComesOutWhole(GameTestHelper helper) {
        PotTests.aDishWithoutAContainerComesOutWhole(helper);
    }

    /**
     * The two crafting-table tests each get 100 ticks, five seconds.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void burgersLeaveTheCraftingTable(GameTestHelper helper) {
        BoardTests.burgersLeaveTheCraftingTable(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void bowlDishesLeaveTheCraftingTable(GameTestHelper helper) {
        BoardTests.bowlDishesLeaveTheCraftingTable(helper);
    }

    @GameTest(template = "empty")
    public static void aTaggedCraftOfAnyModComesToTheBoard(GameTestHelper helper) {
        BoardTests.aTaggedCraftOfAnyModComesToTheBoard(helper);
    }

    @GameTest(template = "empty")
    public static void aPouredWaterBottleLeavesItsBottle(GameTestHelper helper) {
        BoardTests.aPouredWaterBottleLeavesItsBottle(helper);
    }

    @GameTest(template = "empty")
    public static void everyFoodCraftComesToTheBoard(GameTestHelper helper) {
        BoardTests.everyFoodCraftComesToTheBoard(helper);
    }

    @GameTest(template = "empty")
    public static void doughKeepsItsWater(GameTestHelper helper) {
        BoardTests.doughKeepsItsWater(helper);
    }

    @GameTest(template = "empty")
    public static void aPieGoesIntoItsCrust(GameTestHelper helper) {
        BoardTests.aPieGoesIntoItsCrust(helper);
    }

    @GameTest(template = "empty")
    public static void milkGivesItsBucketBack(GameTestHelper helper) {
        BoardTests.milkGivesItsBucketBack(helper);
    }

    @GameTest(template = "empty")
    public static void cookiesComeEightARound(GameTestHelper helper) {
        BoardTests.cookiesComeEightARound(helper);
    }

    @GameTest(template = "empty")
    public static void aFeastIsLaidFromTheBook(GameTestHelper helper) {
        BoardTests.aFeastIsLaidFromTheBook(helper);
    }

    @GameTest(template = "empty")
    public static void aSaladStartsFromItsBowl(GameTestHelper helper) {
        BoardTests.aSaladStartsFromItsBowl(helper);
    }

    @GameTest(template = "empty")
    public static void theBookLaysADishFromTheInventory(GameTestHelper helper) {
        BoardTests.theBookLaysADishFromTheInventory(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void aBurgerIsBuiltFromTheBreadUp(GameTestHelper helper) {
        BoardTests.aBurgerIsBuiltFromTheBreadUp(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void theTopLayerComesBack(GameTestHelper helper) {
        BoardTests.theTopLayerComesBack(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void everyCuttableFoodLiesDownToBeCut(GameTestHelper helper) {
        BoardTests.everyCuttableFoodLiesDownToBeCut(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void cutFoodBecomesItsDishWhenTheNextLayerComes(GameTestHelper helper) {
        BoardTests.cutFoodBecomesItsDishWhenTheNextLayerComes(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void aKnifeIsNoLayer(GameTestHelper helper) {
        BoardTests.aKnifeIsNoLayer(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void everyDishIsLaidByHand(GameTestHelper helper) {
        BoardTests.everyDishIsLaidByHand(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void aToolThatIsALayerCutsOnlyWhatItCuts(GameTestHelper helper) {
        BoardTests.aToolThatIsALayerCutsOnlyWhatItCuts(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void aPickedDishWinsOverAnotherOfTheSameLayers(GameTestHelper helper) {
        BoardTests.aPickedDishWinsOverAnotherOfTheSameLayers(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void aHamTakesTwoChopsAndFeedsTheCook(GameTestHelper helper) {
        BoardTests.aHamTakesTwoChopsAndFeedsTheCook(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void rawChickenFallsIntoItsCuts(GameTestHelper helper) {
        BoardTests.rawChickenFallsIntoItsCuts(helper);
    }

    @GameTest(template = "empty")
    public static void aClientPlansTheMarksItsServerPlans(GameTestHelper helper) {
        BoardTests.aClientPlansTheMarksItsServerPlans(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void noKnifeNoCut(GameTestHelper helper) {
        BoardTests.noKnifeNoCut(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void sixteenAreCutAtOnce(GameTestHelper helper) {
        BoardTests.sixteenAreCutAtOnce(helper);
    }

    @GameTest(template = "empty")
    public static void shiftClickLaysTheStackFromTheInventory(GameTestHelper helper) {
        BoardTests.shiftClickLaysTheStackFromTheInventory(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void marksAreCutInOrderAtNewPlaces(GameTestHelper helper) {
        BoardTests.marksAreCutInOrderAtNewPlaces(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void marksFollowWhatTheFoodFallsInto(GameTestHelper helper) {
        BoardTests.marksFollowWhatTheFoodFallsInto(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void layersStayOnTheBoard(GameTestHelper helper) {
        BoardTests.layersStayOnTheBoard(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void everyCutIsTheStations(GameTestHelper helper) {
        BoardTests.everyCutIsTheStations(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void whatThePotServesOnIsCutAtTheStation(GameTestHelper helper) {
        BoardTests.whatThePotServesOnIsCutAtTheStation(helper);
    }

    @GameTest(template = "empty")
    public static void sixteenBurgersAtOnce(GameTestHelper helper) {
        BoardTests.sixteenBurgersAtOnce(helper);
    }

    /**
     * 260 ticks, thirteen seconds, for a skillet batch that fries one half, waits to be turned and
     * then fries the other.
     */
    @GameTest(template = "empty", timeoutTicks = 260)
    public static void aBatchFriesInHalvesAndWaitsToBeTurned(GameTestHelper helper) {
        SkilletTests.aBatchFriesInHalvesAndWaitsToBeTurned(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 160)
    public static void farmersDelightsRightClickCooksItsWay(GameTestHelper helper) {
        SkilletTests.farmersDelightsRightClickCooksItsWay(helper);
    }

    /**
     * Giving this test the batch "skilletOff" puts it in a round of its own: the framework runs
     * batches one after another, so this test never runs at the same time as the tests of the
     * default batch.
     */
    @GameTest(template = "empty", timeoutTicks = 160, batch = "skilletOff")
    public static void aStationTurnedOffHandsThePanToFarmersDelight(GameTestHelper helper) {
        SkilletTests.aStationTurnedOffHandsThePanToFarmersDelight(helper);
    }

    @GameTest(template = "empty")
    public static void theFoodComesBackAndOnlyFoodGoesIn(GameTestHelper helper) {
        SkilletTests.theFoodComesBackAndOnlyFoodGoesIn(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void moreFoodTakesLongerButKeepsWhatWasDone(GameTestHelper helper) {
        SkilletTests.moreFoodTakesLongerButKeepsWhatWasDone(helper);
    }

    /**
     * 460 ticks, 23 seconds, for a piece that grills both its halves on the stove with a turn in
     * between.
     */
    @GameTest(template = "empty", timeoutTicks = 460)
    public static void aPieceGrillsInHalvesAndWaitsToBeTurned(GameTestHelper helper) {
        StoveTests.aPieceGrillsInHalvesAndWaitsToBeTurned(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void farmersDelightsWayStaysItsOwn(GameTestHelper helper) {
        StoveTests.farmersDelightsWayStaysItsOwn(helper);
    }

    /**
     * 500 ticks, 25 seconds, the longest limit in the class, shared with
     * theEmptiedContainerGoesToTheCook.
     */
    @GameTest(template = "empty", timeoutTicks = 500)
    public static void piecesLaidByHandGoFarmersDelightsWay(GameTestHelper helper) {
        StoveTests.piecesLaidByHandGoFarmersDelightsWay(helper);
    }

    @GameTest(template = "empty")
    public static void onlyFoodGoesOnAnOpenGrill(GameTestHelper helper) {
        StoveTests.onlyFoodGoesOnAnOpenGrill(helper);
    }

    @GameTest(template = "empty")
    public static void anEggStaysOffTheGrill(GameTestHelper helper) {
        StoveTests.anEggStaysOffTheGrill(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void anEggFriesWithoutATurn(GameTestHelper helper) {
        SkilletTests.anEggFriesWithoutATurn(helper);
    }

    @GameTest(template = "empty")
    public static void everyStoveOfTheTagIsAStation(GameTestHelper helper) {
        StoveTests.everyStoveOfTheTagIsAStation(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void choppersDelightsBoardsAreStations(GameTestHelper helper) {
        BoardTests.choppersDelightsBoardsAreStations(helper);
    }

    @GameTest(template = "empty")
    public static void kebabsKeepTheSeasoningOfTheirSkewers(GameTestHelper helper) {
        BoardTests.kebabsKeepTheSeasoningOfTheirSkewers(helper);
    }

    @GameTest(template = "empty")
    public static void theCookingTimeFollowsTheConfig(GameTestHelper helper) {
        PotTests.theCookingTimeFollowsTheConfig(helper);
    }

    @GameTest(template = "empty")
    public static void theFryingTimeFollowsTheConfig(GameTestHelper helper) {
        SkilletTests.theFryingTimeFollowsTheConfig(helper);
    }

    @GameTest(template = "empty")
    public static void theGrillingTimeFollowsTheConfig(GameTestHelper helper) {
        StoveTests.theGrillingTimeFollowsTheConfig(helper);
    }

    @GameTest(template = "empty")
    public static void kitchenThingsOpenTheStove(GameTestHelper helper) {
        StoveTests.kitchenThingsOpenTheStove(helper);
    }

    /**
     * RecipeAudit has one test of its own; like the others it takes the helper and nothing else.
     */
    @GameTest(template = "empty")
    public static void everyRecipeReachesItsStation(GameTestHelper helper) {
        RecipeAudit.everyRecipeReachesItsStation(helper);
    }

    /**
     * The scene check for pots runs under the default limit.
     */
    @GameTest(template = "empty")
    public static void everyPotSceneHasEveryPart(GameTestHelper helper) {
        PotSceneTests.everyPotSceneHasEveryPart(helper);
    }

    @GameTest(template = "empty")
    public static void theCopperPotHoldsFourIngredients(GameTestHelper helper) {
        CopperPotTests.theCopperPotHoldsFourIngredients(helper);
    }

    /**
     * Both copper pot cooking tests get 400 ticks, twenty seconds; the monster pot tests below get
     * the same.
     */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void aStirredCopperPotCooksTheBatchInCups(GameTestHelper helper) {
        CopperPotTests.aStirredCopperPotCooksTheBatchInCups(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void aHopperFedCopperPotCooksByItself(GameTestHelper helper) {
        CopperPotTests.aHopperFedCopperPotCooksByItself(helper);
    }

    @GameTest(template = "empty")
    public static void aStandingKegIsAStationOfItsOwn(GameTestHelper helper) {
        KegTests.aStandingKegIsAStationOfItsOwn(helper);
    }

    @GameTest(template = "empty")
    public static void theMonsterPotIsAPotStation(GameTestHelper helper) {
        MonsterPotTests.theMonsterPotIsAPotStation(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void aStirredMonsterPotCooksTheBatch(GameTestHelper helper) {
        MonsterPotTests.aStirredMonsterPotCooksTheBatch(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void aHopperFedMonsterPotCooksByItself(GameTestHelper helper) {
        MonsterPotTests.aHopperFedMonsterPotCooksByItself(helper);
    }

    /** Posts one datapack sync, the first time it is asked while Iron's Spellbooks is loaded. */
    private static void spellSchools(GameTestHelper helper) {
        // The check against ModList is made on every call until it succeeds, and the flag is only
        // set inside the branch, so with Iron's Spellbooks absent nothing is ever posted and the
        // flag stays false.
        if (!spellSchools && ModList.get().isLoaded("irons_spellbooks")) {
            // Set before the post so that a call made while the event is still being handled
            // cannot post a second time.
            spellSchools = true;
            // The player list comes from the server of the test's level; NeoForge treats a null
            // player in OnDatapackSyncEvent as a sync to every player on that list rather than to
            // one. The event bus hands the event to its listeners before post returns, so they
            // have run by the time the test goes on.
            NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(helper.getLevel().getServer().getPlayerList(), null));
        }
    }

    @GameTest(template = "empty")
    public static void theAlchemistPotIsAPotStation(GameTestHelper helper) {
        // Called first in each of the six Alchemist pot tests, whichever of them the framework
        // happens to run first, so the sync has been posted before any of them sets up its scene.
        spellSchools(helper);
        AlchemistPotTests.theAlchemistPotIsAPotStation(helper);
    }

    @GameTest(template = "empty")
    public static void aScrollHangsOverThePot(GameTestHelper helper) {
        spellSchools(helper);
        AlchemistPotTests.aScrollHangsOverThePot(helper);
    }

    /**
     * 400 ticks, twenty seconds, for a recipe that has to wait for its scroll and then cook.
     */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void aSchoolRecipeWaitsForItsScroll(GameTestHelper helper) {
        spellSchools(helper);
        AlchemistPotTests.aSchoolRecipeWaitsForItsScroll(helper);
    }

    @GameTest(template = "empty")
    public static void aFireScrollHeatsThePot(GameTestHelper helper) {
        spellSchools(helper);
        AlchemistPotTests.aFireScrollHeatsThePot(helper);
    }

    @GameTest(template = "empty")
    public static void theBookHangsTheScrollADishNeeds(GameTestHelper helper) {
        spellSchools(helper);
        AlchemistPotTests.theBookHangsTheScrollADishNeeds(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void aHopperFedAlchemistPotCooksByItself(GameTestHelper helper) {
        spellSchools(helper);
        AlchemistPotTests.aHopperFedAlchemistPotCooksByItself(helper);
    }

    /**
     * No spellSchools call here or in the copper pot tests, since they do not involve the
     * Alchemist pot.
     */
    @GameTest(template = "empty")
    public static void aDishOfMoreThanFourIsNotFilledIn(GameTestHelper helper) {
        CopperPotTests.aDishOfMoreThanFourIsNotFilledIn(helper);
    }

    @GameTest(template = "empty")
    public static void waterPoursInAndTheBucketComesBack(GameTestHelper helper) {
        KegTests.waterPoursInAndTheBucketComesBack(helper);
    }

    /**
     * The fermenting keg tests get 100 ticks each, five seconds.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void beerFermentsAndIsDrawnAtTheTap(GameTestHelper helper) {
        KegTests.beerFermentsAndIsDrawnAtTheTap(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void vodkaFermentsFromWaterAndPotatoes(GameTestHelper helper) {
        KegTests.vodkaFermentsFromWaterAndPotatoes(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void meadFermentsFromHoneyBottles(GameTestHelper helper) {
        KegTests.meadFermentsFromHoneyBottles(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void saltyFollyWantsACoolKeg(GameTestHelper helper) {
        KegTests.saltyFollyWantsACoolKeg(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void pickledPicklesFromFoodThrownInBeforeTheHoney(GameTestHelper helper) {
        KegTests.pickledPicklesFromFoodThrownInBeforeTheHoney(helper);
    }

    @GameTest(template = "empty")
    public static void everyKegRecipeFromItsFoodThrownIn(GameTestHelper helper) {
        KegTests.everyKegRecipeFromItsFoodThrownIn(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void jerkyFromThreeBeefThrownIn(GameTestHelper helper) {
        KegTests.jerkyFromThreeBeefThrownIn(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void jerkyDriesInAWarmKeg(GameTestHelper helper) {
        KegTests.jerkyDriesInAWarmKeg(helper);
    }

    /**
     * 120 ticks, six seconds, for a brew that waits under a closed lid.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void theLidKeepsThingsOutAndTheBrewWaitsUnderIt(GameTestHelper helper) {
        KegTests.theLidKeepsThingsOutAndTheBrewWaitsUnderIt(helper);
    }

    @GameTest(template = "empty")
    public static void everyLooseBakingFromItsFoodLaidOn(GameTestHelper helper) {
        OvenTests.everyLooseBakingFromItsFoodLaidOn(helper);
    }

    @GameTest(template = "empty")
    public static void everyAgingFromItsFoodDroppedIn(GameTestHelper helper) {
        VatTests.everyAgingFromItsFoodDroppedIn(helper);
    }

    @GameTest(template = "empty")
    public static void theOvenReadsItsRecipes(GameTestHelper helper) {
        OvenTests.theOvenReadsItsRecipes(helper);
    }

    @GameTest(template = "empty")
    public static void theDoorKeepsTheTrayShut(GameTestHelper helper) {
        OvenTests.theDoorKeepsTheTrayShut(helper);
    }

    /**
     * 400 ticks, twenty seconds, for bread to bake with the door shut; the vat aging tests below
     * get the same.
     */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void breadBakesWithTheDoorShut(GameTestHelper helper) {
        OvenTests.breadBakesWithTheDoorShut(helper);
    }

    @GameTest(template = "empty")
    public static void aPieIsLaidOutFromTheBook(GameTestHelper helper) {
        OvenTests.aPieIsLaidOutFromTheBook(helper);
    }

    @GameTest(template = "empty")
    public static void aStackIsSharedOutForItsRecipe(GameTestHelper helper) {
        OvenTests.aStackIsSharedOutForItsRecipe(helper);
    }

    @GameTest(template = "empty")
    public static void theVatReadsItsRecipes(GameTestHelper helper) {
        VatTests.theVatReadsItsRecipes(helper);
    }

    @GameTest(template = "empty")
    public static void theLidKeepsTheVatShut(GameTestHelper helper) {
        VatTests.theLidKeepsTheVatShut(helper);
    }

    @GameTest(template = "empty")
    public static void aNewVatStandsUpright(GameTestHelper helper) {
        VatTests.aNewVatStandsUpright(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void beerAgesWithTheLidShutAndIsDrawnIntoABottle(GameTestHelper helper) {
        VatTests.beerAgesWithTheLidShutAndIsDrawnIntoABottle(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void aBottleInItsSlotWorksAsBefore(GameTestHelper helper) {
        VatTests.aBottleInItsSlotWorksAsBefore(helper);
    }

    @GameTest(template = "empty")
    public static void aStackIsSharedOutAndBottlesStayOut(GameTestHelper helper) {
        VatTests.aStackIsSharedOutAndBottlesStayOut(helper);
    }

    @GameTest(template = "empty")
    public static void youkaiKettleLidIsTheStations(GameTestHelper helper) {
        YoukaiKettleTests.youkaiKettleLidIsTheStations(helper);
    }

    @GameTest(template = "empty")
    public static void youkaiKettleWaterStaysFromAnEmptyHand(GameTestHelper helper) {
        YoukaiKettleTests.youkaiKettleWaterStaysFromAnEmptyHand(helper);
    }

    /**
     * 100 ticks, five seconds, for tea to boil, brew and be poured.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void youkaiBlackTeaBoilsBrewsAndIsPoured(GameTestHelper helper) {
        YoukaiKettleTests.youkaiBlackTeaBoilsBrewsAndIsPoured(helper);
    }

    @GameTest(template = "empty")
    public static void youkaiKettleReadsItsRecipes(GameTestHelper helper) {
        YoukaiKettleTests.youkaiKettleReadsItsRecipes(helper);
    }

    @GameTest(template = "empty")
    public static void youkaiBoardReadsItsRecipes(GameTestHelper helper) {
        YoukaiBoardTests.youkaiBoardReadsItsRecipes(helper);
    }

    @GameTest(template = "empty")
    public static void youkaiNigiriIsShapedAndTopped(GameTestHelper helper) {
        YoukaiBoardTests.youkaiNigiriIsShapedAndTopped(helper);
    }

    @GameTest(template = "empty")
    public static void youkaiMakiFromTheBookIsRolledAndCut(GameTestHelper helper) {
        YoukaiBoardTests.youkaiMakiFromTheBookIsRolledAndCut(helper);
    }

    @GameTest(template = "empty")
    public static void youkaiBoardTakesTheLastStepBack(GameTestHelper helper) {
        YoukaiBoardTests.youkaiBoardTakesTheLastStepBack(helper);
    }

    @GameTest(template = "empty")
    public static void youkaiBoardTakesBackOnlyTheLastStep(GameTestHelper helper) {
        YoukaiBoardTests.youkaiBoardTakesBackOnlyTheLastStep(helper);
    }

    @GameTest(template = "empty")
    public static void youkaiBookMakesSeveralDishes(GameTestHelper helper) {
        YoukaiBoardTests.youkaiBookMakesSeveralDishes(helper);
    }

    @GameTest(template = "empty")
    public static void youkaiPotsReadTheirRecipes(GameTestHelper helper) {
        YoukaiPotTests.youkaiPotsReadTheirRecipes(helper);
    }

    /**
     * The three tests from here on, on the short pot, the small pot and the steamer, get 300 ticks
     * each, fifteen seconds.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void youkaiShortPotCooksAFeast(GameTestHelper helper) {
        YoukaiPotTests.youkaiShortPotCooksAFeast(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void youkaiSmallPotCooksFromTheBook(GameTestHelper helper) {
        YoukaiPotTests.youkaiSmallPotCooksFromTheBook(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void youkaiSteamerSteamsAPotato(GameTestHelper helper) {
        YoukaiSteamerTests.youkaiSteamerSteamsAPotato(helper);
    }

    @GameTest(template = "empty")
    public static void youkaiSteamerLaysTheTower(GameTestHelper helper) {
        YoukaiSteamerTests.youkaiSteamerLaysTheTower(helper);
    }

    @GameTest(template = "empty")
    public static void youkaiSteamerIsOneTower(GameTestHelper helper) {
        YoukaiSteamerTests.youkaiSteamerIsOneTower(helper);
    }

    @GameTest(template = "empty")
    public static void anEmptyYoukaiPotTakesItsWaterAtTheStation(GameTestHelper helper) {
        YoukaiPotTests.anEmptyYoukaiPotTakesItsWaterAtTheStation(helper);
    }

    @GameTest(template = "empty")
    public static void youkaiTankReadsItsRecipes(GameTestHelper helper) {
        YoukaiTankTests.youkaiTankReadsItsRecipes(helper);
    }

    @GameTest(template = "empty")
    public static void youkaiTankLidIsItsBlocks(GameTestHelper helper) {
        YoukaiTankTests.youkaiTankLidIsItsBlocks(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void youkaiMioFermentsAndIsDipped(GameTestHelper helper) {
        YoukaiTankTests.youkaiMioFermentsAndIsDipped(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void youkaiTeaLeavesTurnBlack(GameTestHelper helper) {
        YoukaiTankTests.youkaiTeaLeavesTurnBlack(helper);
    }

    @GameTest(template = "empty")
    public static void theGrillReadsItsRecipes(GameTestHelper helper) {
        GrillTests.theGrillReadsItsRecipes(helper);
    }

    /**
     * 400 ticks, twenty seconds, for a skewer that turns once halfway and then finishes.
     */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void aSkewerTurnsOnceFromItsHalfAndIsDoneAfter(GameTestHelper helper) {
        GrillTests.aSkewerTurnsOnceFromItsHalfAndIsDoneAfter(helper);
    }

    @GameTest(template = "empty")
    public static void aPowderSeasonsASkewerOnTheGrill(GameTestHelper helper) {
        GrillTests.aPowderSeasonsASkewerOnTheGrill(helper);
    }

    @GameTest(template = "empty")
    public static void theGrillOpensForWhatItTakes(GameTestHelper helper) {
        GrillTests.theGrillOpensForWhatItTakes(helper);
    }

    @GameTest(template = "empty")
    public static void theBasinReadsItsRecipes(GameTestHelper helper) {
        BasinTests.theBasinReadsItsRecipes(helper);
    }

    @GameTest(template = "empty")
    public static void aStickSkewersTheFoodOfOneCompartmentWithTheSideOfTheOther(GameTestHelper helper) {
        BasinTests.aStickSkewersTheFoodOfOneCompartmentWithTheSideOfTheOther(helper);
    }

    @GameTest(template = "empty")
    public static void aRecipeFromTheBookFillsAndSkewers(GameTestHelper helper) {
        BasinTests.aRecipeFromTheBookFillsAndSkewers(helper);
    }

    @GameTest(template = "empty")
    public static void everyKettleRecipeFromItsLeavesThrownIn(GameTestHelper helper) {
        KettleTests.everyKettleRecipeFromItsLeavesThrownIn(helper);
    }

    /**
     * The framework registers the test under this method's name; the KettleTests method it calls
     * carries a shorter name without the kettle in it, and the next test differs from its callee
     * in the same way.
     */
    @GameTest(template = "empty")
    public static void theKettlesLidIsTheBlocksOwn(GameTestHelper helper) {
        KettleTests.theLidIsTheBlocksOwn(helper);
    }

    @GameTest(template = "empty")
    public static void aBucketFromTheInventoryPoursIntoTheKettle(GameTestHelper helper) {
        KettleTests.aBucketFromTheInventoryPoursIn(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void greenTeaBrewsAndIsPouredFromTheSpout(GameTestHelper helper) {
        KettleTests.greenTeaBrewsAndIsPouredFromTheSpout(helper);
    }

    @GameTest(template = "empty")
    public static void leavesDroppedInLieAsTheRecipeWants(GameTestHelper helper) {
        KettleTests.leavesDroppedInLieAsTheRecipeWants(helper);
    }

    /**
     * 100 ticks, five seconds, like the other brewing tests.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void kettleTimeScalesTheBrew(GameTestHelper helper) {
        KettleTests.kettleTimeScalesTheBrew(helper);
    }

    @GameTest(template = "empty")
    public static void cutPiecesThatDoNotFitDropOnce(GameTestHelper helper) {
        FullInventoryTests.cutPiecesThatDoNotFitDropOnce(helper);
    }

    /**
     * 100 ticks, five seconds, for a stove that has fewer places than the usual one.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void aStoveWithFewerPlacesGrillsOnThoseItHas(GameTestHelper helper) {
        SmallStoveTests.aStoveWithFewerPlacesGrillsOnThoseItHas(helper);
    }

    @GameTest(template = "empty")
    public static void everyDishIsTheServersRecipe(GameTestHelper helper) {
        RecipeEditTests.everyDishIsTheServersRecipe(helper);
    }

    @GameTest(template = "empty")
    public static void aScriptsEditsReachTheBoard(GameTestHelper helper) {
        RecipeEditTests.aScriptsEditsReachTheBoard(helper);
    }

    @GameTest(template = "empty")
    public static void aKnifeThatBreaksOnTheLastCutLeavesThePieces(GameTestHelper helper) {
        FullInventoryTests.aKnifeThatBreaksOnTheLastCutLeavesThePieces(helper);
    }

    @GameTest(template = "empty")
    public static void aYoukaiPotGivesTheContainerBackIntoTheEmptiedSlot(GameTestHelper helper) {
        FullInventoryTests.aYoukaiPotGivesTheContainerBackIntoTheEmptiedSlot(helper);
    }

    @GameTest(template = "empty")
    public static void theCuisineBoardGivesTheContainerBackIntoTheEmptiedSlot(GameTestHelper helper) {
        FullInventoryTests.theCuisineBoardGivesTheContainerBackIntoTheEmptiedSlot(helper);
    }

    @GameTest(template = "empty")
    public static void youkaiSteamerTakesBackEachCooksOwn(GameTestHelper helper) {
        YoukaiSteamerTests.youkaiSteamerTakesBackEachCooksOwn(helper);
    }

    /**
     * A meal that matches when the pot's six input slots hold exactly as many stacks as it has
     * ingredients, each ingredient met by one of them; it lists no ingredients and shows the
     * plain result.
     */
    private static final class MealOfWhatLiesThere extends CookingPotRecipe {
        /**
         * The same list that goes to the superclass as the recipe's ingredients; matches reads it
         * here, while getIngredients shows an empty list instead.
         */
        private final NonNullList<Ingredient> inputs;
        /**
         * Shown by getResultItem in place of the made stack that the constructor passes to the
         * superclass as the result.
         */
        private final ItemStack plain;

        MealOfWhatLiesThere(final NonNullList<Ingredient> inputs,
                final ItemStack made, final ItemStack plain) {
            // Farmer's Delight's cooking pot recipe is built with the empty group string, the
            // meals tab of the recipe book, the given ingredients, the made stack as result, a new
            // bowl as the container, 0.1 experience and a cooking time of 40 ticks, two seconds at
            // 20 ticks per second.
            super("", CookingPotRecipeBookTab.MEALS, inputs, made, new ItemStack(Items.BOWL), 0.1F, 40);
            this.inputs = inputs;
            this.plain = plain;
        }

        @Override
        public boolean matches(final RecipeWrapper input,
                final Level level) {
            // Collects the stacks of the occupied slots in order, skipping empty ones, so the
            // positions of the stacks among the six slots do not matter.
            List<ItemStack> there = new ArrayList<>();
            // Only slots 0 to 5 are read, the six input slots; any slot past them in the wrapper,
            // such as the container or output, is never looked at.
            for (int slot = 0; slot < 6; slot++) {
                if (!input.getItem(slot).isEmpty()) {
                    there.add(input.getItem(slot));
                }
            }
            // First the counts must be equal, then each ingredient, used as a predicate on stacks,
            // must accept at least one collected stack. Example with inputs carrot and potato: a
            // carrot in slot 0 and a potato in slot 3 give two stacks, both tested true, so it
            // matches; a third stack anywhere makes three against two and fails at once; two
            // carrot stacks pass the count but the potato ingredient finds no stack. Each
            // ingredient is checked against all stacks on its own, and with no ingredients only
            // six empty slots match.
            return there.size() == this.inputs.size()
                    && this.inputs.stream()
                            .allMatch(ingredient -> there.stream().anyMatch(ingredient));
        }

        @Override
        public NonNullList<Ingredient> getIngredients() {
            // A new empty list on every call, so whatever reads the recipe's ingredients sees
            // none, while matching still works from the stored inputs.
            return NonNullList.create();
        }

        @Override
        public ItemStack getResultItem(final HolderLookup.Provider registries) {
            // Returns the stored plain stack itself, the same instance on every call, and not the
            // made stack that the superclass was given.
            return this.plain;
        }
    }
}
