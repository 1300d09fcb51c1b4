// Stand-in for NeoForge's IModInfo: only what this project calls.
package net.neoforged.neoforgespi.language;

import java.util.List;

public interface IModInfo {
    List<? extends ModVersion> getDependencies();

    enum DependencyType {
        REQUIRED,
        OPTIONAL
    }

    interface ModVersion {
        String getModId();

        DependencyType getType();
    }
}
