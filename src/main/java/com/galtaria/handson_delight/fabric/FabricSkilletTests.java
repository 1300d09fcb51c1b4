/*
 * Registers the skillet game tests for Fabric. Each method hands the test helper to the
 * SkilletTests body of the same name under its own tick budget, after which the framework fails
 * the test. No state is shared between the methods.
 */
package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.gametest.SkilletTests;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Registration of the skillet tests on Fabric; the bodies live once in {@link SkilletTests}.
 */
public final class FabricSkilletTests {

    @GameTest(maxTicks = 260)
    public void aBatchFriesInHalvesAndWaitsToBeTurned(final GameTestHelper helper) {
        SkilletTests.aBatchFriesInHalvesAndWaitsToBeTurned(helper);
    }

    @GameTest(maxTicks = 160)
    public void farmersDelightsRightClickCooksItsWay(final GameTestHelper helper) {
        SkilletTests.farmersDelightsRightClickCooksItsWay(helper);
    }

    @GameTest(maxTicks = 200)
    public void anEggFriesWithoutATurn(final GameTestHelper helper) {
        SkilletTests.anEggFriesWithoutATurn(helper);
    }

    @GameTest(maxTicks = 100)
    public void everyCampfireFoodGoesInThePan(final GameTestHelper helper) {
        SkilletTests.everyCampfireFoodGoesInThePan(helper);
    }

    /**
     * At 600 ticks this is the largest budget in this class.
     */
    @GameTest(maxTicks = 600)
    public void friedFoodFriesNoFurther(final GameTestHelper helper) {
        SkilletTests.friedFoodFriesNoFurther(helper);
    }

    /**
     * This is the only test here with a named environment, handson_delight:skillet_off. It runs
     * under that environment's setup instead of the default one, and that setup is defined by the
     * environment, not by this class.
     */
    @GameTest(maxTicks = 160, environment = "handson_delight:skillet_off")
    public void aStationTurnedOffHandsThePanToFarmersDelight(final GameTestHelper helper) {
        SkilletTests.aStationTurnedOffHandsThePanToFarmersDelight(helper);
    }

    @GameTest(maxTicks = 100)
    public void theFoodComesBackAndOnlyFoodGoesIn(final GameTestHelper helper) {
        SkilletTests.theFoodComesBackAndOnlyFoodGoesIn(helper);
    }

    @GameTest(maxTicks = 100)
    public void moreFoodTakesLongerButKeepsWhatWasDone(final GameTestHelper helper) {
        SkilletTests.moreFoodTakesLongerButKeepsWhatWasDone(helper);
    }

    @GameTest(maxTicks = 100)
    public void theFryingTimeFollowsTheConfig(final GameTestHelper helper) {
        SkilletTests.theFryingTimeFollowsTheConfig(helper);
    }
}
