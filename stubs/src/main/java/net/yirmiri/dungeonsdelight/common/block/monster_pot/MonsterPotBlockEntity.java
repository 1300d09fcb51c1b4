// Stand-in for Dungeons Delight's MonsterPotBlockEntity: only what this project calls.
package net.yirmiri.dungeonsdelight.common.block.monster_pot;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.RecipeWrapper;

import vectorwing.farmersdelight.common.block.entity.HeatableBlockEntity;

/** A pot cooking its own monster recipes: six ingredient slots, the meal, its container and the output. */
public class MonsterPotBlockEntity extends BlockEntity implements HeatableBlockEntity {
    private static final int INPUTS = 6;
    private static final int MEAL = 6;

    /** The pot's slots; a change through them is sent to the clients. */
    private final ItemStackHandler inventory = new ItemStackHandler(9) {
        @Override
        protected void onContentsChanged(int slot) {
            inventoryChanged();
        }
    };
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

    public MonsterPotBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** The pot's server tick: while heated, the monster recipe its ingredients make cooks a step. */
    public static void cookingTick(Level level, BlockPos pos, BlockState state, MonsterPotBlockEntity pot) {
        RecipeWrapper input = pot.input();
        Optional<RecipeHolder<MonsterPotRecipe>> recipe = pot.isHeated(level, pos)
                ? level.getRecipeManager().getRecipeFor(MonsterPotRecipe.MONSTER_COOKING, input, level) : Optional.empty();
        if (recipe.isPresent() && pot.canCook(recipe.get().value().assemble(input, level.registryAccess()))) {
            if (pot.processCooking(recipe.get(), pot)) pot.inventoryChanged();
        } else {
            pot.cookTime = 0;
        }
    }

    /** The client's tick: bubbles rise over a heated pot that holds something to cook. */
    public static void animationTick(Level level, BlockPos pos, BlockState state, MonsterPotBlockEntity pot) {
        boolean food = false;
        for (int slot = 0; slot < INPUTS; slot++) food |= !pot.inventory.getStackInSlot(slot).isEmpty();
        if (food && pot.isHeated()) level.addParticle(ParticleTypes.BUBBLE_POP, pos.getX() + 0.5, pos.getY() + 0.7, pos.getZ() + 0.5, 0, 0, 0);
    }

    /** The ingredient slots as a recipe reads them: the first six. */
    private RecipeWrapper input() {
        return new RecipeWrapper(inventory);
    }

    private boolean canCook(ItemStack result) {
        ItemStack meal = getMeal();
        return meal.isEmpty() || ItemStack.isSameItemSameComponents(meal, result)
                && meal.getCount() + result.getCount() <= meal.getMaxStackSize();
    }

    /** One step of the recipe; at its cook time the meal is made from one of each ingredient. */
    private boolean processCooking(RecipeHolder<MonsterPotRecipe> recipe, MonsterPotBlockEntity pot) {
        cookTimeTotal = recipe.value().getCookTime();
        if (++cookTime < cookTimeTotal) return false;
        cookTime = 0;
        ItemStack made = recipe.value().assemble(input(), level.registryAccess());
        if (getMeal().isEmpty()) inventory.setStackInSlot(MEAL, made);
        else getMeal().grow(made.getCount());
        container = recipe.value().getOutputContainer().copy();
        for (int slot = 0; slot < INPUTS; slot++) {
            ItemStack ingredient = inventory.getStackInSlot(slot);
            if (ingredient.isEmpty()) continue;
            ItemStack remainder = ingredient.getCraftingRemainingItem();
            ingredient.shrink(1);
            if (!remainder.isEmpty()) ejectIngredientRemainder(remainder);
        }
        return true;
    }

    /** Drops what an ingredient leaves behind at the pot. */
    protected void ejectIngredientRemainder(ItemStack remainder) {
        Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, remainder);
    }

    public ItemStack getMeal() {
        return inventory.getStackInSlot(MEAL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Inventory", inventory.serializeNBT(registries));
        if (!container.isEmpty()) tag.put("Container", container.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        inventory.deserializeNBT(registries, tag.getCompound("Inventory"));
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

    /** Whether the pot is heated where it stands. */
    public boolean isHeated() {
        return level != null && isHeated(level, worldPosition);
    }

    /** A spawner below heats the monster pot, as a lit campfire or stove does. */
    @Override
    public boolean isHeated(Level level, BlockPos pos) {
        return level.getBlockState(pos.below()).is(Blocks.SPAWNER) || HeatableBlockEntity.super.isHeated(level, pos);
    }

    /** What the pot drops when broken: its ingredients. */
    public NonNullList<ItemStack> getDroppableInventory() {
        NonNullList<ItemStack> drops = NonNullList.create();
        for (int slot = 0; slot < INPUTS; slot++) drops.add(inventory.getStackInSlot(slot));
        return drops;
    }

    /** Gives the player the recipes the pot cooked; the pot keeps no record of them here, so there is nothing to give. */
    public void awardUsedRecipes(Player player, NonNullList<ItemStack> items) {
    }
}
