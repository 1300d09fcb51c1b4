// Stand-in for Fabric Loader's ModContainer: only what this project calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();

    /** A file of the mod's jar, if it holds one. */
    Optional<Path> findPath(String file);
}
