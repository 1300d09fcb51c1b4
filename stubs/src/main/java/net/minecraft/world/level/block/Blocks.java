// Stand-in for Minecraft's Blocks: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block AIR = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("air"), new Block() {
        @Override
        public boolean isAir() {
            return true;
        }
    });

    public static final Block CRAFTING_TABLE = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("crafting_table"), new Block());
    public static final Block FURNACE = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("furnace"), new Block());
    public static final Block LODESTONE = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("lodestone"), new Block());
    public static final Block SMOOTH_BASALT = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("smooth_basalt"), new Block());
    public static final Block TARGET = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("target"), new Block());

    private Blocks() {}
}
