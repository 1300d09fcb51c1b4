// Stand-in for NeoForge's ItemCapability: only what this project calls; a capability of item stacks.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;

public final class ItemCapability<T, C> {
    private ItemCapability() {
    }

    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> type) {
        return new ItemCapability<>();
    }
}
