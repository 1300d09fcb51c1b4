// Stand-in for FML's FMLPaths: only what this project calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.function.Supplier;

public enum FMLPaths implements Supplier<Path> {
    /** The directory the setting "config.dir" names, else "config" under the working directory. */
    CONFIGDIR(Path.of(System.getProperty("config.dir", "config")));

    private final Path path;

    FMLPaths(Path path) {
        this.path = path;
    }

    @Override
    public Path get() {
        return path;
    }
}
