/*
 * Reruns the shared MenuClicksPlay scenarios with the loader set to "neoforge", and also runs
 * diegesis's menu game tests inside a NeoForge start, each on its own GameTestHelper.
 */
package com.galtaria.diegesis.impl.client.menu;

import static com.galtaria.start.Start.AT;

import com.galtaria.diegesis.gametest.MenuGameTests;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestHelper;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("neoforge")
class NeoForgeMenuClicksTest extends MenuClicksPlay {
    @Override
    String loader() {
        return "neoforge";
    }

    /** diegesis's menu game tests pass on the game's menus, each on a helper of its own beside the start's spot. */
    @Test
    void theMenuGameTestsPass() {
        // The returned lines are not checked here; the outcome rests on what the game tests check
        // themselves.
        MixinHost.play("neoforge", GameTests.class.getName());
    }

    public static class GameTests implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            List<Consumer<GameTestHelper>> tests = List.of(MenuGameTests::menuClicksCraftAPickaxe, MenuGameTests::menuClicksBulkCraftAndSpread,
                    MenuGameTests::menuKeysSwapThrowAndPutAway, MenuGameTests::theOffHandMovesThroughVanillaSwaps,
                    MenuGameTests::furnaceShiftClicksRouteAsVanilla, MenuGameTests::menuStationsCheckTheirBinding);
            // Test i gets a helper offset 8 * i + 8 blocks along x from AT. The first sits at +8
            // and the sixth at +48, so no two helpers share an origin or use AT itself.
            for (int i = 0; i < tests.size(); i++) tests.get(i).accept(new GameTestHelper(start.level(), AT.offset(8 * i + 8, 0, 0)));
        }
    }
}
