// Stand-in for Brewin' and Chewin's "main" entry point on Fabric: initialized as the loader loads the mod, it registers the mod's blocks.
package umpaz.brewinandchewin.fabric;

import net.fabricmc.api.ModInitializer;

import umpaz.brewinandchewin.common.registry.BnCBlocks;

public final class BrewinAndChewinFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        BnCBlocks.register();
    }
}
