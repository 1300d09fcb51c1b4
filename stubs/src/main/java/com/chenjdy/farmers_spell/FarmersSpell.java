// Stand-in for Farmer's Spell's @Mod class: constructed as NeoForge loads the mod, it registers the mod's blocks (with their items) this project names.
package com.chenjdy.farmers_spell;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.common.Mod;

import com.chenjdy.farmers_spell.block.AlchemistPotBlock;

@Mod("farmers_spell")
public final class FarmersSpell {
    public FarmersSpell() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("farmers_spell", "alchemist_pot");
        Block pot = Registry.register(BuiltInRegistries.BLOCK, id, new AlchemistPotBlock());
        pot.setItem(Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(pot)));
    }
}
