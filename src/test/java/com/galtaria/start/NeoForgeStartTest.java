package com.galtaria.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("neoforge")
class NeoForgeStartTest {
    @Test
    void theModClassesOnTheirBusesAnnounceAJoiningPlayer() throws IOException {
        Path config = Path.of(System.getProperty("config.dir"), "handson_delight.properties");
        Files.deleteIfExists(config);
        List<String> lines = new NeoForgeStart().run();
        assertTrue(lines.contains("neoforge: handson_delight com.galtaria.handson_delight.neoforge.HandsOnDelightNeoForge"), lines::toString);
        assertTrue(lines.contains("player joined: sent Stations"), lines::toString);
        assertTrue(Files.exists(config));
    }
}
