/*
 * Hooks the start of Farmer's Delight's spawnItemEntity, so every stack it would drop is first
 * passed to CaughtDrops.take along with its position and velocity.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.station.CaughtDrops;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import vectorwing.farmersdelight.common.utility.ItemUtils;

/**
 * Offers every item Farmer's Delight spawns to CaughtDrops first; a caught drop is not spawned.
 */
@Mixin(value = ItemUtils.class, remap = false)
abstract class ItemUtilsMixin {

    @Inject(method = "spawnItemEntity", at = @At("HEAD"), cancellable = true)
    private static void handson$catch(Level level, ItemStack stack, double x, double y, double z, double vX, double vY, double vZ,
            CallbackInfo callback) {
        // A true result means CaughtDrops kept the stack, so cancelling skips creating the world
        // entity. On false, the spawn goes ahead unchanged.
        if (CaughtDrops.take(stack, x, y, z, vX, vY, vZ)) {
            callback.cancel();
        }
    }
}
