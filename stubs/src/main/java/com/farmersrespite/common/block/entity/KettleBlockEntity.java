// Stand-in for Farmer's Respite's KettleBlockEntity: only what this project calls.
package com.farmersrespite.common.block.entity;

import com.farmersrespite.common.crafting.KettleRecipe;
import com.farmersrespite.core.registry.FRRecipeTypes;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * A kettle: two ingredient slots (0, 1), a container slot (2) and an output slot (3), a tank of a bucket
 * and its brewing data (the ticks brewed, the brew's time). Heated by a lit campfire under it, it brews the
 * recipe its ingredients and base fluid match; a drink is served a bottle (250 mb) at a time.
 */
public class KettleBlockEntity extends BlockEntity {
    private static final int INGREDIENTS = 2;
    private static final int BUCKET = 1000;
    private static final int SERVING = 250;

    /** The kettle's slots; a change through them is sent to the clients. */
    private final ItemStackHandler inventory = new ItemStackHandler(4) {
        @Override
        protected void onContentsChanged(int slot) {
            inventoryChanged();
        }
    };
    private final FluidTank fluidTank = new FluidTank(BUCKET);
    protected ContainerData kettleData = new SimpleContainerData(2);
    /** Set when the tank's contents change, so the brew starts over. */
    private boolean checkNewRecipe;

    public KettleBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** The fluid an item pours in: the fluid whose drink or bucket it is; null for any other item. */
    public static Fluid getFluidForItem(Item item) {
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            if (fluid != Fluids.EMPTY && item != Items.AIR && (item == getItemForFluid(fluid) || item == fluid.getBucket())) {
                return fluid;
            }
        }
        return null;
    }

    /** What a fluid's drink is served in. */
    public static Item getEmptyContainerForFluid(Fluid fluid) {
        return Items.GLASS_BOTTLE;
    }

    /** A fluid's drink: the item of the fluid's own name, air when there is none. */
    public static Item getItemForFluid(Fluid fluid) {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid);
        Item drink = id == null ? null : BuiltInRegistries.ITEM.get(id);
        return drink == null ? Items.AIR : drink;
    }

    /** Heated by a lit campfire under it. */
    public boolean isHeated(Level level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        return below.getBlock() instanceof CampfireBlock && below.getValue(BlockStateProperties.LIT);
    }

    public void clearUsedRecipes(Player player) {
    }

    /**
     * Pours a filled container (one item) into the kettle's tank, where it holds no fluid or the same one
     * with room, or serves the tank's drink into an empty container; what the container becomes, or empty
     * when nothing moves. Only with {@code perform} is the tank changed.
     */
    public ItemStack fluidExtract(KettleBlockEntity kettle, ItemStack container, boolean perform) {
        FluidTank tank = kettle.fluidTank;
        Fluid inside = getFluidForItem(container.getItem());
        if (inside != null) {
            boolean bucket = container.is(inside.getBucket());
            int amount = bucket ? BUCKET : SERVING;
            if (!tank.isEmpty() && tank.getFluid().getFluid() != inside || tank.getFluidAmount() + amount > tank.getCapacity()) {
                return ItemStack.EMPTY;
            }
            if (perform) {
                tank.setFluid(new FluidStack(inside, tank.getFluidAmount() + amount));
                kettle.inventoryChanged();
            }
            return new ItemStack(bucket ? Items.BUCKET : getEmptyContainerForFluid(inside));
        }
        Fluid held = tank.getFluid().getFluid();
        Item drink = getItemForFluid(held);
        if (tank.getFluidAmount() < SERVING || drink == Items.AIR || !container.is(getEmptyContainerForFluid(held))) {
            return ItemStack.EMPTY;
        }
        if (perform) {
            tank.setFluid(new FluidStack(held, tank.getFluidAmount() - SERVING));
            kettle.inventoryChanged();
        }
        return new ItemStack(drink);
    }

    /** A heated kettle brews its recipe; without one, or cold, the brew starts over. */
    public static void brewingTick(Level level, BlockPos pos, BlockState state, KettleBlockEntity kettle) {
        if (kettle.checkNewRecipe) {
            kettle.checkNewRecipe = false;
            kettle.kettleData.set(0, 0);
        }
        Optional<KettleRecipe> recipe = kettle.isHeated(level, pos) ? kettle.brewing(level) : Optional.empty();
        if (recipe.isPresent()) {
            kettle.processBrewing(recipe.get());
        } else {
            kettle.kettleData.set(0, 0);
            kettle.kettleData.set(1, 0);
        }
        kettle.setChanged();
    }

    /** A heated kettle holding a fluid bubbles on the client. */
    public static void animationTick(Level level, BlockPos pos, BlockState state, KettleBlockEntity kettle) {
        if (kettle.isHeated(level, pos) && !kettle.fluidTank.isEmpty()) {
            level.addParticle(ParticleTypes.BUBBLE_POP, pos.getX() + 0.5, pos.getY() + 0.7, pos.getZ() + 0.5, 0, 0, 0);
        }
    }

    /** The first brewing recipe its ingredients and its tank's base fluid (enough of it) match. */
    private Optional<KettleRecipe> brewing(Level level) {
        CraftingInput input = CraftingInput.of(INGREDIENTS, 1, List.of(inventory.getStackInSlot(0), inventory.getStackInSlot(1)));
        FluidStack base = fluidTank.getFluid();
        return level.getRecipeManager().getAllRecipesFor(FRRecipeTypes.BREWING.get()).stream().map(RecipeHolder::value)
                .filter(recipe -> recipe.matches(input, level))
                .filter(recipe -> !base.isEmpty() && base.getFluid() == recipe.getInputFluid().getFluid()
                        && base.getAmount() >= recipe.getInputFluid().getAmount())
                .findFirst();
    }

    /** A tick of brewing; at the brew's time one of each ingredient is used and the base becomes the result fluid. */
    private void processBrewing(KettleRecipe recipe) {
        int brewTime = recipe.getBrewTime();
        kettleData.set(1, brewTime);
        kettleData.set(0, kettleData.get(0) + 1);
        if (kettleData.get(0) >= brewTime) {
            kettleData.set(0, 0);
            for (int slot = 0; slot < INGREDIENTS; slot++) {
                ItemStack there = inventory.getStackInSlot(slot);
                if (!there.isEmpty()) inventory.setStackInSlot(slot, there.copyWithCount(there.getCount() - 1));
            }
            fluidTank.setFluid(new FluidStack(recipe.getResultFluid().getFluid(), recipe.getResultFluid().getAmount()));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Inventory", inventory.serializeNBT(registries));
        tag.put("FluidTank", fluidTank.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        inventory.deserializeNBT(registries, tag.getCompound("Inventory"));
        fluidTank.readFromNBT(registries, tag.getCompound("FluidTank"));
    }

    /** What the kettle holds, as the clients are sent it. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Marks the kettle changed and has its level send the clients its block update, carrying what it holds. */
    private void inventoryChanged() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
}
