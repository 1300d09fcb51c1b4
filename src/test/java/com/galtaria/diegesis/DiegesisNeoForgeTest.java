package com.galtaria.diegesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.impl.server.StationManager;
import com.galtaria.diegesis.neoforge.DiegesisNeoForge;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("neoforge")
class DiegesisNeoForgeTest {
    @Test
    void theModConstructorHandsServerTicksToTheStations() {
        IEventBus modBus = BusBuilder.builder().build();
        new DiegesisNeoForge(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        TickingStation world = new TickingStation();
        assertTrue(StationManager.get(world.server).openWithoutChannelCheck(world.player, world.pos));

        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(world.server));
        assertEquals(1, world.ticks);
    }
}
