// Stand-in for Minecraft's ModelResourceLocation: only what this project calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A model's id and its variant. */
public record ModelResourceLocation(ResourceLocation id, String variant) {
    /** A model loaded on its own rather than for a block state or an item. */
    public static ModelResourceLocation standalone(ResourceLocation id) {
        return new ModelResourceLocation(id, "standalone");
    }
}
