/*
 * Cancels a campfire's particle burst when the client's focused Diegesis station is a skillet
 * station one block above that campfire. Only the focused station counts, so a skillet that is not
 * focused leaves the smoke alone.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.diegesis.api.client.DiegesisClient;
import com.galtaria.handson_delight.station.SkilletStation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CampfireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides the smoke of a campfire under the focused skillet station. */
@Mixin(CampfireBlock.class)
abstract class CampfireSmokeMixin {

    /**
     * makeParticles is static on CampfireBlock, so the handler is static and receives the campfire
     * position instead of an instance.
     */
    @Inject(method = "makeParticles", at = @At("HEAD"), cancellable = true)
    private static void handson$clearOverTheSkillet(Level level, BlockPos pos, boolean signal, boolean extraSmoke, CallbackInfo callback) {
        BlockPos above = pos.above();
        // Both tests must hold. With a campfire at (0,64,0), only a skillet station at (0,65,0)
        // matches, and any other station type there keeps the smoke. An empty focus gives false.
        boolean ours = DiegesisClient.focusedStation()
                .filter(station -> station.pos().equals(above) && station.type().id().equals(SkilletStation.ID))
                .isPresent();
        if (ours) callback.cancel();
    }
}
