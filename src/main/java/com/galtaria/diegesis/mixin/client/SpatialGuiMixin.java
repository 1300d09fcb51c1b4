/*
 * Forces an optional external GUI hook to answer false for focus screens, and for every screen
 * while the controller holds the screen; in all other cases its own decision stands. @Pseudo with
 * require = 0 makes the hook do nothing when that class is absent.
 */
package com.galtaria.diegesis.mixin.client;

import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.client.focus.FocusScreen;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the spatial GUI hook off focus screens and off any screen while the focus controller holds it.
 */
@Pseudo
@Mixin(targets = "org.tastytrash.spatialGUI.client.SpatialGUIClient", remap = false)
abstract class SpatialGuiMixin {

    @Inject(method = "shouldHookScreen", at = @At("HEAD"), cancellable = true, require = 0)
    private static void diegesis$leaveStationFlat(Screen screen, CallbackInfoReturnable<Boolean> cir) {
        if (screen instanceof FocusScreen || FocusController.get().holdsScreen()) {
            cir.setReturnValue(false);
        }
    }
}
