/*
 * Lists every file in the scenes resource directory, requires exactly 25 of them, and parses each
 * one's JSON through SceneDefinition.CODEC; the first file whose result holds an error fails the
 * test with that file's name and the codec's message.
 */
package com.galtaria.handson_delight.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.api.scene.SceneDefinition;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Every station's scene is read by the same strict codec the scene library uses. */
class StationScenesTest {

    @Test
    void everyStationSceneParses() throws Exception {
        Path dir = Path.of(StationScenesTest.class.getResource("/assets/handson_delight/diegesis/scenes").toURI());
        List<Path> scenes;
        // The stream is collected with toList inside the try block, because the directory listing
        // is closed when the block ends.
        try (var files = Files.list(dir)) {
            scenes = files.toList();
        }
        // Adding or removing a scene file means changing this count.
        assertEquals(25, scenes.size());
        for (Path scene : scenes) {
            var parsed = SceneDefinition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(Files.readString(scene)));
            // The message is a supplier, so error().get() is only called once a failure is
            // certain.
            assertTrue(parsed.error().isEmpty(), () -> scene.getFileName() + ": " + parsed.error().get().message());
        }
    }
}
