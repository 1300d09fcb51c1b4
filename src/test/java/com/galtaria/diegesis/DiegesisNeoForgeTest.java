/*
 * Checks the NeoForge side by building the mod's common and client classes on fresh mod buses and
 * posting NeoForge events by hand. The common test registers payload handlers and opens a
 * TickingStation's station directly. It expects a post-tick event on the game bus to tick the
 * station and a logout to end it. The client test registers a station type that hides its block,
 * then expects the model-baking event to replace the baked model of every state of that block
 * while another block keeps its own model.
 */
package com.galtaria.diegesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.impl.server.StationManager;
import com.galtaria.diegesis.neoforge.DiegesisNeoForge;
import com.galtaria.diegesis.neoforge.NeoForgeClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("neoforge")
class DiegesisNeoForgeTest {
    @Test
    void theModConstructorHandsServerTicksAndLogoutsToTheStations() {
        IEventBus modBus = BusBuilder.builder().build();
        // The constructor hooks the mod onto modBus; payload registration is then posted on that
        // bus by hand.
        new DiegesisNeoForge(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        TickingStation world = new TickingStation();
        // Unlike the Fabric test, no client channel registration is faked here, so the station is
        // opened without the channel check.
        assertTrue(StationManager.get(world.server).openWithoutChannelCheck(world.player, world.pos));

        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(world.server));
        assertEquals(1, world.ticks);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(world.player));
        assertEquals(0, StationManager.get(world.server).activeCount());
    }

    @Test
    void theClientSwapsTheModelsOfEveryStateOfAHidingStationsBlock() {
        IEventBus modBus = BusBuilder.builder().build();
        new NeoForgeClient(modBus);
        // LIT is a boolean property, so the block has exactly two states, and the size assertion
        // below confirms that both were checked.
        Block hiding = new Block(BlockStateProperties.LIT);
        Diegesis.station(DiegesisMod.id("hiding")).blocks(hiding).hidesBlock().register();
        // Every map entry starts as the missing model, so assertNotSame shows which entries the
        // mod replaced.
        BakedModel missing = Minecraft.getInstance().getModelManager().getMissingModel();
        Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
        List<ModelResourceLocation> lit = hiding.getStateDefinition().getPossibleStates().stream()
                .map(BlockModelShaper::stateToModelLocation).toList();
        lit.forEach(location -> models.put(location, missing));
        // A lodestone state stands for a block that no station hides; its entry must stay the
        // missing model.
        ModelResourceLocation other = BlockModelShaper.stateToModelLocation(Blocks.LODESTONE.defaultBlockState());
        models.put(other, missing);

        modBus.post(new ModelEvent.ModifyBakingResult(models));
        assertEquals(2, lit.size());
        lit.forEach(location -> assertNotSame(missing, models.get(location)));
        assertSame(missing, models.get(other));
    }
}
