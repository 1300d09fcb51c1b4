// Stand-in for Minecraft's BuiltInRegistries: only what this project calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.inventory.MenuType;

public final class BuiltInRegistries {
    /**
     * The registries below are not added to this one, unlike Minecraft's root registry, which
     * lists every built-in registry.
     */
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")), null);
    /**
     * This and the registries below start empty and fill only through Registry.register;
     * Minecraft's are filled at bootstrap, then frozen.
     */
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Fluid> FLUID = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("fluid")), ResourceLocation.withDefaultNamespace("empty"));
    public static final Registry<RecipeType<?>> RECIPE_TYPE = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("recipe_type")), null);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("recipe_serializer")), null);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("data_component_type")), null);

    private BuiltInRegistries() {
    }

    public static final Registry<MenuType<?>> MENU = new Registry<>(Registries.MENU, null);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("block_entity_type")), null);
}
