// Stand-in for Minecraft's StreamCodec: only what this project calls.
package net.minecraft.network.codec;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Offers only of and unit, without Minecraft's map, composite and other combinators.
 */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return decoder.apply(buffer);
            }

            @Override
            public void encode(B buffer, V value) {
                encoder.accept(buffer, value);
            }
        };
    }

    static <B, V> StreamCodec<B, V> unit(V value) {
        return of((buffer, written) -> {
            if (!written.equals(value)) throw new IllegalStateException("Can't encode " + written + ", expected " + value);
        }, buffer -> value);
    }
}
