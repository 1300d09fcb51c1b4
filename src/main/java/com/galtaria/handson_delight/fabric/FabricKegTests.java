/*
 * Registers shared keg game tests with Fabric's game-test API, each method passing its helper
 * unchanged to the matching static body in KegTests. Unlike the board tests, this class installs
 * no fake-player source of its own.
 */
package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.gametest.KegTests;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

/** The keg on Fabric, on the same body as {@link KegTests}. */
public final class FabricKegTests {
    /**
     * Each keg test must succeed within 100 ticks, or the framework fails it.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void waterPoursInAndTheBucketComesBack(GameTestHelper helper) {
        KegTests.waterPoursInAndTheBucketComesBack(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void beerFermentsAndIsDrawnAtTheTap(GameTestHelper helper) {
        KegTests.beerFermentsAndIsDrawnAtTheTap(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aStandingKegIsAStationOfItsOwn(GameTestHelper helper) {
        KegTests.aStandingKegIsAStationOfItsOwn(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void vodkaFermentsFromWaterAndPotatoes(GameTestHelper helper) {
        KegTests.vodkaFermentsFromWaterAndPotatoes(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void meadFermentsFromHoneyBottles(GameTestHelper helper) {
        KegTests.meadFermentsFromHoneyBottles(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void saltyFollyWantsACoolKeg(GameTestHelper helper) {
        KegTests.saltyFollyWantsACoolKeg(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void jerkyFromThreeBeefThrownIn(GameTestHelper helper) {
        KegTests.jerkyFromThreeBeefThrownIn(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void pickledPicklesFromFoodThrownInBeforeTheHoney(GameTestHelper helper) {
        KegTests.pickledPicklesFromFoodThrownInBeforeTheHoney(helper);
    }

    /**
     * This body covers every keg recipe in one test, yet has the same 100-tick limit as the
     * single-recipe tests.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void everyKegRecipeFromItsFoodThrownIn(GameTestHelper helper) {
        KegTests.everyKegRecipeFromItsFoodThrownIn(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void jerkyDriesInAWarmKeg(GameTestHelper helper) {
        KegTests.jerkyDriesInAWarmKeg(helper);
    }

    /**
     * The only test here allowed 120 ticks rather than 100. Cutting it back to 100 could fail the
     * lid test if its body needs those extra ticks.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 120)
    public void theLidKeepsThingsOutAndTheBrewWaitsUnderIt(GameTestHelper helper) {
        KegTests.theLidKeepsThingsOutAndTheBrewWaitsUnderIt(helper);
    }
}
