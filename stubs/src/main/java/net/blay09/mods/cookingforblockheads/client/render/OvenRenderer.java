// Stand-in for Cooking for Blockheads' OvenRenderer: only what this project's mixin targets.
package net.blay09.mods.cookingforblockheads.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.blay09.mods.cookingforblockheads.block.entity.OvenBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws the tools standing on the oven's four burners through the item renderer, which draws nothing. */
public class OvenRenderer implements BlockEntityRenderer<OvenBlockEntity> {
    private static final int BURNERS = 4;

    @Override
    public void render(OvenBlockEntity oven, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        for (int burner = 0; burner < BURNERS; burner++) {
            ItemStack tool = oven.getToolItem(burner);
            if (!tool.isEmpty()) {
                Minecraft.getInstance().getItemRenderer().renderStatic(tool, ItemDisplayContext.FIXED, light, overlay, poseStack, buffers,
                        oven.getLevel(), 0);
            }
        }
    }
}
