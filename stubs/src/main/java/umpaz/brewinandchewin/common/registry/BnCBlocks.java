// Stand-in for Brewin' and Chewin's BnCBlocks: the blocks (with their items) this project names, registered as the mod loads.
package umpaz.brewinandchewin.common.registry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

import umpaz.brewinandchewin.common.block.KegBlock;

public final class BnCBlocks {
    private BnCBlocks() {
    }

    /** Registers the keg and its item; each loader's entry class calls it. */
    public static void register() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("brewinandchewin", "keg");
        Block keg = Registry.register(BuiltInRegistries.BLOCK, id, new KegBlock());
        keg.setItem(Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(keg)));
    }
}
