// Stand-in for Minecraft's PathPackResources: only what this project calls; a pack read from a folder.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        // The path is resolved as given, without the check the game's PathPackResources makes to
        // turn down a malformed path and return null.
        Path file = root.resolve(type.getDirectory()).resolve(location.getNamespace()).resolve(location.getPath());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path folder = root.resolve(type.getDirectory()).resolve(namespace);
        if (!Files.isDirectory(folder.resolve(path))) return;
        try (Stream<Path> files = Files.walk(folder.resolve(path))) {
            files.filter(Files::isRegularFile).forEach(file -> output.accept(
                    ResourceLocation.fromNamespaceAndPath(namespace, folder.relativize(file).toString().replace('\\', '/')),
                    () -> Files.newInputStream(file)));
        } catch (IOException e) {
            // A folder that cannot be walked throws here, where the game's PathPackResources logs
            // the error and goes on.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Path folder = root.resolve(type.getDirectory());
        if (!Files.isDirectory(folder)) return Set.of();
        try (Stream<Path> namespaces = Files.list(folder)) {
            return namespaces.filter(Files::isDirectory).map(dir -> dir.getFileName().toString()).collect(Collectors.toSet());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String packId() {
        return location.id();
    }
}
