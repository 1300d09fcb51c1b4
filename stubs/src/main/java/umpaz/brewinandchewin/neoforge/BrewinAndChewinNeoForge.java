// Stand-in for Brewin' and Chewin's @Mod class on NeoForge: constructed as the loader loads the mod, it registers the mod's blocks.
package umpaz.brewinandchewin.neoforge;

import net.neoforged.fml.common.Mod;

import umpaz.brewinandchewin.common.registry.BnCBlocks;

@Mod("brewinandchewin")
public final class BrewinAndChewinNeoForge {
    public BrewinAndChewinNeoForge() {
        BnCBlocks.register();
    }
}
