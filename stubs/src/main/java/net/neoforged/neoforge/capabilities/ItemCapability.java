// Stand-in for NeoForge's ItemCapability: only what this project calls; a named capability of item stacks.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;

public final class ItemCapability<T, C> {
    private final ResourceLocation name;

    private ItemCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> type) {
        return new ItemCapability<>(name);
    }

    public ResourceLocation name() {
        return name;
    }
}
