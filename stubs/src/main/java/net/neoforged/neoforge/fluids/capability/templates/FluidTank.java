// Stand-in for NeoForge's FluidTank: only what this project calls; one stack up to a capacity, filled and drained as a fluid handler.
package net.neoforged.neoforge.fluids.capability.templates;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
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

    /** Saves the fluid held, its id and amount (nothing when empty), into the tag. */
    public CompoundTag writeToNBT(HolderLookup.Provider registries, CompoundTag tag) {
        if (fluid.isEmpty()) return tag;
        tag.putString("Fluid", BuiltInRegistries.FLUID.getKey(fluid.getFluid()).toString());
        tag.putInt("Amount", fluid.getAmount());
        return tag;
    }

    /** Loads the fluid saved in the tag; empty when it holds none. */
    public FluidTank readFromNBT(HolderLookup.Provider registries, CompoundTag tag) {
        fluid = tag.contains("Fluid")
                ? new FluidStack(BuiltInRegistries.FLUID.get(ResourceLocation.parse(tag.getString("Fluid"))), tag.getInt("Amount"))
                : FluidStack.EMPTY;
        return this;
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
        if (filled > 0 && action == FluidAction.EXECUTE) {
            fluid = new FluidStack(resource.getFluid(), fluid.getAmount() + filled);
            onContentsChanged();
        }
        return filled;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        int drained = Math.min(maxDrain, fluid.getAmount());
        FluidStack out = new FluidStack(fluid.getFluid(), drained);
        if (drained > 0 && action == FluidAction.EXECUTE) {
            fluid = new FluidStack(fluid.getFluid(), fluid.getAmount() - drained);
            onContentsChanged();
        }
        return out;
    }

    /** Called when a fill or drain changes what the tank holds; a block entity's tank tells its block. */
    protected void onContentsChanged() {
    }
}
