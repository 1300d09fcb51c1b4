/*
 * Changes how the youkai pot is drawn by redirecting calls inside the render method. The pot's
 * position is saved when the floating item list is read, and the later swirl rotation reads that
 * saved position, so both use the same pot. Fluid is drawn only when no diegesis scene draws that
 * position. Entries still in flight are blanked from a copy of the list, and every scale call
 * shrinks the items by a third.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galtaria.diegesis.api.client.DiegesisClient;
import com.galtaria.handson_delight.client.YoukaiPotFlights;

import dev.xkmc.youkaishomecoming.content.pot.cooking.core.CookingBlockEntity;
import dev.xkmc.youkaishomecoming.content.pot.cooking.soup.SoupHolder;
import dev.xkmc.youkaishomecoming.util.FluidRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Changes to how the youkai pot is drawn: the soup fluid is skipped while a diegesis
 * scene draws the pot, ingredients still flying in are hidden from the floating items,
 * the floating items turn with an extra swirl, and they are drawn smaller.
 *
 * <p>Pseudo on purpose: the target class belongs to an optional mod.
 */
@Pseudo
@Mixin(targets = "dev.xkmc.youkaishomecoming.content.pot.cooking.core.CookingRenderUtil", remap = false)
abstract class YoukaiPotSoupMixin {

    /**
     * Multiplies each axis of every scale call in render, so 0.5 becomes about 0.333.
     */
    @Unique
    private static final float HANDSON$SMALLER = 0.6666667f;

    // Position of the pot being drawn, shared with the later injections of the same render call.
    @Unique
    private static BlockPos handson$drawing = BlockPos.ZERO;

    @Redirect(method = "render", at = @At(value = "INVOKE",
            target = "Ldev/xkmc/youkaishomecoming/util/FluidRenderer;renderFluidBox(Lnet/minecraft/resources/ResourceLocation;FFFFFFLnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/PoseStack;IZI)V"))
    private static void handson$oursInstead(ResourceLocation texture, float x0, float y0, float z0,
                                            float x1, float y1, float z1, MultiBufferSource buffers, PoseStack pose, int light,
                                            boolean bottom, int color, Level level, ItemRenderer renderer, CookingBlockEntity pot) {
        // The trailing Level, ItemRenderer and pot parameters are render's own arguments, captured
        // so the pot position can be checked. When a scene draws that position, the fluid box is
        // skipped.
        if (!DiegesisClient.isSceneDrawn(((BlockEntity) (Object) pot).getBlockPos())) {
            FluidRenderer.renderFluidBox(texture, x0, y0, z0, x1, y1, z1, buffers, pose, light, bottom, color);
        }
    }

    @Redirect(method = "render", at = @At(value = "FIELD", opcode = 180,
            target = "Ldev/xkmc/youkaishomecoming/content/pot/cooking/soup/SoupHolder;floatingItems:Ljava/util/List;"))
    private static List<SoupHolder.ItemEntry> handson$notYetIn(SoupHolder soup, Level level, ItemRenderer renderer, CookingBlockEntity pot) {
        // Runs at the read of floatingItems and stores the pot position for handson$stirred before
        // anything else happens.
        List<SoupHolder.ItemEntry> floating = soup.floatingItems;
        handson$drawing = ((BlockEntity) (Object) pot).getBlockPos();
        int flying = YoukaiPotFlights.flying(handson$drawing);
        // With nothing in flight or nothing floating, the soup's own list is returned unchanged.
        if (flying <= 0 || floating.isEmpty()) return floating;
        List<SoupHolder.ItemEntry> drawn = new ArrayList<>(floating);
        // Blanks non-empty entries from the end, one per flying ingredient; [A, B, empty, C] with
        // 2 in flight draws [A, empty, empty, empty].
        for (int i = drawn.size() - 1; i >= 0 && flying > 0; i--) {
            if (!drawn.get(i).stack().isEmpty()) {
                drawn.set(i, new SoupHolder.ItemEntry(ItemStack.EMPTY, 0)); // hidden only in this drawn copy
                flying--;
            }
        }
        return drawn;
    }

    @ModifyArg(method = "render", at = @At(value = "INVOKE", ordinal = 0, remap = true,
            target = "Lcom/mojang/math/Axis;rotationDegrees(F)Lorg/joml/Quaternionf;"))
    private static float handson$stirred(float angle) {
        // Only the first rotationDegrees call in render gets the swirl, added in degrees, for the
        // position last stored by handson$notYetIn.
        return angle + YoukaiPotFlights.swirl(handson$drawing);
    }

    @Redirect(method = "render", at = @At(value = "INVOKE", remap = true,
            target = "Lcom/mojang/blaze3d/vertex/PoseStack;scale(FFF)V"))
    private static void handson$smaller(PoseStack pose, float x, float y, float z) {
        // Multiplying each axis rather than replacing it keeps the ratio between axes that the
        // render code chose.
        pose.scale(x * HANDSON$SMALLER, y * HANDSON$SMALLER, z * HANDSON$SMALLER);
    }
}
