// Stand-in for FML's ModList: only what this project calls.
package net.neoforged.fml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The loaded mods are the modId entries of each META-INF/neoforge.mods.toml on the class path. */
public final class ModList {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final ModList INSTANCE = new ModList();

    private final Set<String> mods = new HashSet<>();

    private ModList() {
        try {
            for (URL url : Collections.list(ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    boolean inMods = false;
                    for (String line; (line = reader.readLine()) != null; ) {
                        String trimmed = line.trim();
                        if (trimmed.startsWith("[")) inMods = trimmed.equals("[[mods]]");
                        Matcher id = MOD_ID.matcher(line);
                        if (inMods && id.find()) mods.add(id.group(1));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.contains(modId);
    }
}
