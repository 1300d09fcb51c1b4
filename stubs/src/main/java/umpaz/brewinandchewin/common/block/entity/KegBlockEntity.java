// Stand-in for Brewin' and Chewin's KegBlockEntity: only what this project calls.
package umpaz.brewinandchewin.common.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.RecipeCraftingHolder;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

import umpaz.brewinandchewin.common.container.AbstractedFluidTank;
import umpaz.brewinandchewin.common.container.AbstractedItemHandler;
import umpaz.brewinandchewin.common.crafting.KegFermentingRecipe;
import umpaz.brewinandchewin.common.crafting.KegPouringRecipe;
import umpaz.brewinandchewin.common.registry.BnCRecipeTypes;
import umpaz.brewinandchewin.common.utility.AbstractedFluidStack;
import umpaz.brewinandchewin.common.utility.FluidUnit;

/** A keg: four ingredient slots, a container slot and an output slot, a tank and a temperature. */
public class KegBlockEntity extends BlockEntity implements RecipeCraftingHolder {
    private static final int INGREDIENTS = 4;
    private static final int SLOTS = 6;

    private final AbstractedItemHandler inventory = new AbstractedItemHandler(SLOTS);
    private final AbstractedFluidTank fluidTank = new AbstractedFluidTank(
            FluidUnit.convert(1000, FluidUnit.MILLIBUCKET, FluidUnit.getLoaderUnit()),
            new AbstractedFluidStack(Fluids.EMPTY, 0));
    /** The fermenting progress and the time it takes, which nothing advances here. */
    protected final ContainerData kegData = new SimpleContainerData(2);
    private int temperature;

    public KegBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public int getTemperature() {
        return temperature;
    }

    /** Nothing heats or cools a keg here, so it keeps the temperature it has. */
    public void updateTemperature() {
    }

    /** The first fermenting recipe its ingredient slots match, whatever the temperature. */
    public Optional<RecipeHolder<KegFermentingRecipe>> getRecipeWithoutTemperature() {
        if (level == null) return Optional.empty();
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < INGREDIENTS; slot++) items.add(inventory.getStackInSlot(slot));
        CraftingInput input = CraftingInput.of(INGREDIENTS, 1, items);
        return level.getRecipeManager().getAllRecipesFor(BnCRecipeTypes.FERMENTING).stream()
                .filter(holder -> holder.value().matches(input, level)).findFirst();
    }

    /** Fills the stack's containers from the tank, up to the multiplier; a creative player keeps them. */
    public List<ItemStack> extractInWorld(ItemStack stack, int multiplier, boolean creative) {
        Optional<KegPouringRecipe> recipe = getPouringRecipe(stack);
        if (recipe.isEmpty() || fluidTank.isEmpty() || !ItemStack.isSameItem(stack, recipe.get().getContainer())
                || fluidTank.getAbstractedFluid().fluid() != recipe.get().getRawFluid().fluid()) {
            return List.of();
        }
        AbstractedFluidStack held = fluidTank.getAbstractedFluid();
        int times = (int) Math.min(Math.min(multiplier, stack.getCount()), held.amount() / recipe.get().getLoaderAmount());
        if (times <= 0) return List.of();
        fluidTank.setAbstractedFluid(new AbstractedFluidStack(held.fluid(), held.amount() - times * recipe.get().getLoaderAmount()));
        if (!creative) stack.shrink(times);
        setChanged();
        return List.of(recipe.get().getOutput().copyWithCount(recipe.get().getOutput().getCount() * times));
    }

    public NonNullList<ItemStack> getDroppableInventory() {
        NonNullList<ItemStack> drops = NonNullList.create();
        for (int slot = 0; slot < SLOTS; slot++) drops.add(inventory.getStackInSlot(slot));
        return drops;
    }

    /** The pouring recipe that fills this stack or pours it back. */
    public Optional<KegPouringRecipe> getPouringRecipe(ItemStack stack) {
        if (level == null) return Optional.empty();
        SingleRecipeInput input = new SingleRecipeInput(stack);
        return level.getRecipeManager().getAllRecipesFor(BnCRecipeTypes.KEG_POURING).stream()
                .map(RecipeHolder::value).filter(recipe -> recipe.matches(input, level)).findFirst();
    }
}
