/*
 * Wraps an oven block entity from another mod, reaching its progress fields and item handler by
 * reflection. It also reads that mod's baking recipes so the station can tell what a 3x3 grid
 * would bake. of checks the class name, resolves the reflective members once into static fields,
 * and builds a wrapper around the entity and its item handler; every later read and write uses
 * those shared statics. Any reflective failure sets the static broken flag, after which of returns
 * null. recipes builds the list that matching walks, trying shaped placements before shapeless
 * assignment.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.platform.Platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Access to Cultural Delights' oven: its items, its progress and its baking
 * recipes.
 *
 * <p>{@code OvenBlockEntity} is reached by reflection. A block entity of any
 * other class, or one whose fields and methods cannot be resolved, gives null,
 * and after the first failure the oven is no longer handled here.
 */
public final class KitchenOven {
	public static final String MOD_ID = "culturaldelights";
	/**
	 * Compared against the exact runtime class name, so subclasses of that entity are not
	 * accepted.
	 */
	private static final String ENTITY = "com.baisylia.culturaldelights.block.entity.custom.OvenBlockEntity";

	/** Nine ingredient slots, a 3x3 grid. */
	public static final int INGREDIENTS = 9;
	public static final int GRID = 3;
	/**
	 * Ingredient slots 0 to 8 are the grid in row-major order, index x + y * GRID, so the output
	 * comes next at 9.
	 */
	public static final int OUTPUT_SLOT = 9;

	public static final ResourceLocation BAKING = ResourceLocation.fromNamespaceAndPath(MOD_ID, "baking");
	public static final ResourceLocation BAKING_SHAPED = ResourceLocation.fromNamespaceAndPath(MOD_ID, "baking_shaped");

	/**
	 * Reflective members shared by all wrappers. They are stored together only after every lookup
	 * succeeds, and entityClass records which class they belong to.
	 */
	private static Class<?> entityClass;
	private static Field progressField, totalField;
	private static Method handlerMethod;
	/**
	 * Nothing in this class clears it, so one failure disables the wrapper from then on.
	 */
	private static boolean broken;

	private final BlockEntity entity;
	private final Object handler;

	private KitchenOven(BlockEntity entity, Object handler) {
		this.entity = entity;
		this.handler = handler;
	}

	public static KitchenOven of(BlockEntity entity) {
		// The cheap name comparison runs before resolve, so no reflection is attempted on
		// unrelated block entities.
		if (entity == null || broken || !entity.getClass().getName().equals(ENTITY) || !resolve(entity.getClass())) {
			return null;
		}

		try {
			// The item handler is fetched once here and kept for this wrapper's lifetime; if the
			// getter throws, the oven is marked broken.
			return new KitchenOven(entity, handlerMethod.invoke(entity));
		} catch (ReflectiveOperationException e) {
			fail(e);
			return null;
		}
	}

	/** Looks up the oven's fields and item handler getter once per class. */
	private static synchronized boolean resolve(Class<?> type) {
		// Only one class is cached; a repeat call for that class skips the lookups.
		if (type == entityClass) {
			return true;
		}

		try {
			// getDeclaredField finds only fields declared on this exact class, while getMethod
			// finds public methods, inherited ones included.
			Field progress = type.getDeclaredField("progress");
			Field total = type.getDeclaredField("maxProgress");
			Method handler = type.getMethod("getItemHandler");
			// The counters are made accessible so that progress and total can read them and
			// setProgress can write them directly.
			progress.setAccessible(true);
			total.setAccessible(true);
			progressField = progress;
			totalField = total;
			handlerMethod = handler;
			entityClass = type;
			return true;
		} catch (ReflectiveOperationException | RuntimeException e) {
			fail(e);
			return false;
		}
	}

	private static void fail(Exception e) {
		// The warning is logged only on the first failure, so repeated calls do not flood the log.
		if (!broken) {
			broken = true;
			HandsOnDelight.LOGGER.warn("Cultural Delights' oven is not what the oven station knows; it keeps its own menu", e);
		}
	}

	public BlockEntity blockEntity() {
		return entity;
	}

	public ItemStack getItem(int slot) {
		return Platform.INSTANCE.handlerItem(handler, slot);
	}

	public void setItem(int slot, ItemStack stack) {
		Platform.INSTANCE.setHandlerItem(handler, slot, stack);
		// Marks the entity changed so the new contents are saved with it.
		entity.setChanged();
	}

	/** How long it has been baking. */
	public int progress() {
		return read(progressField);
	}

	public void setProgress(int ticks) {
		try {
			// Sets the field directly without calling any method on the oven.
			progressField.setInt(entity, ticks);
		} catch (IllegalAccessException e) {
			fail(e);
		}
	}

	/** How long the current bake takes in total. */
	public int total() {
		return read(totalField);
	}

	private int read(Field field) {
		try {
			// Any access failure reads as 0 and disables the wrapper through fail.
			return field.getInt(entity);
		} catch (IllegalAccessException e) {
			fail(e);
			return 0;
		}
	}

	public static boolean isHeated(BlockState state) {
		// An oven state without a LIT property counts as unheated.
		return state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT);
	}

	/**
	 * A baking recipe, shaped or shapeless. Shapeless ones have a width and
	 * height of 0.
	 */
	public record Baking(ResourceLocation id, List<Ingredient> ingredients, int width, int height, ItemStack result, int ticks) {
		public boolean isShaped() {
			return width > 0;
		}

		/** The non-empty ingredients. */
		public List<Ingredient> needed() {
			// Drops empty ingredients, so the list holds only what must actually be supplied.
			return ingredients.stream().filter(ingredient -> !ingredient.isEmpty()).toList();
		}
	}

	/**
	 * Every baking recipe, shaped ahead of shapeless. Shaped recipes whose
	 * ingredients do not fill exactly {@code width * height} are dropped.
	 */
	public static List<Baking> recipes(Level level) {
		List<Baking> shaped = new ArrayList<>();
		List<Baking> loose = new ArrayList<>();

		for (RecipeHolder<?> holder : level.getRecipeManager().getRecipes()) {
			Recipe<?> recipe = holder.value();
			ResourceLocation type = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
			// The recipe type is recognised by its registry key, so no class from the oven mod is
			// needed at compile time.
			boolean isShaped = BAKING_SHAPED.equals(type);

			if (!isShaped && !BAKING.equals(type)) {
				continue;
			}

			ItemStack result = recipe.getResultItem(level.registryAccess());
			// Recipes whose result is empty are skipped.
			if (result.isEmpty()) {
				continue;
			}

			// Cook time, width and height come from public getters looked up by name. If a getter
			// is missing, cook time falls back to 200 ticks, and width and height fall back to 0.
			int ticks = call(recipe, "getCookTime", 200);
			if (isShaped) {
				// The ingredient list and the result are copied, so changes made later to the
				// recipe or to a Baking do not reach each other.
				shaped.add(new Baking(holder.id(), List.copyOf(recipe.getIngredients()),
						call(recipe, "getWidth", 0), call(recipe, "getHeight", 0), result.copy(), ticks));
			} else {
				loose.add(new Baking(holder.id(), List.copyOf(recipe.getIngredients()), 0, 0, result.copy(), ticks));
			}
		}

		// Drops shaped entries whose size could not be read, or whose ingredient count differs
		// from the grid size; a 2x3 recipe is kept with 6 ingredients and dropped with 5.
		shaped.removeIf(baking -> baking.width() <= 0 || baking.height() <= 0
				|| baking.width() * baking.height() != baking.ingredients().size());
		// Shapeless recipes go last, so matching prefers a shaped recipe when both would fit.
		shaped.addAll(loose);
		return shaped;
	}

	private static int call(Recipe<?> recipe, String method, int otherwise) {
		try {
			// A missing method, a return value that is not an Integer, or a null that fails
			// unboxing all lead to the fallback.
			return (Integer) recipe.getClass().getMethod(method).invoke(recipe);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return otherwise;
		}
	}

	/** The first recipe the nine grid stacks would bake. */
	public static Optional<Baking> matching(List<Baking> recipes, ItemStack[] grid) {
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
