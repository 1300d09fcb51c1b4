/*
 * Mixes Controlify 3.x's snap interface into the focus screen and delegates point collection to
 * the 3.x adapter, which uses the shared search in ControlifyCompat.
 */
package com.galtaria.diegesis.fabric.mixin;

import com.galtaria.diegesis.fabric.compat.ControlifyV3Compat;
import com.galtaria.diegesis.impl.client.focus.FocusScreen;

import dev.isxander.controlify.api.vmousesnapping.ISnapBehaviour;
import dev.isxander.controlify.api.vmousesnapping.SnapPoint;

import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Implements Controlify 3.x's {@link ISnapBehaviour} on the focus screen so the virtual
 * mouse snaps to inventory slots and interactive nodes, in GUI pixels.
 */
@Mixin(FocusScreen.class)
abstract class FocusScreenControlifyMixin implements ISnapBehaviour {

    @Override
    public void controlify$collectSnapPoints(Consumer<SnapPoint> points) {
        ControlifyV3Compat.collectSnapPoints(points);
    }
}
