// Stand-in for Fabric Loader's ModMetadata: only what this project calls.
package net.fabricmc.loader.api.metadata;

import java.util.Collection;

public interface ModMetadata {
    Collection<ModDependency> getDependencies();
}
