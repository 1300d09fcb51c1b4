/*
 * Turns recipes of several kinds into plain ingredient lists and result stacks. Known classes are
 * read through pattern switches, and vanilla ones through accessor mixins. Any other recipe falls
 * back to its own ingredient list, and to a public result method found by reflection
 * and cached per class. NOTHING is a shared sentinel ingredient that matches no item, and isGap
 * recognises it by identity.
 */
package com.galtaria.handson_delight;

import com.galtaria.handson_delight.mixin.ShapedRecipeAccessor;
import com.galtaria.handson_delight.mixin.ShapelessRecipeAccessor;
import com.galtaria.handson_delight.mixin.SingleItemRecipeAccessor;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SingleItemRecipe;

import org.jspecify.annotations.Nullable;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

/**
 * Reads the ingredients and results out of recipes of Farmer's Delight, vanilla
 * and other mods.
 */
public final class RecipeParts {
    /**
     * An ingredient backed by an empty tag, standing for a gap among a recipe's
     * slots.
     */
    public static final Ingredient NOTHING = emptyTag(TagKey.create(Registries.ITEM, HandsOnDelight.id("nothing")));

    public static boolean isGap(Ingredient slot) {
        // Only the NOTHING instance counts as a gap; another ingredient built by emptyTag, even
        // with the same tag, does not.
        return slot == NOTHING;
    }

    public static Ingredient emptyTag(TagKey<Item> empty) {
        // A tag ingredient of a tag that holds no item: it presents as a tag, while test turns
        // every item down.
        return Ingredient.of(empty);
    }

    public static ItemStack[] items(Ingredient ingredient) {
        // One stack per item the ingredient accepts; NOTHING gives an empty array.
        return ingredient.getItems().clone();
    }

    /**
     * The result of a recipe: read directly for the known kinds, otherwise through
     * a result method the recipe's class declares, or empty.
     */
    public static ItemStack result(Recipe<?> recipe) {
        ItemStack result = switch (recipe) {
            case CookingPotRecipe cooking -> cooking.getResultItem(RegistryAccess.EMPTY);
            // A cutting recipe with no results yields null here. Like an unknown kind, it then
            // falls through to the reflective lookup.
            case CuttingBoardRecipe cutting -> cutting.getResults().isEmpty() ? null : cutting.getResults().getFirst();
            case SingleItemRecipe single -> ((SingleItemRecipeAccessor) single).handson$result();
            case AbstractCookingRecipe cooking -> cooking.getResultItem(RegistryAccess.EMPTY);
            case ShapedRecipe shaped -> ((ShapedRecipeAccessor) shaped).handson$result();
            case ShapelessRecipe shapeless -> ((ShapelessRecipeAccessor) shapeless).handson$result();
            default -> null;
        };
        // A null result from any branch goes to ownResult, which gives EMPTY rather than null.
        return result != null ? result.copy() : ownResult(recipe);
    }

    /**
     * Names of public methods other recipes may give their result by; only one
     * returning an ItemStack is used.
     */
    private static final List<String> RESULT_NAMES = List.of("getResultItem", "getOutput");
    /**
     * ClassValue caches the method per recipe class, including a null, so the reflection runs once
     * per class.
     */
    private static final ClassValue<Method> RESULT_METHODS = new ClassValue<>() {

        @Override
        protected Method computeValue(Class<?> type) {
            for (String name : RESULT_NAMES) {
                try {
                    // getMethod with no parameter types finds only public no-argument methods,
                    // inherited ones included; names are tried in list order.
                    Method method = type.getMethod(name);
                    Class<?> returns = method.getReturnType();
                    // Exact match only: a method returning a subtype or anything else is passed
                    // over, and the next name is tried.
                    if (returns == ItemStack.class) return method;
                } catch (NoSuchMethodException | RuntimeException ignored) {
                }
            }
            return null;
        }
    };

    private static ItemStack ownResult(Recipe<?> recipe) {
        Method method = RESULT_METHODS.get(recipe.getClass());
        if (method == null) return ItemStack.EMPTY;
        try {
            // A returned ItemStack is passed on as it is, and null or any other value gives EMPTY.
            return switch (method.invoke(recipe)) {
                case ItemStack stack -> stack;
                case null, default -> ItemStack.EMPTY;
            };
        } catch (ReflectiveOperationException | RuntimeException e) {
            // This includes an exception thrown inside the recipe's own method, which invoke wraps
            // as a ReflectiveOperationException.
            return ItemStack.EMPTY;
        }
    }

    /**
     * The ingredients of a recipe: read directly for the known kinds, otherwise
     * from its own ingredient list.
     */
    public static List<Ingredient> ingredients(Recipe<?> recipe) {
        return switch (recipe) {
            case CookingPotRecipe cooking -> cooking.getIngredients();
            case CuttingBoardRecipe cutting -> cutting.getIngredients();
            case SingleItemRecipe single -> single.getIngredients();
            // Empty grid cells are dropped, so the list holds only filled slots and no longer
            // shows where they sit in the pattern.
            case ShapedRecipe shaped -> shaped.getIngredients().stream().filter(ingredient -> !ingredient.isEmpty()).toList();
            case ShapelessRecipe shapeless -> ((ShapelessRecipeAccessor) shapeless).handson$ingredients();
            default -> recipe.getIngredients();
        };
    }

    /**
     * Every result of a cutting board recipe.
     */
    public static List<ItemStack> results(CuttingBoardRecipe recipe) {
        // Every result is copied into its own stack, in the recipe's order.
        return recipe.getResults().stream().map(ItemStack::copy).toList();
    }

    /**
     * The container a cooking pot meal is served in, or empty when it has none.
     */
    public static ItemStack container(CookingPotRecipe recipe) {
        ItemStack container = recipe.getOutputContainer();
        return container == null ? ItemStack.EMPTY : container.copy();
    }

    /**
     * The item left behind when this item is used in crafting, or null.
     */
    public static @Nullable Item remainder(Item item) {
        return item.getCraftingRemainingItem();
    }

    /**
     * Whether this item leaves something behind when used in crafting.
     */
    public static boolean hasRemainder(Item item) {
        // The same test as remainder, without resolving the item.
        return item.getCraftingRemainingItem() != null;
    }

    private RecipeParts() {
    }
}
