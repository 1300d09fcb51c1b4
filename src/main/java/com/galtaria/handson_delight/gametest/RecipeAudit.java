/*
 * Runs one pass over every recipe the server holds, sorting Farmer's Delight and addon crafting
 * dishes into those the board misses and those kept in the crafting table, and counting recipe
 * types from other namespaces. It then builds a section each for board assemblies, cooking pot,
 * cutting board and campfire recipes, flagging rows whose item paths or tags look out of place.
 * The lists are filled first and printed later, so every section's count is known when its heading
 * is written. The file is written before the pass or fail is decided, so a failing run still
 * leaves a full report.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.handson_delight.KitchenTags;
import com.galtaria.handson_delight.assembly.AssemblyRecipes;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.Cutting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

/**
 * Turns every recipe the game knows into a report: the dishes put together on
 * the board ({@link AssemblyRecipes}), the cooking pot, cutting board and
 * campfire recipes, the crafting dishes that are not on the board, and the
 * recipe types of other mods.
 *
 * It is written to {@code recipe-audit.txt} in the working directory. The test
 * fails only when a crafting dish is not put together on the board.
 */
public final class RecipeAudit {
	private RecipeAudit() {}

	/**
	 * Fills report, missed, ownCrafts and others, then writes the sections in a fixed order; only
	 * the size of missed decides the outcome.
	 */
	public static void everyRecipeReachesItsStation(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		List<String> report = new ArrayList<>();
		List<String> missed = new ArrayList<>();
		List<String> ownCrafts = new ArrayList<>();
		// A TreeMap, so the last section lists the types sorted by name.
		Map<String, Integer> others = new TreeMap<>();

		List<AssemblyRecipes.Assembly> assembled = new ArrayList<>(AssemblyRecipes.all());
		// The board ids are collected into a set so the loop can check each recipe against them
		// without a search.
		Set<ResourceLocation> onTheBoard = assembled.stream().map(AssemblyRecipes.Assembly::id).collect(Collectors.toSet());

		for (RecipeHolder<?> holder : level.getRecipeManager().getRecipes()) {
			Recipe<?> recipe = holder.value();
			String namespace = holder.id().getNamespace();
			// Recipes from farmersdelight and from any namespace the platform reports as an addon
			// are the only ones held to the board.
			boolean ours = namespace.equals("farmersdelight") || Platform.INSTANCE.isFarmersDelightAddon(namespace);
			ResourceLocation type = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());

			// Only dishes with more than one distinct kind of ingredient count. Three wheat slots
			// make one kind and are skipped; wheat, wheat and tomato make two and are kept.
			if (recipe instanceof CraftingRecipe crafting
					&& ours && !onTheBoard.contains(holder.id())
					&& isDish(crafting.getResultItem(level.registryAccess()))
					&& kinds(crafting.getIngredients()) > 1 && !crafting.isSpecial()
					&& !AssemblyRecipes.usesWorkshop(crafting.getIngredients())) {
				ResourceLocation id = holder.id();
				// The key can be null for a serializer missing from the registry, which the check
				// below allows for.
				ResourceLocation serializer = BuiltInRegistries.RECIPE_SERIALIZER.getKey(recipe.getSerializer());
				// A crafting recipe with a serializer of another mod stays in the crafting table.
				if (serializer != null && !serializer.getNamespace().equals("minecraft")
						&& !serializer.getNamespace().equals("farmersdelight")
						&& !(crafting instanceof ShapedRecipe) && !(crafting instanceof ShapelessRecipe)) {
					// The continue also skips the type count below for this recipe.
					ownCrafts.add(id + " -> " + name(crafting.getResultItem(level.registryAccess())) + " (" + serializer + ")");
					continue;
				} else {
					// Tells a recipe the board considered but rejected apart from one it never
					// considered.
					String why = AssemblyRecipes.candidates().stream().anyMatch(it -> it.id().equals(id))
							? "a candidate, not chosen" : "not a candidate";
					missed.add(id + " -> " + name(crafting.getResultItem(level.registryAccess()))
							+ " (" + why + ", " + recipe.getClass().getSimpleName() + ")");
				}
			}
			// The first recipe of a type stores 1 and each later one adds 1 to it.
			if (type != null && !type.getNamespace().equals("minecraft") && !type.getNamespace().equals("farmersdelight")) {
				others.merge(type.toString(), 1, Integer::sum);
			}
		}

		section(report, "ASSEMBLY ON THE BOARD (" + assembled.size() + ")", "id | result | base: kind | finish | ingredients | look at");
		// Sorting starts only after the id set is built, so it does not affect the lookups above.
		assembled.sort(Comparator.comparing(it -> it.id().toString()));
		for (AssemblyRecipes.Assembly assembly : assembled) {
			List<String> look = new ArrayList<>();
			// An assembly whose base kind is FIRST gets the "no known base" flag.
			if (assembly.kind() == AssemblyRecipes.Base.FIRST) {
				look.add("no known base");
			}
			if (assembly.finish() == AssemblyRecipes.Finish.PRESS && !assembly.isBlock()) {
				look.add("pressed");
			}
			List<String> inputs = new ArrayList<>();
			for (int i = 0; i < assembly.ingredients().size(); i++) {
				Ingredient ingredient = assembly.ingredients().get(i);
				inputs.add(name(ingredient));
				// An ingredient that matches no item is flagged with its index, for example "empty
				// ingredient 2".
				if (ingredient.getItems().length == 0) {
					look.add("empty ingredient " + i);
				}
				hints(ingredient, look);
			}
			// The base column names the ingredient at index base() together with its kind.
			report.add(assembly.id() + " | " + name(assembly.result()) + " | "
					+ name(assembly.ingredients().get(assembly.base())) + ": " + assembly.kind() + " | "
					+ assembly.finish() + " | " + String.join(", ", inputs) + flags(look));
		}

		// Copied into a new list so it can be sorted here.
		List<RecipeHolder<CookingPotRecipe>> potRecipes = new ArrayList<>(Platform.INSTANCE.cookingRecipes(level));
		potRecipes.sort(Comparator.comparing(it -> it.id().toString()));
		section(report, "COOKING POT (" + potRecipes.size() + ")", "id | result | container | ingredients | look at");
		for (RecipeHolder<CookingPotRecipe> holder : potRecipes) {
			CookingPotRecipe recipe = holder.value();
			List<String> look = new ArrayList<>();
			recipe.getIngredients().forEach(it -> hints(it, look));
			// Pots with more than six ingredients are flagged.
			if (recipe.getIngredients().size() > 6) {
				look.add("more than six ingredients");
			}
			report.add(holder.id() + " | " + name(recipe.getResultItem(level.registryAccess())) + " | "
					+ name(recipe.getOutputContainer()) + " | "
					+ recipe.getIngredients().stream().map(RecipeAudit::name).collect(Collectors.joining(", "))
					+ flags(look));
		}

		// Every board recipe gets a row, but only the ones in foodCuts get a station plan; the
		// rest keep the label "FD's own board".
		List<CuttingBoardRecipe> foodCuts = Cutting.all(level);
		List<CuttingBoardRecipe> everyBoard = new ArrayList<>(Cutting.everything(level));
		// String.valueOf turns a null id into the text "null", so sorting does not throw.
		everyBoard.sort(Comparator.comparing(it -> String.valueOf(Cutting.id(level, it))));
		section(report, "CUTTING BOARD (" + everyBoard.size() + ", " + foodCuts.size() + " at the station)",
				"id | input | tool | results | station: marks style | look at");
		for (CuttingBoardRecipe recipe : everyBoard) {
			List<String> look = new ArrayList<>();
			Ingredient input = recipe.getIngredients().get(0);
			String fate = "FD's own board";
			if (foodCuts.contains(recipe)) {
				// The first item the input matches is taken as the sample the plan is made for; an
				// empty input gives an empty stack.
				ItemStack carrot = input.getItems().length > 0 ? input.getItems()[0] : ItemStack.EMPTY;
				Cutting.Plan plan = Cutting.plan(level, carrot);
				fate = plan.marks() + " " + plan.style();
				String path = path(carrot);
				// For example, "apple_pie" matches "pie", so a plan whose style is not WEDGES is
				// flagged "wedges?".
				if (WEDGES.matcher(path).find() && plan.style() != Cutting.Style.WEDGES) {
					look.add("wedges?");
				}
				// A path ending in "roll", such as "cabbage_roll", that is planned ACROSS is
				// flagged "sliced straight?".
				if (STRAIGHT.matcher(path).find() && plan.style() == Cutting.Style.ACROSS) {
					look.add("sliced straight?");
				}
				// An input with several cutting recipes is flagged with their count, for example
				// "2 recipes for the input".
				if (Cutting.recipesFor(level, carrot).size() > 1) {
					look.add(Cutting.recipesFor(level, carrot).size() + " recipes for the input");
				}
			}
			report.add(Cutting.id(level, recipe) + " | " + name(input) + " | "
					+ name(Cutting.tool(recipe)) + " | "
					+ recipe.getResults().stream().map(RecipeAudit::name).collect(Collectors.joining(", "))
					+ " | " + fate + flags(look));
		}

		List<RecipeHolder<CampfireCookingRecipe>> fireRecipes = new ArrayList<>(
				level.getRecipeManager().getAllRecipesFor(RecipeType.CAMPFIRE_COOKING));
		fireRecipes.sort(Comparator.comparing(it -> it.id().toString()));
		section(report, "SKILLET AND STOVE (" + fireRecipes.size() + ")", "id | input | result | time | look at");
		for (RecipeHolder<CampfireCookingRecipe> holder : fireRecipes) {
			CampfireCookingRecipe recipe = holder.value();
			List<String> look = new ArrayList<>();
			Ingredient input = recipe.getIngredients().get(0);
			// Every item the input matches is checked, unlike hints, which looks only at the
			// first. "egg" is flagged when it lacks ONE_SIDED, but "fried_egg" matches COOKED and
			// is skipped.
			for (ItemStack ingredient : input.getItems()) {
				if (CRACKED.matcher(path(ingredient)).find() && !COOKED.matcher(path(ingredient)).find()
						&& !ingredient.is(KitchenTags.ONE_SIDED)) {
					look.add(name(ingredient) + " not one_sided");
				}
			}
			report.add(holder.id() + " | " + name(input) + " | "
					+ name(recipe.getResultItem(level.registryAccess())) + " | " + recipe.getCookingTime() + flags(look));
		}

		section(report, "CRAFTING DISHES NOT ON THE BOARD (" + missed.size() + ")", "id -> result");
		// Sorting happens only in the output, so missed keeps the order in which the recipe
		// manager yielded its recipes.
		missed.stream().sorted().forEach(report::add);

		section(report, "FOOD CRAFTS OF THEIR OWN TYPE, KEPT IN THE CRAFTING TABLE (" + ownCrafts.size() + ")", "id -> result (type)");
		ownCrafts.stream().sorted().forEach(report::add);

		section(report, "RECIPE TYPES OF OTHER MODS (stations of their own)", "type: recipes");
		others.forEach((kind, count) -> report.add(kind + ": " + count));

		// The path is relative to the working directory, and Files.write with no options replaces
		// any earlier report.
		try {
			Files.write(Path.of("recipe-audit.txt"), report, StandardCharsets.UTF_8);
		} catch (IOException exception) {
			helper.fail("Could not write recipe-audit.txt: " + exception);
			// Without this return, the code below would also call fail or succeed.
			return;
		}
		if (!missed.isEmpty()) {
			// missed itself was never sorted, so "first" is the first recipe met in the recipe
			// loop.
			helper.fail(missed.size() + " crafting dishes are not put together on the board, first " + missed.get(0));
		} else {
			helper.succeed();
		}
	}

	/** Whether a result is a dish or food cut from one, and not excluded from assembly. */
	private static boolean isDish(ItemStack result) {
		// An empty result or one tagged NOT_ASSEMBLED is never a dish.
		return !result.isEmpty() && !result.is(AssemblyRecipes.NOT_ASSEMBLED)
				&& (AssemblyRecipes.isDishResult(result) || AssemblyRecipes.isCutIntoFood(result));
	}

	/** Counts the distinct non-empty ingredients, each known by its sorted item names. */
	private static long kinds(Collection<Ingredient> ingredients) {
		// Each ingredient becomes a sorted list of item names, so the same options in a different
		// order count as one kind. Empty slots, such as the gaps in a shaped grid, are dropped.
		return ingredients.stream()
				.filter(it -> !it.isEmpty())
				.map(it -> Arrays.stream(it.getItems()).map(RecipeAudit::name).sorted().toList())
				.distinct()
				.count();
	}

	/**
	 * Adds a hint when the first item of an ingredient looks poured, cracked,
	 * dissolved or like grains by its path but carries none of the matching tags.
	 */
	private static void hints(Ingredient ingredient, List<String> look) {
		// Only the first matching item is looked at.
		ItemStack[] options = ingredient.getItems();
		if (options.length == 0) {
			return;
		}
		ItemStack item = options[0];
		String path = path(item);
		String label = name(item);
		// An item that already carries one of these tags is taken as handled, and gets no hint.
		if (KitchenTags.is(item, KitchenTags.POURED) || KitchenTags.is(item, KitchenTags.CRACKED)
				|| KitchenTags.is(item, KitchenTags.DISSOLVES) || KitchenTags.is(item, KitchenTags.STRAINED)) {
			return;
		}
		if (item.is(KitchenTags.GRAINS)) {
			return;
		}
		// The && binds first: an item with a crafting remainder that is not food is flagged, and
		// so is any path matching POURED. Only the first check that matches adds a hint.
		if (item.getItem().hasCraftingRemainingItem() && !item.has(DataComponents.FOOD) || POURED.matcher(path).find()) {
			look.add(label + " poured?");
		} else if (CRACKED.matcher(path).find() && !COOKED.matcher(path).find()) {
			look.add(label + " cracked?");
		} else if (DISSOLVES.matcher(path).find()) {
			look.add(label + " dissolves?");
		} else if (GRAINS.matcher(path).find() && !item.is(KitchenTags.GRAINS)) {
			look.add(label + " grains?");
		}
	}

	private static void section(List<String> report, String title, String columns) {
		// A blank line goes between sections but not before the first one.
		if (!report.isEmpty()) {
			report.add("");
		}
		report.add("== " + title);
		report.add("   " + columns);
	}

	private static String flags(List<String> look) {
		// Repeated hints appear once and are joined with "; ". With nothing to flag, the row gets
		// no extra column.
		return look.isEmpty() ? "" : " | " + look.stream().distinct().collect(Collectors.joining("; "));
	}

	private static String path(ItemStack item) {
		// Only the path is kept, so the patterns match items from any namespace.
		return BuiltInRegistries.ITEM.getKey(item.getItem()).getPath();
	}

	/**
	 * find() is used, so each alternative matches anywhere in the path unless anchored. The
	 * lookbehinds leave out ice_cream, magma_cream and glass_bottle.
	 */
	private static final Pattern POURED = Pattern.compile("milk|water|(^|_)honey$|(^|_)oil$|juice|sauce|syrup|broth|(?<!ice|magma)_cream$|vinegar|wine|(^|_)tea$|coffee$|latte|cider|jam|_bucket$|(?<!glass)_bottle$|_jar$");
	/**
	 * Matches "egg" or "eggs" as a whole underscore-separated word: "eggs_benedict" matches,
	 * "eggplant" does not.
	 */
	private static final Pattern CRACKED = Pattern.compile("(^|_)eggs?($|_)");
	private static final Pattern COOKED = Pattern.compile("fried|boiled|cooked|scrambled|smoked|baked|roasted");
	private static final Pattern DISSOLVES = Pattern.compile("sugar|salt|powder|dust|spice|cinnamon|cocoa|flour|seasoning|ground");
	/**
	 * "(^|_)corn$" matches "corn" and "sweet_corn" but not "popcorn".
	 */
	private static final Pattern GRAINS = Pattern.compile("rice|grain|oat|barley|kernel|seeds|(^|_)corn$");
	private static final Pattern WEDGES = Pattern.compile("pie|cake|tart|cheese_wheel|wheel_of|melon$|pumpkin$|pizza|quiche");
	private static final Pattern STRAIGHT = Pattern.compile("roll$|loaf|sausage|baguette|log$");

	private static String name(ItemStack item) {
		if (item.isEmpty()) {
			return "-";
		}
		String id = BuiltInRegistries.ITEM.getKey(item.getItem()).toString();
		// The count is shown only above one, for example "2 minecraft:bread".
		return item.getCount() > 1 ? item.getCount() + " " + id : id;
	}

	private static String name(Ingredient ingredient) {
		ItemStack[] options = ingredient.getItems();
		if (options.length == 0) {
			return "<nothing>";
		}
		// Extra options are counted, so three options print as the first one followed by "(+2)".
		return options.length == 1 ? name(options[0]) : name(options[0]) + " (+" + (options.length - 1) + ")";
	}
}
