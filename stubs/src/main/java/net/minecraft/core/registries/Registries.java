// Stand-in for Minecraft's Registries: only what this project calls.
package net.minecraft.core.registries;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;

/**
 * Names only five registry keys, each from a default-namespace id, unlike Minecraft's Registries,
 * which keys every built-in registry.
 */
public final class Registries {
    public static final ResourceKey<Registry<Item>> ITEM = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("item"));
    public static final ResourceKey<Registry<Block>> BLOCK = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("block"));
    public static final ResourceKey<Registry<Recipe<?>>> RECIPE = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("recipe"));

    private Registries() {
    }

    public static final ResourceKey<Registry<MenuType<?>>> MENU = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("menu"));

    public static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
}
