// Stand-in for NeoForge's RegisterClientReloadListenersEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus to collect the client's resource reload listeners. */
public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }
}
