// Stand-in for NeoForge's FluidTank: only what this project calls; one stack up to a capacity.
package net.neoforged.neoforge.fluids.capability.templates;

import net.neoforged.neoforge.fluids.FluidStack;

public class FluidTank {
    protected FluidStack fluid = FluidStack.EMPTY;
    protected final int capacity;

    public FluidTank(int capacity) {
        this.capacity = capacity;
    }

    public FluidStack getFluid() {
        return fluid;
    }

    public int getFluidAmount() {
        return fluid.getAmount();
    }

    public int getCapacity() {
        return capacity;
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    public void setFluid(FluidStack stack) {
        this.fluid = stack;
    }
}
