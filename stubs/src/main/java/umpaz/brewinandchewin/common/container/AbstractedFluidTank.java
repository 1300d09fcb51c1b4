// Stand-in for Brewin' and Chewin's AbstractedFluidTank: only what this project calls.
package umpaz.brewinandchewin.common.container;

import umpaz.brewinandchewin.common.utility.AbstractedFluidStack;

/** One fluid up to a capacity, in the loader's unit. */
public class AbstractedFluidTank {
    private final long capacity;
    private AbstractedFluidStack fluid;

    public AbstractedFluidTank(long capacity, AbstractedFluidStack fluid) {
        this.capacity = capacity;
        this.fluid = fluid;
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    public AbstractedFluidStack getAbstractedFluid() {
        return fluid;
    }

    public void setAbstractedFluid(AbstractedFluidStack fluid) {
        this.fluid = fluid;
    }

    public long getFluidCapacity() {
        return capacity;
    }
}
