/*
 * Describes a cooking pot block entity to the cooking station: its ingredient slots, the finished
 * meal, serving, cook timing and recipe lookup. Block entities that implement it answer for
 * themselves. The static helpers take any block entity and call of; when it gives null, they fall
 * back to Platform or to the recipe's own values. The default recipe methods also delegate to
 * Platform, so a pot changes its recipe behaviour only by overriding them.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.handson_delight.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/**
 * A cooking pot as the cooking station sees it: its slots, its meal, its
 * cooking progress and its recipes. Block entities that are not a
 * {@code KitchenPot} fall back to {@link Platform}.
 */
public interface KitchenPot {
	PotCooking handson$cooking();

	/** The cooking pot recipes this pot offers. */
	default List<RecipeHolder<CookingPotRecipe>> handson$recipes(Level level) {
		return Platform.INSTANCE.cookingRecipes(level);
	}

	/** The recipe these items would cook, if any. */
	default Optional<RecipeHolder<CookingPotRecipe>> handson$findRecipe(Level level, List<ItemStack> items) {
		return Platform.INSTANCE.findRecipe(level, items);
	}

	/** The recipes of this station, the pot's own where it is one. */
	static List<RecipeHolder<CookingPotRecipe>> recipes(BlockEntity entity, Level level) {
		KitchenPot pot = of(entity);
		// Entry point for callers that hold only a block entity: a pot's override is used, and
		// anything else gets Platform's list.
		return pot == null ? Platform.INSTANCE.cookingRecipes(level) : pot.handson$recipes(level);
	}

	/** The recipe found by this station, the pot's own lookup where it is one. */
	static Optional<RecipeHolder<CookingPotRecipe>> findRecipe(BlockEntity entity, Level level, List<ItemStack> items) {
		KitchenPot pot = of(entity);
		// The items are passed on unchanged; ingredients below builds such a list from a pot's
		// slots.
		return pot == null ? Platform.INSTANCE.findRecipe(level, items) : pot.handson$findRecipe(level, items);
	}

	int handson$slots();
	ItemStack handson$getItem(int slot);
	void handson$setItem(int slot, ItemStack stack);

	/** The finished meal waiting to be served. */
	ItemStack handson$meal();
	boolean handson$isContainerValid(ItemStack container);
	boolean handson$servesIn(ItemStack container);
	ItemStack handson$serve(ItemStack container);

	boolean handson$isHeated();
	ContainerData handson$data();
	void handson$awardRecipes(Player player);

	/** Whether the pot is currently open in a menu. */
	boolean handson$isInMenu();

	/** Whether this pot is one of this mod's own. */
	boolean handson$isOurs();

	ItemStack handson$cooked(CookingPotRecipe recipe);
	ItemStack handson$resultOf(CookingPotRecipe recipe, RegistryAccess access);
	ItemStack handson$containerOf(CookingPotRecipe recipe, RegistryAccess access);

	/** What the recipe serves at this station. */
	static ItemStack resultOf(BlockEntity entity, CookingPotRecipe recipe, RegistryAccess access) {
		KitchenPot pot = of(entity);
		// Outside a pot, the recipe's own result is returned as is. A pot supplies its own result
		// and may use the registry access to do so.
		return pot == null ? recipe.getResultItem(access) : pot.handson$resultOf(recipe, access);
	}

	static ItemStack containerOf(BlockEntity entity, CookingPotRecipe recipe, RegistryAccess access) {
		KitchenPot pot = of(entity);
		// Outside a pot, the access argument goes unused and the recipe's output container is
		// returned directly.
		return pot == null ? recipe.getOutputContainer() : pot.handson$containerOf(recipe, access);
	}

	/** The items in the pot's ingredient slots. */
	static List<ItemStack> ingredients(KitchenPot pot) {
		List<ItemStack> items = new ArrayList<>();
		// Slots 0 to handson$slots() - 1 in order, empty stacks included, so list positions match
		// slot indices; a pot with zero slots gives an empty list.
		for (int i = 0; i < pot.handson$slots(); i++) items.add(pot.handson$getItem(i));
		return items;
	}

	int handson$cookTime();
	void handson$setCookTime(int ticks);
	int handson$cookTimeTotal();

	/** Cooks the recipe once; {@code true} if it took. */
	boolean handson$cookOnce(RecipeHolder<CookingPotRecipe> recipe);

	/** Throws the stack out of the pot. */
	void handson$throwOut(ItemStack stack);

	BlockEntity handson$blockEntity();

	/** The pot {@code entity} is, or null if it is none. */
	static KitchenPot of(BlockEntity entity) {
		// A null entity fails the instanceof and gives null, which the static helpers above treat
		// as the fallback case.
		return entity instanceof KitchenPot pot ? pot : null;
	}
}
