// Stand-in for Farmer's Respite's @Mod class: constructed as NeoForge loads the mod, it registers the mod's blocks (with their items) this project names.
package com.farmersrespite.core;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.common.Mod;

import com.farmersrespite.common.block.KettleBlock;

@Mod("farmersrespite")
public final class FarmersRespite {
    public FarmersRespite() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("farmersrespite", "kettle");
        Block kettle = Registry.register(BuiltInRegistries.BLOCK, id, new KettleBlock());
        kettle.setItem(Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(kettle)));
    }
}
