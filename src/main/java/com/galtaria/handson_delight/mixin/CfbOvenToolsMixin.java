/*
 * Replaces each burner-tool lookup that the oven renderer makes while it renders the oven.
 * When the oven option is on and the client says the scene draws this oven, every burner reads as
 * empty. Otherwise the tool is read through CfbOven, so the renderer never calls getToolItem
 * directly.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.client.HandsOnDelightClient;
import com.galtaria.handson_delight.station.CfbOven;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The oven renderer draws its tools on the burners; while the scene draws the oven, it draws none.
 */
@Pseudo
@Mixin(targets = "net.blay09.mods.cookingforblockheads.client.render.OvenRenderer", remap = false)
abstract class CfbOvenToolsMixin {
    @Redirect(method = "render",
            at = @At(value = "INVOKE",
                    target = "Lnet/blay09/mods/cookingforblockheads/block/entity/OvenBlockEntity;getToolItem(I)Lnet/minecraft/world/item/ItemStack;"),
            require = 0)
    private ItemStack handson$toolOnBurner(@Coerce BlockEntity fromTheScene, int side) {
        return handson$tool(fromTheScene, side);
    }

    private static ItemStack handson$tool(BlockEntity fromTheScene, int side) {
        if (HandsOnConfig.oven() && HandsOnDelightClient.isSceneDrawn(fromTheScene.getBlockPos())) {
            return ItemStack.EMPTY;
        }
        // If CfbOven.of returns null for this entity, the burner is drawn empty rather than
        // failing.
        CfbOven oven = CfbOven.of(fromTheScene);
        return oven == null ? ItemStack.EMPTY : oven.tool(side);
    }
}
