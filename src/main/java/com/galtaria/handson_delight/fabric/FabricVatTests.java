/*
 * Makes the shared vat game tests runnable under Fabric's game test runner. Each method only
 * forwards its GameTestHelper to the static test of the same name in VatTests. The timeoutTicks value
 * on each annotation is the one setting chosen here.
 */
package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.gametest.VatTests;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

public final class FabricVatTests {

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void everyAgingFromItsFoodDroppedIn(GameTestHelper helper) {
        VatTests.everyAgingFromItsFoodDroppedIn(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theVatReadsItsRecipes(GameTestHelper helper) {
        VatTests.theVatReadsItsRecipes(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void theLidKeepsTheVatShut(GameTestHelper helper) {
        VatTests.theLidKeepsTheVatShut(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aNewVatStandsUpright(GameTestHelper helper) {
        VatTests.aNewVatStandsUpright(helper);
    }

    /**
     * This test and the next get 400 ticks rather than the usual 100. A test still running when
     * its budget runs out counts as failed.
     */
    @GameTest(template = "handson_delight:empty", timeoutTicks = 400)
    public void beerAgesWithTheLidShutAndIsDrawnIntoABottle(GameTestHelper helper) {
        VatTests.beerAgesWithTheLidShutAndIsDrawnIntoABottle(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 400)
    public void aBottleInItsSlotWorksAsBefore(GameTestHelper helper) {
        VatTests.aBottleInItsSlotWorksAsBefore(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aStackIsSharedOutAndBottlesStayOut(GameTestHelper helper) {
        VatTests.aStackIsSharedOutAndBottlesStayOut(helper);
    }
}
