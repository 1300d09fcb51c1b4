// Stand-in for NeoForge's FluidTank: only what this project calls; one stack up to a capacity, filled and drained as a fluid handler.
package net.neoforged.neoforge.fluids.capability.templates;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class FluidTank implements IFluidHandler {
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

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return fluid;
    }

    @Override
    public int getTankCapacity(int tank) {
        return capacity;
    }

    /** Takes what fits of a fluid the tank is empty of or already holds. */
    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !fluid.isEmpty() && !fluid.getFluid().isSame(resource.getFluid())) return 0;
        int filled = Math.min(capacity - fluid.getAmount(), resource.getAmount());
        if (filled > 0 && action == FluidAction.EXECUTE) fluid = new FluidStack(resource.getFluid(), fluid.getAmount() + filled);
        return filled;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        int drained = Math.min(maxDrain, fluid.getAmount());
        FluidStack out = new FluidStack(fluid.getFluid(), drained);
        if (drained > 0 && action == FluidAction.EXECUTE) fluid = new FluidStack(fluid.getFluid(), fluid.getAmount() - drained);
        return out;
    }
}
