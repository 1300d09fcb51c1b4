// Stand-in for Farmer's Delight's SkilletBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.block.SkilletBlock;
import vectorwing.farmersdelight.common.utility.ItemUtils;
import vectorwing.farmersdelight.refabricated.inventory.ItemStackHandler;

/** A skillet holds one stack, fried while the block below heats it. */
public class SkilletBlockEntity extends BlockEntity implements HeatableBlockEntity {
    private ItemStack stored = ItemStack.EMPTY;
    /** Ticks the piece in the pan has cooked, and the ticks it takes. */
    private int cookingTime;
    private int cookingTimeTotal;
    /** The fire aspect of the skillet the block was placed from; none here. */
    private int fireAspectLevel;

    public SkilletBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public ItemStack getStoredStack() {
        return stored;
    }

    public void setStoredStack(ItemStack stack) {
        stored = stack;
        setChanged();
    }

    /** Takes what fits of the stack into the pan and hands back the rest; a new food starts its cooking time. */
    public ItemStack addItemToCook(ItemStack stack, Player player) {
        if (stored.isEmpty()) {
            cookingTime = 0;
            cookingTimeTotal = recipe(stack).map(holder -> SkilletBlock.getSkilletCookingTime(
                    holder.value().getCookingTime(), fireAspectLevel)).orElse(0);
            setStoredStack(stack.split(stack.getMaxStackSize()));
        } else if (ItemStack.isSameItemSameComponents(stored, stack)) {
            int moved = Math.min(stack.getCount(), stored.getMaxStackSize() - stored.getCount());
            stored.grow(moved);
            stack.shrink(moved);
            setChanged();
        }
        return stack;
    }

    /** Whether a lit campfire or stove below heats the pan. */
    public boolean isHeated() {
        return level != null && isHeated(level, worldPosition);
    }

    /** The one slot, over the stored stack. */
    public ItemStackHandler getInventory() {
        return new ItemStackHandler(1) {
            @Override
            public ItemStack getStackInSlot(int slot) {
                return getStoredStack();
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                setStoredStack(stack);
            }
        };
    }

    /** The skillet's server tick: a heated pan cooks what lies in it. */
    public static void cookingTick(Level level, BlockPos pos, BlockState state, SkilletBlockEntity skillet) {
        if (!skillet.stored.isEmpty() && skillet.isHeated(level, pos)) skillet.cookAndOutputItems(skillet.stored, level);
    }

    /** Cooks the stack a tick; at its cooking time one piece of it comes out cooked, above the pan. */
    private void cookAndOutputItems(ItemStack stack, Level level) {
        Optional<RecipeHolder<CampfireCookingRecipe>> recipe = recipe(stack);
        if (recipe.isEmpty() || ++cookingTime < cookingTimeTotal) return;
        ItemStack cooked = recipe.get().value().assemble(new SingleRecipeInput(stack), level.registryAccess());
        ItemUtils.spawnItemEntity(level, cooked, worldPosition.getX() + 0.5, worldPosition.getY() + 0.3,
                worldPosition.getZ() + 0.5, 0, 0.1, 0);
        stack.shrink(1);
        cookingTime = 0;
        setChanged();
    }

    /** The campfire recipe that cooks the stack. */
    private Optional<RecipeHolder<CampfireCookingRecipe>> recipe(ItemStack stack) {
        return level == null || stack.isEmpty() ? Optional.empty()
                : level.getRecipeManager().getRecipeFor(RecipeType.CAMPFIRE_COOKING, new SingleRecipeInput(stack), level);
    }
}
