/*
 * Gives the Farmer's Delight cooking pot block entity the KitchenPot interface, mostly by
 * forwarding to the pot's own methods, its shadowed private members and Platform helpers, and
 * attaches one PotCooking to each pot. In each cookingTick, watchFood is called first with the
 * game time. processCooking can then be refused by beforeCooking, its first cookTimeTotal write is
 * rewritten by timeFor, ejected remainders can be kept by keepLeftover, and afterCooking runs once
 * processCooking returns. PotCooking state is written at the end of saveAdditional and read back
 * at the end of loadAdditional.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.KitchenPot;
import com.galtaria.handson_delight.station.PotCooking;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;
import vectorwing.farmersdelight.common.block.entity.container.CookingPotMenu;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/**
 * Exposes the Farmer's Delight cooking pot as a {@link KitchenPot} and hooks its
 * cooking steps into {@link PotCooking}.
 */
@Mixin(value = CookingPotBlockEntity.class, remap = false)
abstract class CookingPotStirringMixin implements KitchenPot {

    /**
     * Shadowed fields: reads and writes here go straight to the pot's own progress counters.
     */
    @Shadow private int cookTime;
    @Shadow private int cookTimeTotal;
    @Shadow @Final protected ContainerData cookingPotData;

    /**
     * This body never runs, because Mixin links the calls to the target's private processCooking.
     */
    @Shadow private boolean processCooking(RecipeHolder<CookingPotRecipe> recipe, CookingPotBlockEntity pot) {
        throw new AssertionError();
    }
    @Shadow protected abstract void ejectIngredientRemainder(ItemStack remainder);

    /**
     * One PotCooking is created per pot instance with this pot as its KitchenPot, so it always
     * refers back to the same block entity.
     */
    @Unique private final PotCooking handson$cooking = new PotCooking(this);

    /**
     * The cast goes through Object because the mixin class is not a subclass of
     * CookingPotBlockEntity; at runtime this is the pot.
     */
    @Unique private CookingPotBlockEntity handson$self() {
        return (CookingPotBlockEntity) (Object) this;
    }

    @Override public PotCooking handson$cooking() {
        return handson$cooking;
    }
    /**
     * Fixed at six. handson$getItem and handson$setItem pass any index on to Platform without
     * checking it.
     */
    @Override public int handson$slots() {
        return 6;
    }
    @Override public ItemStack handson$getItem(int slot) {
        return Platform.INSTANCE.getItem(handson$self(), slot);
    }
    @Override public void handson$setItem(int slot, ItemStack stack) {
        Platform.INSTANCE.setItem(handson$self(), slot, stack);
    }
    @Override public ItemStack handson$meal() {
        return handson$self().getMeal();
    }
    @Override public boolean handson$isContainerValid(ItemStack container) {
        return handson$self().isContainerValid(container);
    }

    /**
     * Always false for this pot, whatever the stack.
     */
    @Override
    public boolean handson$servesIn(ItemStack stack) {
        return false;
    }

    @Override
    public ItemStack handson$serve(ItemStack container) {
        return handson$self().useHeldItemOnMeal(container);
    }
    @Override public boolean handson$isHeated() {
        return handson$self().isHeated();
    }
    @Override public ContainerData handson$data() {
        return cookingPotData;
    }
    @Override
    public void handson$awardRecipes(Player player) {
        // Awards the recipes this pot has used to the player, passing along its droppable
        // inventory.
        handson$self().awardUsedRecipes(player, handson$self().getDroppableInventory());
    }

    /** Whether any player has this pot's menu open. */
    @Override
    public boolean handson$isInMenu() {
        // Scans every player in the level, so the cost grows with the player count. A pot with no
        // level is never reported as in a menu.
        Level level = handson$self().getLevel();
        if (level != null) {
            for (Player player : level.players()) {
                // The test is identity, so a menu for another pot, or any menu that is not a
                // cooking pot menu, does not count.
                if (player.containerMenu instanceof CookingPotMenu menu && menu.blockEntity == handson$self())
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean handson$isOurs() {
        // Compares the block state with this mod's COOKING_POT entry, so the same block entity
        // class under any other block returns false.
        return handson$self().getBlockState().is(FarmersDelightContent.COOKING_POT.get());
    }

    /** The result as cooked from the pot's current ingredients. */
    @Override
    public ItemStack handson$cooked(CookingPotRecipe recipe) {
        Level level = handson$self().getLevel();
        // Without a level, falls back to the recipe's plain result read through
        // RegistryAccess.EMPTY. Otherwise Platform computes the result from the pot's current
        // ingredients.
        return level == null ? recipe.getResultItem(RegistryAccess.EMPTY) : Platform.INSTANCE.cooked(level, recipe, KitchenPot.ingredients(this));
    }

    @Override
    public ItemStack handson$resultOf(CookingPotRecipe recipe, RegistryAccess access) {
        return recipe.getResultItem(access);
    }
    @Override
    public ItemStack handson$containerOf(CookingPotRecipe recipe, RegistryAccess access) {
        // Returns the recipe's output container; the access argument is not read.
        return recipe.getOutputContainer();
    }

    @Override public int handson$cookTime() { return cookTime; }
    /**
     * Writes the real shadowed field, so any progress set here stays with the pot.
     */
    @Override public void handson$setCookTime(int ticks) { cookTime = ticks; }
    @Override public int handson$cookTimeTotal() { return cookTimeTotal; }

    @Override
    public boolean handson$cookOnce(RecipeHolder<CookingPotRecipe> recipe) {
        // Runs the pot's own processCooking, which still passes through the beforeCooking and
        // timeFor hooks below.
        return processCooking(recipe, handson$self());
    }

    @Override public void handson$throwOut(ItemStack remainder) {
        // Goes through ejectIngredientRemainder, so handson$keepLeftover can still intercept the
        // stack.
        ejectIngredientRemainder(remainder);
    }
    @Override public BlockEntity handson$blockEntity() {
        return handson$self();
    }

    /** Before anything is read. */
    @Inject(method = "cookingTick", at = @At("HEAD"))
    private static void handson$seeWhoFeedsIt(Level level, BlockPos pos, BlockState state, CookingPotBlockEntity pot, CallbackInfo callback) {
        ((KitchenPot) pot).handson$cooking().watchFood(level.getGameTime());
    }

    /** Lets PotCooking keep the remainder instead of ejecting it. */
    @Inject(method = "ejectIngredientRemainder", at = @At("HEAD"), cancellable = true)
    private void handson$keepLeftover(ItemStack remainder, CallbackInfo callback) {
        // When keepLeftover returns true, the original eject is cancelled and the stack stays with
        // PotCooking. Otherwise it is ejected as usual.
        if (handson$cooking.keepLeftover(remainder)) callback.cancel();
    }

    /**
     * TAIL runs after the pot's own fields are in the tag. remap = true overrides the class
     * default because saveAdditional is a game method name.
     */
    @Inject(method = "saveAdditional", at = @At("TAIL"), remap = true)
    private void handson$save(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        handson$cooking.save(tag);
    }
    @Inject(method = "loadAdditional", at = @At("TAIL"), remap = true)
    private void handson$load(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        // Runs after the pot has loaded its own fields, reading from the same tag that
        // handson$save wrote into.
        handson$cooking.load(tag);
    }

    @Inject(method = "processCooking", at = @At("HEAD"), cancellable = true)
    private void handson$waitForTheSpoon(RecipeHolder<CookingPotRecipe> recipe, CookingPotBlockEntity pot, CallbackInfoReturnable<Boolean> callback) {
        // A false from beforeCooking skips the whole processCooking and reports that nothing was
        // cooked. A true lets the original run unchanged.
        if (!handson$cooking.beforeCooking(recipe)) callback.setReturnValue(false);
    }

    /** Right after the first write of cookTimeTotal. */
    @Inject(method = "processCooking", at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD, ordinal = 0, shift = At.Shift.AFTER, target = "Lvectorwing/farmersdelight/common/block/entity/CookingPotBlockEntity;cookTimeTotal:I"))
    private void handson$timeAsConfigured(RecipeHolder<CookingPotRecipe> recipe, CookingPotBlockEntity pot, CallbackInfoReturnable<Boolean> callback) {
        // Replaces the total the pot just computed with timeFor's result. Ordinal 0 means only the
        // first write is adjusted; a recipe total of 200 becomes whatever timeFor returns for 200.
        cookTimeTotal = handson$cooking.timeFor(cookTimeTotal);
    }

    /** Right after each processCooking call in the tick. */
    @Inject(
            method = "cookingTick",
            at = @At(value = "INVOKE", shift = At.Shift.AFTER,
                    target = "Lvectorwing/farmersdelight/common/block/entity/CookingPotBlockEntity;processCooking(Lnet/minecraft/world/item/crafting/RecipeHolder;Lvectorwing/farmersdelight/common/block/entity/CookingPotBlockEntity;)Z"))
    private static void handson$afterTheStep(Level level, BlockPos pos, BlockState state, CookingPotBlockEntity pot, CallbackInfo callback) {
        ((KitchenPot) pot).handson$cooking().afterCooking();
    }
}
