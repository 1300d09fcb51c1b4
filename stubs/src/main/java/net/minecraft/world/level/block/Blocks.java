// Stand-in for Minecraft's Blocks: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The game's own blocks. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of()));

    private Blocks() {}

    private static Block register(String path, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(path), block);
    }
}
