// Stand-in for Brewin' and Chewin's KegPouringRecipe: only what this project calls.
package umpaz.brewinandchewin.common.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;

import umpaz.brewinandchewin.common.registry.BnCRecipeTypes;
import umpaz.brewinandchewin.common.utility.AbstractedFluidStack;

/** A container poured full of a keg's fluid gives the output; where it can fill, the output pours back. */
public class KegPouringRecipe implements Recipe<SingleRecipeInput> {
    private final ItemStack container;
    private final AbstractedFluidStack fluid;
    private final ItemStack output;
    private final boolean canFill;

    public KegPouringRecipe(ItemStack container, AbstractedFluidStack fluid, ItemStack output, boolean canFill) {
        this.container = container;
        this.fluid = fluid;
        this.output = output;
        this.canFill = canFill;
    }

    public ItemStack getContainer() {
        return container;
    }

    public AbstractedFluidStack getRawFluid() {
        return fluid;
    }

    public long getLoaderAmount() {
        return fluid.amount();
    }

    public boolean canFill() {
        return canFill;
    }

    /** The fluid the stack holds: this recipe's fluid for its output, none for anything else. */
    public AbstractedFluidStack getFluid(ItemStack stack) {
        return ItemStack.isSameItem(stack, output) ? fluid : new AbstractedFluidStack(Fluids.EMPTY, 0);
    }

    public ItemStack getOutput() {
        return output;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // Its container to be filled, or its output to be poured back.
        return ItemStack.isSameItem(input.item(), container) || ItemStack.isSameItem(input.item(), output);
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) {
        return output.copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return BnCRecipeTypes.KEG_POURING;
    }
}
