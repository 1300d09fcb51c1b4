package com.galtaria.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The start's own play on the loader each subclass names. */
abstract class StartPlay {
    /** "fabric" or "neoforge". */
    abstract String loader();

    /** The line the loader prints as it creates handson_delight's entry point. */
    abstract String entryPoint();

    @Test
    void theLoadersEntryPointsAnnounceAJoiningPlayer() throws IOException {
        Path config = Path.of(System.getProperty("config.dir"), "handson_delight.properties");
        Files.deleteIfExists(config);
        List<String> lines = MixinHost.run(loader());
        assertTrue(lines.contains(entryPoint()), lines::toString);
        // The join sends handson_delight's dishes and recipes (PlayerListMixin), then diegesis's station types.
        assertTrue(lines.contains("player joined: sent handson_delight:board_dishes, handson_delight:recipes, "
                + "ClientboundUpdateRecipesPacket, ClientboundRecipePacket, Stations"), lines::toString);
        // The mods' mixins make the pot a station: it opens and takes the apple.
        assertTrue(lines.contains("player used the pot: SUCCESS, sent StateSync, Opened"), lines::toString);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("player put an apple in: sent StateSync, station slots [1 minecraft:apple,")), lines::toString);
        // The client receives the server's payloads: the opening confirms its focus, the sync fills its station.
        assertTrue(lines.contains("client shows: focus active on 0 64 0, confirmed"), lines::toString);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("client shows: station slots [1 minecraft:apple,")), lines::toString);
        assertTrue(Files.exists(config));
    }
}
