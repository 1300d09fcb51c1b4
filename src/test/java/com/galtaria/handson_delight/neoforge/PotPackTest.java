package com.galtaria.handson_delight.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@Tag("neoforge")
public class PotPackTest {
    /** Where the client's resources take the pot's block state file from. */
    public static class PotState implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            start.say("pot block state from " + Minecraft.getInstance().getResourceManager()
                    .getResource(ResourceLocation.fromNamespaceAndPath("farmersdelight", "blockstates/cooking_pot.json"))
                    .map(Resource::sourcePackId).orElse("nowhere"));
        }
    }

    @Test
    void thePotPackServesThePotsBlockStateWhileItIsOn(@TempDir Path dir) throws IOException {
        playOnAndOff("neoforge", PotState.class, dir, "pot block state from handson_delight_pot",
                "pot block state from nowhere");
    }

    /**
     * Plays the scenario in a game with the cooking pot on (the config's default), then in one with
     * it switched off in the config file, and checks the line each prints.
     */
    public static void playOnAndOff(String loader, Class<?> scenario, Path dir, String on, String off) throws IOException {
        System.setProperty("config.dir", dir.toString());
        List<String> potOn = MixinHost.play(loader, scenario.getName());
        assertTrue(potOn.contains(on), potOn::toString);

        Files.writeString(dir.resolve("handson_delight.properties"), "cooking_pot=false\n");
        List<String> potOff = MixinHost.play(loader, scenario.getName());
        assertTrue(potOff.contains(off), potOff::toString);
    }
}
