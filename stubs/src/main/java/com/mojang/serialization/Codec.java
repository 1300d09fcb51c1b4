// Stand-in for Mojang's serialization Codec: only what this project calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** Decodes values of A from any DynamicOps format and encodes them back. */
public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    /** Reads the value under {@code name} of a map; fails when the key is missing. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> java.util.stream.Stream<T> keys(DynamicOps<T> ops) {
                return java.util.stream.Stream.of(ops.createString(name));
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return self.parse(ops, value);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, self.encodeStart(ops, input));
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T element : (Iterable<T>) stream::iterator) {
                        DataResult<A> one = self.parse(ops, element);
                        // Decoding stops at the first element that fails and keeps no partial
                        // list, unlike DataFixerUpper's list codec, which keeps the elements that
                        // did decode as a partial result.
                        if (one.isError()) return DataResult.error(one.error().get().messageSupplier());
                        out.add(one.getOrThrow());
                    }
                    return DataResult.success(Pair.of(List.copyOf(out), ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A element : input) {
                    DataResult<T> one = self.encodeStart(ops, element);
                    if (one.isError()) return one;
                    out.add(one.getOrThrow());
                }
                // The prefix is ignored here, unlike DataFixerUpper, which builds the list with a
                // list builder and merges it into the prefix.
                return DataResult.success(ops.createList(out.stream()));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }
        };
    }

    Codec<Boolean> BOOL = Primitive.of(DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    Codec<String> STRING = Primitive.of(DynamicOps::getStringValue, DynamicOps::createString);
    Codec<Integer> INT = Primitive.<Number>of(DynamicOps::getNumberValue, DynamicOps::createNumeric)
            .xmap(Number::intValue, i -> i);
    Codec<Float> FLOAT = Primitive.<Number>of(DynamicOps::getNumberValue, DynamicOps::createNumeric)
            .xmap(Number::floatValue, f -> f);

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.comapFlatMap(f -> f >= min && f <= max ? DataResult.success(f)
                : DataResult.error(() -> "Value " + f + " outside of range [" + min + ":" + max + "]"), f -> f);
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.comapFlatMap(i -> i >= min && i <= max ? DataResult.success(i)
                : DataResult.error(() -> "Value " + i + " outside of range [" + min + ":" + max + "]"), i -> i);
    }

    /** Tries {@code first}, then {@code second}. */
    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<F, T>> left = first.decode(ops, input);
                if (left.isSuccess()) return left.map(p -> Pair.of(Either.left(p.getFirst()), p.getSecond()));
                DataResult<Pair<S, T>> right = second.decode(ops, input);
                if (right.isSuccess()) return right.map(p -> Pair.of(Either.right(p.getFirst()), p.getSecond()));
                return DataResult.error(() -> "Failed to parse either. First: " + left.error().get().message()
                        + "; Second: " + right.error().get().message());
            }

            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(l -> first.encode(l, ops, prefix), r -> second.encode(r, ops, prefix));
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Pair<T, T> entry : (Iterable<Pair<T, T>>) map.entries()::iterator) {
                        DataResult<K> k = keys.parse(ops, entry.getFirst());
                        DataResult<V> v = values.parse(ops, entry.getSecond());
                        // The first bad key or value ends decoding with only its message, unlike
                        // DataFixerUpper's map codec, which keeps the good entries as a partial
                        // result.
                        if (k.isError()) return DataResult.error(k.error().get().messageSupplier());
                        if (v.isError()) return DataResult.error(v.error().get().messageSupplier());
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(Pair.of(Map.copyOf(out), input));
                });
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<T, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    DataResult<T> k = keys.encodeStart(ops, entry.getKey());
                    DataResult<T> v = values.encodeStart(ops, entry.getValue());
                    if (k.isError()) return k;
                    if (v.isError()) return v;
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return ops.mergeToMap(prefix, out);
            }
        };
    }

    /** A codec made on first use, for codecs that refer to themselves. */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            private Codec<A> codec;

            private Codec<A> get() {
                if (codec == null) codec = supplier.get();
                return codec;
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return get().decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return get().encode(input, ops, prefix);
            }
        };
    }

    /** A codec over one primitive kind that the formats read and write themselves. */
    final class Primitive {
        private Primitive() {}

        interface Reader<P> {
            <T> DataResult<P> read(DynamicOps<T> ops, T input);
        }

        interface Writer<P> {
            <T> T write(DynamicOps<T> ops, P value);
        }

        static <P> Codec<P> of(Reader<P> reader, Writer<P> writer) {
            return new Codec<>() {
                @Override
                public <T> DataResult<Pair<P, T>> decode(DynamicOps<T> ops, T input) {
                    return reader.read(ops, input).map(p -> Pair.of(p, ops.empty()));
                }

                @Override
                public <T> DataResult<T> encode(P input, DynamicOps<T> ops, T prefix) {
                    // The prefix is ignored here, unlike DataFixerUpper, which merges the
                    // primitive into it with mergeToPrimitive and fails when the prefix is not
                    // empty.
                    return DataResult.success(writer.write(ops, input));
                }
            };
        }
    }
}
