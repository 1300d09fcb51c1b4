/*
 * Hooks the end of model resolution so ItemShapes can swap in another baked model for a stack,
 * given the model vanilla picked.
 */
package com.galtaria.diegesis.mixin.client;

import com.galtaria.diegesis.impl.client.mesh.ItemShapes;

import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link ItemShapes} replace the model resolved by {@code getModel}; otherwise the stock
 * model is kept.
 */
@Mixin(ItemRenderer.class)
abstract class ItemRendererMixin {
    @Inject(method = "getModel", at = @At("RETURN"), cancellable = true)
    private void diegesis$shapedItem(ItemStack stack, Level level, LivingEntity owner, int seed,
            CallbackInfoReturnable<BakedModel> callback) {
        BakedModel shaped = ItemShapes.resolve(stack, callback.getReturnValue());
        // The return value is set only when resolve hands back a different instance from the
        // vanilla model, so otherwise vanilla's result stands as it was.
        if (shaped != callback.getReturnValue()) callback.setReturnValue(shaped);
    }
}
