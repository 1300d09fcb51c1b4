// Stand-in for Minecraft's ResourceLocation: only what this project calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** A namespaced id, "namespace:path". */
public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final Codec<ResourceLocation> CODEC = Codec.STRING.comapFlatMap(text -> {
        ResourceLocation id = tryParse(text);
        return id != null ? DataResult.success(id) : DataResult.error(() -> "Not a valid resource location: " + text);
    }, ResourceLocation::toString);

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!valid(namespace) || !valid(path)) {
            // The game throws its own ResourceLocationException here instead.
            throw new IllegalArgumentException("Invalid id: " + namespace + ":" + path);
        }
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? withDefaultNamespace(id)
                : fromNamespaceAndPath(colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1));
    }

    public static ResourceLocation tryParse(String id) {
        try {
            return parse(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static ResourceLocation tryBuild(String namespace, String path) {
        return valid(namespace) && valid(path) ? new ResourceLocation(namespace, path) : null;
    }

    public ResourceLocation withSuffix(String suffix) {
        return fromNamespaceAndPath(namespace, path + suffix);
    }

    public ResourceLocation withPrefix(String prefix) {
        return fromNamespaceAndPath(namespace, prefix + path);
    }

    /**
     * A namespace may hold '/' here, as a path may; the game accepts '/' only in a path, so an id
     * such as a/b:c parses here but fails there.
     */
    private static boolean valid(String part) {
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == '/')) {
                return false;
            }
        }
        return true;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
