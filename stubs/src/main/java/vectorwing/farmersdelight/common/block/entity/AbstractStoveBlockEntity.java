// Stand-in for Farmer's Delight's AbstractStoveBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.block.AbstractStoveBlock;
import vectorwing.farmersdelight.common.utility.ItemUtils;
import vectorwing.farmersdelight.refabricated.inventory.ItemStackHandler;

/** A stove top with its grilling slots. */
public abstract class AbstractStoveBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items;
    /** Each place's cooking time and how far it has cooked, in ticks. */
    private final int[] cookingTime;
    private final int[] cookingProgress;

    protected AbstractStoveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
            RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(pos, state);
        items = NonNullList.withSize(getInventorySlotCount(), ItemStack.EMPTY);
        cookingTime = new int[getInventorySlotCount()];
        cookingProgress = new int[getInventorySlotCount()];
    }

    /** How many grilling places the stove has. */
    protected int getInventorySlotCount() {
        return 6;
    }

    public NonNullList<ItemStack> items() {
        return items;
    }

    public Stream<ItemStack> streamItems() {
        return items.stream();
    }

    /** The grilling slots, over the same stacks; a change through them is sent to the clients. */
    public ItemStackHandler getItems() {
        return new ItemStackHandler(items) {
            @Override
            protected void onContentsChanged(int slot) {
                inventoryChanged();
            }
        };
    }

    /** The first empty grilling slot, or -1 when all are full. */
    public int getNextEmptySlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) return i;
        }
        return -1;
    }

    /** The campfire recipe that cooks this stack, from the level's recipes. */
    public Optional<RecipeHolder<CampfireCookingRecipe>> getCookingRecipe(ItemStack stack) {
        return level.getRecipeManager().getRecipeFor(RecipeType.CAMPFIRE_COOKING, new SingleRecipeInput(stack), level);
    }

    /** Lays one of the stack on the first empty place; false when every place is taken. */
    public boolean placeFood(Entity entity, ItemStack stack, RecipeHolder<? extends AbstractCookingRecipe> recipe) {
        int i = getNextEmptySlot();
        if (i < 0) return false;
        items.set(i, stack.split(1));
        cookingTime[i] = recipe.value().getCookingTime();
        cookingProgress[i] = 0;
        inventoryChanged();
        return true;
    }

    /** The stove's server tick: a lit stove with nothing standing on it cooks the food on its places. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractStoveBlockEntity stove) {
        if (state.getValue(AbstractStoveBlock.LIT) && !AbstractStoveBlock.isStoveTopCovered(level, pos, state)) {
            stove.cookAndOutputItems();
        }
    }

    /** Each place cooks a tick; food done at its cooking time comes off the stove cooked (as it is without a recipe), above it. */
    private void cookAndOutputItems() {
        for (int i = 0; i < items.size(); i++) {
            ItemStack food = items.get(i);
            if (food.isEmpty() || ++cookingProgress[i] < cookingTime[i]) continue;
            Optional<RecipeHolder<CampfireCookingRecipe>> recipe = getCookingRecipe(food);
            ItemStack cooked = recipe.isEmpty() ? food
                    : recipe.get().value().assemble(new SingleRecipeInput(food), level.registryAccess());
            ItemUtils.spawnItemEntity(level, cooked, worldPosition.getX() + 0.5, worldPosition.getY() + 1.0,
                    worldPosition.getZ() + 0.5, 0, 0.1, 0);
            items.set(i, ItemStack.EMPTY);
            cookingProgress[i] = 0;
            inventoryChanged();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Inventory", getItems().serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        getItems().deserializeNBT(registries, tag.getCompound("Inventory"));
    }

    /** What the stove holds, as the clients are sent it. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Marks the stove changed and has its level send the clients its block update, carrying what it holds. */
    private void inventoryChanged() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
}
