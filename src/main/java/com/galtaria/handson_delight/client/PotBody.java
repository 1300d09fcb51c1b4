/*
 * Paints the Farmer's Delight cooking pot at the station by handing the world's block entity to
 * its registered renderer. The station and node views are kept from construction, and the pot
 * position, facing and scene matrix are read from them on each paint. If the level, the block
 * entity or its renderer is missing, nothing is drawn.
 */
package com.galtaria.handson_delight.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galtaria.diegesis.api.client.NodePainter;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.StationView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;

/**
 * The pot itself, painted through its own block entity renderer rather than
 * a copy of its parts. The node's scene matrix is undone first, then the
 * pot is drawn at 16x, turned about its centre to the station's facing.
 */
final class PotBody implements NodePainter {
    private final StationView view;
    private final NodeView node;

    PotBody(StationView view, NodeView node) {
        this.view = view;
        this.node = node;
    }

    @Override
    public void paint(PoseStack poseStack, MultiBufferSource buffers, int light) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null
                || !(minecraft.level.getBlockEntity(view.pos()) instanceof CookingPotBlockEntity pot)) {
            return;
        }
        BlockEntityRenderer<CookingPotBlockEntity> renderer = minecraft.getBlockEntityRenderDispatcher().getRenderer(pot);
        if (renderer == null) return;
        // Push and pop bracket every transform so that none of them leaks into painters drawn
        // after this one.
        poseStack.pushPose();
        poseStack.mulPose(new Matrix4f(node.sceneMatrix()).invert());
        poseStack.scale(16.0F, 16.0F, 16.0F);
        // Turn about the block's centre to match the station's facing.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw(view)));
        poseStack.translate(-0.5F, 0.0F, -0.5F);
        // The partial tick from the game timer keeps the renderer's animation smooth between
        // ticks.
        renderer.render(pot, minecraft.getTimer().getGameTimeDeltaPartialTick(false),
                poseStack, buffers, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    /** Degrees to turn the pot about its centre for the station's facing. */
    private static float yaw(StationView view) {
        // NORTH and any other facing fall to 0°, while WEST, for example, turns the pot 270°.
        return switch (view.facing()) {
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }
}
