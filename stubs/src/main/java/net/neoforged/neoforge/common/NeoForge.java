// Stand-in for NeoForge's NeoForge class: only what this project calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    private NeoForge() {}

    /** The game bus: server ticks, player and server lifecycle events. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
