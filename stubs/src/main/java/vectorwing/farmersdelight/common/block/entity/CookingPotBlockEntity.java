// Stand-in for Farmer's Delight's CookingPotBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.refabricated.inventory.ItemStackHandler;

/** The pot's nine slots: six inputs, the meal shown, the container and the output. */
public class CookingPotBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
    private ItemStack container = ItemStack.EMPTY;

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

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!container.isEmpty()) tag.put("Container", container.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        container = ItemStack.parseOptional(registries, tag.getCompound("Container"));
    }
}
