// Stand-in for Fabric Loader's ModDependency: only what this project calls.
package net.fabricmc.loader.api.metadata;

public interface ModDependency {
    Kind getKind();

    String getModId();

    enum Kind {
        DEPENDS
    }
}
