// Stand-in for Youkai's Homecoming's FermentationTankBlockEntity: the class this project's mixin targets, with the eight slots and the tank its block hands out as capabilities, saved and sent to the clients.
package dev.xkmc.youkaishomecoming.content.pot.ferment;

import dev.xkmc.youkaishomecoming.content.pot.base.TimedRecipeBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Ferments under its lid (the block's {@code open} off) by the first fermentation recipe its items
 * and fluid make, and lifts the lid when done. A recipe of one ingredient and no fluid turns each
 * item by itself; any other takes its items and its fluid and leaves its results and its fluid.
 */
public class FermentationTankBlockEntity extends TimedRecipeBlockEntity {
    final ItemStackHandler items = slots(8);
    final FluidTank fluids = tank(1000);

    public FermentationTankBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    static void tick(Level level, BlockPos pos, BlockState state, FermentationTankBlockEntity tank) {
        if (state.getValue(BlockStateProperties.OPEN)) return;
        RecipeHolder<SimpleFermentationRecipe> recipe = tank.recipe(level);
        if (!tank.work(recipe == null ? null : recipe.id(), recipe == null ? 0 : recipe.value().time)) return;
        tank.finish(recipe.value());
        tank.done();
        level.setBlockAndUpdate(pos, state.setValue(BlockStateProperties.OPEN, true));
    }

    private List<ItemStack> laid() {
        List<ItemStack> laid = new ArrayList<>();
        for (int slot = 0; slot < items.getSlots(); slot++) laid.add(items.getStackInSlot(slot));
        return laid;
    }

    private RecipeHolder<SimpleFermentationRecipe> recipe(Level level) {
        List<ItemStack> laid = laid();
        if (laid.stream().allMatch(ItemStack::isEmpty)) return null;
        CraftingInput input = CraftingInput.of(laid.size(), 1, laid);
        for (RecipeHolder<SimpleFermentationRecipe> holder : level.getRecipeManager().getAllRecipesFor(SimpleFermentationRecipe.TYPE)) {
            SimpleFermentationRecipe ferment = holder.value();
            boolean fluid = ferment.inputFluid.isEmpty() || ferment.inputFluid.getFluid().isSame(fluids.getFluid().getFluid())
                    && fluids.getFluidAmount() >= ferment.inputFluid.getAmount();
            boolean each = isEach(ferment) && laid.stream().allMatch(stack -> stack.isEmpty() || ferment.ingredients.getFirst().test(stack));
            if (fluid && (each || holder.value().matches(input, level))) return holder;
        }
        return null;
    }

    private static boolean isEach(SimpleFermentationRecipe ferment) {
        return ferment.ingredients.size() == 1 && ferment.inputFluid.isEmpty() && ferment.outputFluid.isEmpty();
    }

    private void finish(SimpleFermentationRecipe ferment) {
        if (isEach(ferment)) {
            for (int slot = 0; slot < items.getSlots(); slot++) {
                if (!items.getStackInSlot(slot).isEmpty()) items.setStackInSlot(slot, ferment.results.getFirst().copy());
            }
            return;
        }
        for (int slot = 0; slot < items.getSlots(); slot++) {
            items.setStackInSlot(slot, slot < ferment.results.size() ? ferment.results.get(slot).copy() : ItemStack.EMPTY);
        }
        fluids.drain(ferment.inputFluid.getAmount(), IFluidHandler.FluidAction.EXECUTE);
        if (!ferment.outputFluid.isEmpty()) fluids.fill(ferment.outputFluid, IFluidHandler.FluidAction.EXECUTE);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Inventory", items.serializeNBT(registries));
        tag.put("FluidTank", fluids.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Inventory"));
        fluids.readFromNBT(registries, tag.getCompound("FluidTank"));
    }
}
