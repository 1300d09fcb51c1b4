/*
 * Mixes into the alchemist pot block entity so that it implements KitchenPot and ScrollPot,
 * exposing its ingredient slots, scroll slot, cook timers and meal to a PotCooking instance kept
 * per pot. Recipe lookups combine the pot's own alchemist recipes, cast to CookingPotRecipe, with
 * the platform's cooking recipes. An own recipe whose required school is set and differs from
 * handson$school() is reported by handson$waiting instead of handson$findRecipe. Injections hook
 * the pot's tick: beforeCooking can veto processCooking, the total cook time is rewritten just
 * after processCooking assigns it, afterCooking follows every processCooking call from
 * cookingTick, and keepLeftover can stop a remainder from being ejected. PotCooking state is
 * written and read at the end of the pot's own NBT save and load.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.chenjdy.farmers_spell.block.entity.AlchemistPotBlockEntity;
import com.chenjdy.farmers_spell.block.entity.container.AlchemistPotMenu;
import com.chenjdy.farmers_spell.recipe.AlchemistCookingRecipe;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.neoforge.SpellScrolls;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.KitchenPot;
import com.galtaria.handson_delight.station.PotCooking;
import com.galtaria.handson_delight.station.ScrollPot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.RecipeWrapper;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.At.Shift;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/**
 * Lets the hands-on cooking drive Farmers' Spell's alchemist pot. Pseudo, so
 * the mixin is skipped when the target class is absent.
 */
@Pseudo
@Mixin(AlchemistPotBlockEntity.class)
abstract class AlchemistPotMixin implements KitchenPot, ScrollPot {

    /**
     * Key for looking up the alchemist recipe type in the registry at runtime; every caller of
     * handson$alchemistType checks the result for null before using it.
     */
    @Unique private static final ResourceLocation ALCHEMIST_COOKING = ResourceLocation.fromNamespaceAndPath("farmers_spell", "alchemist_cooking");

    /**
     * Read and written directly by handson$cookTime and handson$setCookTime.
     */
    @Shadow private int cookTime;
    /**
     * Overwritten by handson$timeAsConfigured right after processCooking first assigns it.
     */
    @Shadow private int cookTimeTotal;
    @Shadow @Final protected ContainerData cookingPotData;
    /**
     * Slots 0 to 5 are the ingredients handed out through handson$getItem and handson$setItem.
     */
    @Shadow @Final private ItemStackHandler inventory;
    /**
     * Only slot 0 is used, as the scroll slot.
     */
    @Shadow @Final private ItemStackHandler scrollHandler;

    /**
     * Calls are bound to the pot's real processCooking, so invoking it also runs the injections on
     * that method further down.
     */
    @Shadow
    private boolean processCooking(CookingPotRecipe recipe, ResourceLocation id, AlchemistPotBlockEntity pot) {
        throw new AssertionError();
    }

    @Shadow
    protected abstract void ejectIngredientRemainder(ItemStack stack);

    /**
     * Created with this pot as its KitchenPot; the injections and the save and load hooks all go
     * through this one instance.
     */
    @Unique private final PotCooking handson$cooking = new PotCooking(this);

    @Unique
    private AlchemistPotBlockEntity handson$self() {
        // The cast goes through Object because the compiler cannot see that this mixin is applied
        // to AlchemistPotBlockEntity.
        return (AlchemistPotBlockEntity) (Object) this;
    }

    @Unique
    @SuppressWarnings("unchecked")
    private static RecipeType<AlchemistCookingRecipe> handson$alchemistType() {
        // Unchecked cast that assumes the entry under this key is the alchemist cooking type.
        return (RecipeType<AlchemistCookingRecipe>) BuiltInRegistries.RECIPE_TYPE.get(ALCHEMIST_COOKING);
    }

    // Recipes -------------------------------------------------------------

    @Override
    public List<RecipeHolder<CookingPotRecipe>> handson$recipes(Level level) {
        // Own alchemist recipes are added first and the platform's cooking recipes after them;
        // when the alchemist type is absent, only the platform list is returned.
        List<RecipeHolder<CookingPotRecipe>> recipes = new ArrayList<>();
        RecipeType<AlchemistCookingRecipe> type = handson$alchemistType();
        if (type != null) {
            level.getRecipeManager().getAllRecipesFor(type).forEach(own -> recipes.add(handson$asCooking(own)));
        }
        recipes.addAll(Platform.INSTANCE.cookingRecipes(level));
        return recipes;
    }

    /**
     * An own match wins only if its school requirement is met; for example, a recipe that needs
     * school A while the scroll gives school B fails handson$cooksUnder, so the platform lookup is
     * used and handson$waiting reports the own recipe instead.
     */
    @Override
    public Optional<RecipeHolder<CookingPotRecipe>> handson$findRecipe(Level level, List<ItemStack> items) {
        Optional<RecipeHolder<AlchemistCookingRecipe>> own = handson$ownMatch(level, items);
        if (own.isPresent() && handson$cooksUnder(own.get().value(), handson$school())) {
            return own.map(AlchemistPotMixin::handson$asCooking);
        }
        return Platform.INSTANCE.findRecipe(level, items);
    }

    @Override
    public Optional<RecipeHolder<CookingPotRecipe>> handson$waiting(Level level, List<ItemStack> items) {
        // Returns exactly the own matches that handson$findRecipe turns down because of their
        // school, so a recipe is never both found and waiting.
        return handson$ownMatch(level, items)
                .filter(recipe -> !handson$cooksUnder(recipe.value(), handson$school()))
                .map(AlchemistPotMixin::handson$asCooking);
    }

    @Unique
    private static RecipeHolder<CookingPotRecipe> handson$asCooking(RecipeHolder<AlchemistCookingRecipe> recipe) {
        // The id is kept so that handson$cookOnce can look the same recipe up again in the recipe
        // manager.
        return new RecipeHolder<>(recipe.id(), (CookingPotRecipe) recipe.value());
    }

    @Unique
    private static boolean handson$cooksUnder(AlchemistCookingRecipe recipe, ResourceLocation school) {
        // A recipe with no required school cooks under any school, including a null one; a
        // required school paired with a null school gives false.
        return recipe.getRequiredSchool() == null || recipe.getRequiredSchool().equals(school);
    }

    /**
     * Builds a throwaway handler from the given items so that recipe matching never touches the
     * pot's real inventory.
     */
    @Unique
    private static Optional<RecipeHolder<AlchemistCookingRecipe>> handson$ownMatch(Level level, List<ItemStack> items) {
        RecipeType<AlchemistCookingRecipe> type = handson$alchemistType();
        if (type == null) {
            return Optional.empty();
        }
        // Only the six ingredient slots are filled; the rest stay empty
        ItemStackHandler slots = new ItemStackHandler(9);
        // Items beyond the sixth are ignored, and a shorter list leaves the remaining slots empty.
        for (int i = 0; i < Math.min(items.size(), 6); i++) {
            // Copies are stored so that matching cannot change the caller's stacks.
            slots.setStackInSlot(i, items.get(i).copy());
        }
        // The recipe manager returns at most one match for the wrapped slots.
        return level.getRecipeManager().getRecipeFor(type, new RecipeWrapper(slots), level);
    }

    // The pot -------------------------------------------------------------

    @Override
    public PotCooking handson$cooking() {
        return handson$cooking;
    }

    /** Only the six ingredient slots. */
    @Override
    public int handson$slots() {
        // Matches the six-slot cap in handson$ownMatch.
        return 6;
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
    public ItemStack handson$meal() {
        return handson$self().getMeal();
    }

    @Override
    public boolean handson$isContainerValid(ItemStack container) {
        return handson$self().isContainerValid(container);
    }

    @Override
    public boolean handson$servesIn(ItemStack stack) {
        // Always false, whatever the stack.
        return false;
    }

    @Override
    public ItemStack handson$serve(ItemStack container) {
        return handson$self().useHeldItemOnMeal(container);
    }

    @Override
    public boolean handson$isHeated() {
        return handson$self().isHeated();
    }

    @Override
    public ContainerData handson$data() {
        return cookingPotData;
    }

    @Override
    public void handson$awardRecipes(Player player) {
        // Passes the pot's droppable inventory along with the player to the pot's own award
        // method.
        handson$self().awardUsedRecipes(player, handson$self().getDroppableInventory());
    }

    /** Whether any player has this pot's menu open. */
    @Override
    public boolean handson$isInMenu() {
        // Without a level there are no players to check, so the result is false.
        Level level = handson$self().getLevel();
        if (level != null) {
            for (Player player : level.players()) {
                // Compared by identity, so another alchemist pot's open menu does not count.
                if (player.containerMenu instanceof AlchemistPotMenu menu && menu.blockEntity == handson$self()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean handson$isOurs() {
        // True only when the block here is the alchemist pot registered in FarmersDelightContent.
        return handson$self().getBlockState().is(FarmersDelightContent.ALCHEMIST_POT.get());
    }

    /** The cooked result as the platform works it out from the pot's ingredients. */
    @Override
    public ItemStack handson$cooked(CookingPotRecipe recipe) {
        Level level = handson$self().getLevel();
        // Without a level, the recipe's plain result is used with empty registry access; otherwise
        // the platform works it out from the current ingredients.
        return level == null ? recipe.getResultItem(RegistryAccess.EMPTY) : Platform.INSTANCE.cooked(level, recipe, KitchenPot.ingredients(this));
    }

    @Override
    public ItemStack handson$resultOf(CookingPotRecipe recipe, RegistryAccess access) {
        return recipe.getResultItem(access);
    }

    @Override
    public ItemStack handson$containerOf(CookingPotRecipe recipe, RegistryAccess access) {
        // The registry access is not used here.
        return recipe.getOutputContainer();
    }

    @Override
    public int handson$cookTime() {
        return cookTime;
    }

    @Override
    public void handson$setCookTime(int ticks) {
        cookTime = ticks;
    }

    @Override
    public int handson$cookTimeTotal() {
        return cookTimeTotal;
    }

    @Override
    public boolean handson$cookOnce(RecipeHolder<CookingPotRecipe> recipe) {
        // Returns false when the pot has no level, when the id is no longer known, or when the
        // stored recipe is not a CookingPotRecipe.
        Level level = handson$self().getLevel();
        if (level == null) {
            return false;
        }
        // Looks the recipe up again by id, so only what the manager currently holds under that id
        // is cooked; processCooking still runs handson$waitForTheSpoon, so beforeCooking can turn
        // it down.
        Optional<RecipeHolder<?>> known = level.getRecipeManager().byKey(recipe.id());
        return known.filter(found -> found.value() instanceof CookingPotRecipe)
                .map(found -> processCooking((CookingPotRecipe) found.value(), found.id(), handson$self()))
                .orElse(false);
    }

    @Override
    public void handson$throwOut(ItemStack remainder) {
        // Goes through handson$keepLeftover, so the remainder may be kept instead of ejected.
        ejectIngredientRemainder(remainder);
    }

    @Override
    public BlockEntity handson$blockEntity() {
        return handson$self();
    }

    // Scrolls -------------------------------------------------------------

    @Override
    public ItemStack handson$scroll() {
        return scrollHandler.getStackInSlot(0);
    }

    @Override
    public void handson$setScroll(ItemStack scroll) {
        scrollHandler.setStackInSlot(0, scroll);
    }

    @Override
    public boolean handson$isScroll(ItemStack stack) {
        return SpellScrolls.isScroll(stack);
    }

    @Override
    public ResourceLocation handson$schoolOf(ItemStack scroll) {
        return SpellScrolls.schoolOf(scroll);
    }

    @Override
    public ResourceLocation handson$schoolFor(CookingPotRecipe recipe) {
        // Null both for recipes that are not alchemist recipes and for alchemist recipes without a
        // required school.
        return recipe instanceof AlchemistCookingRecipe alchemist ? alchemist.getRequiredSchool() : null;
    }

    @Override
    public boolean handson$isOwnRecipe(CookingPotRecipe recipe) {
        return recipe instanceof AlchemistCookingRecipe;
    }

    @Override
    public List<ItemStack> handson$scrollsOf(ResourceLocation school) {
        return SpellScrolls.scrollsOf(school);
    }

    @Override
    public Ingredient handson$scrollIngredient(ResourceLocation school) {
        return SpellScrolls.ingredient(school);
    }

    @Override
    public int handson$colorOf(ResourceLocation school) {
        return SpellScrolls.colorOf(school);
    }

    // Cooking: the wrappers -----------------------------------------------

    @Inject(method = "cookingTick", at = @At("HEAD"))
    private static void handson$seeWhoFeedsIt(Level level, BlockPos pos, BlockState state,
            AlchemistPotBlockEntity pot, CallbackInfo callback) {
        ((KitchenPot) pot).handson$cooking().watchFood(level.getGameTime());
    }

    /**
     * Covers every entry into processCooking, whether from the pot's tick or from
     * handson$cookOnce.
     */
    @Inject(method = "processCooking", at = @At("HEAD"), cancellable = true)
    private void handson$waitForTheSpoon(CookingPotRecipe recipe, ResourceLocation id, AlchemistPotBlockEntity pot,
            CallbackInfoReturnable<Boolean> callback) {
        if (!handson$cooking.beforeCooking(new RecipeHolder<>(id, recipe))) {
            // Returning false without running the body means this call does not advance the
            // cooking.
            callback.setReturnValue(false);
        }
    }

    /**
     * Ordinal 0 picks the first write to cookTimeTotal, and shifting after it means the field
     * already holds the pot's own value when timeFor maps it.
     */
    @Inject(method = "processCooking", at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD, ordinal = 0, shift = Shift.AFTER,
            target = "Lcom/chenjdy/farmers_spell/block/entity/AlchemistPotBlockEntity;cookTimeTotal:I"))
    private void handson$timeAsConfigured(CookingPotRecipe recipe, ResourceLocation id, AlchemistPotBlockEntity pot,
            CallbackInfoReturnable<Boolean> callback) {
        cookTimeTotal = handson$cooking.timeFor(cookTimeTotal);
    }

    /**
     * Runs after each processCooking call made from cookingTick, including calls cut short by
     * handson$waitForTheSpoon.
     */
    @Inject(method = "cookingTick", at = @At(value = "INVOKE", shift = Shift.AFTER,
            target = "Lcom/chenjdy/farmers_spell/block/entity/AlchemistPotBlockEntity;processCooking(Lvectorwing/farmersdelight/common/crafting/CookingPotRecipe;Lnet/minecraft/resources/ResourceLocation;Lcom/chenjdy/farmers_spell/block/entity/AlchemistPotBlockEntity;)Z"))
    private static void handson$afterTheStep(Level level, BlockPos pos, BlockState state,
            AlchemistPotBlockEntity pot, CallbackInfo callback) {
        ((KitchenPot) pot).handson$cooking().afterCooking();
    }

    @Inject(method = "ejectIngredientRemainder", at = @At("HEAD"), cancellable = true)
    private void handson$keepLeftover(ItemStack remainder, CallbackInfo callback) {
        // When keepLeftover returns true, the pot's own ejection is skipped completely for this
        // stack.
        if (handson$cooking.keepLeftover(remainder)) {
            callback.cancel();
        }
    }

    // Persistence ---------------------------------------------------------

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void handson$save(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        // Runs after the pot has written its own data, so PotCooking's entries go into the same
        // tag.
        handson$cooking.save(tag);
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void handson$load(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        // Runs after the pot has loaded its own fields.
        handson$cooking.load(tag);
    }
}
