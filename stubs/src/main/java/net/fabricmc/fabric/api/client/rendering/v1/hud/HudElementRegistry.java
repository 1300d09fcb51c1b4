// Stand-in for Fabric API's HudElementRegistry: only what this project calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/** The HUD parts by id; the vanilla ones draw nothing here. */
public final class HudElementRegistry {
    private static final Map<ResourceLocation, HudElement> ELEMENTS = new ConcurrentHashMap<>();

    private HudElementRegistry() {}

    /** Puts {@code replacer}'s result in place of the element under {@code id}, which it receives. */
    public static void replaceElement(ResourceLocation id, Function<HudElement, HudElement> replacer) {
        ELEMENTS.put(id, replacer.apply(ELEMENTS.getOrDefault(id, (graphics, delta) -> {})));
    }
}
