// Stand-in for Barbeque's Delight's "main" entry point on Fabric: initialized as the loader loads the mod, it registers the mod's blocks.
package com.mao.barbequesdelight.fabric;

import net.fabricmc.api.ModInitializer;

import com.mao.barbequesdelight.init.BBQDBlocks;

public final class BarbequesDelightFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        BBQDBlocks.register();
    }
}
