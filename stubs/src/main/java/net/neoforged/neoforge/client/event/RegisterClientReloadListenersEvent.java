// Stand-in for NeoForge's RegisterClientReloadListenersEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus to collect the client's resource reload listeners. */
public class RegisterClientReloadListenersEvent extends Event {
    private final ReloadableResourceManager resourceManager;

    /** Posted for the client's resource manager, which runs each listener registered on every reload. */
    public RegisterClientReloadListenersEvent(ReloadableResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        resourceManager.registerReloadListener(listener);
    }
}
