package com.galtaria.diegesis.impl.client.debug;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.start.MixinHost;

import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The client command /diegesis debug, as NeoForge's client registers it. */
@Tag("neoforge")
class DebugCommandNeoForgeTest {
    @Test
    void theCommandTogglesTheDebugView() {
        List<String> lines = MixinHost.play("neoforge", DebugCommandTest.Toggled.class.getName());
        assertTrue(lines.containsAll(List.of("debug view false", "typed: 1, debug view true", "typed: 1, debug view false")),
                lines::toString);
    }
}
