// Stand-in for NeoForge's RegisterPayloadHandlersEvent: only what this project calls.
package net.neoforged.neoforge.network.event;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted on the mod bus while the payload types are registered. */
public class RegisterPayloadHandlersEvent extends Event {
    private final Set<ResourceLocation> registered = new HashSet<>();

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(registered);
    }

    /** The host's part: the payload types registered, which a client with the same mods agrees on. */
    public Set<ResourceLocation> registered() {
        return Set.copyOf(registered);
    }
}
