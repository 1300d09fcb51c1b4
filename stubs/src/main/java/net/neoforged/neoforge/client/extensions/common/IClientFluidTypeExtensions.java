// Stand-in for NeoForge's IClientFluidTypeExtensions: only what this project calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.level.material.Fluid;

public interface IClientFluidTypeExtensions {
    /** The default extensions: no fluid registers its own here, so every fluid is untinted (white). */
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };

    static IClientFluidTypeExtensions of(Fluid fluid) {
        return DEFAULT;
    }

    default int getTintColor() {
        return 0xFFFFFFFF;
    }
}
