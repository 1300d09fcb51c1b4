// Stand-in for Barbeque's Delight's @Mod class on NeoForge: constructed as the loader loads the mod, it registers the mod's blocks.
package com.mao.barbequesdelight.neoforge;

import net.neoforged.fml.common.Mod;

import com.mao.barbequesdelight.init.BBQDBlocks;

@Mod("barbequesdelight")
public final class BarbequesDelightNeoForge {
    public BarbequesDelightNeoForge() {
        BBQDBlocks.register();
    }
}
