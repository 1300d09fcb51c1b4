/*
 * The oven station's view of an oven from another mod: its places, outputs, fuel, tools and
 * bakeware, its progress and its baking recipes. CulturalOven, CfbOven and EdOven implement it for
 * their mods' ovens; of finds Cultural Delights' oven, the one the oven station drives. matching
 * walks a list of Baking records, trying shaped placements before shapeless assignment.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.station.StationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * An oven as seen by the oven station: the places it bakes on, the outputs it fills, and what it
 * needs to bake.
 */
public interface KitchenOven {
	/** Nine ingredient slots, a 3x3 grid. */
	int INGREDIENTS = 9;
	int GRID = 3;

	/** Cultural Delights' oven behind a block entity, or null for any other. */
	static CulturalOven of(BlockEntity entity) {
		return CulturalOven.of(entity);
	}

	BlockEntity blockEntity();

	int places();

	ItemStack place(int index);

	void setPlace(int index, ItemStack stack);

	int outputs();

	ItemStack output(int index);

	void setOutput(int index, ItemStack stack);

	/** Whether the oven burns fuel from a slot of its own; ovens heated from outside have none. */
	default boolean burnsFuel() {
		return false;
	}

	default ItemStack fuel() {
		return ItemStack.EMPTY;
	}

	default void setFuel(ItemStack stack) {
	}

	default boolean isFuel(ItemStack stack) {
		return false;
	}

	/** The tool slots, none on an oven without them. */
	default int tools() {
		return 0;
	}

	default ItemStack tool(int index) {
		return ItemStack.EMPTY;
	}

	default void setTool(int index, ItemStack stack) {
	}

	default boolean isTool(ItemStack stack) {
		return false;
	}

	/** Whether the oven bakes in bakeware set into a slot of its own. */
	default boolean usesBakeware() {
		return false;
	}

	default ItemStack bakeware() {
		return ItemStack.EMPTY;
	}

	default void setBakeware(ItemStack stack) {
	}

	default boolean isBakeware(ItemStack stack) {
		return false;
	}

	/** Whether each place bakes on its own, rather than the whole grid as one recipe. */
	boolean bakesEachPlace();

	int perPlace();

	boolean takes(ItemStack stack);

	float progress(int place);

	int ticksLeft(int place);

	boolean isHot();

	boolean waitsForHeat();

	/** Called while the station's door is open or shut; an oven that keeps baking does nothing. */
	default void whileDoor(StationContext station, boolean open) {
	}

	List<Baking> recipes(Level level);

	/** A bake taken out of the oven counts as crafted by the player who took it. */
	default void onTaken(Player player, ItemStack stack) {
		stack.onCraftedBy(player.level(), player, stack.getCount());
	}

	/**
	 * A baking recipe, shaped or shapeless. Shapeless ones have a width and
	 * height of 0. kind names what the bake is ("food", a bakeware id); container is the bakeware it
	 * needs, used up by the bake when usesUp is set.
	 */
	record Baking(ResourceLocation id, List<Ingredient> ingredients, int width, int height, ItemStack result, int ticks,
			String kind, ItemStack container, boolean usesUp) {
		public Baking(ResourceLocation id, List<Ingredient> ingredients, int width, int height, ItemStack result, int ticks, String kind) {
			this(id, ingredients, width, height, result, ticks, kind, ItemStack.EMPTY, false);
		}

		public boolean isShaped() {
			return width > 0;
		}

		/** The non-empty ingredients. */
		public List<Ingredient> needed() {
			// Drops empty ingredients, so the list holds only what must actually be supplied.
			return ingredients.stream().filter(ingredient -> !ingredient.isEmpty()).toList();
		}
	}

	/** The first recipe the nine grid stacks would bake in this bakeware. */
	static Optional<Baking> matching(List<Baking> recipes, ItemStack[] grid, ItemStack bakeware) {
		return matching(recipes.stream().filter(recipe -> ItemStack.isSameItem(recipe.container(), bakeware)).toList(), grid);
	}

	/** The first recipe the nine grid stacks would bake. */
	static Optional<Baking> matching(List<Baking> recipes, ItemStack[] grid) {
		// Recipes are tried in list order and the first match wins; with the list from recipes,
		// shaped recipes take precedence.
		for (Baking recipe : recipes) {
			boolean match = recipe.isShaped()
					? matchesShaped(recipe, grid)
					: matchesLoose(recipe, grid);

			if (match) {
				return Optional.of(recipe);
			}
		}

		return Optional.empty();
	}

	private static boolean matchesShaped(Baking recipe, ItemStack[] grid) {
		// Tries every offset at which the pattern fits inside the 3x3 grid; a 2x1 pattern has left
		// 0 to 1 and top 0 to 2, which makes six placements.
		for (int left = 0; left <= GRID - recipe.width(); left++) {
			for (int top = 0; top <= GRID - recipe.height(); top++) {
				if (fitsAt(recipe, grid, left, top)) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean fitsAt(Baking recipe, ItemStack[] grid, int left, int top) {
		for (int x = 0; x < GRID; x++) {
			for (int y = 0; y < GRID; y++) {
				// All nine cells are checked, not only those covered by the pattern.
				ItemStack there = grid[x + y * GRID];
				boolean inside = x >= left && x < left + recipe.width()
						&& y >= top && y < top + recipe.height();

				Ingredient wanted = inside
						? recipe.ingredients().get((x - left) + (y - top) * recipe.width())
						: Ingredient.EMPTY;

				// Cells inside the pattern must satisfy their ingredient, and cells outside must
				// be empty, so a stray item prevents a match; for a 1x1 pattern at left=1, top=2,
				// only cell 7 may hold anything.
				if (inside ? !wanted.test(there) : !there.isEmpty()) {
					return false;
				}
			}
		}

		return true;
	}

	private static boolean matchesLoose(Baking recipe, ItemStack[] grid) {
		List<ItemStack> items = new ArrayList<>();
		for (ItemStack stack : grid) {
			// Empty cells are ignored, since position plays no part in a shapeless recipe.
			if (!stack.isEmpty()) {
				items.add(stack);
			}
		}

		List<Ingredient> wanted = recipe.ingredients();
		// Each ingredient takes exactly one stack, so the number of non-empty stacks must equal
		// the number of ingredients; one extra or one missing item fails at once.
		if (items.size() != wanted.size()) {
			return false;
		}

		// holder[item] is the index of the ingredient currently assigned to that stack, or -1
		// while the stack is free.
		int[] holder = new int[items.size()];
		Arrays.fill(holder, -1);
		for (int ingredient = 0; ingredient < wanted.size(); ingredient++) {
			// A fresh seen array for each ingredient lets its search revisit stacks that earlier
			// searches already tried.
			if (!assign(ingredient, wanted, items, holder, new boolean[items.size()])) {
				return false;
			}
		}

		return true;
	}

	/** Kuhn's augmenting path step, matching each ingredient to a distinct stack. */
	private static boolean assign(int ingredient, List<Ingredient> wanted, List<ItemStack> items, int[] holder, boolean[] seen) {
		for (int item = 0; item < items.size(); item++) {
			// A stack is considered only if this ingredient accepts it and this search has not yet
			// visited it.
			if (seen[item] || !wanted.get(ingredient).test(items.get(item))) {
				continue;
			}

			seen[item] = true;
			// A taken stack is claimed only if its current ingredient can move to another stack.
			// Example: A accepts wheat or sugar, B accepts only wheat, and the stacks are [wheat,
			// sugar]. A takes wheat first; B then moves A to sugar and takes wheat.
			if (holder[item] < 0 || assign(holder[item], wanted, items, holder, seen)) {
				holder[item] = ingredient;
				return true;
			}
		}

		// No stack could be freed for this ingredient, so the whole recipe fails.
		return false;
	}
}
