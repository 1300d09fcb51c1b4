/*
 * Registers the two recipe-edit game tests for Fabric. Each passes Fabric's test helper to the
 * RecipeEditTests body of the same name under a 100-tick budget, after which the framework fails
 * the test.
 */
package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.gametest.RecipeEditTests;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Registration of the recipe-edit tests on Fabric; the bodies live once in
 * {@link RecipeEditTests}.
 */
public final class FabricRecipeEditTests {

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void everyDishIsTheServersRecipe(final GameTestHelper helper) {
        RecipeEditTests.everyDishIsTheServersRecipe(helper);
    }

    @GameTest(template = "handson_delight:empty", timeoutTicks = 100)
    public void aScriptsEditsReachTheBoard(final GameTestHelper helper) {
        RecipeEditTests.aScriptsEditsReachTheBoard(helper);
    }
}
