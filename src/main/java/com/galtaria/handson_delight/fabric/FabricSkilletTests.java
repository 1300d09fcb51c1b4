/*
 * Registers the skillet game tests for Fabric. Each method hands the test helper to the
 * SkilletTests body of the same name under its own tick budget, after which the framework fails
 * the test. No state is shared between the methods.
 */
package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.gametest.SkilletTests;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Registration of the skillet tests on Fabric; the bodies live once in {@link SkilletTests}.
 */
public final class FabricSkilletTests {

    @GameTest(template = "handson_delight:empty", timeoutTicks = 260)
    public void aBatchFriesInHalvesAndWaitsToBeTurned(final GameTestHelper helper) {
        SkilletTests.aBatchFriesInHalvesAndWaitsToBeTurned(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 160)
    public void farmersDelightsRightClickCooksItsWay(final GameTestHelper helper) {
        SkilletTests.farmersDelightsRightClickCooksItsWay(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 200)
    public void anEggFriesWithoutATurn(final GameTestHelper helper) {
        SkilletTests.anEggFriesWithoutATurn(helper);
    }

    /**
     * This is the only test here with a batch of its own, "skilletOff": the framework runs
     * batches one after another, so it never runs at the same time as the default batch.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 160, batch = "skilletOff")
    public void aStationTurnedOffHandsThePanToFarmersDelight(final GameTestHelper helper) {
        SkilletTests.aStationTurnedOffHandsThePanToFarmersDelight(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theFoodComesBackAndOnlyFoodGoesIn(final GameTestHelper helper) {
        SkilletTests.theFoodComesBackAndOnlyFoodGoesIn(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void moreFoodTakesLongerButKeepsWhatWasDone(final GameTestHelper helper) {
        SkilletTests.moreFoodTakesLongerButKeepsWhatWasDone(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theFryingTimeFollowsTheConfig(final GameTestHelper helper) {
        SkilletTests.theFryingTimeFollowsTheConfig(helper);
    }
}
