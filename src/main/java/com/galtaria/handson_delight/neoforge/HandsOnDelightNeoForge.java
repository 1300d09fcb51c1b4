/*
 * NeoForge entry point: runs the shared init and registers the network channels on the mod bus. On
 * the client it also sets up the client hooks and adds the pot resource pack.
 */
package com.galtaria.handson_delight.neoforge;

import com.galtaria.handson_delight.HandsOnDelight;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod("handson_delight")
public final class HandsOnDelightNeoForge {
    public HandsOnDelightNeoForge(IEventBus modBus, Dist dist) {
        HandsOnDelight.init();
        modBus.addListener(NeoForgeNetwork::register);
        if (dist.isClient()) {
            NeoForgeClient.init();
            modBus.addListener(PotPack::add);
        }
    }
}
