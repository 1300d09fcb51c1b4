/*
 * NeoForge side of the Platform interface. Farmer's Delight block entity inventories are read and
 * written through NeoForge item handlers. Cooking pot recipes are looked up and assembled against
 * a temporary copy of the ingredients. Mod checks go through NeoForge's mod list, and player
 * checks go through the channels in NeoForgeNetwork.
 */
package com.galtaria.handson_delight.neoforge;

import com.galtaria.handson_delight.platform.Platform;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.RecipeWrapper;
import net.neoforged.neoforgespi.language.IModInfo;

import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;
import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;
import vectorwing.farmersdelight.common.block.entity.CuttingBoardBlockEntity;
import vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.common.registry.ModRecipeTypes;

public final class NeoForgePlatform implements Platform {
    @Override
    public ItemStack getItem(CookingPotBlockEntity pot, int slot) {
        return pot.getInventory().getStackInSlot(slot);
    }

    @Override
    public void setItem(CookingPotBlockEntity pot, int slot, ItemStack stack) {
        pot.getInventory().setStackInSlot(slot, stack);
    }

    @Override
    public Optional<RecipeHolder<CookingPotRecipe>> findRecipe(Level level, List<ItemStack> items) {
        // The ingredients go through slots, so the lookup works on copies and never changes the
        // stacks passed in.
        return level.getRecipeManager()
                .getRecipeFor(ModRecipeTypes.COOKING.get(), new RecipeWrapper(slots(items)), level);
    }

    @Override
    public ItemStack cooked(Level level, CookingPotRecipe recipe, List<ItemStack> items) {
        // Assembles from the same kind of copy that findRecipe uses, so the inputs match the
        // lookup that picked this recipe.
        return recipe.assemble(new RecipeWrapper(slots(items)), level.registryAccess());
    }

    // Copies at most six ingredients into a fresh nine-slot handler.
    private static ItemStackHandler slots(List<ItemStack> items) {
        ItemStackHandler slots = new ItemStackHandler(9);
        // Items past the sixth are dropped, and unused slots stay empty; for example, four items
        // fill slots 0 to 3 and leave 4 to 8 empty.
        for (int i = 0; i < Math.min(items.size(), 6); i++) {
            slots.setStackInSlot(i, items.get(i).copy());
        }
        return slots;
    }

    @Override
    public List<RecipeHolder<CookingPotRecipe>> cookingRecipes(Level level) {
        return level.getRecipeManager().getAllRecipesFor(ModRecipeTypes.COOKING.get());
    }

    @Override
    public ItemStack getItem(CuttingBoardBlockEntity board) {
        // The board holds its single item in slot 0.
        return board.getInventory().getStackInSlot(0);
    }

    /**
     * The board's inventory is cast to the modifiable handler type to write slot 0; the skillet
     * below is written the same way.
     */
    @Override
    public void setItem(CuttingBoardBlockEntity board, ItemStack stack) {
        ((IItemHandlerModifiable) board.getInventory()).setStackInSlot(0, stack);
    }

    @Override
    public void setItem(SkilletBlockEntity skillet, ItemStack stack) {
        ((IItemHandlerModifiable) skillet.getInventory()).setStackInSlot(0, stack);
    }

    // The handler arrives untyped and is an IItemHandlerModifiable on this platform.
    @Override
    public ItemStack handlerItem(Object handler, int slot) {
        return ((IItemHandlerModifiable) handler).getStackInSlot(slot);
    }

    @Override
    public void setHandlerItem(Object handler, int slot, ItemStack stack) {
        ((IItemHandlerModifiable) handler).setStackInSlot(slot, stack);
    }

    @Override
    public ItemStack getItem(AbstractStoveBlockEntity stove, int slot) {
        // Stove items come from getItems rather than getInventory, unlike the pot and the board.
        return stove.getItems().getStackInSlot(slot);
    }

    @Override
    public void setItem(AbstractStoveBlockEntity stove, int slot, ItemStack stack) {
        stove.getItems().setStackInSlot(slot, stack);
    }

    @Override
    public boolean isLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public boolean isFarmersDelightAddon(String modId) {
        // True only when the mod is loaded and declares a REQUIRED dependency on farmersdelight;
        // an optional dependency or an unknown mod id gives false.
        return ModList.get().getModContainerById(modId)
                .map(mod -> mod.getModInfo().getDependencies().stream()
                        .anyMatch(dependency -> dependency.getType() == IModInfo.DependencyType.REQUIRED
                                && dependency.getModId().equals("farmersdelight")))
                .orElse(false);
    }

    @Override
    public void sendBoardDishes(ServerPlayer player) {
        // Nothing is sent to players whose connection lacks the dishes channel, since send checks
        // present first.
        NeoForgeNetwork.send(player);
    }

    // Fake players and players without a connection count as having the mod.
    @Override
    public boolean hasThisMod(ServerPlayer player) {
        return player instanceof FakePlayer || player.connection == null
                || NeoForgeNetwork.present(player);
    }

    @Override
    public boolean hasBoard(ServerPlayer player) {
        // The same two exemptions apply here, so fake players and unconnected players also count
        // as having a cutting board.
        return player instanceof FakePlayer || player.connection == null
                || NeoForgeNetwork.hasBoard(player);
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Ingredient unwrap(Ingredient ingredient) {
        // Ingredients need no unwrapping on this platform, so the same object comes back.
        return ingredient;
    }
}
