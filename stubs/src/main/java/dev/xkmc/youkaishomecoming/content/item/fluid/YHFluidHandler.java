// Stand-in for Youkai's Homecoming's YHFluidHandler: only what this project calls.
package dev.xkmc.youkaishomecoming.content.item.fluid;

import net.neoforged.neoforge.fluids.FluidStack;

public final class YHFluidHandler {
    private YHFluidHandler() {
    }

    /** The drink a fluid is; no Youkai drinks are registered here, so none. */
    public static IYHFluidItem of(FluidStack fluid) {
        return null;
    }
}
