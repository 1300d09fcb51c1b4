package com.galtaria.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** NeoForge builds the mod classes on their buses. */
@Tag("neoforge")
class NeoForgeStartTest extends StartPlay {
    @Override
    String loader() {
        return "neoforge";
    }

    @Override
    String entryPoint() {
        return "neoforge: handson_delight com.galtaria.handson_delight.neoforge.HandsOnDelightNeoForge";
    }

    /** The loaded mods' @GameTestHolder classes are found and each test runs to its result on the server's ticks. */
    @Test
    void theGameTestsRunToTheirResults() {
        List<String> lines = MixinHost.play(loader(), GameTests.class.getName());
        assertTrue(lines.contains("passed diegesis:modgametests.scenesparseandreporterrors"), lines::toString);
        // A template among its own children is reported, not expanded until the stack overflows.
        assertTrue(lines.contains("passed diegesis:modgametests.nodetemplatesexpand"), lines::toString);
        // It succeeds in a step scheduled 20 ticks after it starts.
        assertTrue(lines.contains("passed handson_delight:modgametests.onespoononehand"), lines::toString);
        // As when it runs alone: the pot tests before it took their recipes out, so none holds a meal served in a bowl.
        assertTrue(lines.contains("failed handson_delight:modgametests.dishesstayoutofthewater: GameTestAssertException: no bowl in an empty pot"),
                lines::toString);
        assertTrue(lines.stream().anyMatch(line -> line.matches("neoforge game tests: \\d+ of 215 passed")), lines::toString);
    }
}
