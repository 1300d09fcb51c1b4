/*
 * Runs two scenarios in a Fabric game through MixinHost, each driving one recipe-viewer plugin
 * against dynamic-proxy registries that record every call's arguments by method name. The JEI
 * scenario calls the plugin's category, recipe and catalyst registration in that order, then hands
 * the recorded category a recording layout builder for the pie. The EMI scenario calls register
 * once and checks the category, workstation, recipe ids and removal predicate. Both first register
 * the cutting board through boardItem, so the catalyst and workstation have a real item to match.
 */
package com.galtaria.handson_delight.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.assembly.AssemblyRecipes;
import com.galtaria.handson_delight.compat.emi.HandsOnEmiPlugin;
import com.galtaria.handson_delight.compat.jei.HandsOnJeiPlugin;
import com.galtaria.start.MixinHost;
import com.galtaria.start.Start;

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
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Both recipe viewers show the board's dishes as assemblies, with the board as their workstation:
 * the dishes the server read from Farmer's Delight's recipe JSON and sent the joining player.
 */
@Tag("fabric")
class RecipeViewerPluginsTest {
    /**
     * JEI lists assemblies under exactly these ids; EMI's ids for the same dishes are built
     * differently, under HandsOnDelight.id.
     */
    private static final ResourceLocation SOUP = FarmersDelightContent.id("beetroot_soup");
    private static final ResourceLocation PIE = FarmersDelightContent.id("pumpkin_pie");

    @Test
    void jeiListsTheDishesUnderTheAssemblyCategory() {
        MixinHost.play("fabric", Jei.class.getName());
    }

    @Test
    void emiAddsTheDishesAndDropsTheirCraftingCopies() {
        MixinHost.play("fabric", Emi.class.getName());
    }

    /** The board has its item; the player's client has taken the book the server sent at the join. */
    private static Item boardItem() {
        // Block and item share one id and are linked with setItem, so the board's ItemStack passes
        // the is(board) check on the catalyst.
        Block block = Registry.register(BuiltInRegistries.BLOCK, FarmersDelightContent.id("cutting_board"), new Block());
        Item board = Registry.register(BuiltInRegistries.ITEM, FarmersDelightContent.id("cutting_board"), new BlockItem(block));
        block.setItem(board);
        return board;
    }

    public static class Jei implements Consumer<Start> {
        @Override
        @SuppressWarnings("unchecked")
        public void accept(Start start) {
            Item board = boardItem();
            // One map is shared by every recorder, including the nested ones returned for
            // interface-typed results, so calls from all three registrations land together; each
            // list keeps call order, making getFirst the first call of that name.
            Map<String, List<Object[]>> calls = new HashMap<>();
            HandsOnJeiPlugin plugin = new HandsOnJeiPlugin();
            plugin.registerCategories(recorder(IRecipeCategoryRegistration.class, calls));
            plugin.registerRecipes(recorder(IRecipeRegistration.class, calls));
            plugin.registerRecipeCatalysts(recorder(IRecipeCatalystRegistration.class, calls));

            // addRecipeCategories takes varargs, which the proxy records as a single Object[]
            // argument; [0][0] is the first category passed.
            var category = (IRecipeCategory<AssemblyRecipes.Assembly>) ((Object[]) calls.get("addRecipeCategories").getFirst()[0])[0];
            assertEquals(AssemblyLayout.CATEGORY, category.getRecipeType().uid());
            // Recorded arguments here are the recipe type followed by the list of assemblies.
            Object[] recipes = calls.get("addRecipes").getFirst();
            assertEquals(category.getRecipeType(), recipes[0]);
            List<AssemblyRecipes.Assembly> dishes = (List<AssemblyRecipes.Assembly>) recipes[1];
            assertEquals(Set.of(SOUP, PIE), dishes.stream().map(AssemblyRecipes.Assembly::id).collect(Collectors.toSet()));
            // The catalyst call's arguments are the board's stack, then a varargs array whose
            // first element is the recipe type.
            Object[] catalyst = calls.get("addRecipeCatalyst").getFirst();
            assertTrue(((ItemStack) catalyst[0]).is(board));
            assertEquals(category.getRecipeType(), ((Object[]) catalyst[1])[0]);

            // The pie's base, its three toppings and the result each get a slot; the result is the pie.
            AssemblyRecipes.Assembly pie = dishes.stream().filter(dish -> dish.id().equals(PIE)).findFirst().orElseThrow();
            // The focus argument is null; the slot builders this returns are recorders too, so
            // their calls go into the same map.
            category.setRecipe(recorder(IRecipeLayoutBuilder.class, calls), pie, null);
            assertEquals(5, calls.get("addSlot").size());
            // addIngredient is recorded across all five slot builders, so this is the first such
            // call in the layout.
            Object[] result = calls.get("addIngredient").getFirst();
            assertSame(VanillaTypes.ITEM_STACK, result[0]);
            assertTrue(((ItemStack) result[1]).is(Items.PUMPKIN_PIE));
        }
    }

    public static class Emi implements Consumer<Start> {
        @Override
        @SuppressWarnings("unchecked")
        public void accept(Start start) {
            boardItem();
            Map<String, List<Object[]>> calls = new HashMap<>();
            new HandsOnEmiPlugin().register(recorder(EmiRegistry.class, calls));

            Object category = calls.get("addCategory").getFirst()[0];
            // The workstation must be registered to the very same category instance, not just an
            // equal one.
            assertSame(category, calls.get("addWorkstation").getFirst()[0]);
            List<EmiRecipe> recipes = calls.get("addRecipe").stream().map(call -> (EmiRecipe) call[0]).toList();
            assertTrue(recipes.stream().allMatch(recipe -> recipe.getCategory() == category));
            // EMI's ids put the Farmer's Delight namespace into the path: "/farmersdelight/"
            // followed by the dish's name.
            assertEquals(Set.of(HandsOnDelight.id("/farmersdelight/beetroot_soup"), HandsOnDelight.id("/farmersdelight/pumpkin_pie")),
                    recipes.stream().map(EmiRecipe::getId).collect(Collectors.toSet()));
            // The predicate should drop the crafting-category copy of a board dish such as the
            // soup, while keeping beef_patty, which is not one of the board's dishes.
            Predicate<EmiRecipe> removed = (Predicate<EmiRecipe>) calls.get("removeRecipes").getFirst()[0];
            assertTrue(removed.test(crafting(SOUP)));
            assertFalse(removed.test(crafting(FarmersDelightContent.id("beef_patty"))));
        }
    }

    /**
     * A bare crafting-category recipe of zero size; only its category and id matter to the
     * predicate, so it draws no widgets.
     */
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
        // Proxy passes null as args for a no-argument method, and that null is what gets recorded.
        // A result of interface type becomes a fresh recorder so chained calls keep recording; any
        // other result type gets null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.computeIfAbsent(method.getName(), name -> new ArrayList<>()).add(args);
            return method.getReturnType().isInterface() ? recorder(method.getReturnType(), calls) : null;
        });
    }
}
