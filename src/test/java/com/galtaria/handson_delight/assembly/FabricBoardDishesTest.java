/*
 * Runs the board dish scenarios of BoardDishesPlay on the fabric loader.
 */
package com.galtaria.handson_delight.assembly;

import org.junit.jupiter.api.Tag;

@Tag("fabric")
class FabricBoardDishesTest extends BoardDishesPlay {
    @Override
    String loader() {
        return "fabric";
    }
}
