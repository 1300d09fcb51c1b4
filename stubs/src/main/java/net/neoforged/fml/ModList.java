// Stand-in for FML's ModList: only what this project calls.
package net.neoforged.fml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * The loaded mods are the modId entries of each META-INF/neoforge.mods.toml on the class path; a
 * mod's dependencies are its [[dependencies.modId]] entries (modId and type).
 */
public final class ModList {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern TYPE = Pattern.compile("^\\s*type\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern DEPENDENCY = Pattern.compile("^\\[\\[dependencies\\.([^\\]]+)]]$");
    private static final ModList INSTANCE = new ModList();

    private final Set<String> mods = new HashSet<>();
    /**
     * Each mod file's root, as its jar's: the class path folder holding the mod's resources
     * ({@code assets/<modId>}), else the folder its metadata was found in.
     */
    private final Map<String, Path> roots = new HashMap<>();
    private final Map<String, List<Dependency>> dependencies = new HashMap<>();

    /**
     * Only the id and type are kept here; FML's dependency info also holds a version range,
     * ordering and side.
     */
    private record Dependency(String modId, IModInfo.DependencyType type) implements IModInfo.ModVersion {
        @Override public String getModId() { return modId; }
        @Override public IModInfo.DependencyType getType() { return type; }
    }

    private ModList() {
        try {
            for (URL url : Collections.list(ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    boolean inMods = false;
                    String of = null;
                    String[] dependency = null;
                    for (String line; (line = reader.readLine()) != null; ) {
                        String trimmed = line.trim();
                        if (trimmed.startsWith("[")) {
                            add(of, dependency);
                            inMods = trimmed.equals("[[mods]]");
                            Matcher section = DEPENDENCY.matcher(trimmed);
                            of = section.find() ? section.group(1) : null;
                            dependency = new String[] {null, "REQUIRED"};
                        }
                        Matcher id = MOD_ID.matcher(line);
                        Matcher type = TYPE.matcher(line);
                        if (inMods && id.find()) {
                            mods.add(id.group(1));
                            roots.put(id.group(1), root(url));
                        }
                        else if (of != null && id.find()) dependency[0] = id.group(1);
                        else if (of != null && type.find()) dependency[1] = type.group(1).toUpperCase();
                    }
                    add(of, dependency);
                }
            }
            for (String mod : mods) {
                for (URL url : Collections.list(ModList.class.getClassLoader().getResources("assets/" + mod))) {
                    if ("file".equals(url.getProtocol())) roots.put(mod, Path.of(url.toURI()).getParent().getParent());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.contains(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        if (!mods.contains(modId)) return Optional.empty();
        List<Dependency> of = dependencies.getOrDefault(modId, List.of());
        // The container answers only its mod info, and that info gives only the dependency list
        // here, unlike FML, whose containers carry full mod info.
        return Optional.of((ModContainer) () -> () -> of);
    }

    /** The file of a loaded mod, or null when no such mod is there. */
    public IModFileInfo getModFileById(String modId) {
        Path root = roots.get(modId);
        return root == null ? null : () -> () -> () -> root;
    }

    /** How many mods are loaded. */
    public int size() {
        return mods.size();
    }

    private static Path root(URL toml) {
        try {
            // A toml read from a jar yields a null root, so getModFileById gives null for that mod
            // unless its assets folder lies in a plain directory, unlike FML, which has a file for
            // every loaded mod.
            return "file".equals(toml.getProtocol()) ? Path.of(toml.toURI()).getParent().getParent() : null;
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void add(String of, String[] dependency) {
        if (of != null && dependency[0] != null) {
            dependencies.computeIfAbsent(of, key -> new ArrayList<>())
                    .add(new Dependency(dependency[0], IModInfo.DependencyType.valueOf(dependency[1])));
        }
    }
}
