// Stand-in for NeoForge's FluidBucketWrapper: the fluid handler NeoForge gives every bucket, which ItemStack.getCapability hands out.
package net.neoforged.neoforge.fluids.capability.wrappers;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/** A bucket of a fluid holds 1000 mB of it and gives it all at once; an empty bucket takes 1000 mB of a fluid that has a bucket. */
public class FluidBucketWrapper implements IFluidHandlerItem {
    private static final int BUCKET = 1000;

    private ItemStack container;

    public FluidBucketWrapper(ItemStack container) {
        this.container = container;
    }

    /** The fluid a bucket holds: none in the empty bucket, else the fluid whose bucket it is; null for an item that is no bucket. */
    private static Fluid contentOf(Item item) {
        if (item == Items.BUCKET) return Fluids.EMPTY;
        return BuiltInRegistries.FLUID.stream().filter(fluid -> fluid != Fluids.EMPTY && fluid.getBucket() == item).findFirst().orElse(null);
    }

    public static boolean isBucket(ItemStack stack) {
        return !stack.isEmpty() && contentOf(stack.getItem()) != null;
    }

    @Override
    public ItemStack getContainer() {
        return container;
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        Fluid fluid = contentOf(container.getItem());
        return fluid == null ? FluidStack.EMPTY : new FluidStack(fluid, BUCKET);
    }

    @Override
    public int getTankCapacity(int tank) {
        return BUCKET;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        Item bucket = resource.getFluid().getBucket();
        if (container.getCount() != 1 || !getFluidInTank(0).isEmpty() || resource.getAmount() < BUCKET || bucket == Items.AIR) return 0;
        if (action == FluidAction.EXECUTE) container = new ItemStack(bucket);
        return BUCKET;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        FluidStack inside = getFluidInTank(0);
        if (container.getCount() != 1 || inside.isEmpty() || maxDrain < BUCKET) return FluidStack.EMPTY;
        if (action == FluidAction.EXECUTE) container = new ItemStack(Items.BUCKET);
        return inside;
    }
}
