/*
 * Functional hook that draws a node's face into the given pose and buffers at a light value, with
 * a smooth flag that defaults to false.
 */
package com.galtaria.diegesis.api.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

/** Draws a node's face. */
@FunctionalInterface
public interface NodePainter {
    void paint(PoseStack pose, MultiBufferSource buffers, int light);

    /** Whether this painter is smooth; false by default. */
    default boolean smooth() {
        return false;
    }
}
