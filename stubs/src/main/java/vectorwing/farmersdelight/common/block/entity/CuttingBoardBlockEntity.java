// Stand-in for Farmer's Delight's CuttingBoardBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;
import vectorwing.farmersdelight.common.registry.ModRecipeTypes;
import vectorwing.farmersdelight.common.utility.ItemUtils;
import vectorwing.farmersdelight.refabricated.inventory.ItemStackHandler;

/** The board holds one stack. */
public class CuttingBoardBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> stored = NonNullList.withSize(1, ItemStack.EMPTY);
    /** Whether what the board holds is a tool laid on it to be carved into the board. */
    private boolean isItemCarvingBoard;

    public CuttingBoardBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public ItemStack getStoredItem() {
        return stored.get(0);
    }

    public void setStoredItem(ItemStack stack) {
        stored.set(0, stack);
        setChanged();
    }

    /** The one slot, over the same stack. */
    public ItemStackHandler getInventory() {
        return new ItemStackHandler(stored);
    }

    public boolean isItemCarvingBoard() {
        return isItemCarvingBoard;
    }

    /** The most the board holds of one item: a full stack of it. */
    public int getMaxStackSize() {
        return getStoredItem().isEmpty() ? 64 : getStoredItem().getMaxStackSize();
    }

    /** Lays one of the tool on an empty board to be carved; false when the board holds something. */
    public boolean carveToolOnBoard(ItemStack tool) {
        if (!getStoredItem().isEmpty()) return false;
        setStoredItem(tool.split(1));
        isItemCarvingBoard = true;
        return true;
    }

    /**
     * Cuts one of what the board holds with the tool, by the first cutting recipe that takes both:
     * its results drop above the board and the tool wears by one. False when no recipe fits.
     */
    public boolean processStoredItemUsingTool(ItemStack tool, Player player) {
        if (level == null || isItemCarvingBoard || getStoredItem().isEmpty()) return false;
        SingleRecipeInput input = new SingleRecipeInput(getStoredItem());
        var recipe = level.getRecipeManager().getAllRecipesFor(ModRecipeTypes.CUTTING.get()).stream()
                .map(RecipeHolder::value)
                .filter(cutting -> cutting.matches(input, level) && cutting.getTool().test(tool))
                .findFirst();
        if (recipe.isEmpty()) return false;
        BlockPos pos = getBlockPos();
        for (ItemStack result : recipe.get().getResults()) {
            ItemUtils.spawnItemEntity(level, result.copy(), pos.getX() + 0.5, pos.getY() + 0.2, pos.getZ() + 0.5, 0, 0, 0);
        }
        if (level instanceof ServerLevel server && player instanceof ServerPlayer cook) {
            tool.hurtAndBreak(1, server, cook, item -> {});
        }
        getStoredItem().shrink(1);
        setChanged();
        return true;
    }

    /** The board saves what it holds and whether it is a tool carved in. */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!getStoredItem().isEmpty()) tag.put("stored", getStoredItem().save(registries));
        tag.putBoolean("carving", isItemCarvingBoard);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        stored.set(0, tag.contains("stored") ? ItemStack.parseOptional(registries, tag.getCompound("stored")) : ItemStack.EMPTY);
        isItemCarvingBoard = tag.getBoolean("carving");
    }
}
