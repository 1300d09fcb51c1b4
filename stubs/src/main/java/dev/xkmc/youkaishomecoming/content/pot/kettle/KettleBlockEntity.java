// Stand-in for Youkai's Homecoming's KettleBlockEntity: the class this project's mixin targets and the heat it shadows, with the four one-item slots and the 1000 mB tank its block hands out as capabilities, saved with its heat and sent to the clients.
package dev.xkmc.youkaishomecoming.content.pot.kettle;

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
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;

import vectorwing.farmersdelight.common.block.entity.HeatableBlockEntity;

/**
 * Water in the kettle warms by one a tick over a fire below, up to its amount, when it boils; a
 * kettle of boiling water brews the kettle recipe its ingredients make over the recipe's time,
 * using them and the water up for the recipe's fluid.
 */
public class KettleBlockEntity extends TimedRecipeBlockEntity implements HeatableBlockEntity {
    private static final int WATER = 1000;

    final ItemStackHandler items = slots(4);
    final FluidTank fluids = tank(WATER);
    private int heat;

    public KettleBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    static void tick(Level level, BlockPos pos, KettleBlockEntity kettle) {
        FluidStack water = kettle.fluids.getFluid();
        boolean isWater = water.getFluid().isSame(Fluids.WATER);
        int heat = !isWater ? 0 : kettle.isHeated(level, pos) ? Math.min(water.getAmount(), kettle.heat + 1) : kettle.heat;
        if (heat != kettle.heat) {
            kettle.heat = heat;
            kettle.inventoryChanged();
        }
        RecipeHolder<KettleRecipe> recipe = isWater && water.getAmount() >= WATER && kettle.heat >= WATER ? kettle.recipe(level) : null;
        if (!kettle.work(recipe == null ? null : recipe.id(), recipe == null ? 0 : recipe.value().time)) return;
        kettle.done();
        for (int slot = 0; slot < kettle.items.getSlots(); slot++) kettle.items.setStackInSlot(slot, ItemStack.EMPTY);
        kettle.fluids.drain(WATER, IFluidHandler.FluidAction.EXECUTE);
        kettle.fluids.fill(recipe.value().result, IFluidHandler.FluidAction.EXECUTE);
    }

    private RecipeHolder<KettleRecipe> recipe(Level level) {
        List<ItemStack> in = new ArrayList<>();
        for (int slot = 0; slot < items.getSlots(); slot++) in.add(items.getStackInSlot(slot));
        return level.getRecipeManager().getRecipeFor(KettleRecipe.TYPE, CraftingInput.of(in.size(), 1, in), level).orElse(null);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Inventory", items.serializeNBT(registries));
        tag.put("FluidTank", fluids.writeToNBT(registries, new CompoundTag()));
        tag.putInt("Heat", heat);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.deserializeNBT(registries, tag.getCompound("Inventory"));
        fluids.readFromNBT(registries, tag.getCompound("FluidTank"));
        heat = tag.getInt("Heat");
    }
}
