package com.galtaria.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("neoforge")
class NeoForgeStartTest {
    @Test
    void theModClassesOnTheirBusesAnnounceAJoiningPlayer() {
        List<String> lines = new NeoForgeStart().run();
        assertTrue(lines.contains("neoforge: diegesis com.galtaria.diegesis.neoforge.DiegesisNeoForge"), lines::toString);
        assertTrue(lines.contains("player joined: sent Stations"), lines::toString);
    }
}
