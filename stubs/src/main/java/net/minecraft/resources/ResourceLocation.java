// Stand-in for Minecraft's ResourceLocation: only what this project calls.
package net.minecraft.resources;

import java.util.Objects;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        ResourceLocation id = tryBuild(namespace, path);
        if (id == null) throw new IllegalArgumentException("Bad id " + namespace + ":" + path);
        return id;
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    public static ResourceLocation parse(String text) {
        ResourceLocation id = tryParse(text);
        if (id == null) throw new IllegalArgumentException("Bad id " + text);
        return id;
    }

    public static ResourceLocation tryParse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? tryBuild("minecraft", text) : tryBuild(text.substring(0, colon), text.substring(colon + 1));
    }

    public static ResourceLocation tryBuild(String namespace, String path) {
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]+")
                ? new ResourceLocation(namespace, path) : null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    public ResourceLocation withSuffix(String suffix) {
        return fromNamespaceAndPath(namespace, path + suffix);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int byPath = path.compareTo(other.path);
        return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
    }
}
