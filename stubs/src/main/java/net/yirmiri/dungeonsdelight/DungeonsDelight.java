// Stand-in for Dungeons Delight's @Mod class: constructed as NeoForge loads the mod, it registers the mod's blocks (with their items) this project names.
package net.yirmiri.dungeonsdelight;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.common.Mod;

import net.yirmiri.dungeonsdelight.common.block.monster_pot.MonsterPotBlock;

@Mod("dungeonsdelight")
public final class DungeonsDelight {
    public DungeonsDelight() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dungeonsdelight", "monster_pot");
        Block pot = Registry.register(BuiltInRegistries.BLOCK, id, new MonsterPotBlock());
        pot.setItem(Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(pot)));
    }
}
