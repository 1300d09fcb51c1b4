/*
 * Runs the inherited menu click tests on the Fabric loader.
 */
package com.galtaria.diegesis.impl.client.menu;

import org.junit.jupiter.api.Tag;

@Tag("fabric")
class FabricMenuClicksTest extends MenuClicksPlay {
    @Override
    String loader() {
        return "fabric";
    }
}
