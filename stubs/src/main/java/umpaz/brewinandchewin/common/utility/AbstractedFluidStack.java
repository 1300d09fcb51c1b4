// Stand-in for Brewin' and Chewin's AbstractedFluidStack: only what this project calls.
package umpaz.brewinandchewin.common.utility;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** A fluid and an amount in the loader's unit. */
public record AbstractedFluidStack(Fluid fluid, long amount) {
    public boolean isEmpty() {
        return fluid == Fluids.EMPTY || amount <= 0;
    }
}
