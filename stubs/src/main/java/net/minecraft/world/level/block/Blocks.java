// Stand-in for Minecraft's Blocks: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.List;

public final class Blocks {
    public static final Block AIR = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("air"), new Block() {
        @Override
        public boolean isAir() {
            return true;
        }
    });

    public static final Block CRAFTING_TABLE = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("crafting_table"), new CraftingTableBlock());
    public static final Block FURNACE = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("furnace"), new FurnaceBlock());
    public static final Block LODESTONE = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("lodestone"), new Block());
    public static final Block SMOOTH_BASALT = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("smooth_basalt"), new Block());
    public static final Block TARGET = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("target"), new Block());
    public static final Block CAMPFIRE = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("campfire"), new CampfireBlock());
    public static final Block HOPPER = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("hopper"), new HopperBlock());
    public static final Block ICE = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("ice"), new Block());
    public static final Block MAGMA_BLOCK = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("magma_block"), new Block());
    /**
     * No axis property, unlike Minecraft's oak log.
     */
    public static final Block OAK_LOG = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("oak_log"), new Block());
    /**
     * A plain block, so setting it makes no block entity, unlike Minecraft's spawner.
     */
    public static final Block SPAWNER = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("spawner"), new Block());
    public static final Block STONE = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("stone"), new Block());
    /** A button, fixed to a wall, the floor or the ceiling. */
    public static final Block STONE_BUTTON = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("stone_button"), new Block(new Property<String>("face") {
        // Only a string face property, listed wall first so wall is the default as in Minecraft,
        // whose button also has facing and powered properties.
        @Override
        public List<String> getPossibleValues() {
            return List.of("wall", "floor", "ceiling");
        }
    }));
    public static final Block OAK_PLANKS = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("oak_planks"), new Block());

    private Blocks() {}
}
