/*
 * Implements KitchenKeg on the keg block entity by reading its shadowed inventory, fluid tank and
 * container data, and by calling the keg's own recipe, temperature and extraction methods. The
 * tank keeps amounts in the loader's unit. Every amount handed out is converted to millibuckets
 * through handson$millibuckets, while the fit checks in handson$canPour compare loader units with
 * the raw capacity. Recipe lookups go through the level's recipe manager and give empty results
 * while the keg has no level.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.station.KitchenKeg;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.RecipeCraftingHolder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

import umpaz.brewinandchewin.BrewinAndChewin;
import umpaz.brewinandchewin.common.block.entity.KegBlockEntity;
import umpaz.brewinandchewin.common.container.AbstractedFluidTank;
import umpaz.brewinandchewin.common.container.AbstractedItemHandler;
import umpaz.brewinandchewin.common.crafting.FluidIngredientWithAmount;
import umpaz.brewinandchewin.common.crafting.KegFermentingRecipe;
import umpaz.brewinandchewin.common.crafting.KegPouringRecipe;
import umpaz.brewinandchewin.common.registry.BnCRecipeTypes;
import umpaz.brewinandchewin.common.utility.AbstractedFluidStack;
import umpaz.brewinandchewin.common.utility.FluidUnit;

/**
 * Lets a Brewin' and Chewin' Keg act as a kitchen keg: slots, fluid, temperature, pouring and
 * fermenting recipes are all answered by calling into the keg's own code.
 */
@Pseudo
@Mixin(value = KegBlockEntity.class, remap = false)
abstract class KegMixin implements KitchenKeg {

    @Shadow @Final private AbstractedItemHandler inventory;
    @Shadow @Final private AbstractedFluidTank fluidTank;
    @Shadow @Final protected ContainerData kegData;

    /**
     * Built lazily by handson$data and kept, so every caller shares one wrapper.
     */
    @Unique private ContainerData handson$data;

    @Unique
    private KegBlockEntity self() {
        return (KegBlockEntity) (Object) this;
    }

    @Override
    public ItemStack handson$getItem(int slot) {
        return inventory.getStackInSlot(slot);
    }

    @Override
    public void handson$setItem(int slot, ItemStack stack) {
        inventory.setStackInSlot(slot, stack);
    }

    @Override
    public Fluid handson$fluid() {
        // An empty tank reports Fluids.EMPTY rather than asking the tank for its fluid.
        return fluidTank.isEmpty() ? Fluids.EMPTY : fluidTank.getAbstractedFluid().fluid();
    }

    @Override
    public int handson$amount() {
        // Zero for an empty tank; otherwise the stored loader-unit amount converted to
        // millibuckets.
        return fluidTank.isEmpty() ? 0 : handson$millibuckets(fluidTank.getAbstractedFluid().amount());
    }

    @Override
    public int handson$capacity() {
        return handson$millibuckets(fluidTank.getFluidCapacity());
    }

    /**
     * The keg's data with its temperature added, created once and reused.
     */
    @Override
    public ContainerData handson$data() {
        if (handson$data == null) {
            // The supplier calls getTemperature on every read, so the wrapper reports the current
            // temperature even though it is created once.
            handson$data = KitchenKeg.withTemperature(kegData, () -> self().getTemperature());
        }
        return handson$data;
    }

    @Override
    public void handson$feelTemperature() {
        // Only runs once the keg has a level.
        if (handson$level() != null) {
            self().updateTemperature();
        }
    }

    @Override
    public int handson$wantedTemperature() {
        // Looks up the matching recipe while ignoring temperature, so the wanted value is known
        // even when the current temperature does not fit; 0 when nothing matches.
        return self().getRecipeWithoutTemperature().map(recipe -> recipe.value().getTemperature()).orElse(0);
    }

    @Override
    public List<ItemStack> handson$use(ItemStack stack, int multiplier, boolean creative) {
        return self().extractInWorld(stack, multiplier, creative);
    }

    @Override
    public boolean handson$canTap(ItemStack stack) {
        Optional<KegPouringRecipe> recipe = handson$recipeFor(stack);
        // Tapping needs four things: a pouring recipe for the stack, the stack being that recipe's
        // container, a tank holding the recipe's fluid, and at least the recipe's loader amount in
        // the tank.
        return recipe.isPresent() && ItemStack.isSameItem(stack, recipe.get().getContainer())
                && !fluidTank.isEmpty() && fluidTank.getAbstractedFluid().fluid() == recipe.get().getRawFluid().fluid()
                && fluidTank.getAbstractedFluid().amount() >= recipe.get().getLoaderAmount();
    }

    @Override
    public boolean handson$canPour(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        Optional<KegPouringRecipe> pouring = handson$recipeFor(stack);
        if (pouring.isPresent()) {
            KegPouringRecipe recipe = pouring.get();
            // The recipe must be able to fill, and the recipe's own container is refused. The tank
            // must be empty or hold the same fluid, and the amount must fit. In loader units, with
            // 750 held and a capacity of 1000, a 250 recipe fits exactly and a 300 one does not.
            return recipe.canFill() && !ItemStack.isSameItem(stack, recipe.getContainer())
                    && (fluidTank.isEmpty() || fluidTank.getAbstractedFluid().fluid() == recipe.getRawFluid().fluid())
                    && handson$loaderAmount() + recipe.getLoaderAmount() <= fluidTank.getFluidCapacity();
        }
        // Items without a pouring recipe are tried as plain fluid containers, looked up through a
        // one-item copy rather than the caller's stack.
        AbstractedFluidTank container = BrewinAndChewin.getHelper().getFluidContainerFromItem(stack.copyWithCount(1));
        if (container == null || container.isEmpty() || container.getAbstractedFluid().isEmpty()) {
            return false;
        }
        AbstractedFluidStack held = container.getAbstractedFluid();
        // A tank that already holds fluid only accepts the same fluid.
        if (!fluidTank.isEmpty() && fluidTank.getAbstractedFluid().fluid() != held.fluid()) {
            return false;
        }
        // An empty tank only accepts a fluid that some pouring recipe yields for this stack.
        if (fluidTank.isEmpty() && handson$pouring().stream().noneMatch(recipe -> recipe.getFluid(stack).fluid() == held.fluid())) {
            return false;
        }
        // held.amount() is in loader units, like the tank's capacity, so the sum compares
        // directly.
        return handson$loaderAmount() + held.amount() <= fluidTank.getFluidCapacity();
    }

    @Override
    public boolean handson$isVessel(ItemStack stack) {
        // Without a level there are no recipes to consult, so nothing counts as a vessel.
        if (stack.isEmpty() || handson$level() == null) {
            return false;
        }
        // A vessel is any item the helper treats as a fluid container, or the container or output
        // of some pouring recipe.
        return BrewinAndChewin.getHelper().getFluidContainerFromItem(stack.copyWithCount(1)) != null
                || handson$pouring().stream().anyMatch(recipe ->
                        ItemStack.isSameItem(stack, recipe.getContainer()) || ItemStack.isSameItem(stack, recipe.getOutput()));
    }

    /**
     * The drink a pouring recipe makes of the fluid, or else the fluid's bucket if it has one.
     */
    @Override
    public ItemStack handson$drinkOf(Fluid fluid) {
        if (fluid == Fluids.EMPTY || handson$level() == null) {
            return ItemStack.EMPTY;
        }
        // The first recipe in the manager's order whose raw fluid matches and whose output is not
        // empty wins.
        for (KegPouringRecipe recipe : handson$pouring()) {
            if (recipe.getRawFluid().fluid() == fluid && !recipe.getOutput().isEmpty()) {
                return recipe.getOutput().copy();
            }
        }
        Item bucket = fluid.getBucket();
        // getBucket returning Items.AIR means the fluid has no bucket item, so an empty stack is
        // returned.
        return bucket == Items.AIR ? ItemStack.EMPTY : new ItemStack(bucket);
    }

    @Override
    public List<KitchenKeg.Fermenting> handson$recipes() {
        List<KitchenKeg.Fermenting> recipes = new ArrayList<>();
        Level level = handson$level();
        if (level == null) {
            return recipes;
        }
        for (RecipeHolder<KegFermentingRecipe> holder : level.getRecipeManager().getAllRecipesFor(BnCRecipeTypes.FERMENTING)) {
            KegFermentingRecipe recipe = holder.value();
            Optional<FluidIngredientWithAmount> withAmount = recipe.getFluidIngredient();
            // The first display stack of the fluid ingredient stands for the input fluid; a recipe
            // without a fluid ingredient gets Fluids.EMPTY and an amount of 0.
            Fluid input = withAmount.flatMap(fluid -> fluid.ingredient().displayStacks().stream().findFirst())
                    .map(AbstractedFluidStack::fluid).orElse(Fluids.EMPTY);
            // The base fluid's amount, converted from loader units to millibuckets.
            int amount = input == Fluids.EMPTY ? 0 : handson$millibuckets(withAmount.get().loaderAmount());
            // The result is an Either, with a fluid on the left and an item on the right; the
            // missing side becomes Fluids.EMPTY or ItemStack.EMPTY.
            Fluid output = recipe.getResult().left().map(AbstractedFluidStack::fluid).orElse(Fluids.EMPTY);
            ItemStack outputItem = recipe.getResult().right().map(ItemStack::copy).orElse(ItemStack.EMPTY);
            // Ingredients go into an unmodifiable list and the output item is a copy, so the entry
            // holds its own objects.
            recipes.add(new KitchenKeg.Fermenting(holder.id(), List.copyOf(recipe.getIngredients()), input, amount, output, outputItem, recipe.getFermentTime(), recipe.getTemperature()));
        }
        return recipes;
    }

    /**
     * Casts to RecipeCraftingHolder to use the keg's own recipe awarding, passing its droppable
     * inventory.
     */
    @Override
    public void handson$awardRecipes(Player player) {
        ((RecipeCraftingHolder) this).awardUsedRecipes(player, self().getDroppableInventory());
    }

    @Override
    public BlockEntity handson$blockEntity() {
        return (BlockEntity) (Object) this;
    }

    @Unique
    private Level handson$level() {
        return handson$blockEntity().getLevel();
    }

    @Unique
    private long handson$loaderAmount() {
        // Raw loader units, unlike handson$amount, which converts to millibuckets.
        return fluidTank.isEmpty() ? 0 : fluidTank.getAbstractedFluid().amount();
    }

    @Unique
    private List<KegPouringRecipe> handson$pouring() {
        Level level = handson$level();
        // Holders are unwrapped to their recipe values; with no level the list is empty.
        return level == null ? List.of() : level.getRecipeManager().getAllRecipesFor(BnCRecipeTypes.KEG_POURING).stream().map(RecipeHolder::value).toList();
    }

    @Unique
    private Optional<KegPouringRecipe> handson$recipeFor(ItemStack stack) {
        // Empty without a level or for an empty stack, so the keg's own lookup is only asked about
        // a real item.
        return handson$level() == null || stack.isEmpty() ? Optional.empty() : self().getPouringRecipe(stack);
    }

    @Unique
    private static int handson$millibuckets(long loaderAmount) {
        // The converted long is cast to int, dropping any bits beyond the int range.
        return (int) FluidUnit.convert(loaderAmount, FluidUnit.getLoaderUnit(), FluidUnit.MILLIBUCKET);
    }
}
