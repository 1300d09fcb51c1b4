// Stand-in for Brewin' and Chewin's mod class: only what this project calls.
package umpaz.brewinandchewin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import umpaz.brewinandchewin.common.container.AbstractedFluidTank;
import umpaz.brewinandchewin.common.utility.AbstractedFluidStack;
import umpaz.brewinandchewin.common.utility.FluidUnit;

public final class BrewinAndChewin {
    private static final BrewinAndChewin HELPER = new BrewinAndChewin();

    private BrewinAndChewin() {
    }

    /** The loader's helper; here one for every loader. */
    public static BrewinAndChewin getHelper() {
        return HELPER;
    }

    /** A full bucket's fluid as a tank of one bucket, or null for an item that holds no fluid. */
    public AbstractedFluidTank getFluidContainerFromItem(ItemStack stack) {
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            if (fluid != Fluids.EMPTY && !stack.isEmpty() && fluid.getBucket() == stack.getItem()) {
                long bucket = FluidUnit.convert(1000, FluidUnit.MILLIBUCKET, FluidUnit.getLoaderUnit());
                return new AbstractedFluidTank(bucket, new AbstractedFluidStack(fluid, bucket));
            }
        }
        return null;
    }
}
