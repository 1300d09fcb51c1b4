/*
 * Cancels the smoke particles of three addon stove block entities whenever HandsOnDelightClient
 * reports that the stove's position is shown. @Pseudo lets the mixin load even when these addon
 * classes are absent.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.client.HandsOnDelightClient;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides the smoke of addon stoves while their station is shown. */
@Pseudo
@Mixin(targets = {
        "cn.foggyhillside.ends_delight.block.entity.EndStoveBlockEntity",
        "com.soytutta.mynethersdelight.common.block.entity.NetherStoveBlockEntity",
        "net.yirmiri.dungeonsdelight.common.block.entity.DungeonStoveBlockEntity"
}, remap = false)
abstract class AddonStoveSmokeMixin {

    // require = 0 keeps a target that lacks addSmokeParticles from failing the load, and remap =
    // false keeps the addon's method name as written.
    @Inject(method = "addSmokeParticles", at = @At("HEAD"), cancellable = true, require = 0)
    private void handson$quietWhileShown(CallbackInfo callback) {
        // The cast goes through Object because the mixin class does not extend BlockEntity; at
        // runtime this is the target stove.
        if (HandsOnDelightClient.isShown(((BlockEntity) (Object) this).getBlockPos()))
            callback.cancel();
    }
}
