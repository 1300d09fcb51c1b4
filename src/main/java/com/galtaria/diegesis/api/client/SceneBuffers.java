/*
 * Functional interface mapping a render type to the vertex consumer for it, so a lambda, such as
 * the one DiegesisClient.tinted returns, can stand in for it. submits wraps these buffers in a
 * BufferSubmits so submit-style drawing ends up in them.
 */
package com.galtaria.diegesis.api.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.diegesis.impl.client.render.BufferSubmits;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Where a scene's geometry is drawn.
 */
@FunctionalInterface
public interface SceneBuffers {

    /** The buffer for `type`. */
    VertexConsumer getBuffer(RenderType type);

    /** A submit collector drawing into these buffers. */
    default SubmitNodeCollector submits() {
        // A new BufferSubmits is made on every call, each wrapping these same buffers.
        return new BufferSubmits(this);
    }
}
