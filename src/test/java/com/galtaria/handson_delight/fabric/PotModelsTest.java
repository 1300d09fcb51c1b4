/*
 * Runs PotPackTest's shared on/off sequence on Fabric: PotModelLoad places a cooking pot at
 * Start.AT, asks the Fabric start to load the client's models, and prints the simple class name of
 * the model found for the pot's block state. With the pot on, that model is expected to be a
 * MultiPart; with the pot switched off in the config file, none at all.
 */
package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.neoforge.PotPackTest;
import com.galtaria.start.FabricStart;
import com.galtaria.start.Start;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vectorwing.farmersdelight.common.block.CookingPotBlock;

@Tag("fabric")
class PotModelsTest {
    /** The pot stands in the level, then the client loads its models. */
    public static class PotModelLoad implements Consumer<Start> {
        @Override
        public void accept(Start start) {
            BlockState pot = start.place(Start.AT, "farmersdelight:cooking_pot", new CookingPotBlock());
            // The cast only holds under the "fabric" loader; a null lookup means no model exists
            // for this state and prints "none".
            UnbakedModel model = ((FabricStart) start).loadModels().get(pot);
            start.say("pot model " + (model == null ? "none" : model.getClass().getSimpleName()));
        }
    }

    @Test
    void thePotPacksBlockStatesResolveThePotWhileItIsOn(@TempDir Path dir) throws IOException {
        PotPackTest.playOnAndOff("fabric", PotModelLoad.class, dir, "pot model MultiPart", "pot model none");
    }
}
