/*
 * Makes the shared stove game tests runnable under Fabric's game test runner. Each method is a
 * thin wrapper that passes its GameTestHelper to the platform-neutral static test of the same name
 * in StoveTests or SmallStoveTests. All the setup, waiting and assertions happen there. The only
 * thing decided here is each test's timeoutTicks budget.
 */
package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.gametest.SmallStoveTests;
import com.galtaria.handson_delight.gametest.StoveTests;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

public final class FabricStoveTests {

    /**
     * A test that has not succeeded within its timeoutTicks fails, so the longer budgets here and
     * below give the slower shared tests room to finish.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 460)
    public void aPieceGrillsInHalvesAndWaitsToBeTurned(GameTestHelper helper) {
        StoveTests.aPieceGrillsInHalvesAndWaitsToBeTurned(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void farmersDelightsWayStaysItsOwn(GameTestHelper helper) {
        StoveTests.farmersDelightsWayStaysItsOwn(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 500)
    public void piecesLaidByHandGoFarmersDelightsWay(GameTestHelper helper) {
        StoveTests.piecesLaidByHandGoFarmersDelightsWay(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void onlyFoodGoesOnAnOpenGrill(GameTestHelper helper) {
        StoveTests.onlyFoodGoesOnAnOpenGrill(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void anEggStaysOffTheGrill(GameTestHelper helper) {
        StoveTests.anEggStaysOffTheGrill(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void everyStoveOfTheTagIsAStation(GameTestHelper helper) {
        StoveTests.everyStoveOfTheTagIsAStation(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void kitchenThingsOpenTheStove(GameTestHelper helper) {
        StoveTests.kitchenThingsOpenTheStove(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theGrillingTimeFollowsTheConfig(GameTestHelper helper) {
        StoveTests.theGrillingTimeFollowsTheConfig(helper);
    }

    /**
     * This is the only wrapper that delegates to SmallStoveTests rather than StoveTests.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aStoveWithFewerPlacesGrillsOnThoseItHas(GameTestHelper helper) {
        SmallStoveTests.aStoveWithFewerPlacesGrillsOnThoseItHas(helper);
    }
}
