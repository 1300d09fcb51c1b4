package com.galtaria.handson_delight.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.start.FabricStart;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.core.BlockPos;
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
            BlockState pot = start.place(new BlockPos(0, 64, 0), "farmersdelight:cooking_pot", new CookingPotBlock());
            UnbakedModel model = ((FabricStart) start).loadModels().get(pot);
            start.say("pot model " + (model == null ? "none" : model.getClass().getSimpleName()));
        }
    }

    @Test
    void thePotPacksBlockStatesResolveThePotWhileItIsOn(@TempDir Path dir) throws IOException {
        System.setProperty("config.dir", dir.toString());
        List<String> on = MixinHost.play("fabric", PotModelLoad.class.getName());
        assertTrue(on.contains("pot model MultiPart"), on::toString);

        Files.writeString(dir.resolve("handson_delight.properties"), "cooking_pot=false\n");
        List<String> off = MixinHost.play("fabric", PotModelLoad.class.getName());
        assertTrue(off.contains("pot model none"), off::toString);
    }
}
