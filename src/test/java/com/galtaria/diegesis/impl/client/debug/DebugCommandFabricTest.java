/*
 * Runs the inherited debug command test on the Fabric loader.
 */
package com.galtaria.diegesis.impl.client.debug;

import org.junit.jupiter.api.Tag;

@Tag("fabric")
class DebugCommandFabricTest extends DebugCommandPlay {
    @Override
    String loader() {
        return "fabric";
    }
}
