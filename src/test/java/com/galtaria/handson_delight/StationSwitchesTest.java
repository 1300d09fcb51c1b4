/*
 * Writes a config that turns the cutting board off, then plays the fabric start against that
 * config directory. A scenario asks the station registry which station types exist. Switching off
 * the cutting board is expected to leave both the cutting board and the chopping block
 * unregistered, while the cooking pot stays.
 */
package com.galtaria.handson_delight;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.handson_delight.station.ChoppingBlockStation;
import com.galtaria.handson_delight.station.CookingPotStation;
import com.galtaria.handson_delight.station.CuttingBoardStation;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** handson_delight.properties read by the mod's start on Fabric, whose config directory "config.dir" sets. */
@Tag("fabric")
public class StationSwitchesTest {
    @Test
    void aStationSwitchedOffIsNotRegistered(@TempDir Path dir) throws IOException {
        // The property must be set before the play, so the start reads the file from the temporary
        // directory; it is not cleared afterwards.
        System.setProperty("config.dir", dir.toString());
        // Spaces around the equals sign are allowed by the properties format; only this one switch
        // is written.
        Files.writeString(dir.resolve("handson_delight.properties"), "cutting_board = false\n");
        // The scenario is named by class, and the lines it says inside the started game are
        // returned.
        List<String> lines = MixinHost.play("fabric", Registered.class.getName());
        // Message supplier: on failure, every line that was said is shown.
        assertTrue(lines.contains("registered: cutting board false, chopping block false, cooking pot true"),
                lines::toString);
    }

    /**
     * It is public and static with an implicit no-argument constructor, so the play can create it
     * from its name alone.
     */
    public static class Registered implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            // Each part reports whether the registry has a station type for that id.
            start.say("registered: cutting board " + Diegesis.stationType(CuttingBoardStation.ID).isPresent()
                    + ", chopping block " + Diegesis.stationType(ChoppingBlockStation.ID).isPresent()
                    + ", cooking pot " + Diegesis.stationType(CookingPotStation.ID).isPresent());
        }
    }
}
