/*
 * Lets the item shapes act on exactly the layers one resolution adds. The head hook stores the
 * render state's active layer count in a field of the resolver. The tail hook hands ItemShapes the
 * item, the state and that count, so earlier layers can be told apart from new ones. Both hooks
 * share that one field, so they rely on head and tail of the same call pairing up with no nested
 * appendItemLayers call in between, which would overwrite it.
 */
package com.galtaria.diegesis.mixin.client;

import com.galtaria.diegesis.impl.client.mesh.ItemShapes;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wires the item shapes into item model resolution. The layer count is sampled before the vanilla body,
 * so the shapes know which layers resolution added.
 */
@Mixin(ItemModelResolver.class)
abstract class ItemModelResolverMixin {

    /**
     * This value is only meaningful between the head and tail of a single appendItemLayers call.
     */
    @Unique
    private int diegesis$layersBefore;

    @Inject(method = "appendItemLayers", at = @At("HEAD"))
    private void diegesis$before(ItemStackRenderState output, ItemStack item, ItemDisplayContext displayContext,
                                 Level level, ItemOwner owner, int seed, CallbackInfo ci) {
        // The count is read through the accessor because activeLayerCount is not public.
        diegesis$layersBefore = ((ItemStackRenderStateAccessor) output).diegesis$layerCount();
    }

    @Inject(method = "appendItemLayers", at = @At("TAIL"))
    private void diegesis$shapedItem(ItemStackRenderState output, ItemStack item, ItemDisplayContext displayContext,
                                     Level level, ItemOwner owner, int seed, CallbackInfo ci) {
        ItemShapes.apply(item, (ItemStackRenderStateAccessor) output, diegesis$layersBefore);
    }
}
