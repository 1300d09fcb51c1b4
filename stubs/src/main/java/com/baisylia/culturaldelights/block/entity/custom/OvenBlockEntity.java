// Stand-in for Cultural Delights' OvenBlockEntity: only what this project calls.
package com.baisylia.culturaldelights.block.entity.custom;

import com.baisylia.culturaldelights.recipes.OvenRecipe;
import com.baisylia.culturaldelights.recipes.OvenShapedRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import vectorwing.farmersdelight.refabricated.inventory.ItemStackHandler;

/**
 * An oven: a 3x3 tray (slots 0-8) and an output slot (9), over slots that serve both loaders' item
 * handlers. Over a lit campfire it is lit and bakes the tray's shaped or loose recipe: progress counts the
 * ticks up to the recipe's time (maxProgress), then one of each item on the tray is used and the output
 * added to slot 9.
 */
public class OvenBlockEntity extends BlockEntity {
    private static final int TRAY = 9;
    private static final int OUTPUT = 9;

    private final ItemStackHandler itemHandler = new ItemStackHandler(10);
    private int progress;
    private int maxProgress;

    public OvenBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public ItemStackHandler getItemHandler() {
        return itemHandler;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, OvenBlockEntity oven) {
        BlockState below = level.getBlockState(pos.below());
        boolean heated = below.getBlock() instanceof CampfireBlock && below.getValue(BlockStateProperties.LIT);
        if (state.getValue(BlockStateProperties.LIT) != heated) {
            level.setBlock(pos, state.setValue(BlockStateProperties.LIT, heated), 3);
        }
        Optional<OvenRecipe> recipe = heated ? oven.baking(level) : Optional.empty();
        if (recipe.isPresent()) {
            oven.maxProgress = recipe.get().getCookTime();
            if (++oven.progress >= oven.maxProgress) {
                oven.progress = 0;
                oven.bake(recipe.get().getOutput());
            }
        } else {
            oven.progress = 0;
            oven.maxProgress = 0;
        }
        oven.setChanged();
    }

    /** The first shaped, then loose, baking recipe the tray matches while its output fits slot 9. */
    private Optional<OvenRecipe> baking(Level level) {
        List<ItemStack> tray = new ArrayList<>();
        for (int slot = 0; slot < TRAY; slot++) tray.add(itemHandler.getStackInSlot(slot));
        CraftingInput input = CraftingInput.of(3, 3, tray);
        RecipeManager recipes = level.getRecipeManager();
        ItemStack output = itemHandler.getStackInSlot(OUTPUT);
        return Stream.concat(recipes.getAllRecipesFor(OvenShapedRecipe.TYPE).stream().map(RecipeHolder::value),
                        recipes.getAllRecipesFor(OvenRecipe.TYPE).stream().map(RecipeHolder::value))
                .filter(recipe -> recipe.matches(input, level))
                .filter(recipe -> output.isEmpty() || ItemStack.isSameItemSameComponents(output, recipe.getOutput())
                        && output.getCount() + recipe.getOutput().getCount() <= output.getMaxStackSize())
                .findFirst();
    }

    private void bake(ItemStack made) {
        for (int slot = 0; slot < TRAY; slot++) {
            ItemStack there = itemHandler.getStackInSlot(slot);
            if (!there.isEmpty()) itemHandler.setStackInSlot(slot, there.copyWithCount(there.getCount() - 1));
        }
        ItemStack output = itemHandler.getStackInSlot(OUTPUT);
        itemHandler.setStackInSlot(OUTPUT, output.isEmpty() ? made.copy() : output.copyWithCount(output.getCount() + made.getCount()));
    }
}
