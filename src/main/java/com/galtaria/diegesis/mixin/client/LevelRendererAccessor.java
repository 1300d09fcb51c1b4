/*
 * Gives mod code read access to the level renderer's private entityEffect post chain.
 */
package com.galtaria.diegesis.mixin.client;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.PostChain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the level renderer's entity effect post chain. */
@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {
    /**
     * Generated getter for the entityEffect field.
     */
    @Accessor("entityEffect")
    PostChain diegesis$entityEffect();
}
