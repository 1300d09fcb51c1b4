// Stand-in for FML's LoadingModList: only what this project calls; the mods found are those of ModList.
package net.neoforged.fml.loading;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public final class LoadingModList {
    LoadingModList() {
    }

    /** The file of a mod about to load, or null when no such mod is there. */
    public ModFileInfo getModFileById(String modId) {
        return ModList.get().isLoaded(modId) ? new ModFileInfo() : null;
    }
}
