package com.galtaria.handson_delight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs with the Fabric platform, whose config directory is the loader's, set by "config.dir". */
@Tag("fabric")
class HandsOnConfigTest {
    @Test
    void loadReadsTheSwitchesAndRewritesTheFile(@TempDir Path dir) throws IOException {
        System.setProperty("config.dir", dir.toString());
        Path file = dir.resolve("handson_delight.properties");
        Files.writeString(file, "skillet = OFF\nstove_time = 20\n");

        HandsOnConfig.load();

        assertFalse(HandsOnConfig.skillet());
        // A switched-off station reports the neutral time, and a time out of range is clamped.
        assertEquals(1f, HandsOnConfig.skilletTime());
        assertEquals(10f, HandsOnConfig.stoveTime());
        String written = Files.readString(file);
        assertTrue(written.contains("skillet=false") && written.contains("stove_time=10.0") && written.contains("keg=true"));
    }

    /** The game's look at the pot's switch, as the mod loaded it. */
    public static class PotSwitch implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            start.say("cooking pot " + HandsOnConfig.cookingPot());
        }
    }

    @Test
    void aFileThatDoesNotParseGivesTheDefaults(@TempDir Path dir) throws IOException {
        System.setProperty("config.dir", dir.toString());
        Path file = dir.resolve("handson_delight.properties");
        // The malformed escape stops the parse after the pot's line has been read.
        String broken = "cooking_pot=false\nkeg=\\u12G4\n";
        Files.writeString(file, broken);

        var lines = MixinHost.play("fabric", PotSwitch.class.getName());

        assertTrue(lines.contains("cooking pot true"), lines::toString);
        assertEquals(broken, Files.readString(file));
    }
}
