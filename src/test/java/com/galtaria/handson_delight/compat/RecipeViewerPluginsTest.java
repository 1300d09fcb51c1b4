package com.galtaria.handson_delight.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.assembly.AssemblyRecipes;
import com.galtaria.handson_delight.assembly.BoardDishes;
import com.galtaria.handson_delight.compat.emi.HandsOnEmiPlugin;
import com.galtaria.handson_delight.compat.jei.HandsOnJeiPlugin;

import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.BasicEmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.widget.WidgetHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Both recipe viewers show the board's dishes as assemblies, with the board as their workstation. */
class RecipeViewerPluginsTest {
    private static final ResourceLocation HAMBURGER = FarmersDelightContent.id("hamburger");
    private static Item board;

    /** The server sent one dish: a hamburger of bread and a patty. */
    @BeforeAll
    static void oneDishArrived() {
        Block block = Registry.register(BuiltInRegistries.BLOCK, FarmersDelightContent.id("cutting_board"), new Block());
        board = Registry.register(BuiltInRegistries.ITEM, FarmersDelightContent.id("cutting_board"), new BlockItem(block));
        block.setItem(board);
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace("bread"), new Item(new Item.Properties()));
        Registry.register(BuiltInRegistries.ITEM, FarmersDelightContent.id("beef_patty"), new Item(new Item.Properties()));
        Registry.register(BuiltInRegistries.ITEM, HAMBURGER, new Item(new Item.Properties()));
        CompoundTag dish = new CompoundTag();
        dish.putString("id", HAMBURGER.toString());
        dish.putString("json", """
                {"type": "minecraft:crafting_shapeless",
                 "ingredients": [{"item": "minecraft:bread"}, {"item": "farmersdelight:beef_patty"}],
                 "result": {"id": "farmersdelight:hamburger"}}""");
        ListTag dishes = new ListTag();
        dishes.add(dish);
        CompoundTag book = new CompoundTag();
        book.put("dishes", dishes);
        BoardDishes.receive(new BoardDishes.Payload(book));
    }

    @Test
    @SuppressWarnings("unchecked")
    void jeiListsTheDishesUnderTheAssemblyCategory() {
        Map<String, List<Object[]>> calls = new HashMap<>();
        HandsOnJeiPlugin plugin = new HandsOnJeiPlugin();
        plugin.registerCategories(recorder(IRecipeCategoryRegistration.class, calls));
        plugin.registerRecipes(recorder(IRecipeRegistration.class, calls));
        plugin.registerRecipeCatalysts(recorder(IRecipeCatalystRegistration.class, calls));

        var category = (IRecipeCategory<AssemblyRecipes.Assembly>) ((Object[]) calls.get("addRecipeCategories").getFirst()[0])[0];
        assertEquals(AssemblyLayout.CATEGORY, category.getRecipeType().uid());
        Object[] recipes = calls.get("addRecipes").getFirst();
        assertEquals(category.getRecipeType(), recipes[0]);
        List<AssemblyRecipes.Assembly> dishes = (List<AssemblyRecipes.Assembly>) recipes[1];
        assertEquals(List.of(HAMBURGER), dishes.stream().map(AssemblyRecipes.Assembly::id).toList());
        Object[] catalyst = calls.get("addRecipeCatalyst").getFirst();
        assertTrue(((ItemStack) catalyst[0]).is(board));
        assertEquals(category.getRecipeType(), ((Object[]) catalyst[1])[0]);

        // The base, one topping and the result each get a slot; the result is the hamburger.
        category.setRecipe(recorder(IRecipeLayoutBuilder.class, calls), dishes.getFirst(), null);
        assertEquals(3, calls.get("addSlot").size());
        Object[] result = calls.get("addIngredient").getFirst();
        assertSame(VanillaTypes.ITEM_STACK, result[0]);
        assertTrue(((ItemStack) result[1]).is(BuiltInRegistries.ITEM.get(HAMBURGER)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void emiAddsTheDishesAndDropsTheirCraftingCopies() {
        Map<String, List<Object[]>> calls = new HashMap<>();
        new HandsOnEmiPlugin().register(recorder(EmiRegistry.class, calls));

        Object category = calls.get("addCategory").getFirst()[0];
        assertSame(category, calls.get("addWorkstation").getFirst()[0]);
        EmiRecipe recipe = (EmiRecipe) calls.get("addRecipe").getFirst()[0];
        assertSame(category, recipe.getCategory());
        assertEquals(HandsOnDelight.id("/farmersdelight/hamburger"), recipe.getId());
        Predicate<EmiRecipe> removed = (Predicate<EmiRecipe>) calls.get("removeRecipes").getFirst()[0];
        assertTrue(removed.test(crafting(HAMBURGER)));
        assertFalse(removed.test(crafting(FarmersDelightContent.id("beef_patty"))));
    }

    private static EmiRecipe crafting(ResourceLocation id) {
        return new BasicEmiRecipe(VanillaEmiRecipeCategories.CRAFTING, id, 0, 0) {
            @Override
            public void addWidgets(WidgetHolder widgets) {
            }
        };
    }

    /** A viewer's side of an interface: records each call's arguments under the method's name. */
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, Map<String, List<Object[]>> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.computeIfAbsent(method.getName(), name -> new ArrayList<>()).add(args);
            return method.getReturnType().isInterface() ? recorder(method.getReturnType(), calls) : null;
        });
    }
}
