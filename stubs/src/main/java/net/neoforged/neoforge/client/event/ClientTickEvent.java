// Stand-in for NeoForge's ClientTickEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** Posted at the end of each client tick. */
    public static class Post extends ClientTickEvent {
    }

    /** Posted at the start of each client tick. */
    public static class Pre extends ClientTickEvent {
    }
}
