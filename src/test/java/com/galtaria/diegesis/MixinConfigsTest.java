/*
 * Keeps each mixin config in step with the compiled classes. For each named config, the test reads
 * the class names listed under mixins, client and server, walks the config's package in the build
 * output, and asserts that the two sets are equal. A mixin left out of a config fails, and so does
 * a listed name with no class.
 */
package com.galtaria.diegesis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MixinConfigsTest {
    /** A config names exactly the mixin classes the build holds in its package. */
    @ParameterizedTest
    @ValueSource(strings = {"diegesis.mixins.json", "diegesis.fabric.mixins.json", "handson_delight.mixins.json",
            "handson_delight.neoforge.mixins.json"})
    void aConfigNamesEveryMixinOfItsPackage(String config) throws IOException, URISyntaxException {
        JsonObject json;
        try (Reader reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(config),
                StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // A TreeSet drops duplicates and sorts, so the order of the lists does not matter and a
        // mismatch prints in a stable order.
        Set<String> listed = new TreeSet<>();
        for (String side : new String[] {"mixins", "client", "server"}) {
            if (json.has(side)) json.getAsJsonArray(side).forEach((JsonElement name) -> listed.add(name.getAsString()));
        }
        String pkg = json.get("package").getAsString().replace('.', '/');
        // Path.of on the resource URI only works when the package sits in a directory on the file
        // system, not inside a jar.
        Path root = Path.of(getClass().getClassLoader().getResource(pkg).toURI());
        Set<String> built;
        try (Stream<Path> files = Files.walk(root)) {
            built = files.map(root::relativize).map(Path::toString)
                    .filter(name -> name.endsWith(".class") && !name.contains("$"))
                    .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
        assertEquals(built, listed);
    }
}
