/*
 * Writes one quad whose four vertices all sit at the origin with zero colour, so a render type's
 * buffer gets data this frame while nothing visible is drawn.
 */
package com.galtaria.diegesis.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Writes one empty quad to a render type, so its buffer is used this frame.
 */
public final class KeptTypes {

    private KeptTypes() {}

    public static void keep(MultiBufferSource buffers, RenderType type) {
        VertexConsumer keep = buffers.getBuffer(type);
        for (int corner = 0; corner < 4; corner++) {
            // Four vertices make exactly one QUADS primitive.
            keep.addVertex(0f, 0f, 0f, 0, 0f, 0f, OverlayTexture.NO_OVERLAY, 0, 0f, 1f, 0f);
        }
    }

}
