// Stand-in for Minecraft's ItemInHandRenderer: a mixin target; it draws nothing here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;

/** The first-person hands: how far each is raised, from 0 lowered to 1 shown. */
public class ItemInHandRenderer {
    private float mainHandHeight;
    private float offHandHeight;

    /** Each client tick the hands are raised into view. */
    public void tick() {
        mainHandHeight = 1.0F;
        offHandHeight = 1.0F;
    }

    /** Draws the hands; a draw call does nothing here. */
    public void renderHandsWithItems(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource buffers,
                                     LocalPlayer player, int light) {
    }
}
