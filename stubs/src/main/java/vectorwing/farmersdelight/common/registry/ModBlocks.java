// Stand-in for Farmer's Delight's ModBlocks: only the blocks this project names by id.
package vectorwing.farmersdelight.common.registry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.capabilities.Capabilities;

import vectorwing.farmersdelight.common.block.CookingPotBlock;
import vectorwing.farmersdelight.common.block.CuttingBoardBlock;
import vectorwing.farmersdelight.common.block.FeastBlock;
import vectorwing.farmersdelight.common.block.PieBlock;
import vectorwing.farmersdelight.common.block.SkilletBlock;
import vectorwing.farmersdelight.common.block.StoveBlock;
import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;

public final class ModBlocks {
    private ModBlocks() {
    }

    /**
     * Registers the mod's blocks as it loads; a block a scenario registered first under an id is kept.
     * The pot's item handler (what a hopper reaches) is its six input slots.
     */
    public static void register() {
        block("cooking_pot", new CookingPotBlock());
        block("cutting_board", new CuttingBoardBlock());
        block("skillet", new SkilletBlock());
        block("stove", new StoveBlock());
        block("honey_glazed_ham_block", new FeastBlock());
        block("apple_pie", new PieBlock());
        Capabilities.ItemHandler.BLOCK.registerBlock((level, pos, state, entity, side) ->
                entity instanceof CookingPotBlockEntity pot ? pot.inputs() : null,
                BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("farmersdelight", "cooking_pot")));
    }

    private static void block(String name, Block block) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("farmersdelight", name);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) Registry.register(BuiltInRegistries.BLOCK, id, block);
    }
}
