/*
 * Runs the inherited debug command test on the NeoForge loader.
 */
package com.galtaria.diegesis.impl.client.debug;

import org.junit.jupiter.api.Tag;

@Tag("neoforge")
class DebugCommandNeoForgeTest extends DebugCommandPlay {
    @Override
    String loader() {
        return "neoforge";
    }
}
