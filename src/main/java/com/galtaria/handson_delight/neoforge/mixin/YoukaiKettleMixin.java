/*
 * Adapts the kettle block entity to KitchenKettle. Its items and tank are read through the level's
 * NeoForge capabilities at the block's position, not from fields, so they read empty, zero or a
 * default while there is no level or capability. Heat is the shadowed field; progress and total
 * time come through YoukaiTimedAccess. Fluid handling is passed to YoukaiFluids, and the recipe
 * list is cached per recipe manager instance, like the cuisine board's dishes.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.galtaria.handson_delight.neoforge.YoukaiFluids;
import com.galtaria.handson_delight.station.KitchenKettle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

import vectorwing.farmersdelight.common.block.entity.HeatableBlockEntity;

/**
 * Lets the station work Youkai's Feasts' <b>kettle</b> through {@link KitchenKettle},
 * reading its items and tank through the block's capabilities.
 */
@Pseudo
@Mixin(targets = "dev.xkmc.youkaishomecoming.content.pot.kettle.KettleBlockEntity", remap = false)
@SuppressWarnings("target")
abstract class YoukaiKettleMixin implements KitchenKettle {

    /**
     * Id of the kettle recipe type; only recipes of this type become brewings.
     */
    @Unique
    private static final ResourceLocation HANDSON$BREWING =
        ResourceLocation.tryBuild("youkaisfeasts", "kettle");

    /**
     * Compared against the water amount to measure the boil; data() exposes it and can write it as
     * slot 2.
     */
    @Shadow
    private int heat;

    /**
     * Held only in this field; nothing here writes it to saved data.
     */
    @Unique
    private boolean handson$open;

    /**
     * Compared by identity in recipes(), so a reload triggers a fresh read.
     */
    @Unique
    private RecipeManager handson$readFrom;

    /**
     * The recipe collection handson$brewing was read from; the client's manager stays the same
     * object when the recipes are sent again, and refills with a new collection.
     */
    @Unique
    private java.util.Collection<?> handson$readRecipes;

    /**
     * Empty until recipes() first runs with a level.
     */
    @Unique
    private List<KitchenKettle.Brewing> handson$brewing = List.of();

    @Override
    public boolean handson$isOpen() {
        return handson$open;
    }

    @Override
    public void handson$setOpen(boolean open) {
        this.handson$open = open;
    }

    @Override
    public boolean handson$turnsOnTray() {
        return true;
    }

    @Override
    public boolean handson$boilsFirst() {
        return true;
    }

    @Override
    public boolean handson$isHeated() {
        BlockEntity self = handson$self();
        return self.getLevel() != null && ((HeatableBlockEntity) this).isHeated(self.getLevel(), self.getBlockPos());
    }

    @Override
    public ItemStack handson$useOne(ItemStack held) {
        return YoukaiFluids.useOne(handson$tank(), held);
    }

    @Override
    public boolean handson$canServe(ItemStack held) {
        return YoukaiFluids.canServe(handson$tank(), held);
    }

    @Override
    public boolean handson$canPour(ItemStack held) {
        return YoukaiFluids.canPour(handson$tank(), held);
    }

    /** Checked against the fluids this kettle's recipes brew. */
    @Override
    public boolean handson$isVessel(ItemStack held) {
        return YoukaiFluids.isVessel(held,
            handson$recipes().stream().map(brewing -> brewing.result()).toList());
    }

    @Override
    public ItemStack handson$drinkOf(Fluid fluid) {
        return YoukaiFluids.drinkOf(fluid);
    }

    @Override
    public int handson$tint(Fluid fluid) {
        return fluid == Fluids.EMPTY ? 0 : IClientFluidTypeExtensions.of(fluid).getTintColor();
    }

    // ------------------------------------------------------------------ posture

    @Override
    public int handson$ingredients() {
        return 4;
    }

    @Override
    public boolean handson$lidInBlock() {
        return false;
    }

    @Override
    public int handson$perSlot() {
        return 1;
    }

    // ----------------------------------------------------------------- the boil

    /** How far the water has heated, from 0 to 1; -1 when the kettle holds no water. */
    @Override
    public float handson$boil() {
        FluidStack inside = handson$inside();
        return inside.isEmpty() || !inside.getFluid().is(FluidTags.WATER)
            ? -1.0f : Math.min(1.0f, (float) heat / inside.getAmount());
    }

    @Override
    public int handson$ticksToBoil() {
        FluidStack inside = handson$inside();
        if (inside.isEmpty() || !inside.getFluid().is(FluidTags.WATER)) return 0;
        return Math.max(0, inside.getAmount() - heat);
    }

    // ----------------------------------------------------------- the parts

    @Override
    public ItemStack handson$getItem(int slot) {
        IItemHandlerModifiable items = handson$items();
        return items == null || slot >= items.getSlots() ? ItemStack.EMPTY : items.getStackInSlot(slot);
    }

    @Override
    public void handson$setItem(int slot, ItemStack stack) {
        IItemHandlerModifiable items = handson$items();
        if (items != null && slot < items.getSlots()) items.setStackInSlot(slot, stack);
    }

    @Override
    public Fluid handson$fluid() {
        FluidStack inside = handson$inside();
        return inside.isEmpty() ? Fluids.EMPTY : inside.getFluid();
    }

    @Override
    public int handson$amount() {
        return handson$inside().getAmount();
    }

    /** A bucket when the tank can't be reached. */
    @Override
    public int handson$capacity() {
        IFluidHandler tank = handson$tank();
        return tank == null ? 1000 : tank.getTankCapacity(0);
    }

    /**
     * Recipe progress, total time and heat, in that order.
     */
    @Override
    public ContainerData handson$data() {
        // Values are read live on every get. Any slot past 1 reads heat, so get(2) and get(5)
        // agree.
        YoukaiTimedAccess timed = (YoukaiTimedAccess) this;
        return new ContainerData() {
            @Override
            public int get(int slot) {
                return switch (slot) {
                    case 0 -> timed.handson$recipeProgress();
                    case 1 -> timed.handson$totalTime();
                    default -> heat;
                };
            }

            @Override
            public void set(int slot, int value) {
                // Writes to slot 1, the total time, are ignored.
                if (slot == 0) timed.handson$setRecipeProgress(value);
                else if (slot == 2) heat = value;
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
    }

    // ------------------------------------------------------------ recipes

    /**
     * The kettle's recipes, read again whenever the level's recipe manager changes.
     * Each brews from a bucket of water.
     */
    @Override
    public List<KitchenKettle.Brewing> handson$recipes() {
        // The cache lives on each kettle, not shared between kettles.
        Level level = handson$self().getLevel();
        if (level == null) return List.of();
        RecipeManager manager = level.getRecipeManager();
        var all = manager.getRecipes();
        if (manager == handson$readFrom && all == handson$readRecipes) return handson$brewing;

        List<KitchenKettle.Brewing> recipes = new ArrayList<>();
        // This lookup can be null when no such type exists; the loop then skips everything and the
        // list comes back empty.
        RecipeType<?> type = BuiltInRegistries.RECIPE_TYPE.get(HANDSON$BREWING);
        // All recipes are scanned and then filtered, by type and by whether the recipe class
        // carries the accessor.
        for (RecipeHolder<?> holder : all) {
            if (type == null || holder.value().getType() != type
                || !(holder.value() instanceof YoukaiKettleRecipeAccess brewing)) continue;
            FluidStack result = brewing.handson$result();
            List<Ingredient> input = brewing.handson$input();
            // Recipes with no result fluid or no ingredients are dropped.
            if (result == null || result.isEmpty() || input == null || input.isEmpty()) continue;
            // Every brewing is recorded as 1000 of water in and the result fluid out; the result's
            // amount isn't kept.
            recipes.add(new KitchenKettle.Brewing(
                holder.id(), List.copyOf(input), Fluids.WATER, 1000, result.getFluid(), brewing.handson$time()));
        }
        // Cached even when empty, so an empty list isn't read again until the manager changes.
        handson$readFrom = manager;
        handson$readRecipes = all;
        handson$brewing = List.copyOf(recipes);
        return handson$brewing;
    }

    /** Nothing to award for the kettle. */
    @Override
    public void handson$awardRecipes(Player player) {}

    @Override
    public BlockEntity handson$blockEntity() {
        return handson$self();
    }

    // --------------------------------------------------------------- internals

    @Unique
    private BlockEntity handson$self() {
        return (BlockEntity) (Object) this;
    }

    @Unique
    private IItemHandlerModifiable handson$items() {
        BlockEntity self = handson$self();
        IItemHandler handler = self.getLevel() == null ? null : self.getLevel().getCapability(
            Capabilities.ItemHandler.BLOCK, self.getBlockPos(), self.getBlockState(), self, null);
        return handler instanceof IItemHandlerModifiable modifiable ? modifiable : null;
    }

    @Unique
    private IFluidHandler handson$tank() {
        BlockEntity self = handson$self();
        return self.getLevel() == null ? null : self.getLevel().getCapability(
            Capabilities.FluidHandler.BLOCK, self.getBlockPos(), self.getBlockState(), self, null);
    }

    @Unique
    private FluidStack handson$inside() {
        IFluidHandler tank = handson$tank();
        return tank == null ? FluidStack.EMPTY : tank.getFluidInTank(0);
    }
}
