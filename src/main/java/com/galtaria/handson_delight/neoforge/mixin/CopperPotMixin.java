/*
 * Lets the shared pot logic drive the copper pot's block entity by exposing its four ingredient
 * slots, its meal, its container data and its cook timers through the KitchenPot interface, backed
 * by one PotCooking per block entity. Each cooking tick runs in a fixed order: watchFood at the
 * start, then beforeCooking may veto the pot's own processCooking, then timeFor rewrites the total
 * the pot just set, then afterCooking runs once processCooking returns. Leftover ingredients can
 * be held back instead of thrown out. PotCooking's state is written and read at the end of the
 * pot's own save and load.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.KitchenPot;
import com.galtaria.handson_delight.station.PotCooking;
import com.sammy.minersdelight.content.block.copper_pot.CopperPotBlockEntity;
import com.sammy.minersdelight.content.block.copper_pot.CopperPotMenu;
import com.sammy.minersdelight.content.data.CupConversionDataMap;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/**
 * Makes the copper pot a kitchen pot. Its meals come out in copper cups,
 * which are their own items, not the dish itself.
 */
@Pseudo
@Mixin(CopperPotBlockEntity.class)
abstract class CopperPotMixin implements KitchenPot {
    /**
     * Compared by registry key in handson$servesIn, so any stack of this item counts as a serving
     * container whatever its count or components.
     */
    @Unique
    private static final ResourceLocation CUP =
            ResourceLocation.fromNamespaceAndPath("minersdelight", "copper_cup");

    /**
     * Progress counter that PotCooking reads and resets through handson$cookTime and
     * handson$setCookTime.
     */
    @Shadow private int cookTime;
    /**
     * Overwritten by handson$timeAsConfigured each time processCooking sets it.
     */
    @Shadow private int cookTimeTotal;
    @Shadow @Final protected ContainerData cookingPotData;
    @Shadow @Final private ItemStackHandler inventory;
    /**
     * The body never runs; calls go to the pot's real processCooking. A call through
     * handson$cookOnce therefore also passes the HEAD and field injections below.
     */
    @Shadow private boolean processCooking(RecipeHolder<CookingPotRecipe> recipe, CopperPotBlockEntity pot) {
        throw new AssertionError();
    }
    /**
     * Calling this through handson$throwOut still goes through handson$keepLeftover first.
     */
    @Shadow protected abstract void ejectIngredientRemainder(ItemStack remainder);

    /**
     * One per block entity, holding the pot's hands-on cooking state; it is given this pot so it
     * can reach slots and timers through the KitchenPot methods.
     */
    @Unique
    private final PotCooking handson$cooking = new PotCooking(this);

    /**
     * The cast goes through Object because the mixin class is not statically a subtype of the
     * target.
     */
    @Unique private CopperPotBlockEntity handson$self() { return (CopperPotBlockEntity) (Object) this; }

    @Override
    public PotCooking handson$cooking() { return handson$cooking; }

    /**
     * The station sees only inventory slots 0 to 3.
     */
    @Override
    public int handson$slots() { return 4; }

    @Override
    public ItemStack handson$getItem(int slot) { return inventory.getStackInSlot(slot); }

    @Override
    public void handson$setItem(int slot, ItemStack stack) { inventory.setStackInSlot(slot, stack); }

    @Override
    public ItemStack handson$meal() { return handson$self().getMeal(); }

    @Override
    public boolean handson$isContainerValid(ItemStack container) { return handson$self().isContainerValid(container); }

    // Meals from this pot are served into copper cups.
    @Override
    public boolean handson$servesIn(ItemStack stack) {
        // An empty stack's item is air, whose key never equals CUP, so an empty hand is never a
        // serving container.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(CUP);
    }

    @Override
    public ItemStack handson$serve(ItemStack container) { return handson$self().useHeldItemOnMeal(container); }

    @Override
    public boolean handson$isHeated() { return handson$self().isHeated(); }

    @Override
    public ContainerData handson$data() { return cookingPotData; }

    /**
     * Passes the pot's droppable inventory along with the player to awardUsedRecipes.
     */
    @Override
    public void handson$awardRecipes(Player player) { handson$self().awardUsedRecipes(player, handson$self().getDroppableInventory()); }

    @Override
    public boolean handson$isInMenu() {
        // With no level the loop is skipped and the answer is false.
        Level level = handson$self().getLevel();
        if (level != null) for (Player p : level.players()) {
            // Compares by identity, so a menu opened on another copper pot does not count.
            if (p.containerMenu instanceof CopperPotMenu menu && menu.blockEntity == handson$self()) return true;
        }
        return false;
    }

    @Override
    public boolean handson$isOurs() {
        // Compares the block state with the block held by FarmersDelightContent.COPPER_POT.
        return handson$self().getBlockState().is(FarmersDelightContent.COPPER_POT.get());
    }

    // A meal from this pot is not the recipe's result as such, but that
    // result in cups.
    @Override
    public ItemStack handson$cooked(CookingPotRecipe recipe) {
        // Without a level, the result is the recipe's plain output looked up with an empty
        // registry access. With a level, Platform computes it from the pot's current ingredients.
        // Either way the dish is then turned into cups.
        Level level = handson$self().getLevel();
        return handson$inCups(level == null
                ? recipe.getResultItem(RegistryAccess.EMPTY)
                : Platform.INSTANCE.cooked(level, recipe, KitchenPot.ingredients(this)));
    }

    @Override
    public ItemStack handson$resultOf(CookingPotRecipe recipe, RegistryAccess access) {
        // Unlike handson$cooked, this never consults the level or the ingredients. It only
        // converts the recipe's stated result.
        return handson$inCups(recipe.getResultItem(access));
    }

    @Override
    public ItemStack handson$containerOf(CookingPotRecipe recipe, RegistryAccess access) {
        // When the dish has no cup variant, the recipe's own output container is used. When it
        // does, the container is whatever item a cup stack leaves behind as its crafting
        // remainder.
        Item cup = handson$cupOf(recipe.getResultItem(access).getItem());
        return cup == null ? recipe.getOutputContainer() : new ItemStack(cup).getCraftingRemainingItem();
    }

    @Unique
    private ItemStack handson$inCups(ItemStack dish) {
        Item cup = handson$cupOf(dish.getItem());
        // One cup more than the dish count, capped at the cup's default stack size. A result of 1
        // gives 2 cups, and a result of 64 with a cup stack size of 16 gives 16. Without a cup
        // variant the dish is returned unchanged.
        return cup == null ? dish : new ItemStack(cup, Math.min(dish.getCount() + 1, cup.getDefaultMaxStackSize()));
    }

    // The cup variant from the conversion data map; on the client, the
    // `_cup` naming convention as a fallback.
    @Unique
    private Item handson$cupOf(Item dish) {
        // Looks up a fresh single-item stack of the dish in the data map.
        Optional<ItemStack> cup = CupConversionDataMap.getCupVariant(new ItemStack(dish));
        if (cup.isPresent()) return cup.get().getItem();
        Level level = handson$self().getLevel();
        // On the server, or with no level, a dish absent from the data map has no cup.
        if (level == null || !level.isClientSide()) return null;
        // Builds the name from the dish's path under the minersdelight namespace, so a dish path
        // "stew" looks up "minersdelight:stew_cup".
        ResourceLocation named = ResourceLocation.fromNamespaceAndPath("minersdelight",
                BuiltInRegistries.ITEM.getKey(dish).getPath() + "_cup");
        Item byName = BuiltInRegistries.ITEM.get(named);
        // A missing name resolves to air, which is turned into null.
        return byName == Items.AIR ? null : byName;
    }

    @Override
    public int handson$cookTime() { return cookTime; }

    @Override
    public void handson$setCookTime(int ticks) { cookTime = ticks; }

    @Override
    public int handson$cookTimeTotal() { return cookTimeTotal; }

    @Override
    public boolean handson$cookOnce(RecipeHolder<CookingPotRecipe> recipe) { return processCooking(recipe, handson$self()); }

    @Override
    public void handson$throwOut(ItemStack remainder) { ejectIngredientRemainder(remainder); }

    @Override
    public BlockEntity handson$blockEntity() { return handson$self(); }

    // Watch the food before each tick, finish up after each cooking step.
    @Inject(method = "cookingTick", at = @At("HEAD"))
    private static void handson$seeWhoFeedsIt(Level level, BlockPos pos, BlockState state,
                                              CopperPotBlockEntity pot, CallbackInfo ci) {
        ((KitchenPot) pot).handson$cooking().watchFood(level.getGameTime());
    }

    /**
     * When beforeCooking refuses, processCooking returns false at once, so the rest of it,
     * including the cookTimeTotal write, is skipped for this step.
     */
    @Inject(method = "processCooking", at = @At("HEAD"), cancellable = true)
    private void handson$waitForTheSpoon(RecipeHolder<CookingPotRecipe> recipe, CopperPotBlockEntity pot,
                                         CallbackInfoReturnable<Boolean> cir) {
        if (!handson$cooking.beforeCooking(recipe)) cir.setReturnValue(false);
    }

    // The configured time is applied right after the pot sets its own total.
    @Inject(method = "processCooking", at = @At(value = "FIELD", ordinal = 0, opcode = Opcodes.PUTFIELD,
            target = "Lcom/sammy/minersdelight/content/block/copper_pot/CopperPotBlockEntity;cookTimeTotal:I", shift = At.Shift.AFTER))
    private void handson$timeAsConfigured(RecipeHolder<CookingPotRecipe> recipe, CopperPotBlockEntity pot,
                                          CallbackInfoReturnable<Boolean> cir) {
        // Hooks only the first write to cookTimeTotal inside processCooking and replaces the value
        // just stored with what timeFor derives from it.
        cookTimeTotal = handson$cooking.timeFor(cookTimeTotal);
    }

    /**
     * Runs after every processCooking call made from cookingTick, whether that call returned true
     * or false. The method is static, so the pot is reached through the KitchenPot cast.
     */
    @Inject(method = "cookingTick", at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lcom/sammy/minersdelight/content/block/copper_pot/CopperPotBlockEntity;processCooking(Lnet/minecraft/world/item/crafting/RecipeHolder;Lcom/sammy/minersdelight/content/block/copper_pot/CopperPotBlockEntity;)Z"))
    private static void handson$afterTheStep(Level level, BlockPos pos, BlockState state,
                                             CopperPotBlockEntity pot, CallbackInfo ci) {
        ((KitchenPot) pot).handson$cooking().afterCooking();
    }

    @Inject(method = "ejectIngredientRemainder", at = @At("HEAD"), cancellable = true)
    private void handson$keepLeftover(ItemStack remainder, CallbackInfo ci) {
        // When keepLeftover takes the remainder, the pot's own ejection is cancelled and nothing
        // is thrown out.
        if (handson$cooking.keepLeftover(remainder)) ci.cancel();
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void handson$save(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // Runs at TAIL, so the pot's own data is already in the tag and PotCooking adds its keys
        // alongside it.
        handson$cooking.save(tag);
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void handson$load(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // Runs after the pot has loaded its own fields, so PotCooking restores its state last.
        handson$cooking.load(tag);
    }
}
