/*
 * Adapts the kettle block entity to the KitchenKettle interface. It maps station slots onto the
 * kettle's inventory, reports the fluid tank, and moves fluid between held containers and the tank
 * through the kettle's own fluidExtract. Vessel checks decide which held items count, and the
 * serve and pour checks run fluidExtract in simulation before any real transfer. Brew time in
 * processBrewing is rescaled by the configured kettle time, and the brewing recipes are listed
 * from the level's recipe manager.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.farmersrespite.common.block.entity.KettleBlockEntity;
import com.farmersrespite.common.crafting.KettleRecipe;
import com.farmersrespite.core.registry.FRRecipeTypes;
import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.station.KitchenKettle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Makes the Farmer's Respite kettle a kitchen kettle: its slots, its fluid
 * tank, its containers and its brewing recipes.
 */
@Pseudo
@Mixin(value = KettleBlockEntity.class, remap = false)
abstract class KettleMixin implements KitchenKettle {
    @Shadow @Final private ItemStackHandler inventory;
    @Shadow @Final private FluidTank fluidTank;
    @Shadow protected ContainerData kettleData;
    @Shadow private boolean checkNewRecipe;
    @Shadow public abstract ItemStack fluidExtract(KettleBlockEntity kettle, ItemStack container, boolean perform);

    // Brew time scaled by the configured kettle time.
    @Redirect(method = "processBrewing", at = @At(value = "INVOKE",
            target = "Lcom/farmersrespite/common/crafting/KettleRecipe;getBrewTime()I"))
    private int handson$brewTime(KettleRecipe recipe) {
        // Every call to getBrewTime inside processBrewing receives the scaled value instead of the
        // recipe's own.
        return HandsOnConfig.scaled(recipe.getBrewTime(), HandsOnConfig.kettleTime());
    }

    /**
     * The cast goes through Object because the mixin class is not statically a subtype of the
     * target.
     */
    @Unique private KettleBlockEntity handson$self() { return (KettleBlockEntity) (Object) this; }

    // Maps a station slot to the kettle's inventory slot; station slot 2 and
    // anything past 4 have no counterpart.
    @Unique
    private static int handson$slot(int stationSlot) {
        // Maps 0 to 0, 1 to 1, 3 to 2 and 4 to 3. Slot 2 and slots 5 and up give -1, and a
        // negative slot is returned as is, so it also counts as missing.
        return stationSlot < 2 ? stationSlot : stationSlot == 3 ? 2 : stationSlot == 4 ? 3 : -1;
    }

    @Override
    public ItemStack handson$getItem(int stationSlot) {
        int own = handson$slot(stationSlot);
        // A station slot with no kettle counterpart always reads as empty.
        return own < 0 ? ItemStack.EMPTY : inventory.getStackInSlot(own);
    }

    @Override
    public void handson$setItem(int stationSlot, ItemStack stack) {
        int own = handson$slot(stationSlot);
        // A write to a station slot with no kettle counterpart is dropped.
        if (own >= 0) inventory.setStackInSlot(own, stack);
    }

    /**
     * An empty tank reports Fluids.EMPTY rather than the fluid of its empty stack.
     */
    @Override
    public Fluid handson$fluid() { return fluidTank.isEmpty() ? Fluids.EMPTY : fluidTank.getFluid().getFluid(); }

    @Override
    public int handson$amount() { return fluidTank.getFluidAmount(); }

    @Override
    public int handson$capacity() { return fluidTank.getCapacity(); }

    @Override
    public ContainerData handson$data() { return kettleData; }

    /**
     * With no level the kettle counts as unheated, and isHeated is never called.
     */
    @Override
    public boolean handson$isHeated() { return handson$self().getLevel() != null && handson$self().isHeated(handson$self().getLevel(), handson$self().getBlockPos()); }

    // Runs one of the held containers through the kettle's tank and hands
    // back what comes out of it.
    @Override
    public ItemStack handson$useOne(ItemStack held) {
        if (held.isEmpty()) return ItemStack.EMPTY;
        // Only a single-item copy is offered, and the transfer is performed for real.
        ItemStack back = fluidExtract(handson$self(), held.copyWithCount(1), true);
        // An empty result means nothing moved, and the held stack is left whole.
        if (back.isEmpty()) return ItemStack.EMPTY;
        held.shrink(1);
        // The tank's contents have changed, so the kettle's checkNewRecipe flag is set.
        checkNewRecipe = true;
        return back;
    }

    @Override
    public boolean handson$canServe(ItemStack held) {
        // Serving needs fluid in the tank and an empty vessel, and a simulated extract on one item
        // must produce something. Nothing is moved.
        return !held.isEmpty() && !fluidTank.isEmpty() && handson$isEmptyVessel(held)
                && !fluidExtract(handson$self(), held.copyWithCount(1), false).isEmpty();
    }

    @Override
    public boolean handson$canPour(ItemStack held) {
        // Pouring is the reverse case: a filled vessel that a simulated extract on one item
        // accepts, whatever the tank holds.
        return !held.isEmpty() && !handson$isEmptyVessel(held)
                && !fluidExtract(handson$self(), held.copyWithCount(1), false).isEmpty();
    }

    // Bottles, potions, fluid containers and the kettle's own drinks count as
    // vessels.
    @Override
    public boolean handson$isVessel(ItemStack held) {
        // The checks run from cheapest to broadest, and the first match wins.
        if (held.isEmpty()) return false;
        if (held.is(Items.GLASS_BOTTLE) || held.is(Items.POTION)) return true;
        if (handson$handlerOf(held) != null) return true;
        Fluid inside = KettleBlockEntity.getFluidForItem(held.getItem());
        if (inside != null && inside != Fluids.EMPTY) return true;
        // Otherwise only the empty container for the fluid now in the tank.
        return !fluidTank.isEmpty() && held.is(KettleBlockEntity.getEmptyContainerForFluid(fluidTank.getFluid().getFluid()));
    }

    @Unique
    private boolean handson$isEmptyVessel(ItemStack held) {
        if (held.is(Items.GLASS_BOTTLE)) return true;
        IFluidHandlerItem handler = handson$handlerOf(held);
        // A handler with no tanks, or with an empty first tank, counts as an empty vessel.
        if (handler != null) return handler.getTanks() == 0 || handler.getFluidInTank(0).isEmpty();
        // A potion is never empty, even though the kettle maps no fluid to it.
        Fluid inside = KettleBlockEntity.getFluidForItem(held.getItem());
        return !held.is(Items.POTION) && (inside == null || inside == Fluids.EMPTY);
    }

    // The kettle's drink for the fluid, else the fluid's bucket.
    @Override
    public ItemStack handson$drinkOf(Fluid fluid) {
        if (fluid == Fluids.EMPTY) return ItemStack.EMPTY;
        Item drink = KettleBlockEntity.getItemForFluid(fluid);
        if (drink != null && drink != Items.AIR) return new ItemStack(drink);
        // A fluid with neither a kettle drink nor a bucket yields an empty stack.
        return fluid.getBucket() == Items.AIR ? ItemStack.EMPTY : new ItemStack(fluid.getBucket());
    }

    // The fluid's client-side tint colour.
    @Override
    public int handson$tint(Fluid fluid) {
        // Fluids.EMPTY has no client extensions to ask, so it maps to 0.
        return fluid == Fluids.EMPTY ? 0 : IClientFluidTypeExtensions.of(fluid).getTintColor();
    }

    // Every brewing recipe that has both a base fluid and a result fluid.
    @Override
    public List<KitchenKettle.Brewing> handson$recipes() {
        List<KitchenKettle.Brewing> found = new ArrayList<>();
        Level level = handson$self().getLevel();
        // With no level there is no recipe manager, so the list stays empty.
        if (level == null) return found;
        for (RecipeHolder<KettleRecipe> holder : level.getRecipeManager()
                .getAllRecipesFor((RecipeType<KettleRecipe>) (RecipeType<?>) FRRecipeTypes.BREWING.get())) {
            KettleRecipe recipe = holder.value();
            FluidStack base = recipe.getInputFluid();
            FluidStack result = recipe.getResultFluid();
            if (base != null && !base.isEmpty() && result != null && !result.isEmpty()) {
                // Takes a snapshot of the ingredients and records the base fluid, its amount, the
                // result fluid and the unscaled brew time.
                found.add(new KitchenKettle.Brewing(holder.id(), List.copyOf(recipe.getIngredients()),
                        base.getFluid(), base.getAmount(), result.getFluid(), recipe.getBrewTime()));
            }
        }
        return found;
    }

    @Override
    public void handson$awardRecipes(Player player) {
        // Hands the player to the kettle's clearUsedRecipes.
        handson$self().clearUsedRecipes(player);
    }

    @Override
    public BlockEntity handson$blockEntity() { return handson$self(); }

    @Unique
    private static IFluidHandlerItem handson$handlerOf(ItemStack held) {
        // Queries the capability on a one-item copy, so the held stack is not touched. A null
        // result means the item has no fluid handler.
        return held.copyWithCount(1).getCapability(Capabilities.FluidHandler.ITEM);
    }
}
