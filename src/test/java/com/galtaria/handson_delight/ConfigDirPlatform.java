package com.galtaria.handson_delight;

import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.KitchenEdVat;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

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

/** The platform of the default test run: a config directory the test chooses, and nothing else. */
public final class ConfigDirPlatform implements Platform {
    static Path dir;

    @Override public Path configDir() { return dir; }

    @Override public ItemStack getItem(CookingPotBlockEntity pot, int slot) { throw new UnsupportedOperationException(); }
    @Override public void setItem(CookingPotBlockEntity pot, int slot, ItemStack item) { throw new UnsupportedOperationException(); }
    @Override public Optional<RecipeHolder<CookingPotRecipe>> findRecipe(Level level, List<ItemStack> items) { throw new UnsupportedOperationException(); }
    @Override public List<RecipeHolder<CookingPotRecipe>> cookingRecipes(Level level) { throw new UnsupportedOperationException(); }
    @Override public ItemStack cooked(Level level, CookingPotRecipe recipe, List<ItemStack> items) { throw new UnsupportedOperationException(); }
    @Override public ItemStack getItem(CuttingBoardBlockEntity dish) { throw new UnsupportedOperationException(); }
    @Override public void setItem(CuttingBoardBlockEntity dish, ItemStack item) { throw new UnsupportedOperationException(); }
    @Override public void setItem(SkilletBlockEntity skillet, ItemStack item) { throw new UnsupportedOperationException(); }
    @Override public ItemStack getItem(AbstractStoveBlockEntity stove, int slot) { throw new UnsupportedOperationException(); }
    @Override public void setItem(AbstractStoveBlockEntity stove, int slot, ItemStack item) { throw new UnsupportedOperationException(); }
    @Override public ItemStack handlerItem(Object handler, int slot) { throw new UnsupportedOperationException(); }
    @Override public void setHandlerItem(Object handler, int slot, ItemStack item) { throw new UnsupportedOperationException(); }
    @Override public boolean isFarmersDelightAddon(String namespace) { throw new UnsupportedOperationException(); }
    @Override public boolean hasThisMod(ServerPlayer player) { throw new UnsupportedOperationException(); }
    @Override public boolean hasBoard(ServerPlayer player) { throw new UnsupportedOperationException(); }
    @Override public boolean isLoaded(String modId) { throw new UnsupportedOperationException(); }
    @Override public Ingredient unwrap(Ingredient ingredient) { throw new UnsupportedOperationException(); }
    @Override public void sendBoardDishes(ServerPlayer player) { throw new UnsupportedOperationException(); }
    @Override public KitchenEdVat.Access edVats() { throw new UnsupportedOperationException(); }
}
