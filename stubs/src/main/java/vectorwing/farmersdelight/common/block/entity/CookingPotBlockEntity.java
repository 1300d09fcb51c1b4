// Stand-in for Farmer's Delight's CookingPotBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.RecipeWrapper;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.common.registry.ModRecipeTypes;
import vectorwing.farmersdelight.refabricated.inventory.ItemStackHandler;

/** The pot's nine slots: six inputs, the meal shown, the container and the output. */
public class CookingPotBlockEntity extends BlockEntity implements HeatableBlockEntity {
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

    /** The pot's registered type, which its renderer is registered under. */
    private static final BlockEntityType<CookingPotBlockEntity> TYPE = new BlockEntityType<>();

    public CookingPotBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public NonNullList<ItemStack> items() {
        return items;
    }

    /** The pot's slots, over the same stacks; a change through them is sent to the clients. */
    public ItemStackHandler getInventory() {
        return new ItemStackHandler(items) {
            @Override
            protected void onContentsChanged(int slot) {
                inventoryChanged();
            }
        };
    }

    /** The six input slots, over the same stacks; a change through them is sent to the clients. */
    public IItemHandler inputs() {
        return new net.neoforged.neoforge.items.ItemStackHandler(items) {
            @Override
            public int getSlots() {
                return CookingPotRecipe.INPUT_SLOTS;
            }

            @Override
            protected void onContentsChanged(int slot) {
                inventoryChanged();
            }
        };
    }

    /** The meal waiting in the pot (slot 6). */
    public ItemStack getMeal() {
        return items.get(6);
    }

    /**
     * The pot's server tick: while it is heated, the recipe its ingredients make cooks one step, as
     * long as the meal slot can take what it makes; otherwise the cooking starts over. A meal
     * without a container then goes on to the output.
     */
    public static void cookingTick(Level level, BlockPos pos, BlockState state, CookingPotBlockEntity pot) {
        RecipeWrapper input = new RecipeWrapper(pot.getInventory());
        Optional<RecipeHolder<CookingPotRecipe>> recipe = pot.isHeated(level, pos)
                ? level.getRecipeManager().getRecipeFor(ModRecipeTypes.COOKING.get(), input, level) : Optional.empty();
        if (recipe.isPresent() && pot.canCook(recipe.get().value().assemble(input, level.registryAccess()))) {
            if (pot.processCooking(recipe.get(), pot)) pot.inventoryChanged();
        } else {
            pot.cookTime = 0;
        }
        if (pot.container.isEmpty()) pot.moveMealToOutput();
    }

    /** A meal served in no container comes out into the output slot as itself, as far as the slot takes it. */
    private void moveMealToOutput() {
        items.set(6, new net.neoforged.neoforge.items.ItemStackHandler(items).insertItem(8, getMeal(), false));
    }

    /** The client's tick: bubbles rise over a heated pot that holds something to cook. */
    public static void animationTick(Level level, BlockPos pos, BlockState state, CookingPotBlockEntity pot) {
        if (pot.isHeated() && pot.items.subList(0, CookingPotRecipe.INPUT_SLOTS).stream().anyMatch(stack -> !stack.isEmpty())) {
            level.addParticle(ParticleTypes.BUBBLE_POP, pos.getX() + 0.5, pos.getY() + 0.7, pos.getZ() + 0.5, 0, 0, 0);
        }
    }

    /** Whether the meal slot takes one more of the result. */
    private boolean canCook(ItemStack result) {
        ItemStack meal = getMeal();
        return meal.isEmpty() || ItemStack.isSameItemSameComponents(meal, result)
                && meal.getCount() + result.getCount() <= meal.getMaxStackSize();
    }

    /**
     * One step of the recipe; at its cook time the meal is made from one of each ingredient, to be
     * served in the recipe's container, and what an ingredient leaves behind is thrown out.
     */
    private boolean processCooking(RecipeHolder<CookingPotRecipe> recipe, CookingPotBlockEntity pot) {
        cookTimeTotal = recipe.value().getCookTime();
        if (++cookTime < cookTimeTotal) return false;
        cookTime = 0;
        ItemStack made = recipe.value().assemble(new RecipeWrapper(getInventory()), level.registryAccess());
        if (getMeal().isEmpty()) items.set(6, made);
        else getMeal().grow(made.getCount());
        container = recipe.value().getOutputContainer().copy();
        for (int slot = 0; slot < CookingPotRecipe.INPUT_SLOTS; slot++) {
            ItemStack input = items.get(slot);
            if (input.isEmpty()) continue;
            ItemStack remainder = input.getCraftingRemainingItem();
            input.shrink(1);
            if (!remainder.isEmpty()) ejectIngredientRemainder(remainder);
        }
        return true;
    }

    /** Drops what an ingredient leaves behind at the pot. */
    protected void ejectIngredientRemainder(ItemStack remainder) {
        if (level != null) Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, remainder);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Inventory", getInventory().serializeNBT(registries));
        if (!container.isEmpty()) tag.put("Container", container.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        getInventory().deserializeNBT(registries, tag.getCompound("Inventory"));
        container = ItemStack.parseOptional(registries, tag.getCompound("Container"));
    }

    /** What the pot holds, as the clients are sent it. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Marks the pot changed and has its level send the clients its block update, carrying what it holds. */
    private void inventoryChanged() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /** Whether the stack is the container the meal is served in. */
    public boolean isContainerValid(ItemStack stack) {
        return !stack.isEmpty() && ItemStack.isSameItem(container, stack);
    }

    /** Serves one of the meal into one of the held containers; empty when they don't go together. */
    public ItemStack useHeldItemOnMeal(ItemStack held) {
        if (!isContainerValid(held) || getMeal().isEmpty()) return ItemStack.EMPTY;
        held.shrink(1);
        inventoryChanged();
        return getMeal().split(1);
    }

    /** Whether the block below heats the pot: a lit campfire or a lit stove. */
    public boolean isHeated() {
        return level != null && isHeated(level, worldPosition);
    }

    /** What the pot drops when broken: every slot but the meal shown. */
    public NonNullList<ItemStack> getDroppableInventory() {
        NonNullList<ItemStack> drops = NonNullList.create();
        for (int slot = 0; slot < items.size(); slot++) {
            if (slot != 6) drops.add(items.get(slot));
        }
        return drops;
    }

    /** Gives the player the recipes the pot cooked; the pot keeps no record of them here, so there is nothing to give. */
    public void awardUsedRecipes(Player player, List<ItemStack> items) {
    }
}
