/*
 * Gives callers a way to build a render type from a name and a RenderSetup through the generated
 * invoker.
 */
package com.galtaria.diegesis.mixin.client;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Access to the non-public {@code create} factory of render types.
 */
@Mixin(RenderType.class)
public interface RenderTypeAccessor {

    @Invoker("create")
    static RenderType diegesis$create(String name, RenderSetup setup) {
        // The generated invoker replaces this body, so reaching the throw means the mixin did not
        // apply.
        throw new AssertionError();
    }
}
