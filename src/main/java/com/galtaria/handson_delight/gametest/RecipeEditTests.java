/*
 * Checks each board assembly against the recipe manager's entry with the same id, comparing the
 * two by identity, by their ingredients encoded as JSON, and by their result stacks. The script
 * test depends on which script mods are loaded and checks the edits it expects their scripts to
 * have made, each looked up through dish. The platform decides which of those checks run.
 */
package com.galtaria.handson_delight.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.assembly.AssemblyRecipes;
import com.galtaria.handson_delight.platform.Platform;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * Checks that every dish on the board is made by the server's loaded recipe,
 * so that edits made by scripts reach the board.
 */
public final class RecipeEditTests {
	private RecipeEditTests() {}

	public static void everyDishIsTheServersRecipe(GameTestHelper helper) {
		RecipeManager manager = helper.getLevel().getRecipeManager();
		RegistryAccess access = helper.getLevel().registryAccess();
		DynamicOps<JsonElement> ops = access.createSerializationContext(JsonOps.INSTANCE);

		for (AssemblyRecipes.Assembly dish : AssemblyRecipes.all()) {
			Optional<RecipeHolder<?>> live = manager.byKey(dish.id());
			// On failure, assertTrue throws, so the get() below runs only when the recipe is
			// present.
			helper.assertTrue(live.isPresent(), dish.id() + " is among the server's recipes");
			Recipe<?> recipe = live.get().value();

			// Reference equality: an assembly holding an equal copy, rather than the manager's own
			// object, fails here.
			helper.assertTrue(dish.recipe() == recipe,
					dish.id() + " is made by the server's own recipe");
			// Both ingredient lists are encoded with the registry-aware ops and compared in order,
			// so the same ingredients in a different order also fail.
			helper.assertTrue(ingredients(dish.recipe(), ops).equals(ingredients(recipe, ops)),
					dish.id() + " takes what the server's recipe takes");

			// Results are compared by item, components and count.
			ItemStack made = dish.recipe().getResultItem(access);
			ItemStack server = recipe.getResultItem(access);
			// When the server's result is empty, only the recipe's own result is compared, and the
			// assembly's stored result is not checked.
			helper.assertTrue(same(made, server) && (server.isEmpty() || same(dish.result(), server)),
					dish.id() + " makes what the server's recipe makes");
		}
		helper.succeed();
	}

	/**
	 * With KubeJS loaded, the board follows a script's replaced ingredients,
	 * replaced results and recipes added anew under an old id. With CraftTweaker
	 * loaded, a recipe the script removed is not made on the board.
	 */
	public static void aScriptsEditsReachTheBoard(GameTestHelper helper) {
		if (Platform.INSTANCE.isLoaded("kubejs")) {
			AssemblyRecipes.Assembly bacon = dish(helper, "bacon_sandwich");
			helper.assertTrue(takes(bacon, Items.APPLE),
					"an ingredient replaced by a script is replaced on the board");

			AssemblyRecipes.Assembly egg = dish(helper, "egg_sandwich");
			helper.assertTrue(egg.result().is(fd("bacon_sandwich")),
					"a result replaced by a script is replaced on the board");

			// The chicken sandwich is removed and added back under the same id.
			AssemblyRecipes.Assembly chicken = dish(helper, "chicken_sandwich");
			// Exactly three ingredients, including an apple and cooked chicken, show the board
			// took the re-added recipe rather than the removed one.
			helper.assertTrue(chicken.ingredients().size() == 3
					&& takes(chicken, Items.APPLE) && takes(chicken, Items.COOKED_CHICKEN),
					"a recipe removed and added anew under its id is made as added");
		}
		if (Platform.INSTANCE.isLoaded("crafttweaker")) {
			// The script removes the chicken sandwich.
			ResourceLocation chicken = FarmersDelightContent.id("chicken_sandwich");
			helper.assertTrue(helper.getLevel().getRecipeManager().byKey(chicken).isEmpty(),
					"the script removed the recipe");
			// Checks the board's own answer for the id, beside the recipe manager's.
			helper.assertFalse(AssemblyRecipes.isMadeOnTheBoard(chicken),
					"and the board does not make it");
		}
		helper.succeed();
	}

	private static AssemblyRecipes.Assembly dish(GameTestHelper helper, String path) {
		ResourceLocation id = FarmersDelightContent.id(path);
		Optional<AssemblyRecipes.Assembly> dish = AssemblyRecipes.all().stream()
				.filter(it -> it.id().equals(id)).findFirst();
		// The assertion throws when the dish is absent, so get() never sees an empty Optional.
		helper.assertTrue(dish.isPresent(), id + " is made on the board");
		return dish.get();
	}

	private static Item fd(String path) {
		// An unknown id gives the registry's default item, so the is() check that uses it fails
		// rather than throwing.
		return BuiltInRegistries.ITEM.get(FarmersDelightContent.id(path));
	}

	private static boolean same(ItemStack one, ItemStack other) {
		// isSameItemSameComponents ignores count, so the counts are compared separately.
		return ItemStack.isSameItemSameComponents(one, other) && one.getCount() == other.getCount();
	}

	private static boolean takes(AssemblyRecipes.Assembly dish, Item item) {
		// Each ingredient is tested against a stack of one of the item.
		return dish.ingredients().stream().anyMatch(ingredient -> ingredient.test(new ItemStack(item)));
	}

	private static List<String> ingredients(Recipe<?> recipe, DynamicOps<JsonElement> ops) {
		// An ingredient that fails to encode throws a JsonParseException carrying the codec's
		// error message.
		return recipe.getIngredients().stream()
				.map(ingredient -> Ingredient.CODEC.encodeStart(ops, ingredient)
						.getOrThrow(JsonParseException::new).toString())
				.toList();
	}
}
