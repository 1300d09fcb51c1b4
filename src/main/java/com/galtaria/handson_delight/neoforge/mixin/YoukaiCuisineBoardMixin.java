/*
 * Adapts the cuisine board block entity to KitchenCuisine, so the station can lay items, shape by
 * hand, cut, take the finished dish and take back the last item. Each action runs through the
 * board's shadowed methods: addItem, addToPlayer, performToolAction, notifyTile and getModel.
 * Around them, this code checks beforehand what the current model accepts, and settles slip
 * bottles and containers with the player. The dish list is read from the registered cuisine
 * recipes and cached per recipe manager instance. Every query that needs a level answers empty,
 * zero or null while the block entity has none.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.station.KitchenCuisine;

import dev.xkmc.youkaishomecoming.content.item.fluid.SlipBottleItem;
import dev.xkmc.youkaishomecoming.content.pot.table.item.IngredientTableItem;
import dev.xkmc.youkaishomecoming.content.pot.table.item.TableItem;
import dev.xkmc.youkaishomecoming.content.pot.table.item.TableItemManager;
import dev.xkmc.youkaishomecoming.content.pot.table.item.VariantTableItemBase;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.advancements.critereon.PlayerTrigger;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Lets the station work Youkai's Feasts' cuisine board through {@link KitchenCuisine},
 * using the board's own methods for every step.
 */
@Pseudo
@Mixin(targets = "dev.xkmc.youkaishomecoming.content.pot.table.board.CuisineBoardBlockEntity", remap = false)
@SuppressWarnings("target")
abstract class YoukaiCuisineBoardMixin implements KitchenCuisine {

    /**
     * Items in this tag are laid together with their container, so neither put nor takeBack trades
     * the crafting remainder for them.
     */
    @Unique
    private static final TagKey<Item> HANDSON$WITH_CONTAINER =
        TagKey.create(Registries.ITEM, ResourceLocation.tryBuild("youkaisfeasts", "place_with_container"));

    /**
     * Id of the cuisine recipe type; when no type is registered under it, the dish list stays
     * empty.
     */
    @Unique
    private static final ResourceLocation HANDSON$CUISINE =
        ResourceLocation.tryBuild("youkaisfeasts", "cuisine");

    /**
     * Static and shared by the trigger lookup and the recipe reading, so only the first failure of
     * either kind is ever logged.
     */
    @Unique
    private static boolean handson$warned;

    /**
     * The stacks laid on the board, in laying order; takeBack always removes from the end.
     */
    @Shadow @Final
    private List<ItemStack> contents;

    /**
     * Written here only by takeBack, which clears it after removing an item.
     */
    @Shadow
    private TableItem model;

    /**
     * put and shape read its result as the count used, and treat zero or less as a refusal.
     */
    @Shadow
    public abstract int addItem(ItemStack in);

    @Shadow
    public abstract boolean addToPlayer(Player player);

    /**
     * Reached only through cut, and only with a non-empty tool.
     */
    @Shadow
    public abstract boolean performToolAction(ItemStack in);

    /**
     * Called by takeBack after contents and model have changed.
     */
    @Shadow
    public abstract void notifyTile();

    /**
     * Every query here reads the model through this method rather than the field, since takeBack
     * leaves the field null.
     */
    @Shadow
    public abstract TableItem getModel();

    /**
     * The recipe manager the dishes were last read from; a reload brings a new
     * {@link Level#getRecipeManager() manager}, and with it a fresh read.
     */
    @Unique
    private RecipeManager handson$readFrom;

    /**
     * The recipe collection the dishes were read from; the client's manager stays the same object
     * when the recipes are sent again, and refills with a new collection.
     */
    @Unique
    private java.util.Collection<?> handson$readRecipes;

    /**
     * Empty until dishes() first runs with a level; it is replaced as a whole and never changed in
     * place.
     */
    @Unique
    private List<KitchenCuisine.Dish> handson$dishes = List.of();

    /**
     * The mixin is merged into the block entity class, so the cast through Object yields the board
     * itself.
     */
    @Override
    public BlockEntity handson$blockEntity() {
        return (BlockEntity) (Object) this;
    }

    /**
     * Null while the block entity isn't in a level; the public methods check for that before using
     * it.
     */
    @Unique
    private Level handson$level() {
        return handson$blockEntity().getLevel();
    }

    /**
     * Each stack is copied, so callers can't change the board through the returned list.
     */
    @Override
    public List<ItemStack> handson$contents() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack laid : this.contents) copy.add(laid.copy());
        return copy;
    }

    /**
     * Reports how many items of the stack the next step would use, without changing the board. It
     * gives 0 with no level, an empty stack, no matching step, or too small a stack.
     */
    @Override
    public int handson$takes(ItemStack stack) {
        Level level = handson$level();
        if (level == null || stack.isEmpty()) return 0;
        ItemStack what = stack;
        // A slip container is judged by the stack it holds, so the count compared below is the
        // content's count, not the number of bottles.
        if (SlipBottleItem.isSlipContainer(what)) {
            what = SlipBottleItem.getContentStack(what);
            if (what.isEmpty()) return 0;
        }
        TableItem now = getModel();
        // find gives the table item the board would become after taking the stack; getCost below
        // is measured from the current one.
        Optional<TableItem> next = now.find(level, what);
        if (next.isEmpty()) return 0;
        // A stack holding less than the next step costs is refused up front.
        int cost = next.get().getCost(now);
        // Example: a step costing 3 with a stack of 2 gives 0; with a stack of 5 it gives 3.
        return cost > what.getCount() ? 0 : cost;
    }

    @Override
    public boolean handson$byHand() {
        Level level = handson$level();
        return level != null && getModel().find(level, ItemStack.EMPTY).isPresent();
    }

    @Override
    public int handson$put(Player player, ItemStack held) {
        // Asking takes first means addItem only sees stacks it would accept, and guarantees a
        // level, so handson$level() below isn't null.
        if (held.isEmpty() || handson$takes(held) <= 0) return 0;
        int cost = addItem(held);
        // On the client the count is returned without touching the hand; the inventory changes
        // happen only on the server.
        if (cost <= 0 || handson$level().isClientSide()) return cost;
        // Creative players keep their stack and receive no containers.
        if (!player.getAbilities().instabuild) {
            if (SlipBottleItem.isSlipContainer(held)) {
                // One bottle is poured and handed back drained.
                handson$give(player, SlipBottleItem.drain(held.split(1)));
            } else {
                // The crafting remainder is given back, unless the item is
                // placed together with its container.
                boolean withContainer = held.is(HANDSON$WITH_CONTAINER);
                // Read before shrink, because shrinking can empty the held stack. Example: laying
                // 2 items whose remainder is a container gives back 2 containers.
                ItemStack container = held.getCraftingRemainingItem();
                held.shrink(cost);
                if (!withContainer && !container.isEmpty()) {
                    handson$give(player, container.copyWithCount(cost));
                }
            }
        }
        // Runs after the step, so the step that completes the dish is the one that fires the
        // trigger.
        handson$rewardDone(player);
        return cost;
    }

    @Override
    public boolean handson$shape(Player player) {
        // An empty stack advances the model by a step that needs no item.
        if (!handson$byHand() || addItem(ItemStack.EMPTY) <= 0) return false;
        handson$rewardDone(player);
        return true;
    }

    /**
     * Fires Youkai's Feasts' cuisine board trigger once the dish is complete.
     * The trigger is looked up by name; if it can't be found, a warning is logged once.
     */
    @Unique
    private void handson$rewardDone(Player player) {
        // Only server players can receive the trigger; client-side calls end here.
        if (!(player instanceof ServerPlayer server)) return;
        // complete is non-empty only once the model is a finished dish, so intermediate steps fire
        // nothing.
        if (getModel().complete(handson$level()).isEmpty()) return;
        try {
            // Looked up on every call: the static TABLE field, then its get() result. A result
            // that isn't a PlayerTrigger is ignored without a warning.
            Object table = Class.forName(
                "dev.xkmc.youkaishomecoming.init.registrate.YHCriteriaTriggers")
                .getField("TABLE").get(null);
            if (handson$call(table, "get") instanceof PlayerTrigger trigger) {
                trigger.trigger(server);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (!handson$warned) {
                handson$warned = true;
                HandsOnDelight.LOGGER.warn(
                    "Youkai's Feasts' advancement for the cuisine board is not where the station looks", e);
            }
        }
    }

    /**
     * Whatever the inventory doesn't take is dropped at the player; empty stacks, such as a
     * drained bottle that came back empty, are skipped.
     */
    @Unique
    private static void handson$give(Player player, ItemStack stack) {
        if (stack.isEmpty()) return;
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    @Override
    public ItemStack handson$finished() {
        Level level = handson$level();
        return level == null ? ItemStack.EMPTY : getModel().complete(level).orElse(ItemStack.EMPTY);
    }

    @Override
    public boolean handson$take(Player player) {
        // addToPlayer is only reached once the dish is finished.
        return !handson$finished().isEmpty() && addToPlayer(player);
    }

    @Override
    public boolean handson$cut(ItemStack tool) {
        return !tool.isEmpty() && performToolAction(tool);
    }

    @Override
    public ItemStack handson$takeBack(Player player) {
        // Removes the last laid item; null when there is nothing to take or the
        // player can't pay back the container it came with.
        if (contents.isEmpty() || handson$level() == null) return null;
        // Kept by reference; removing it from the list below doesn't change the stack, so the
        // final copy still holds its count.
        ItemStack last = contents.get(contents.size() - 1);
        if (!last.isEmpty() && last.hasCraftingRemainingItem() && !last.is(HANDSON$WITH_CONTAINER)
            && !player.getAbilities().instabuild && !handson$level().isClientSide()) {
            ItemStack container = last.getCraftingRemainingItem();
            // One container per laid item: a laid stack of 3 needs 3 containers.
            int need = last.getCount();
            // The containers are paid in full or not at all.
            if (player.getInventory().countItem(container.getItem()) < need) return null;
            // Slots are drained in order until need reaches 0; need 3 against slots holding 2 and
            // 4 takes 2, then 1.
            for (int slot = 0; slot < player.getInventory().getContainerSize() && need > 0; slot++) {
                ItemStack there = player.getInventory().getItem(slot);
                // isSameItem compares the item only, not its components.
                if (ItemStack.isSameItem(there, container)) {
                    int used = Math.min(need, there.getCount());
                    there.shrink(used);
                    need -= used;
                }
            }
        }
        // Clearing model and calling getModel() lets the board produce its model again from the
        // shortened contents before notifyTile runs.
        if (!handson$level().isClientSide()) {
            contents.remove(contents.size() - 1);
            model = null;
            getModel();
            notifyTile();
        }
        return last.copy();
    }

    @Override
    public List<ResourceLocation> handson$models() {
        // Model ids of the current table item, copied into an unmodifiable list; empty without a
        // level.
        return handson$level() == null ? List.of() : List.copyOf(getModel().getModels());
    }

    @Override
    public List<ResourceLocation> handson$modelsOf(List<ItemStack> laid) {
        Level level = handson$level();
        if (level == null) return null;
        // Only a stack that resolves to a single table item has models.
        Either<TableItem, Pair<TableItem, List<ItemStack>>> found = TableItemManager.TABLE.find(level, laid);
        return found.left().map(item -> List.copyOf(item.getModels())).orElse(null);
    }

    @Override
    public List<Ingredient> handson$hints() {
        Level level = handson$level();
        // Hints from the current model, copied into an unmodifiable list; empty without a level.
        return level == null ? List.of() : List.copyOf(getModel().getHints(level));
    }

    // ---------------------------------------------------------------- the menu

    @Override
    public List<KitchenCuisine.Dish> handson$dishes() {
        Level level = handson$level();
        // Without a level there is no recipe manager, and nothing is cached.
        if (level == null) return List.of();
        RecipeManager manager = level.getRecipeManager();
        // Compared by identity: a reload brings a new manager object, so the list is read once
        // more and then reused by later calls on this board.
        if (manager != handson$readFrom || manager.getRecipes() != handson$readRecipes) {
            handson$dishes = handson$read(manager);
            handson$readFrom = manager;
            handson$readRecipes = manager.getRecipes();
        }
        return handson$dishes;
    }

    /**
     * Reads every cuisine recipe as the ingredients the board takes, in order,
     * and a copy of the dish it makes. Recipes that can't be read are skipped,
     * with a warning logged once.
     */
    @Unique
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<KitchenCuisine.Dish> handson$read(RecipeManager manager) {
        // Each board builds its own list; there is no cache shared between boards.
        List<KitchenCuisine.Dish> dishes = new ArrayList<>();
        Optional<RecipeType<?>> type = BuiltInRegistries.RECIPE_TYPE.getOptional(HANDSON$CUISINE);
        if (type.isEmpty()) return dishes;
        // Raw types, because the recipe class is reached only by reflection; base,
        // getCustomIngredients and getResult are called by name.
        for (RecipeHolder holder : manager.getAllRecipesFor(type.get())) {
            Object recipe = holder.value();
            try {
                // A missing method or a value of another type throws, and the recipe is skipped
                // with the one-time warning.
                ResourceLocation base = (ResourceLocation) handson$call(recipe, "base");
                // Copied into a new list before collectIngredients receives it.
                List<Ingredient> own = new ArrayList<>((List<Ingredient>) handson$call(recipe, "getCustomIngredients"));
                ItemStack result = ((ItemStack) handson$call(recipe, "getResult")).copy();
                List<Ingredient> steps = new ArrayList<>();
                // The base is tried as a variant table item, then as a fixed ingredient table
                // item, and only then as an item id.
                VariantTableItemBase variant = VariantTableItemBase.MAP.get(base);
                IngredientTableItem fixed = IngredientTableItem.FIXED.get(base);
                if (variant != null) {
                    variant.collectIngredients(steps, own);
                } else if (fixed != null) {
                    fixed.collectIngredients(steps);
                } else {
                    // Without a table item, the base names the item that starts the dish.
                    Item item = BuiltInRegistries.ITEM.get(base);
                    // An id that names no item resolves to air; that recipe is skipped without a
                    // warning.
                    if (item == Items.AIR) continue;
                    steps.add(Ingredient.of(new ItemLike[]{item}));
                }
                // The recipe's own ingredients follow the base steps.
                steps.addAll(own);
                // A recipe with an empty result is skipped without a warning.
                if (result.isEmpty()) continue;
                dishes.add(new KitchenCuisine.Dish(
                    holder.id(), result, List.copyOf(steps)));
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Only the first failing recipe is named, and a failure here also silences the
                // trigger warning, and the reverse.
                if (!handson$warned) {
                    handson$warned = true;
                    HandsOnDelight.LOGGER.warn("A recipe of Youkai's Feasts' cuisine board is not what the station knows: {}", holder.id(), e);
                }
            }
        }
        return dishes;
    }

    @Unique
    private static Object handson$call(Object target, String name) throws ReflectiveOperationException {
        Method method = target.getClass().getMethod(name);
        return method.invoke(target);
    }
}
