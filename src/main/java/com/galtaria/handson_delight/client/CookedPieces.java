/*
 * Turns a cooking-pot meal into the list of Floater pieces that represent it. It finds the first
 * cooking-pot recipe whose result is the meal's item and takes each ingredient's first listed
 * item, using its smelted form when that is a food. Each such item is cut into two or three
 * shaped, coloured pieces. Fat drops, lighter than the broth colour, are then inserted so that one
 * follows every two food pieces.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.Floater;
import com.galtaria.handson_delight.KitchenTags;
import com.galtaria.handson_delight.platform.Platform;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/** The pieces a cooking pot meal shows: what went in, cut to its shapes, with drops of fat. */
final class CookedPieces {

	private CookedPieces() {}

	// Piece sizes.
	private static final float BIG = 1.65f;
	private static final float SMALL = 1.2f;
	private static final float HERB = 1.3f;
	private static final float FAT = 0.75f;
	/**
	 * Fixed colours for a cracked egg, which is cut into these two pieces instead of using its
	 * food colour.
	 */
	private static final int EGG_WHITE = 0xF4F1E6, EGG_YOLK = 0xF2C230;
	/**
	 * A grain food becomes this many small nuggets instead of the usual two pieces.
	 */
	private static final int GRAINS = 3;

	private static final float GRAIN = 0.75f;
	private static final TagKey<Item> PASTA = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "foods/pasta"));
	// How much lighter than the broth the fat drops are.
	private static final float FAT_LIGHT = 0.55f;
	// One drop of fat per this many solid pieces.
	private static final int PIECES_PER_DROP = 2;

	/** The pieces of a meal: each ingredient cut to its shapes, and after every two food
	    pieces a fat drop in a lighter shade of the {@code broth} colour. */
	static List<Floater> of(Level level, ItemStack meal, int broth) {
		List<Floater> pieces = new ArrayList<>();
		for (Item item : ingredients(level, meal)) cut(new ItemStack(item), pieces);
		// The food pieces are counted before any drop is inserted, so the drops never count toward
		// further drops.
		int foodPieces = pieces.size();
		int fat = FoodColors.lighter(broth, FAT_LIGHT);
		// Each insertion lands after the next pair: with pieces A B C D E, i=0 inserts at 2 giving
		// A B F C D E, then i=1 inserts at 5 giving A B F C D F E, and the odd fifth piece gets no
		// drop.
		for (int i = 0; i < foodPieces / PIECES_PER_DROP; i++)
			pieces.add(i * (PIECES_PER_DROP + 1) + 2, new Floater(Floater.DROP, fat, FAT, false));
		return pieces;
	}

	/** The ingredients of the first cooking pot recipe making the meal, in recipe order,
	    each in its cooked form where smelting gives a food. */
	private static Set<Item> ingredients(Level level, ItemStack meal) {
		// Insertion order follows the recipe, and an item the recipe names twice is cut only once.
		Set<Item> found = new LinkedHashSet<>();
		// Only the first recipe making the meal is used, because of the break; if none matches,
		// the set stays empty and the meal shows no pieces and no drops.
		for (RecipeHolder<CookingPotRecipe> holder : Platform.INSTANCE.cookingRecipes(level)) {
			CookingPotRecipe recipe = holder.value();
			if (!recipe.getResultItem(level.registryAccess()).is(meal.getItem())) continue;
			for (Ingredient ingredient : recipe.getIngredients()) {
				ItemStack[] options = ingredient.getItems();
				// skip what leaves a container behind and what leaves no piece
				if (options.length > 0 && !options[0].getItem().hasCraftingRemainingItem()
					&& !leavesNoPieces(options[0]))
					found.add(cooked(level, options[0]).getItem());
			}
			break;
		}
		return found;
	}

	private static boolean leavesNoPieces(ItemStack stack) {
		return KitchenLooks.isPoured(stack)
			|| KitchenTags.is(stack, KitchenTags.DISSOLVES)
			|| KitchenTags.is(stack, KitchenTags.STRAINED);
	}

	/** The smelting result when it is a food, the raw stack otherwise. */
	private static ItemStack cooked(Level level, ItemStack raw) {
		// The smelting result replaces the raw item only when it carries a food component; with no
		// recipe, or a non-food result, the raw stack is kept.
		return level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(raw), level)
			.map(recipe -> recipe.value().getResultItem(level.registryAccess()))
			.filter(result -> result.has(DataComponents.FOOD))
			.orElse(raw);
	}

	private static void cut(ItemStack food, List<Floater> pieces) {
		// The cracked-egg test runs first, so an egg never reaches the colour and tag checks
		// below.
		if (KitchenLooks.isCracked(food)) {
			pieces.add(new Floater(Floater.SHRED, EGG_WHITE, HERB));
			pieces.add(new Floater(Floater.NUGGET, EGG_YOLK, SMALL));
			return;
		}
		int color = FoodColors.main(food);
		// The checks run in order, grains, pasta, meat, then green colour, and the first one that
		// matches decides the shapes.
		if (KitchenTags.is(food, KitchenTags.GRAINS)) {
			for (int i = 0; i < GRAINS; i++) pieces.add(new Floater(Floater.NUGGET, color, GRAIN));
			return;
		}
		if (KitchenTags.is(food, PASTA)) {
			pieces.add(new Floater(Floater.SHRED, color, HERB));
			pieces.add(new Floater(Floater.SHRED, color, HERB));
		} else if (food.is(ItemTags.MEAT)) {
			pieces.add(new Floater(Floater.CHUNK, color, BIG));
			pieces.add(new Floater(Floater.NUGGET, color, SMALL));
		} else if (FoodColors.isGreen(color)) {
			pieces.add(new Floater(Floater.LEAF, color, HERB));
			pieces.add(new Floater(Floater.SHRED, color, HERB));
		} else {
			// anything else: a slice and a nugget
			pieces.add(new Floater(Floater.COIN, color, 1.4849999f));
			pieces.add(new Floater(Floater.NUGGET, color, SMALL));
		}
	}

}
