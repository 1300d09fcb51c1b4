/*
 * Exposes two private static pipeline snippets of RenderPipelines, so other pipelines can reuse
 * the entity and emissive entity setup.
 */
package com.galtaria.diegesis.mixin.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Access to the vanilla entity and emissive entity pipeline snippets.
 */
@Mixin(RenderPipelines.class)
public interface RenderPipelinesAccessor {

    @Accessor("ENTITY_SNIPPET")
    static RenderPipeline.Snippet diegesis$entitySnippet() {
        // Mixin replaces this body; the throw is only reached if the accessor was never applied.
        throw new AssertionError();
    }

    @Accessor("ENTITY_EMISSIVE_SNIPPET")
    static RenderPipeline.Snippet diegesis$entityEmissiveSnippet() {
        throw new AssertionError();
    }
}
