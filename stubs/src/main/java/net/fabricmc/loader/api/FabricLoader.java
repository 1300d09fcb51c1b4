// Stand-in for Fabric Loader's FabricLoader: only what this project calls.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The loaded mods are those whose fabric.mod.json is on the class path. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** Each loaded mod's fabric.mod.json. */
    private final Map<String, JsonObject> mods = new HashMap<>();
    /**
     * Each mod's roots, as its jar's: the folder its fabric.mod.json was found in, then the class
     * path folders holding its resources ({@code assets/<id>}).
     */
    private final Map<String, List<Path>> roots = new HashMap<>();

    private FabricLoader() {
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    mods.put(json.get("id").getAsString(), json);
                    if ("file".equals(url.getProtocol())) {
                        roots.put(json.get("id").getAsString(), new ArrayList<>(List.of(Path.of(url.toURI()).getParent())));
                    }
                }
            }
            for (var mod : roots.entrySet()) {
                for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("assets/" + mod.getKey()))) {
                    if ("file".equals(url.getProtocol())) mod.getValue().add(Path.of(url.toURI()).getParent().getParent());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    /** A loaded mod; its dependencies are the "depends" entries of its fabric.mod.json. */
    public Optional<ModContainer> getModContainer(String id) {
        JsonObject json = mods.get(id);
        if (json == null) return Optional.empty();
        List<ModDependency> depends = json.has("depends")
                ? json.getAsJsonObject("depends").keySet().stream()
                        .map(modId -> (ModDependency) new ModDependency() {
                            @Override public Kind getKind() { return Kind.DEPENDS; }
                            @Override public String getModId() { return modId; }
                        }).toList()
                : List.of();
        List<Path> rootPaths = roots.getOrDefault(id, List.of());
        return Optional.of(new ModContainer() {
            @Override
            public ModMetadata getMetadata() {
                return () -> depends;
            }

            @Override
            public Optional<Path> findPath(String file) {
                return rootPaths.stream().map(path -> path.resolve(file)).filter(Files::exists).findFirst();
            }
        });
    }

    /** The directory the setting "config.dir" names, else "config" under the working directory. */
    public Path getConfigDir() {
        return Path.of(System.getProperty("config.dir", "config"));
    }
}
