// Stand-in for Farmer's Delight's CookingPotBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Containers;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.block.AbstractStoveBlock;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.refabricated.inventory.ItemStackHandler;

/** The pot's nine slots: six inputs, the meal shown, the container and the output. */
public class CookingPotBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
    private ItemStack container = ItemStack.EMPTY;
    private int cookTime;
    private int cookTimeTotal;
    /** The cook time and its total, as the pot's menu reads them. */
    protected final ContainerData cookingPotData = new ContainerData() {
        @Override
        public int get(int index) {
            return index == 0 ? cookTime : cookTimeTotal;
        }

        @Override
        public void set(int index, int value) {
            if (index == 0) cookTime = value;
            else cookTimeTotal = value;
        }

        @Override
        public int getCount() {
            return 2;
        }
    };

    public CookingPotBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public NonNullList<ItemStack> items() {
        return items;
    }

    /** The pot's slots, over the same stacks. */
    public ItemStackHandler getInventory() {
        return new ItemStackHandler(items);
    }

    /** The meal waiting in the pot (slot 6). */
    public ItemStack getMeal() {
        return items.get(6);
    }

    /** The pot's server tick; cooking itself is Farmer's Delight's, not rebuilt here. */
    public static void cookingTick(Level level, BlockPos pos, BlockState state, CookingPotBlockEntity pot) {
    }

    /** One cooking step of the recipe; the cooking is Farmer's Delight's, so the step only times it. */
    private boolean processCooking(RecipeHolder<CookingPotRecipe> recipe, CookingPotBlockEntity pot) {
        cookTimeTotal = recipe.value().getCookTime();
        return false;
    }

    /** Drops what an ingredient leaves behind at the pot. */
    protected void ejectIngredientRemainder(ItemStack remainder) {
        if (level != null) Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, remainder);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!container.isEmpty()) tag.put("Container", container.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        container = ItemStack.parseOptional(registries, tag.getCompound("Container"));
    }

    /** Whether the stack is the container the meal is served in. */
    public boolean isContainerValid(ItemStack stack) {
        return !stack.isEmpty() && ItemStack.isSameItem(container, stack);
    }

    /** Serves one of the meal into one of the held containers; empty when they don't go together. */
    public ItemStack useHeldItemOnMeal(ItemStack held) {
        if (!isContainerValid(held) || getMeal().isEmpty()) return ItemStack.EMPTY;
        held.shrink(1);
        setChanged();
        return getMeal().split(1);
    }

    /** Whether the block below heats the pot: a campfire or a stove. */
    public boolean isHeated() {
        if (level == null) return false;
        Block below = level.getBlockState(getBlockPos().below()).getBlock();
        return below instanceof CampfireBlock || below instanceof AbstractStoveBlock;
    }

    /** What the pot drops when broken: every slot but the meal shown. */
    public NonNullList<ItemStack> getDroppableInventory() {
        NonNullList<ItemStack> drops = NonNullList.create();
        for (int slot = 0; slot < items.size(); slot++) {
            if (slot != 6) drops.add(items.get(slot));
        }
        return drops;
    }

    /** Gives the player the recipes the pot cooked; the cooking is Farmer's Delight's, so none are kept here. */
    public void awardUsedRecipes(Player player, List<ItemStack> items) {
    }
}
