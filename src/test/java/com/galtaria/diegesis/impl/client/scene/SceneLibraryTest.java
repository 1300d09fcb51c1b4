/*
 * Loads the scene files once through SceneLibrary's reload before any test, then checks one parsed
 * scene's nodes, control binding and transform, and that a file which fails to load gives no
 * scene.
 */
package com.galtaria.diegesis.impl.client.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galtaria.diegesis.api.scene.ControlBinding;
import com.galtaria.diegesis.api.scene.NodeDefinition;
import com.galtaria.diegesis.api.scene.SceneDefinition;
import com.galtaria.diegesis.api.scene.Visual;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SceneLibrary reloading the scene files on the class path, as the game does on a resource reload. */
class SceneLibraryTest {

    @BeforeAll
    static void reload() {
        // A completed future as the barrier and Runnable::run for both executors make the
        // preparation and apply steps run on this thread; join waits for both to finish.
        SceneLibrary.INSTANCE.reload(CompletableFuture::completedFuture, Minecraft.getInstance().getResourceManager(),
                ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, Runnable::run, Runnable::run).join();
    }

    @Test
    void aSceneFileLoadsIntoNodesWithItsTemplatesLaidUnder() {
        // The panel scene comes from the test resources under the diegesis_test namespace.
        SceneDefinition scene = SceneLibrary.INSTANCE.scene(ResourceLocation.fromNamespaceAndPath("diegesis_test", "panel"));
        assertEquals(2, scene.nodes().size());
        NodeDefinition gas = scene.nodes().getFirst();
        ControlBinding control = gas.control().orElseThrow();
        assertEquals("gas", control.control());
        assertEquals(ControlBinding.Type.KNOB, control.type());
        // The knob's base model path comes from the node's control binding, with each Optional
        // unwrapped; an empty one fails through orElseThrow.
        assertEquals("diegesis/control/knob_base", control.base().flatMap(Visual::model).orElseThrow().getPath());
        assertEquals(2f, gas.transform().pos().y());
    }

    @Test
    void aBrokenSceneFileIsSkipped() {
        // A broken file yields null for its id, and the reload still finishes for the other files.
        assertNull(SceneLibrary.INSTANCE.scene(ResourceLocation.fromNamespaceAndPath("diegesis_test", "broken")));
    }
}
