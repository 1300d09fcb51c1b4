/*
 * Paints the pan's oil film as translucent flat quads in the node's space. The owner calls lay to
 * set the puddle centres and base size, then calls frame each tick with the elapsed seconds and
 * whether food is frying. paint reads the amount and clock that frame leaves behind. Nothing is
 * drawn until lay has given at least one place and frying has raised the amount above zero.
 */
package com.galtaria.handson_delight.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galtaria.diegesis.api.client.NodePainter;
import com.galtaria.handson_delight.HandsOnDelight;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The pan's oil: flat puddles of {@code block/oil_film}, one per laid place,
 * each turned a quarter further than the last. They grow while something
 * fries, dry off when it stops, and shimmer a little as they sit.
 */
final class PanOil implements NodePainter {
    private static final ResourceLocation SPRITE = HandsOnDelight.id("block/oil_film");

    /** A touch wider than the laid size, so it edges out from under the food. */
    private static final float SPREAD = 1.3F;
    /** Seconds of frying to reach a full slick. */
    private static final float GROW = 2.5F;
    /** Seconds for a full slick to dry off. */
    private static final float DRY = 1.5F;
    /** The slick glints, with a different beat in each puddle so they never blink as one. */
    private static final float SHIMMER = 0.12F;

    /** Puddle centres as {x, z}, and their base size. */
    private float[][] places = new float[0][];
    /**
     * Side length before spreading; each quad's half-width is derived from it.
     */
    private float size;

    /** {@code 0..1}: bare pan to fully slicked. */
    private float amount;
    /**
     * Running seconds, used only to phase the shimmer.
     */
    private float clock;

    void lay(float[][] places, float size) {
        // The array is kept as given, not copied, so later changes the caller makes to it show up
        // in the next paint.
        this.places = places;
        this.size = size;
    }

    void frame(float dt, boolean frying) {
        clock += dt;
        // Changes linearly with time and is clamped: 1.25 s of frying lifts 0 to 0.5, and a full
        // slick falls to 0 after 1.5 s without frying. A dt of 0 changes nothing.
        amount = Mth.clamp(amount + (frying ? dt / GROW : -dt / DRY), 0.0F, 1.0F);
    }

    @Override
    public void paint(PoseStack poseStack, MultiBufferSource buffers, int light) {
        if (amount <= 0.0F || places.length == 0) return;
        // The translucent cull sheet lets the alpha fade blend. The sprite comes from the block
        // atlas, so oil_film has to be stitched there.
        VertexConsumer consumer = buffers.getBuffer(Sheets.translucentCullBlockSheet());
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(SPRITE);
        // Oil beads out: it spreads faster than it thickens.
        float grown = Mth.sqrt(amount);
        for (int i = 0; i < places.length; i++) {
            // The half-width runs from 55% of full at a trace of oil to 100% when full: size 0.4
            // and amount 0.25 give grown 0.5, factor 0.775, and half 0.4 * 1.3 * 0.5 * 0.775 ≈
            // 0.20.
            float half = size * SPREAD * 0.5F * (0.55F + 0.45F * grown);
            // Stays between 0.76 and 1.0; the i * 1.9 term gives each puddle its own phase.
            float shimmer = 1.0F - SHIMMER + SHIMMER * Mth.sin(clock * 2.6F + i * 1.9F);
            // Amount 1 at the shimmer's peak gives 255; amount 0.5 at its trough gives about 97.
            int alpha = Mth.clamp(Math.round(255.0F * amount * shimmer), 0, 255);
            poseStack.pushPose();
            poseStack.translate(places[i][0], 0.0F, places[i][1]);
            // Because the rotation comes after the translate, each puddle turns 90° more than the
            // previous one about its own centre.
            poseStack.mulPose(Axis.YP.rotationDegrees(90.0F * i));
            quad(consumer, poseStack.last(), sprite, half, alpha, light);
            poseStack.popPose();
        }
    }

    private static void quad(VertexConsumer consumer, PoseStack.Pose pose,
                             TextureAtlasSprite sprite, float half, int alpha, int light) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        // The corners go round the square in a fixed order, with UVs spanning the whole sprite;
        // all of them lie at y 0 with an upward normal.
        vertex(consumer, pose, -half, -half, u0, v0, alpha, light);
        vertex(consumer, pose, -half, half, u0, v1, alpha, light);
        vertex(consumer, pose, half, half, u1, v1, alpha, light);
        vertex(consumer, pose, half, -half, u1, v0, alpha, light);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose,
                               float x, float z, float u, float v, int alpha, int light) {
        consumer.addVertex(pose, x, 0.0F, z)
                .setColor(255, 255, 255, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

}
