package com.galtaria.diegesis.impl.client.debug;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** The client command /diegesis debug, as the client of the loader each subclass names registers it. */
abstract class DebugCommandPlay {
    /** "fabric" or "neoforge". */
    abstract String loader();

    @Test
    void theCommandTogglesTheDebugView() {
        List<String> lines = MixinHost.play(loader(), Toggled.class.getName());
        assertTrue(lines.containsAll(List.of("debug view false", "typed: 1, debug view true", "typed: 1, debug view false")),
                lines::toString);
    }

    /** The player types the command twice. */
    public static class Toggled implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            start.say("debug view " + DebugView.isOn());
            for (int i = 0; i < 2; i++) start.say("typed: " + start.command("diegesis debug") + ", debug view " + DebugView.isOn());
        }
    }
}
