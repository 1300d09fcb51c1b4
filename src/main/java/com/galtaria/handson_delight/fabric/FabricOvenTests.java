/*
 * Registers oven game tests for Fabric. Each annotated method takes the test helper from Fabric's
 * game-test API and hands it straight to a shared body in CulturalOvenTests or OvenTests, so every
 * check is written once. No state lives in this class. The only setting made here for each test is
 * its tick budget in timeoutTicks; the framework fails any test that has not succeeded by then.
 */
package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.gametest.CulturalOvenTests;
import com.galtaria.handson_delight.gametest.OvenTests;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Registration of the oven tests on Fabric; the bodies live in
 * {@link CulturalOvenTests} and {@link OvenTests}.
 */
public final class FabricOvenTests {

    /**
     * 100 ticks is the common budget here. Raising or lowering a number only changes how long the
     * framework waits before failing; it does not change what the shared body checks.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void everyLooseBakingFromItsFoodLaidOn(final GameTestHelper helper) {
        CulturalOvenTests.everyLooseBakingFromItsFoodLaidOn(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theOvenReadsItsRecipes(final GameTestHelper helper) {
        CulturalOvenTests.theOvenReadsItsRecipes(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aStationWithoutAnOvenOpens(final GameTestHelper helper) {
        CulturalOvenTests.aStationWithoutAnOvenOpens(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theDoorKeepsTheTrayShut(final GameTestHelper helper) {
        CulturalOvenTests.theDoorKeepsTheTrayShut(helper);
    }

    /**
     * This budget is four times the common one. Trimming it back toward 100 risks a timeout
     * failure if the shared body needs more ticks than that to reach its success.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 400)
    public void breadBakesWithTheDoorShut(final GameTestHelper helper) {
        CulturalOvenTests.breadBakesWithTheDoorShut(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aPieIsLaidOutFromTheBook(final GameTestHelper helper) {
        CulturalOvenTests.aPieIsLaidOutFromTheBook(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aStackIsSharedOutForItsRecipe(final GameTestHelper helper) {
        CulturalOvenTests.aStackIsSharedOutForItsRecipe(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void doughIsSharedOutForBread(final GameTestHelper helper) {
        CulturalOvenTests.doughIsSharedOutForBread(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 400)
    public void sausagesAndMashLaidByHandBake(final GameTestHelper helper) {
        CulturalOvenTests.sausagesAndMashLaidByHandBake(helper);
    }

    /**
     * This test and the next have 600-tick budgets, the largest of the CulturalOvenTests-backed
     * tests.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 600)
    public void twoSetsLaidByHandBakeBoth(final GameTestHelper helper) {
        CulturalOvenTests.twoSetsLaidByHandBakeBoth(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 600)
    public void twoSetsFromTheBookBakeBoth(final GameTestHelper helper) {
        CulturalOvenTests.twoSetsFromTheBookBakeBoth(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 400)
    public void aWaitingDishMakesWayForTheNext(final GameTestHelper helper) {
        CulturalOvenTests.aWaitingDishMakesWayForTheNext(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 400)
    public void aWaitingDishGoesWithTheCookWhoLeaves(final GameTestHelper helper) {
        CulturalOvenTests.aWaitingDishGoesWithTheCookWhoLeaves(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void everyLooseBakingLaidByHand(final GameTestHelper helper) {
        CulturalOvenTests.everyLooseBakingLaidByHand(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void berriesAreSharedOutForTheCheesecake(final GameTestHelper helper) {
        CulturalOvenTests.berriesAreSharedOutForTheCheesecake(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void sausagesAndMashInAnyOrder(final GameTestHelper helper) {
        CulturalOvenTests.sausagesAndMashInAnyOrder(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theClientIsSentTheOvenRecipes(final GameTestHelper helper) {
        CulturalOvenTests.theClientIsSentTheOvenRecipes(helper);
    }

    /**
     * From here on the bodies come from OvenTests. Some share names with CulturalOvenTests bodies
     * above, such as theOvenReadsItsRecipes. The Fabric methods therefore carry Cfb in their
     * names, since two methods in one class cannot share a name and signature.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theCfbOvenReadsItsRecipes(final GameTestHelper helper) {
        OvenTests.theOvenReadsItsRecipes(helper);
    }
}
