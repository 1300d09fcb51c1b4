/*
 * Plays a caller mod's use of the client API inside a started Fabric game; MixinHost.play runs
 * Caller there and returns the lines it said. Caller registers a station on a placed block and
 * gives it a one-node scene and a behaviour that reports open, click and close. It then opens the
 * station, waits for the camera to arrive, clicks the node where it projects on screen and presses
 * Escape. The test asserts that all three behaviour lines were said.
 */
package com.galtaria.diegesis.api.client;

import static com.galtaria.start.Start.AT;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.SceneDefinition;
import com.galtaria.diegesis.impl.client.ClientStations;
import com.galtaria.diegesis.impl.client.scene.NodeInstance;
import com.galtaria.diegesis.impl.server.StationManager;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** A caller mod's station with its own scene and behaviour, through diegesis's client api, played on Fabric's start. */
@Tag("fabric")
public class ClientApiTest {
    @Test
    void aCallersBehaviourHearsItsStationOpenItsNodeClickedAndTheStationClose() {
        List<String> lines = MixinHost.play("fabric", Caller.class.getName());
        // containsAll checks presence, not order, and lines::toString builds the failure message
        // only when the assertion fails.
        assertTrue(lines.containsAll(List.of("behaviour: opened, with its scene's bell true", "behaviour: bell clicked",
                "behaviour: closed")), lines::toString);
    }

    public static class Caller implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            ResourceLocation id = ResourceLocation.parse("test:bell");
            Block block = start.place(AT, "test:bell", new Block()).getBlock();
            Diegesis.station(id).blocks(block).register();
            // The bell node sits at (8, 8, 8) with a collider from -4 to 4 on each axis, a box 8
            // units wide around its position to click.
            DiegesisClient.registerScene(id, SceneDefinition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                    "{\"nodes\": [{\"id\": \"bell\", \"pos\": [8, 8, 8], \"collider\": {\"from\": [-4, -4, -4], \"to\": [4, 4, 4]}}]}"))
                    .getOrThrow());
            DiegesisClient.registerBehavior(id, view -> new StationBehavior() {
                @Override
                public void onOpen(StationView view) {
                    start.say("behaviour: opened, with its scene's bell " + view.node("bell").isPresent());
                }

                @Override
                public void onEvent(StationView view, SceneEvent event) {
                    if (event instanceof SceneEvent.Click click) start.say("behaviour: " + click.node() + " clicked");
                }

                @Override
                public void onClose(StationView view) {
                    start.say("behaviour: closed");
                }
            });
            // Registered after the join, the type reaches the client as the join's list would have brought it.
            StationManager.get(start.player().server).sendStationTypes(start.player());
            start.tick(1);
            start.say("used: " + start.use(AT));
            // Frames are drawn while the camera flies to the station; then the player clicks the bell where it
            // shows, and presses Escape.
            for (int frame = 0; frame < 100 && DiegesisClient.arrival() < 1; frame++) {
                pause();
                start.frame();
            }
            // The cast to NodeInstance gives access to worldPosition; orElseThrow ends the run if
            // the bell node or its screen point is absent.
            var bell = (NodeInstance) ClientStations.get().at(AT).node("bell").orElseThrow();
            var at = DiegesisClient.toScreen(bell.worldPosition()).orElseThrow();
            var screen = Minecraft.getInstance().screen;
            // Pressing and releasing button 0, the left button, at the same point makes the click
            // that the behaviour hears; Escape then closes the station.
            screen.mouseClicked(at.x, at.y, 0);
            screen.mouseReleased(at.x, at.y, 0);
            screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        }

        /**
         * Sets the interrupt flag again when the sleep is cut short, so the caller can still see
         * it.
         */
        static void pause() {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
