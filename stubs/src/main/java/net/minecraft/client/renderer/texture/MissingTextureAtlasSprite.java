// Stand-in for Minecraft's MissingTextureAtlasSprite: only what this project calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** The sprite drawn where a texture is missing. */
public final class MissingTextureAtlasSprite {
    private static final ResourceLocation LOCATION = ResourceLocation.withDefaultNamespace("missingno");

    private MissingTextureAtlasSprite() {}

    public static ResourceLocation getLocation() {
        return LOCATION;
    }
}
