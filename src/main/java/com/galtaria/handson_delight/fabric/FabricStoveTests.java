/*
 * Makes the shared stove game tests runnable under Fabric's game test runner. Each method is a
 * thin wrapper that passes its GameTestHelper to the platform-neutral static test of the same name
 * in StoveTests or SmallStoveTests. All the setup, waiting and assertions happen there. The only
 * thing decided here is each test's maxTicks budget.
 */
package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.gametest.SmallStoveTests;
import com.galtaria.handson_delight.gametest.StoveTests;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

public final class FabricStoveTests {

    /**
     * A test that has not succeeded within its maxTicks fails, so the longer budgets here and
     * below give the slower shared tests room to finish.
     */
    @GameTest(maxTicks = 460)
    public void aPieceGrillsInHalvesAndWaitsToBeTurned(GameTestHelper helper) {
        StoveTests.aPieceGrillsInHalvesAndWaitsToBeTurned(helper);
    }

    @GameTest(maxTicks = 100)
    public void farmersDelightsWayStaysItsOwn(GameTestHelper helper) {
        StoveTests.farmersDelightsWayStaysItsOwn(helper);
    }

    @GameTest(maxTicks = 500)
    public void piecesLaidByHandGoFarmersDelightsWay(GameTestHelper helper) {
        StoveTests.piecesLaidByHandGoFarmersDelightsWay(helper);
    }

    @GameTest(maxTicks = 100)
    public void onlyFoodGoesOnAnOpenGrill(GameTestHelper helper) {
        StoveTests.onlyFoodGoesOnAnOpenGrill(helper);
    }

    @GameTest(maxTicks = 100)
    public void anEggStaysOffTheGrill(GameTestHelper helper) {
        StoveTests.anEggStaysOffTheGrill(helper);
    }

    @GameTest(maxTicks = 100)
    public void everyCampfireFoodGoesOnTheGrill(GameTestHelper helper) {
        StoveTests.everyCampfireFoodGoesOnTheGrill(helper);
    }

    @GameTest(maxTicks = 100)
    public void everyStoveOfTheTagIsAStation(GameTestHelper helper) {
        StoveTests.everyStoveOfTheTagIsAStation(helper);
    }

    @GameTest(maxTicks = 100)
    public void kitchenThingsOpenTheStove(GameTestHelper helper) {
        StoveTests.kitchenThingsOpenTheStove(helper);
    }

    @GameTest(maxTicks = 100)
    public void theGrillingTimeFollowsTheConfig(GameTestHelper helper) {
        StoveTests.theGrillingTimeFollowsTheConfig(helper);
    }

    /**
     * This is the only wrapper that delegates to SmallStoveTests rather than StoveTests.
     */
    @GameTest(maxTicks = 100)
    public void aStoveWithFewerPlacesGrillsOnThoseItHas(GameTestHelper helper) {
        SmallStoveTests.aStoveWithFewerPlacesGrillsOnThoseItHas(helper);
    }
}
