/*
 * Builds the cutting board's recipe book from two sources: dish pages decoded from a dish list
 * received from elsewhere, and one page per cutting recipe in the level. The dish pages are
 * rebuilt lazily: every caller goes through dishes(view), which rebuilds only when received holds
 * a different ListTag than the last one read. Tabs group pages into dishes, knife and other-tool
 * sets, with icons chosen from the recipes present. Picking a dish page sends a "pick" action, and
 * current finds the page matching the station state.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.assembly.AssemblyRecipes;
import com.galtaria.handson_delight.station.BoardLogic;
import com.galtaria.handson_delight.station.Cutting;
import com.galtaria.handson_delight.station.CuttingBoardStation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

/** The cutting board's book: the received dishes, plus a page per cutting recipe. */
final class BoardBook implements RecipeBook.Source {

	/**
	 * Static, so it is shared by every instance; received(ListTag) replaces it and each instance
	 * notices the change on its next dishes(view) call.
	 */
	private static ListTag received = new ListTag();
	private static final String DISHES = "dishes", KNIFE = "knife", TOOLS = "tools";

	/**
	 * The ListTag the dish pages were last built from, compared by identity and not by contents;
	 * it starts null, so the first call always builds, even from the initial empty list.
	 */
	private ListTag readFrom;
	private List<RecipeBook.Page> dishes = List.of();
	/**
	 * Ingredients of dishes kept out of the book, so goesIntoADish still recognises them.
	 */
	private List<Ingredient> unlisted = List.of();
	/** Bumps on every dish rebuild. */
	private int version;

	@Override public List<RecipeBook.Page> pages(StationView view) {
		Level level = view.level();
		List<RecipeBook.Page> pages = new ArrayList<>(dishes(view));
		// Cutting pages follow the dish pages; a recipe with no results gets no page.
		for (CuttingBoardRecipe recipe : Cutting.all(level)) {
			List<ItemStack> results = recipe.getResults();
			if (results.isEmpty()) continue;
			// The item, then the tool; every result is listed at the foot when there are several.
			List<Ingredient> ingredients = List.of(recipe.getIngredients().get(0), Cutting.tool(recipe));
			// A single result is already the page's item, so the foot stays empty; with two or
			// more, all of them are listed.
			List<ItemStack> foot = results.size() > 1 ? results : List.of();
			pages.add(new RecipeBook.Page(Cutting.id(level, recipe), results.get(0).copy(), ingredients, foot, null, false, toolKind(recipe)));
		}
		return pages;
	}

	@Override public List<RecipeBook.Tab> tabs(StationView view) {
		List<RecipeBook.Tab> tabs = new ArrayList<>();
		tabs.add(new RecipeBook.Tab(null, new ItemStack(Items.COMPASS)));
		if (!dishes(view).isEmpty())
			tabs.add(new RecipeBook.Tab(DISHES, new ItemStack(BuiltInRegistries.ITEM.get(FarmersDelightContent.id("hamburger")))));
		// Tabs by tool: one for the knife, one for every other tool, counting the recipes per tool.
		Map<Item, Integer> others = new HashMap<>();
		boolean knife = false;
		// Non-knife recipes are counted by their tool's first item, which always exists here
		// because toolKind gives TOOLS only when the tool lists at least one item.
		for (CuttingBoardRecipe recipe : Cutting.all(view.level())) {
			if (toolKind(recipe).equals(KNIFE)) knife = true;
			else others.merge(Cutting.tool(recipe).getItems()[0].getItem(), 1, Integer::sum);
		}
		// The knife tab appears only if at least one recipe is filed under it.
		if (knife) tabs.add(new RecipeBook.Tab(KNIFE, new ItemStack(BuiltInRegistries.ITEM.get(FarmersDelightContent.id("iron_knife")))));
		// The tools tab shows the tool most recipes name; ties go to the lowest id.
		others.entrySet().stream()
			.max(Map.Entry.<Item, Integer>comparingByValue()
				.thenComparing(e -> BuiltInRegistries.ITEM.getKey(e.getKey()).toString(), Comparator.reverseOrder()))
			.ifPresent(most -> tabs.add(new RecipeBook.Tab(TOOLS, new ItemStack(most.getKey()))));
		return tabs;
	}

	@Override public String memory() { return CuttingBoardStation.ID.toString(); }

	/** A recipe's tab: the knife tab when a knife does it or it names no tool, the tools
	    tab otherwise. */
	private static String toolKind(CuttingBoardRecipe recipe) {
		ItemStack knife = new ItemStack(BuiltInRegistries.ITEM.get(FarmersDelightContent.id("iron_knife")));
		Ingredient tool = Cutting.tool(recipe);
		// A tool ingredient that accepts the iron knife goes to the knife tab; one listing no
		// items at all also counts as knife, so only tools with items reach TOOLS.
		if (tool.test(knife)) return KNIFE;
		return tool.getItems().length == 0 ? KNIFE : TOOLS;
	}

	/** Stores the received dish list; read by {@link #dishes} to rebuild. */
	static void received(ListTag book) { received = book; }

	/** The dish pages, rebuilt whenever a new dish list has been received. */
	private List<RecipeBook.Page> dishes(StationView view) {
		ListTag book = received;
		// Identity check: a rebuild happens only when received has been given a new ListTag
		// object.
		if (book == readFrom) return dishes;
		readFrom = book;
		List<RecipeBook.Page> read = new ArrayList<>();
		List<Ingredient> others = new ArrayList<>();
		for (AssemblyRecipes.Assembly dish : AssemblyRecipes.read(book)) {
			// Dishes kept out of the book add no page but still feed unlisted.
			if (!dish.inBook()) { others.addAll(dish.ingredients()); continue; }
			// base first
			List<Ingredient> ingredients = new ArrayList<>(dish.ingredients());
			// base() is used as an index here: the element at that index is removed and reinserted
			// at the front, so [A, B, C] with base 2 becomes [C, A, B].
			ingredients.add(0, ingredients.remove(dish.base()));
			ItemStack result = dish.result().copy();
			read.add(new RecipeBook.Page(dish.id(), result, ingredients, List.of(), null, false, DISHES));
		}
		dishes = read;
		unlisted = List.copyOf(others);
		// The counter rises once per rebuild, letting callers of version(view) detect that the
		// page list changed.
		version++;
		return dishes;
	}

	/** Current rebuild version — bumps when the dish list rebuilds. */
	int version(StationView view) { dishes(view); return version; }

	/** Whether a stack goes into some known dish, listed in the book or not. */
	boolean goesIntoADish(StationView view, ItemStack stack) {
		// The call to dishes(view) is evaluated before the || branch, so unlisted is already
		// refreshed when it is read.
		return dishes(view).stream().anyMatch(page -> page.ingredients().stream().anyMatch(i -> i.test(stack)))
			|| unlisted.stream().anyMatch(i -> i.test(stack));
	}

	@Override public void picked(StationView view, RecipeBook.Page page) {
		// Only dish pages send an action; picking a cutting recipe page does nothing.
		if (!dishes(view).stream().anyMatch(d -> d.key().equals(page.key()))) return;
		CompoundTag data = new CompoundTag();
		data.putString("dish", page.key().toString());
		data.putBoolean("all", Screen.hasShiftDown());
		view.sendAction("pick", data);
	}

	@Override public Object current(StationView view) {
		// A "dish" id in the station data is matched against the registry id of each page's dish
		// item; otherwise the page becomes the first cutting recipe for the board slot's item, or
		// null when none exists.
		String dish = view.state().data().getString("dish");
		if (!dish.isEmpty()) {
			for (RecipeBook.Page page : dishes(view))
				if (BuiltInRegistries.ITEM.getKey(page.dish().getItem()).toString().equals(dish))
					return page.key();
		}
		ItemStack onBoard = view.state().getItem(CuttingBoardStation.BOARD_SLOT);
		return Cutting.recipesFor(view.level(), onBoard).stream().findFirst().map(r -> Cutting.id(view.level(), r)).orElse(null);
	}

	/** What rests on the board: its layers and the board slot. */
	@Override public List<ItemStack> inStation(StationView view) {
		// The layers come first and the board slot is appended last.
		List<ItemStack> there = new ArrayList<>(BoardLogic.layers(view.state()));
		there.add(view.state().getItem(CuttingBoardStation.BOARD_SLOT));
		return there;
	}

}
