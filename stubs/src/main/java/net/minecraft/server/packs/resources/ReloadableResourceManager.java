// Stand-in for Minecraft's ReloadableResourceManager: only what this project calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * The files of one pack type ("assets" or "data") found on the class path, as the mods' jars and
 * resource folders hold them: {@code <type>/<namespace>/<path>}, under the packs selected on top.
 */
public class ReloadableResourceManager implements ResourceManager {
    private final PackType type;
    /** The selected packs over the class path's files, from the bottom one to the top one. */
    private List<PackResources> packs = List.of();

    public ReloadableResourceManager(PackType type) {
        this.type = type;
    }

    /** Listeners run on each reload, in the order registered. */
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    /**
     * Reloads with the packs now selected, from the bottom one to the top one: each listener
     * prepares and applies in turn, on this thread.
     */
    public void createReload(List<PackResources> packs) {
        // Unlike the game's createReload, which takes executors and returns a reload that finishes
        // later, this runs every listener to the end on the calling thread, with a barrier that
        // hands the prepared value straight on.
        this.packs = List.copyOf(packs);
        for (PreparableReloadListener listener : listeners) {
            listener.reload(CompletableFuture::completedFuture, this, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY,
                    Runnable::run, Runnable::run).join();
        }
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        for (PackResources pack : packs.reversed()) {
            IoSupplier<InputStream> file = pack.getResource(type, id);
            if (file != null) return Optional.of(new Resource(pack.packId(), file));
        }
        // When no selected pack holds the file, the class path's copy is given, which the game's
        // manager, reading only its packs, never does.
        String name = type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath();
        URL url = getClass().getClassLoader().getResource(name);
        return url == null ? Optional.empty() : Optional.of(new Resource(url.toString(), url::openStream));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) {
        // Only class-path files are listed and the selected packs are ignored, unlike the game's
        // manager; putIfAbsent keeps the first root found when several roots hold one id.
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        try {
            for (URL root : Collections.list(getClass().getClassLoader().getResources(type.getDirectory()))) {
                Path base = path(root);
                try (Stream<Path> namespaces = Files.list(base)) {
                    for (Path namespace : namespaces.toList()) {
                        Path dir = namespace.resolve(directory);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            files.filter(Files::isRegularFile).forEach(file -> {
                                String path = namespace.relativize(file).toString().replace('\\', '/');
                                ResourceLocation id = ResourceLocation.tryParse(namespace.getFileName().toString()
                                        .replace("/", "") + ":" + path);
                                if (id != null && filter.test(id)) {
                                    found.putIfAbsent(id, new Resource(root.toString(), () -> Files.newInputStream(file)));
                                }
                            });
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    private static Path path(URL root) throws IOException {
        try {
            if (root.getProtocol().equals("jar")) {
                FileSystem jar;
                try {
                    jar = FileSystems.newFileSystem(root.toURI(), Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    jar = FileSystems.getFileSystem(root.toURI());
                }
                return jar.provider().getPath(root.toURI());
            }
            return Path.of(root.toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
