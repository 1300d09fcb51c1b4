/*
 * Grafts the KitchenPot interface onto the Monster Pot block entity so shared pot logic can drive
 * it as if it were a Cooking Pot. Monster Pot recipes are fetched by registry name and converted
 * on each request into CookingPotRecipe holders with the same id, which lets handson$cookOnce
 * trace a converted recipe back to its original. Accessors read and write the block entity's own
 * inventory, cook timers and menu data directly. Injections into cookingTick and processCooking
 * let the per-pot PotCooking watch each tick, veto or retime a cook step and react after it, and
 * its state is saved and loaded with the block entity's data.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.KitchenPot;
import com.galtaria.handson_delight.station.PotCooking;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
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
import net.yirmiri.dungeonsdelight.common.block.monster_pot.MonsterPotBlockEntity;
import net.yirmiri.dungeonsdelight.common.block.monster_pot.MonsterPotMenu;
import net.yirmiri.dungeonsdelight.common.block.monster_pot.MonsterPotRecipe;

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

import vectorwing.farmersdelight.client.recipebook.CookingPotRecipeBookTab;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/**
 * Makes the Dungeon's Delight Monster Pot act as a KitchenPot, presenting its own recipes
 * as Farmer's Delight Cooking Pot recipes. The Monster Pot recipe type is looked up by its
 * registry name.
 */
@Pseudo
@Mixin(MonsterPotBlockEntity.class)
abstract class MonsterPotMixin implements KitchenPot {

    /**
     * Registry name of the Monster Pot recipe type; handson$monsterRecipes resolves it on every
     * call, so a missing registration yields no recipes instead of an error.
     */
    @Unique
    private static final ResourceLocation MONSTER_COOKING =
        ResourceLocation.fromNamespaceAndPath("dungeonsdelight", "monster_cooking");

    /**
     * One PotCooking per block entity, built with this pot as its KitchenPot; the accessor and
     * every injection below share this instance, and it is written to and read from the block
     * entity's NBT.
     */
    @Unique
    private final PotCooking handson$cooking = new PotCooking(this);


    /**
     * Shadowed timers of the target: cookTime is the progress and cookTimeTotal the step length,
     * which handson$timeAsConfigured rewrites right after processCooking sets it.
     */
    @Shadow private int cookTime;
    @Shadow private int cookTimeTotal;
    /**
     * Exposed unchanged through handson$data, so callers see the Monster Pot's own menu values.
     */
    @Shadow @Final protected ContainerData cookingPotData;
    /**
     * The pot's real item handler; handson$getItem and handson$setItem go straight to it, and the
     * first six slots are the ones reported by handson$slots.
     */
    @Shadow @Final private ItemStackHandler inventory;
    /**
     * The body never runs: Mixin binds this to the target's own processCooking, so calls from
     * handson$cookOnce still pass through the injections on that method.
     */
    @Shadow private boolean processCooking(RecipeHolder<MonsterPotRecipe> holder, MonsterPotBlockEntity pot) {
        throw new AssertionError();
    }

    /**
     * Bound to the target's method; because handson$keepLeftover injects at its head, calls
     * through handson$throwOut can still be cancelled by PotCooking.keepLeftover.
     */
    @Shadow protected abstract void ejectIngredientRemainder(ItemStack remainder);


    @Unique
    private MonsterPotBlockEntity handson$self() {
        // The cast through Object is needed because the compiler sees this mixin class and the
        // target as unrelated; at runtime this is the Monster Pot block entity.
        return (MonsterPotBlockEntity) (Object) this;
    }

    @Unique
    private static List<RecipeHolder<MonsterPotRecipe>> handson$monsterRecipes(Level level) {
        // Null when nothing is registered under MONSTER_COOKING, which gives an empty list, so
        // every caller sees no recipes rather than failing.
        RecipeType<?> type = BuiltInRegistries.RECIPE_TYPE.get(MONSTER_COOKING);
        return type == null ? List.of() : level.getRecipeManager().getAllRecipesFor((RecipeType<MonsterPotRecipe>) type);
    }

    /**
     * A Monster Pot recipe converted into the equivalent Cooking Pot recipe, keeping its id.
     */
    @Unique
    private static RecipeHolder<CookingPotRecipe> handson$asCooking(RecipeHolder<MonsterPotRecipe> holder, RegistryAccess access) {
        MonsterPotRecipe recipe = holder.value();

        // Copied into a new NonNullList, the list type the CookingPotRecipe constructor takes.
        NonNullList<Ingredient> ingredients = NonNullList.create();
        ingredients.addAll(recipe.getIngredients());

        CookingPotRecipeBookTab[] tabs = CookingPotRecipeBookTab.values();
        // A missing tab becomes MEALS; otherwise the tab is chosen by ordinal, clamped to the last
        // Cooking Pot tab, so a Monster Pot tab with ordinal 5 against two Cooking Pot tabs maps
        // to index 1.
        CookingPotRecipeBookTab tab = recipe.getRecipeBookTab() == null
            ? CookingPotRecipeBookTab.MEALS
            : tabs[Math.min(recipe.getRecipeBookTab().ordinal(), tabs.length - 1)];

        // The id is kept, which handson$cookOnce relies on to map a converted recipe back to its
        // Monster Pot original.
        return new RecipeHolder<>(holder.id(), new CookingPotRecipe(
            recipe.getGroup(),
            tab,
            ingredients,
            recipe.getResultItem(access),
            recipe.getOutputContainer(),
            recipe.getExperience(),
            recipe.getCookTime()
        ));
    }


    @Override
    public PotCooking handson$cooking() {
        return handson$cooking;
    }

    @Override
    public List<RecipeHolder<CookingPotRecipe>> handson$recipes(Level level) {
        // Converted anew on every call, so the list follows the recipe manager's current contents
        // and changing it affects nothing else.
        List<RecipeHolder<CookingPotRecipe>> recipes = new ArrayList<>();
        for (RecipeHolder<MonsterPotRecipe> recipe : handson$monsterRecipes(level)) {
            recipes.add(handson$asCooking(recipe, level.registryAccess()));
        }

        return recipes;
    }

    @Override
    public Optional<RecipeHolder<CookingPotRecipe>> handson$findRecipe(Level level, List<ItemStack> items) {
        // Uses the same six-slot wrapper as handson$cooked; the first matching Monster Pot recipe
        // in recipe-manager order wins, and only that one is converted.
        RecipeWrapper wrapper = handson$wrapper(items);
        return handson$monsterRecipes(level).stream()
            .filter(recipe -> recipe.value().matches(wrapper, level))
            .findFirst()
            .map(recipe -> handson$asCooking(recipe, level.registryAccess()));
    }

    @Unique
    private static RecipeWrapper handson$wrapper(List<ItemStack> items) {
        // Nine slots with only the first six filled: given eight items, slots 0 to 5 hold copies
        // of items 0 to 5 and slots 6 to 8 stay empty; copying keeps the caller's stacks out of
        // the handler.
        ItemStackHandler slots = new ItemStackHandler(9);
        for (int i = 0; i < Math.min(items.size(), 6); i++) {
            slots.setStackInSlot(i, items.get(i).copy());
        }

        return new RecipeWrapper(slots);
    }

    @Override
    public int handson$slots() {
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
        // Reports no stack as one this pot serves in; serving still goes through handson$serve and
        // the block entity's useHeldItemOnMeal.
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
        handson$self().awardUsedRecipes(player, handson$self().getDroppableInventory());
    }

    @Override
    public boolean handson$isInMenu() {
        // A null level means the entity is not in a world, so no menu can be open on it.
        Level level = handson$self().getLevel();
        if (level != null) {
            for (Player player : level.players()) {
                // Compares by reference, so a player viewing a different Monster Pot's menu does
                // not count.
                if (player.containerMenu instanceof MonsterPotMenu menu && menu.blockEntity == handson$self()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean handson$isOurs() {
        // Checks the block state against the registered MONSTER_POT block, so this block entity
        // under any other block reports false.
        return handson$self().getBlockState().is(FarmersDelightContent.MONSTER_POT.get());
    }

    @Override
    public ItemStack handson$cooked(CookingPotRecipe recipe) {
        Level level = handson$self().getLevel();
        // Without a level no recipe can be matched, so the converted recipe's stored result is
        // returned against an empty registry access.
        if (level == null) {
            return recipe.getResultItem(RegistryAccess.EMPTY);
        }

        // Use the result of the Monster Pot recipe matching the current ingredients, falling
        // back to the platform's result when none matches.
        RecipeWrapper wrapper = handson$wrapper(KitchenPot.ingredients(this));
        // The stack comes from assemble on the matched recipe with the same wrapper used for
        // matching, not from its stored result.
        return handson$monsterRecipes(level).stream()
            .filter(monster -> monster.value().matches(wrapper, level))
            .findFirst()
            .map(monster -> monster.value().assemble(wrapper, level.registryAccess()))
            .orElseGet(() -> Platform.INSTANCE.cooked(level, recipe, KitchenPot.ingredients(this)));
    }

    @Override
    public ItemStack handson$resultOf(CookingPotRecipe recipe, RegistryAccess access) {
        return recipe.getResultItem(access);
    }

    @Override
    public ItemStack handson$containerOf(CookingPotRecipe recipe, RegistryAccess access) {
        return recipe.getOutputContainer();
    }

    @Override
    public int handson$cookTime() {
        return cookTime;
    }

    @Override
    public void handson$setCookTime(int ticks) {
        // Written as given, with no clamp against cookTimeTotal.
        this.cookTime = ticks;
    }

    @Override
    public int handson$cookTimeTotal() {
        return cookTimeTotal;
    }

    @Override
    public boolean handson$cookOnce(RecipeHolder<CookingPotRecipe> recipe) {
        Level level = handson$self().getLevel();
        // Without a level there is no recipe manager to search, so nothing is cooked.
        if (level == null) {
            return false;
        }

        // Maps the converted recipe back by the id handson$asCooking preserves; an unknown id
        // yields false, otherwise processCooking's result, after its injections have run.
        return handson$monsterRecipes(level).stream()
            .filter(monster -> monster.id().equals(recipe.id()))
            .findFirst()
            .map(monster -> processCooking(monster, handson$self()))
            .orElse(false);
    }

    @Override
    public void handson$throwOut(ItemStack remainder) {
        ejectIngredientRemainder(remainder);
    }

    @Override
    public BlockEntity handson$blockEntity() {
        return handson$self();
    }


    /**
     * Runs before any of cookingTick's own logic and hands PotCooking the current game time; the
     * method is static, so the pot arrives as a parameter and is reached through the KitchenPot
     * cast.
     */
    @Inject(method = "cookingTick", at = @At("HEAD"))
    private static void handson$seeWhoFeedsIt(
        Level level,
        BlockPos pos,
        BlockState state,
        MonsterPotBlockEntity pot,
        CallbackInfo callback
    ) {
        ((KitchenPot) pot).handson$cooking().watchFood(level.getGameTime());
    }

    @Inject(method = "processCooking", at = @At("HEAD"), cancellable = true)
    private void handson$waitForTheSpoon(
        RecipeHolder<MonsterPotRecipe> holder,
        MonsterPotBlockEntity pot,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // Without a level the original step runs untouched.
        Level level = handson$self().getLevel();
        if (level == null) {
            return;
        }

        // PotCooking judges the converted recipe; when it refuses, processCooking returns false at
        // once and nothing else in that step runs, including the cook time update.
        if (!handson$cooking.beforeCooking(handson$asCooking(holder, level.registryAccess()))) {
            callback.setReturnValue(false);
        }
    }

    /**
     * Fires right after the first write to cookTimeTotal inside processCooking, so the
     * recipe-derived value is already in the field.
     */
    @Inject(
        method = "processCooking",
        at = @At(
            value = "FIELD",
            target = "Lnet/yirmiri/dungeonsdelight/common/block/monster_pot/MonsterPotBlockEntity;cookTimeTotal:I",
            opcode = Opcodes.PUTFIELD,
            ordinal = 0,
            shift = At.Shift.AFTER
        )
    )
    private void handson$timeAsConfigured(
        RecipeHolder<MonsterPotRecipe> holder,
        MonsterPotBlockEntity pot,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // Replaces that value with PotCooking.timeFor of it, so the remainder of the step uses the
        // adjusted length.
        cookTimeTotal = handson$cooking.timeFor(cookTimeTotal);
    }

    /**
     * Runs just after cookingTick's call to processCooking returns, whatever it returned,
     * including when handson$waitForTheSpoon forced false.
     */
    @Inject(
        method = "cookingTick",
        at = @At(
            value = "INVOKE",
            target = "Lnet/yirmiri/dungeonsdelight/common/block/monster_pot/MonsterPotBlockEntity;processCooking(Lnet/minecraft/world/item/crafting/RecipeHolder;Lnet/yirmiri/dungeonsdelight/common/block/monster_pot/MonsterPotBlockEntity;)Z",
            shift = At.Shift.AFTER
        )
    )
    private static void handson$afterTheStep(
        Level level,
        BlockPos pos,
        BlockState state,
        MonsterPotBlockEntity pot,
        CallbackInfo callback
    ) {
        ((KitchenPot) pot).handson$cooking().afterCooking();
    }

    @Inject(method = "ejectIngredientRemainder", at = @At("HEAD"), cancellable = true)
    private void handson$keepLeftover(ItemStack remainder, CallbackInfo callback) {
        // When PotCooking keeps the remainder, the original ejection is skipped entirely, so the
        // item is not also thrown out.
        if (handson$cooking.keepLeftover(remainder)) {
            callback.cancel();
        }
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void handson$save(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        // Runs at the end of saving, after the pot's own data, and adds PotCooking's state to the
        // same tag.
        handson$cooking.save(tag);
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void handson$load(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        // Runs at the end of loading and reads back what handson$save wrote into the same tag.
        handson$cooking.load(tag);
    }
}
