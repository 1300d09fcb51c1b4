// Stand-in for Minecraft's Resource: only what this project calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    private final IoSupplier<InputStream> stream;

    public Resource(IoSupplier<InputStream> stream) {
        this.stream = stream;
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(stream.get(), StandardCharsets.UTF_8));
    }

    public interface IoSupplier<T> {
        T get() throws IOException;
    }
}
