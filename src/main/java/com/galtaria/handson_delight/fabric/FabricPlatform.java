/*
 * Implements the Platform seams on Fabric. Slot reads and writes on block entities go through each
 * Farmer's Delight Refabricated inventory handler. Cooking-pot recipe lookup and assembly run over
 * a throwaway handler built from a list of stacks. Mod, player and config questions go to
 * FabricLoader and ServerPlayNetworking. The only state is the fixed list of input slot indexes,
 * so calls stand alone and need no order.
 */
package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.KitchenRecipes;
import com.galtaria.handson_delight.assembly.BoardDishes;
import com.galtaria.handson_delight.platform.Platform;

import it.unimi.dsi.fastutil.ints.IntList;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModDependency;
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
import vectorwing.farmersdelight.common.registry.ModRecipeTypes;
import vectorwing.farmersdelight.refabricated.inventory.ItemStackHandler;
import vectorwing.farmersdelight.refabricated.inventory.RecipeWrapper;

/**
 * The {@link Platform} seams over Fabric's own APIs and Farmer's Delight Refabricated.
 */
public final class FabricPlatform implements Platform {

    @Override
    public ItemStack getItem(CookingPotBlockEntity pot, int slot) {
        return pot.getInventory().getStackInSlot(slot);
    }

    @Override
    public void setItem(CookingPotBlockEntity pot, int slot, ItemStack stack) {
        pot.getInventory().setStackInSlot(slot, stack);
    }

    /**
     * The list is copied into a fresh nine-slot handler first, so matching never touches the
     * caller's stacks. Items past the sixth are dropped, and an empty list gives an all-empty
     * wrapper.
     */
    @Override
    public Optional<RecipeHolder<CookingPotRecipe>> findRecipe(Level level, List<ItemStack> items) {
        return KitchenRecipes.find(level, ModRecipeTypes.COOKING.get(), new RecipeWrapper(slots(items)));
    }

    /**
     * This builds its own fresh copy too, so the caller's stacks are not the ones the recipe
     * assembles from.
     */
    @Override
    public ItemStack cooked(Level level, CookingPotRecipe recipe, List<ItemStack> items) {
        return recipe.assemble(new RecipeWrapper(slots(items)), level.registryAccess());
    }

    /**
     * Holds indexes 0 to 5, built once and shared by every handler that slots makes.
     */
    private static final IntList INPUT_SLOTS = IntList.of(IntStream.range(0, 6).toArray());

    /** A nine-slot handler with six input slots, holding copies of the first six items. */
    private static ItemStackHandler slots(List<ItemStack> items) {
        // Overrides getInputSlotIndexes so the handler reports exactly slots 0 to 5 as inputs.
        // Slots 6 to 8 are never filled.
        var slots = new ItemStackHandler(9) {
            @Override
            public IntList getInputSlotIndexes() {
                return INPUT_SLOTS;
            }
        };
        // Math.min caps the copy at six. With eight items, slots 0 to 5 get copies of items 0 to
        // 5, and items 6 and 7 are ignored.
        for (int i = 0; i < Math.min(items.size(), 6); i++) {
            slots.setStackInSlot(i, items.get(i).copy());
        }
        return slots;
    }

    @Override
    public List<RecipeHolder<CookingPotRecipe>> cookingRecipes(Level level) {
        return KitchenRecipes.all(level, ModRecipeTypes.COOKING.get());
    }

    @Override
    public ItemStack getItem(CuttingBoardBlockEntity board) {
        return board.getInventory().getStackInSlot(0);
    }

    @Override
    public void setItem(CuttingBoardBlockEntity board, ItemStack stack) {
        board.getInventory().setStackInSlot(0, stack);
    }

    @Override
    public void setItem(SkilletBlockEntity skillet, ItemStack stack) {
        skillet.getInventory().setStackInSlot(0, stack);
    }

    /**
     * The handler arrives untyped from shared code. On Fabric it must be an ItemStackHandler;
     * anything else throws ClassCastException here and in setHandlerItem.
     */
    @Override
    public ItemStack handlerItem(Object handler, int slot) {
        return ((ItemStackHandler) handler).getStackInSlot(slot);
    }

    @Override
    public void setHandlerItem(Object handler, int slot, ItemStack stack) {
        ((ItemStackHandler) handler).setStackInSlot(slot, stack);
    }

    /**
     * Stove slots are reached through getItems, while the pot, board and skillet use getInventory.
     */
    @Override
    public ItemStack getItem(AbstractStoveBlockEntity stove, int slot) {
        return stove.getItems().getStackInSlot(slot);
    }

    @Override
    public void setItem(AbstractStoveBlockEntity stove, int slot, ItemStack stack) {
        stove.getItems().setStackInSlot(slot, stack);
    }

    @Override
    public boolean isLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    /**
     * A mod that is not loaded has no container, so the answer is false. Only DEPENDS entries on
     * farmersdelight count, so a mod that merely recommends or suggests it is not an add-on here.
     */
    @Override
    public boolean isFarmersDelightAddon(String modId) {
        // Whatever depends on Farmer's Delight counts as its add-on.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getDependencies().stream()
                        .anyMatch(dependency -> dependency.getKind() == ModDependency.Kind.DEPENDS
                                && dependency.getModId().equals("farmersdelight")))
                .orElse(false);
    }

    /**
     * Fake players and players without a connection always count. Any other player counts only if
     * its client can receive the BoardDishes payload channel.
     */
    @Override
    public boolean hasThisMod(ServerPlayer player) {
        return player instanceof FakePlayer || player.connection == null
                || ServerPlayNetworking.canSend(player, BoardDishes.Payload.TYPE);
    }

    /**
     * && binds tighter than ||, so the two channel checks form one group. A fake or connectionless
     * player is true outright. A real client is true only if it takes BoardDishes.Payload and not
     * BoardDishes.NoBoard, so a client registering both gets false.
     */
    @Override
    public boolean hasBoard(ServerPlayer player) {
        return player instanceof FakePlayer || player.connection == null
                || ServerPlayNetworking.canSend(player, BoardDishes.Payload.TYPE)
                && !ServerPlayNetworking.canSend(player, BoardDishes.NoBoard.TYPE);
    }

    @Override
    public void sendBoardDishes(ServerPlayer player) {
        // Unlike hasThisMod, this guard does not exempt fake players. A player turned away here
        // receives neither the board dishes nor the kitchen recipes.
        if (player.connection == null || !ServerPlayNetworking.canSend(player, BoardDishes.Payload.TYPE)) return;
        ServerPlayNetworking.send(player, BoardDishes.payload());
        // The kitchen recipes follow the board dishes.
        ServerPlayNetworking.send(player, KitchenRecipes.payload(player.serverLevel()));
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public Ingredient unwrap(Ingredient ingredient) {
        // Nothing to unwrap on Fabric.
        return ingredient;
    }
}
