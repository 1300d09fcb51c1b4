/*
 * Platform declares the calls whose code differs per mod loader: slot access for cooking pots,
 * cutting boards, skillets, stoves and generic item handlers, cooking-pot recipe lookup, mod and
 * player checks, the config path and the board-dish sync. INSTANCE holds the one implementation
 * that load finds when the interface is first initialised. Callers go through INSTANCE rather than
 * building their own.
 */
package com.galtaria.handson_delight.platform;

import com.galtaria.handson_delight.station.KitchenEdVat;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;
import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;
import vectorwing.farmersdelight.common.block.entity.CuttingBoardBlockEntity;
import vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/** Calls that each mod loader implements on its own. Implementations are found through {@code load}. */
public interface Platform {
    /**
     * Resolved once, while the interface initialises. If no provider is registered, the
     * IllegalStateException from load makes that initialisation fail, and Platform cannot be used
     * at all.
     */
    Platform INSTANCE = load(Platform.class);

    ItemStack getItem(CookingPotBlockEntity pot, int slot);

    void setItem(CookingPotBlockEntity pot, int slot, ItemStack item);

    /** The recipe to cook the given items into, if any. */
    Optional<RecipeHolder<CookingPotRecipe>> findRecipe(Level level, List<ItemStack> items);

    List<RecipeHolder<CookingPotRecipe>> cookingRecipes(Level level);

    ItemStack cooked(Level level, CookingPotRecipe recipe, List<ItemStack> items);

    ItemStack getItem(CuttingBoardBlockEntity dish);

    void setItem(CuttingBoardBlockEntity dish, ItemStack item);

    void setItem(SkilletBlockEntity skillet, ItemStack item);

    ItemStack getItem(AbstractStoveBlockEntity stove, int slot);

    void setItem(AbstractStoveBlockEntity stove, int slot, ItemStack item);

    /**
     * handler is typed as Object, so the caller must pass whatever handler type the implementation
     * expects. slot indexes that handler.
     */
    ItemStack handlerItem(Object handler, int slot);

    void setHandlerItem(Object handler, int slot, ItemStack item);

    /** Whether {@code namespace} belongs to a Farmer's Delight addon. */
    boolean isFarmersDelightAddon(String namespace);

    boolean hasThisMod(ServerPlayer player);
    boolean hasBoard(ServerPlayer player);
    boolean isLoaded(String modId);

    /** The loader's config directory. */
    Path configDir();

    /** The plain ingredient behind {@code ingredient}. */
    Ingredient unwrap(Ingredient ingredient);

    /** Send the board dishes to {@code player}. */
    void sendBoardDishes(ServerPlayer player);

    /**
     * Extra Delight's vat recipes, liquids and containers, as this loader reads them; null when it
     * reads none, as neither loader does: the tree holds no reader of its recipes.
     */
    default KitchenEdVat.Access edVats() {
        return null;
    }

    /**
     * Searches with the interface's own class loader and keeps the first provider ServiceLoader
     * yields; any further providers are ignored.
     */
    static <T> T load(Class<T> impl) {
        return ServiceLoader.load(impl, impl.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + impl.getName() + " for this mod loader"));
    }
}
