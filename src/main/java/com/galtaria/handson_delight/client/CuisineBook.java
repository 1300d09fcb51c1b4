/*
 * Supplies the cuisine board's recipe book from the dishes the board reports, reached through
 * CuisineBehavior.board(view), which may be null. Each dish becomes a page listing its non-empty
 * steps, filed under a tab by looking at its first step and at whether a cutting recipe takes its
 * result. Picking a page sends a "fill" action. current and dish match pages against the board's
 * contents, using CuisineLogic.done to test fit.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.station.CuisineBoardStation;
import com.galtaria.handson_delight.station.CuisineLogic;
import com.galtaria.handson_delight.station.Cutting;
import com.galtaria.handson_delight.station.KitchenCuisine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

/** The cuisine board's book: a page per dish the board knows, under sushi, rolls and
    bamboo tabs. */
final class CuisineBook implements RecipeBook.Source {

	/** The tab for a dish no cutting recipe takes. */
	private static final String SUSHI = "sushi";
	/** The tab for a dish a cutting recipe cuts further: a roll. */
	private static final String ROLLS = "rolls";
	/** The tab for a dish whose first step is bamboo. */
	private static final String BAMBOO = "bamboo";
	/**
	 * Supplies the stacks shown on the board, read by inStation and current.
	 */
	private final CuisineBehavior behavior;

	CuisineBook(CuisineBehavior behavior) {
		this.behavior = behavior;
	}

	@Override public List<RecipeBook.Page> pages(StationView view) {
		KitchenCuisine board = CuisineBehavior.board(view);
		List<RecipeBook.Page> pages = new ArrayList<>();
		// With no board there are no pages, and the same null check guards current and dish.
		if (board == null) return pages;
		for (KitchenCuisine.Dish dish : board.handson$dishes()) {
			// Empty steps are dropped, so they neither appear on the page nor cause the dish to be
			// skipped below.
			List<Ingredient> needed = dish.steps().stream().filter(step -> !step.isEmpty()).toList();
			if (needed.stream().anyMatch(step -> step.getItems().length == 0)) continue; // a step no item matches
			pages.add(new RecipeBook.Page(dish.id(), dish.result(), needed, List.of(), Component.empty(), false, kind(view, dish)));
		}
		return pages;
	}

	/** The tab a dish files under: bamboo when its first step is bamboo, then rolls when
	    some cutting recipe takes its result, sushi otherwise. */
	private static String kind(StationView view, KitchenCuisine.Dish dish) {
		// Bamboo is detected by any first-step item whose registry path contains "bamboo", and
		// this test comes before the rolls test, so a bamboo dish is never filed as a roll.
		if (!dish.steps().isEmpty() && Arrays.stream(dish.steps().get(0).getItems())
			.anyMatch(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().contains("bamboo")))
			return BAMBOO;
		return Cutting.recipesFor(view.level(), dish.result()).isEmpty() ? SUSHI : ROLLS;
	}

	@Override public List<RecipeBook.Tab> tabs(StationView view) {
		// The four tabs are fixed; unlike the cutting board, none is hidden when no dish is filed
		// under it.
		return List.of(new RecipeBook.Tab(null, new ItemStack(Items.COMPASS)),
			new RecipeBook.Tab(SUSHI, icon("tuna_nigiri")),
			new RecipeBook.Tab(ROLLS, icon("california_roll")),
			new RecipeBook.Tab(BAMBOO, icon("raw_kaguya_hime")));
	}

	/** An item of the youkaisfeasts namespace by path, for a tab icon. */
	private static ItemStack icon(String path) {
		return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("youkaisfeasts", path)));
	}

	@Override public String memory() {
		return CuisineBoardStation.ID.toString();
	}

	@Override public void picked(StationView view, RecipeBook.Page page) {
		CompoundTag data = new CompoundTag();
		data.putString("dish", page.key().toString());
		data.putBoolean("all", Screen.hasShiftDown());
		// The shift key at the moment of picking is sent as "all" next to the dish id.
		view.sendAction("fill", data);
	}

	/** The non-empty stacks the board shows, for the recipe book to tick. */
	@Override public List<ItemStack> inStation(StationView view) {
		return behavior.shown().stream().filter(stack -> !stack.isEmpty()).toList();
	}

	@Override public Object current(StationView view) {
		KitchenCuisine board = CuisineBehavior.board(view);
		List<ItemStack> on = behavior.shown();
		// The current dish is the first one, in the board's order, for which done reports more
		// than zero against the shown stacks.
		if (board == null || on.isEmpty()) return null;
		return board.handson$dishes().stream()
			.filter(dish -> CuisineLogic.done(dish, on) > 0)
			.findFirst().map(KitchenCuisine.Dish::id).orElse(null);
	}

	@Override public boolean fits(StationView view, Object key) {
		return dish(view, key) != null;
	}

	/** The dish a page key names, if the board's contents fit it or it is the finished
	    item on the board; null otherwise. */
	static KitchenCuisine.Dish dish(StationView view, Object key) {
		KitchenCuisine board = CuisineBehavior.board(view);
		if (board == null || key == null) return null;
		// Unlike current, this uses the board's own contents and accepts a done count of zero or
		// more, or a finished item on the board that matches the dish result.
		List<ItemStack> on = board.handson$contents();
		ItemStack finished = board.handson$finished();
		return board.handson$dishes().stream()
			.filter(d -> d.id().equals(key)
				&& (CuisineLogic.done(d, on) >= 0
					|| !finished.isEmpty() && ItemStack.isSameItem(finished, d.result()))) // the dish already on the board
			.findFirst().orElse(null);
	}

}
