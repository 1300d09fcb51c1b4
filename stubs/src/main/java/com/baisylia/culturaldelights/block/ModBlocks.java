// Stand-in for Cultural Delights' ModBlocks: the blocks (with their items) this project names, registered as the mod loads.
package com.baisylia.culturaldelights.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

import com.baisylia.culturaldelights.block.custom.OvenBlock;
import com.baisylia.culturaldelights.block.custom.VatBlock;

public final class ModBlocks {
    private ModBlocks() {
    }

    /** Registers the oven and the vat and their items; each loader's entry class calls it. */
    public static void register() {
        block("oven", new OvenBlock());
        block("vat", new VatBlock());
    }

    private static void block(String name, Block block) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("culturaldelights", name);
        block.setItem(Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(Registry.register(BuiltInRegistries.BLOCK, id, block))));
    }
}
