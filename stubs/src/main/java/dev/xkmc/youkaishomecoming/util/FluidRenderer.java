// Stand-in for Youkai's Homecoming's FluidRenderer: only what this project calls; draws nothing.
package dev.xkmc.youkaishomecoming.util;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class FluidRenderer {
    private FluidRenderer() {
    }

    public static void renderFluidBox(ResourceLocation texture, float x0, float y0, float z0, float x1, float y1, float z1,
                                      MultiBufferSource buffers, PoseStack pose, int light, boolean bottom, int color) {
    }
}
