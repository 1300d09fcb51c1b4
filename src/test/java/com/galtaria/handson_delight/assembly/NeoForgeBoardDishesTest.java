/*
 * Runs the board dish scenarios of BoardDishesPlay on the neoforge loader.
 */
package com.galtaria.handson_delight.assembly;

import org.junit.jupiter.api.Tag;

@Tag("neoforge")
class NeoForgeBoardDishesTest extends BoardDishesPlay {
    @Override
    String loader() {
        return "neoforge";
    }
}
