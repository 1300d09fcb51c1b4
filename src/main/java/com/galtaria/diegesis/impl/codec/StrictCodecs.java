/*
 * Codecs for data files that refuse what they do not know. A record or closed map codec fails on
 * any key it does not read, naming the closest known key ("did you mean ..."); keys starting with
 * $ are left for comments and schemas. optional reads a key that may be missing, but a value that
 * is there must decode. VEC3 and RANGE read lists of exactly three and two numbers.
 */
package com.galtaria.diegesis.impl.codec;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joml.Vector3f;

/** Strict codecs for scene, node and effect files. */
public final class StrictCodecs {
    /** Three numbers, x, y and z. */
    public static final Codec<Vector3f> VEC3 = numbers(3, "three")
            .xmap(f -> new Vector3f(f[0], f[1], f[2]), v -> new float[]{v.x, v.y, v.z});

    /** Two numbers, the low and the high end. */
    public static final Codec<float[]> RANGE = numbers(2, "two");

    private StrictCodecs() {}

    /** A record codec that refuses unknown keys. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Codec<T> record(Function<RecordCodecBuilder.Instance<Object>, ? extends RecordCodecBuilder<T, T>> fields) {
        // The instance is typed Object so that T comes from the fields the function returns.
        return closed(RecordCodecBuilder.mapCodec((Function) fields)).codec();
    }

    /** {@code codec}, failing on any key it does not read, other than those starting with $. */
    public static <T> MapCodec<T> closed(MapCodec<T> codec) {
        return new MapCodec<>() {
            @Override
            public <O> Stream<O> keys(DynamicOps<O> ops) {
                return codec.keys(ops);
            }

            @Override
            public <O> DataResult<T> decode(DynamicOps<O> ops, MapLike<O> input) {
                Set<String> known = codec.keys(ops).map(k -> ops.getStringValue(k).getOrThrow())
                        .collect(Collectors.toSet());
                for (Pair<O, O> entry : (Iterable<Pair<O, O>>) input.entries()::iterator) {
                    String key = ops.getStringValue(entry.getFirst()).result().orElse("");
                    if (key.startsWith("$") || known.contains(key)) continue;
                    String closest = closest(key, known);
                    return DataResult.error(() -> "Unknown field \"" + key + "\""
                            + (closest == null ? ", known: " + known : ", did you mean \"" + closest + "\"?"));
                }
                return codec.decode(ops, input);
            }

            @Override
            public <O> RecordBuilder<O> encode(T value, DynamicOps<O> ops, RecordBuilder<O> prefix) {
                return codec.encode(value, ops, prefix);
            }
        };
    }

    /** The value under {@code key}, or empty when the key is missing. */
    public static <T> MapCodec<Optional<T>> optional(Codec<T> codec, String key) {
        return new MapCodec<>() {
            @Override
            public <O> Stream<O> keys(DynamicOps<O> ops) {
                return Stream.of(ops.createString(key));
            }

            @Override
            public <O> DataResult<Optional<T>> decode(DynamicOps<O> ops, MapLike<O> input) {
                O value = input.get(key);
                if (value == null) return DataResult.success(Optional.empty());
                return codec.parse(ops, value).map(Optional::of).mapError(e -> "\"" + key + "\": " + e);
            }

            @Override
            public <O> RecordBuilder<O> encode(Optional<T> value, DynamicOps<O> ops, RecordBuilder<O> prefix) {
                return value.isPresent() ? prefix.add(key, codec.encodeStart(ops, value.get())) : prefix;
            }
        };
    }

    /** The value under {@code key}, or {@code fallback} when the key is missing. */
    public static <T> MapCodec<T> optional(Codec<T> codec, String key, T fallback) {
        MapCodec<Optional<T>> optional = optional(codec, key);
        return new MapCodec<>() {
            @Override
            public <O> Stream<O> keys(DynamicOps<O> ops) {
                return optional.keys(ops);
            }

            @Override
            public <O> DataResult<T> decode(DynamicOps<O> ops, MapLike<O> input) {
                return optional.decode(ops, input).map(value -> value.orElse(fallback));
            }

            @Override
            public <O> RecordBuilder<O> encode(T value, DynamicOps<O> ops, RecordBuilder<O> prefix) {
                return optional.encode(Optional.of(value), ops, prefix);
            }
        };
    }

    private static Codec<float[]> numbers(int count, String word) {
        return Codec.FLOAT.listOf().comapFlatMap(list -> {
            if (list.size() != count) return DataResult.error(() -> "Expected " + word + " numbers, got " + list);
            float[] out = new float[count];
            for (int i = 0; i < count; i++) out[i] = list.get(i);
            return DataResult.success(out);
        }, f -> {
            Float[] boxed = new Float[f.length];
            for (int i = 0; i < f.length; i++) boxed[i] = f[i];
            return List.of(boxed);
        });
    }

    /** The known key nearest to {@code key} by edit distance, or null when none is near. */
    private static String closest(String key, Set<String> known) {
        String best = null;
        int bestDistance = Math.max(2, key.length() / 3) + 1;
        for (String candidate : known) {
            int d = distance(key, candidate);
            if (d < bestDistance) {
                best = candidate;
                bestDistance = d;
            }
        }
        return best;
    }

    private static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) row[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1),
                        diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }
}
