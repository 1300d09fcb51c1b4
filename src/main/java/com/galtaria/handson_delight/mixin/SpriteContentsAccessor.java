/*
 * Mixin accessor: casting a SpriteContents to this interface reads its private originalImage field
 * through handson$originalImage.
 */
package com.galtaria.handson_delight.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads a sprite's original image.
 */
@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {
    @Accessor("originalImage")
    NativeImage handson$originalImage();
}
