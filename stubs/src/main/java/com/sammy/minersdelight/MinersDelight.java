// Stand-in for Miner's Delight's @Mod class: constructed as NeoForge loads the mod, it registers the mod's blocks and items this project names.
package com.sammy.minersdelight;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.common.Mod;

import com.sammy.minersdelight.content.block.copper_pot.CopperPotBlock;

@Mod("minersdelight")
public final class MinersDelight {
    public MinersDelight() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minersdelight", "copper_pot");
        Block pot = Registry.register(BuiltInRegistries.BLOCK, id, new CopperPotBlock());
        pot.setItem(Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(pot)));
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("minersdelight", "copper_cup"), new Item(new Item.Properties()));
    }
}
