// Stand-in for Cultural Delights' @Mod class on NeoForge: constructed as the loader loads the mod, it registers the mod's blocks.
package com.baisylia.culturaldelights.neoforge;

import net.neoforged.fml.common.Mod;

import com.baisylia.culturaldelights.block.ModBlocks;

@Mod("culturaldelights")
public final class CulturalDelightsNeoForge {
    public CulturalDelightsNeoForge() {
        ModBlocks.register();
    }
}
