// Stand-in for Barbeque's Delight's BBQDBlocks: the blocks (with their items) this project names, registered as the mod loads.
package com.mao.barbequesdelight.init;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

import com.mao.barbequesdelight.content.block.BasinBlock;
import com.mao.barbequesdelight.content.block.GrillBlock;

public final class BBQDBlocks {
    private BBQDBlocks() {
    }

    /** Registers the grill and the basin and their items; each loader's entry class calls it. */
    public static void register() {
        block("grill", new GrillBlock());
        block("basin", new BasinBlock());
    }

    private static void block(String name, Block block) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("barbequesdelight", name);
        block.setItem(Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(Registry.register(BuiltInRegistries.BLOCK, id, block))));
    }
}
