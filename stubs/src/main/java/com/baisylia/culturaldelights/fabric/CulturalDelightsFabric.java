// Stand-in for Cultural Delights' "main" entry point on Fabric: initialized as the loader loads the mod, it registers the mod's blocks.
package com.baisylia.culturaldelights.fabric;

import net.fabricmc.api.ModInitializer;

import com.baisylia.culturaldelights.block.ModBlocks;

public final class CulturalDelightsFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        ModBlocks.register();
    }
}
