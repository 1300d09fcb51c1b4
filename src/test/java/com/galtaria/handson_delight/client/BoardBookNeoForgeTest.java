/*
 * Runs BoardBookPlay's knife tab test on the neoforge loader.
 */
package com.galtaria.handson_delight.client;

import org.junit.jupiter.api.Tag;

@Tag("neoforge")
class BoardBookNeoForgeTest extends BoardBookPlay {
    @Override
    String loader() {
        return "neoforge";
    }
}
