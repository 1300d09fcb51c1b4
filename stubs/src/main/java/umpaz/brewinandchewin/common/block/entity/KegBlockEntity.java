// Stand-in for Brewin' and Chewin's KegBlockEntity: only what this project calls.
package umpaz.brewinandchewin.common.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.RecipeCraftingHolder;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

import umpaz.brewinandchewin.common.container.AbstractedFluidTank;
import umpaz.brewinandchewin.common.container.AbstractedItemHandler;
import umpaz.brewinandchewin.common.crafting.FluidIngredientWithAmount;
import umpaz.brewinandchewin.common.crafting.KegFermentingRecipe;
import umpaz.brewinandchewin.common.crafting.KegPouringRecipe;
import umpaz.brewinandchewin.common.registry.BnCRecipeTypes;
import umpaz.brewinandchewin.common.utility.AbstractedFluidStack;
import umpaz.brewinandchewin.common.utility.FluidUnit;

/** A keg: four ingredient slots, a container slot and an output slot, a tank and a temperature, saved and sent to the clients. */
public class KegBlockEntity extends BlockEntity implements RecipeCraftingHolder {
    private static final int INGREDIENTS = 4;
    private static final int SLOTS = 6;
    private static final int OUTPUT = 5;

    /** The keg's slots; a change through them is sent to the clients. */
    private final AbstractedItemHandler inventory = new AbstractedItemHandler(SLOTS) {
        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            super.setStackInSlot(slot, stack);
            inventoryChanged();
        }
    };
    private final AbstractedFluidTank fluidTank = new AbstractedFluidTank(
            FluidUnit.convert(1000, FluidUnit.MILLIBUCKET, FluidUnit.getLoaderUnit()),
            new AbstractedFluidStack(Fluids.EMPTY, 0));
    /** The fermenting progress and the time it takes. */
    protected final ContainerData kegData = new SimpleContainerData(2);
    private int temperature;

    /** The keg's registered type, which its renderer is registered under. */
    private static final BlockEntityType<KegBlockEntity> TYPE = new BlockEntityType<>();

    public KegBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public int getTemperature() {
        return temperature;
    }

    /** Its warmth from the blocks within two of it, 1 to 5: 3 alone, each ice block one down, each magma block or campfire one up. */
    public void updateTemperature() {
        int warmth = 3;
        for (BlockPos near : BlockPos.betweenClosed(getBlockPos().offset(-2, -2, -2), getBlockPos().offset(2, 2, 2))) {
            BlockState state = getLevel().getBlockState(near);
            if (state.is(Blocks.ICE)) warmth--;
            else if (state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CAMPFIRE)) warmth++;
        }
        warmth = Math.max(1, Math.min(5, warmth));
        if (warmth != temperature) {
            temperature = warmth;
            inventoryChanged();
        }
    }

    /** The first fermenting recipe its ingredient slots match, whatever the temperature. */
    public Optional<RecipeHolder<KegFermentingRecipe>> getRecipeWithoutTemperature() {
        return matching().findFirst();
    }

    /** The fermenting recipes its ingredient slots match. */
    private Stream<RecipeHolder<KegFermentingRecipe>> matching() {
        if (level == null) return Stream.empty();
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < INGREDIENTS; slot++) items.add(inventory.getStackInSlot(slot));
        CraftingInput input = CraftingInput.of(INGREDIENTS, 1, items);
        return level.getRecipeManager().getAllRecipesFor(BnCRecipeTypes.FERMENTING).stream()
                .filter(holder -> holder.value().matches(input, level));
    }

    /**
     * Fills the stack's containers from the tank, or pours the stack's drinks back into it where its
     * recipe can fill, up to the multiplier; what comes back is the drinks or the emptied containers.
     * A creative player keeps what they poured and gets no container back.
     */
    public List<ItemStack> extractInWorld(ItemStack stack, int multiplier, boolean creative) {
        Optional<KegPouringRecipe> recipe = getPouringRecipe(stack);
        if (recipe.isPresent() && recipe.get().canFill() && ItemStack.isSameItem(stack, recipe.get().getOutput())) {
            return fillInWorld(stack, recipe.get(), multiplier, creative);
        }
        if (recipe.isEmpty() || fluidTank.isEmpty() || !ItemStack.isSameItem(stack, recipe.get().getContainer())
                || fluidTank.getAbstractedFluid().fluid() != recipe.get().getRawFluid().fluid()) {
            return List.of();
        }
        AbstractedFluidStack held = fluidTank.getAbstractedFluid();
        int times = (int) Math.min(Math.min(multiplier, stack.getCount()), held.amount() / recipe.get().getLoaderAmount());
        if (times <= 0) return List.of();
        fluidTank.setAbstractedFluid(new AbstractedFluidStack(held.fluid(), held.amount() - times * recipe.get().getLoaderAmount()));
        if (!creative) stack.shrink(times);
        inventoryChanged();
        return List.of(recipe.get().getOutput().copyWithCount(recipe.get().getOutput().getCount() * times));
    }

    /** Pours the stack's drinks into the tank while they fit: an empty tank or one of the same fluid. */
    private List<ItemStack> fillInWorld(ItemStack stack, KegPouringRecipe recipe, int multiplier, boolean creative) {
        AbstractedFluidStack held = fluidTank.getAbstractedFluid();
        if (!fluidTank.isEmpty() && held.fluid() != recipe.getRawFluid().fluid()) return List.of();
        long amount = fluidTank.isEmpty() ? 0 : held.amount();
        int times = (int) Math.min(Math.min(multiplier, stack.getCount()),
                (fluidTank.getFluidCapacity() - amount) / recipe.getLoaderAmount());
        if (times <= 0) return List.of();
        fluidTank.setAbstractedFluid(new AbstractedFluidStack(recipe.getRawFluid().fluid(), amount + times * recipe.getLoaderAmount()));
        inventoryChanged();
        if (creative) return List.of();
        stack.shrink(times);
        return List.of(recipe.getContainer().copyWithCount(times));
    }

    public NonNullList<ItemStack> getDroppableInventory() {
        NonNullList<ItemStack> drops = NonNullList.create();
        for (int slot = 0; slot < SLOTS; slot++) drops.add(inventory.getStackInSlot(slot));
        return drops;
    }

    /** The pouring recipe that fills this stack with the tank's fluid, or pours the stack back. */
    public Optional<KegPouringRecipe> getPouringRecipe(ItemStack stack) {
        if (level == null) return Optional.empty();
        SingleRecipeInput input = new SingleRecipeInput(stack);
        return level.getRecipeManager().getAllRecipesFor(BnCRecipeTypes.KEG_POURING).stream()
                .map(RecipeHolder::value).filter(recipe -> recipe.matches(input, level))
                .filter(recipe -> ItemStack.isSameItem(stack, recipe.getOutput())
                        || !fluidTank.isEmpty() && fluidTank.getAbstractedFluid().fluid() == recipe.getRawFluid().fluid())
                .findFirst();
    }

    /**
     * Ferments the first recipe its ingredients and base fluid match (the temperature is not read): the
     * keg's data counts the ticks up to the recipe's time; then one of each ingredient is used, the base
     * fluid drained and the result made, a fluid in the tank or an item in the output slot.
     */
    public static void fermentingTick(Level level, BlockPos pos, BlockState state, KegBlockEntity keg) {
        Optional<KegFermentingRecipe> recipe = keg.matching().map(RecipeHolder::value)
                .filter(keg::hasBase).filter(keg::hasRoomFor).findFirst();
        if (recipe.isEmpty()) {
            keg.kegData.set(0, 0);
            keg.kegData.set(1, 0);
            return;
        }
        keg.kegData.set(1, recipe.get().getFermentTime());
        keg.kegData.set(0, keg.kegData.get(0) + 1);
        if (keg.kegData.get(0) >= recipe.get().getFermentTime()) {
            keg.kegData.set(0, 0);
            keg.ferment(recipe.get());
        }
        keg.setChanged();
    }

    /** Whether the tank holds the recipe's base fluid, enough of it; a recipe without one wants an empty tank. */
    private boolean hasBase(KegFermentingRecipe recipe) {
        if (recipe.getFluidIngredient().isEmpty()) return fluidTank.isEmpty();
        FluidIngredientWithAmount base = recipe.getFluidIngredient().get();
        return !fluidTank.isEmpty() && fluidTank.getAbstractedFluid().amount() >= base.loaderAmount()
                && base.ingredient().displayStacks().stream().anyMatch(fluid -> fluid.fluid() == fluidTank.getAbstractedFluid().fluid());
    }

    /** Whether the result fits: a fluid where the base is drained, an item in the output slot. */
    private boolean hasRoomFor(KegFermentingRecipe recipe) {
        ItemStack output = inventory.getStackInSlot(OUTPUT);
        return recipe.getResult().map(fluid -> true, item -> output.isEmpty()
                || ItemStack.isSameItemSameComponents(output, item) && output.getCount() + item.getCount() <= output.getMaxStackSize());
    }

    private void ferment(KegFermentingRecipe recipe) {
        for (int slot = 0; slot < INGREDIENTS; slot++) {
            ItemStack there = inventory.getStackInSlot(slot);
            if (!there.isEmpty()) inventory.setStackInSlot(slot, there.copyWithCount(there.getCount() - 1));
        }
        long left = (fluidTank.isEmpty() ? 0 : fluidTank.getAbstractedFluid().amount())
                - recipe.getFluidIngredient().map(FluidIngredientWithAmount::loaderAmount).orElse(0L);
        AbstractedFluidStack rest = left > 0 ? new AbstractedFluidStack(fluidTank.getAbstractedFluid().fluid(), left)
                : new AbstractedFluidStack(Fluids.EMPTY, 0);
        // A fluid result takes the tank's place; an item result leaves the rest of the base in it.
        fluidTank.setAbstractedFluid(recipe.getResult().left().orElse(rest));
        recipe.getResult().right().ifPresent(item -> {
            ItemStack output = inventory.getStackInSlot(OUTPUT);
            inventory.setStackInSlot(OUTPUT, output.isEmpty() ? item.copy() : output.copyWithCount(output.getCount() + item.getCount()));
        });
        inventoryChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Inventory", ContainerHelper.saveAllItems(new CompoundTag(), getDroppableInventory(), registries));
        CompoundTag tank = new CompoundTag();
        if (!fluidTank.isEmpty()) {
            tank.putString("Fluid", BuiltInRegistries.FLUID.getKey(fluidTank.getAbstractedFluid().fluid()).toString());
            tank.putInt("Amount", (int) fluidTank.getAbstractedFluid().amount());
        }
        tag.put("FluidTank", tank);
        tag.putInt("Temperature", temperature);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag.getCompound("Inventory"), items, registries);
        for (int slot = 0; slot < SLOTS; slot++) inventory.setStackInSlot(slot, items.get(slot));
        CompoundTag tank = tag.getCompound("FluidTank");
        fluidTank.setAbstractedFluid(tank.contains("Fluid")
                ? new AbstractedFluidStack(BuiltInRegistries.FLUID.get(ResourceLocation.parse(tank.getString("Fluid"))), tank.getInt("Amount"))
                : new AbstractedFluidStack(Fluids.EMPTY, 0));
        temperature = tag.getInt("Temperature");
    }

    /** What the keg holds, as the clients are sent it. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Marks the keg changed and has its level send the clients its block update, carrying what it holds. */
    private void inventoryChanged() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
}
