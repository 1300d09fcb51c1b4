// Stand-in for Mojang's serialization RecordCodecBuilder: only what this project calls.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

/** One field of a record codec: how to read it from a map, and how to get it from the record. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    /** A map codec for O from its fields: every field is read, then the record is built. */
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> built = builder.apply(new Instance<>());
        return built.codec;
    }

    /** Groups the fields of one record. */
    public static final class Instance<O> {
        private Instance() {}

        public <P extends O, T1> Products.P1<P, T1> group(RecordCodecBuilder<P, T1> t1) {
            return new Products.P1<>(t1);
        }

        public <P extends O, T1, T2> Products.P2<P, T1, T2> group(RecordCodecBuilder<P, T1> t1, RecordCodecBuilder<P, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        public <P extends O, T1, T2, T3> Products.P3<P, T1, T2, T3> group(RecordCodecBuilder<P, T1> t1, RecordCodecBuilder<P, T2> t2, RecordCodecBuilder<P, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        public <P extends O, T1, T2, T3, T4> Products.P4<P, T1, T2, T3, T4> group(RecordCodecBuilder<P, T1> t1, RecordCodecBuilder<P, T2> t2, RecordCodecBuilder<P, T3> t3, RecordCodecBuilder<P, T4> t4) {
            return new Products.P4<>(t1, t2, t3, t4);
        }

        public <P extends O, T1, T2, T3, T4, T5> Products.P5<P, T1, T2, T3, T4, T5> group(RecordCodecBuilder<P, T1> t1, RecordCodecBuilder<P, T2> t2, RecordCodecBuilder<P, T3> t3, RecordCodecBuilder<P, T4> t4, RecordCodecBuilder<P, T5> t5) {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }

        public <P extends O, T1, T2, T3, T4, T5, T6> Products.P6<P, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<P, T1> t1, RecordCodecBuilder<P, T2> t2, RecordCodecBuilder<P, T3> t3, RecordCodecBuilder<P, T4> t4, RecordCodecBuilder<P, T5> t5, RecordCodecBuilder<P, T6> t6) {
            return new Products.P6<>(t1, t2, t3, t4, t5, t6);
        }

        public <P extends O, T1, T2, T3, T4, T5, T6, T7> Products.P7<P, T1, T2, T3, T4, T5, T6, T7> group(RecordCodecBuilder<P, T1> t1, RecordCodecBuilder<P, T2> t2, RecordCodecBuilder<P, T3> t3, RecordCodecBuilder<P, T4> t4, RecordCodecBuilder<P, T5> t5, RecordCodecBuilder<P, T6> t6, RecordCodecBuilder<P, T7> t7) {
            return new Products.P7<>(t1, t2, t3, t4, t5, t6, t7);
        }

        public <P extends O, T1, T2, T3, T4, T5, T6, T7, T8> Products.P8<P, T1, T2, T3, T4, T5, T6, T7, T8> group(RecordCodecBuilder<P, T1> t1, RecordCodecBuilder<P, T2> t2, RecordCodecBuilder<P, T3> t3, RecordCodecBuilder<P, T4> t4, RecordCodecBuilder<P, T5> t5, RecordCodecBuilder<P, T6> t6, RecordCodecBuilder<P, T7> t7, RecordCodecBuilder<P, T8> t8) {
            return new Products.P8<>(t1, t2, t3, t4, t5, t6, t7, t8);
        }

        public <P extends O, T1, T2, T3, T4, T5, T6, T7, T8, T9> Products.P9<P, T1, T2, T3, T4, T5, T6, T7, T8, T9> group(RecordCodecBuilder<P, T1> t1, RecordCodecBuilder<P, T2> t2, RecordCodecBuilder<P, T3> t3, RecordCodecBuilder<P, T4> t4, RecordCodecBuilder<P, T5> t5, RecordCodecBuilder<P, T6> t6, RecordCodecBuilder<P, T7> t7, RecordCodecBuilder<P, T8> t8, RecordCodecBuilder<P, T9> t9) {
            return new Products.P9<>(t1, t2, t3, t4, t5, t6, t7, t8, t9);
        }

        public <P extends O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> Products.P10<P, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> group(RecordCodecBuilder<P, T1> t1, RecordCodecBuilder<P, T2> t2, RecordCodecBuilder<P, T3> t3, RecordCodecBuilder<P, T4> t4, RecordCodecBuilder<P, T5> t5, RecordCodecBuilder<P, T6> t6, RecordCodecBuilder<P, T7> t7, RecordCodecBuilder<P, T8> t8, RecordCodecBuilder<P, T9> t9, RecordCodecBuilder<P, T10> t10) {
            return new Products.P10<>(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10);
        }

        public <P extends O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> Products.P11<P, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> group(RecordCodecBuilder<P, T1> t1, RecordCodecBuilder<P, T2> t2, RecordCodecBuilder<P, T3> t3, RecordCodecBuilder<P, T4> t4, RecordCodecBuilder<P, T5> t5, RecordCodecBuilder<P, T6> t6, RecordCodecBuilder<P, T7> t7, RecordCodecBuilder<P, T8> t8, RecordCodecBuilder<P, T9> t9, RecordCodecBuilder<P, T10> t10, RecordCodecBuilder<P, T11> t11) {
            return new Products.P11<>(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11);
        }

        public <P extends O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> Products.P12<P, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> group(RecordCodecBuilder<P, T1> t1, RecordCodecBuilder<P, T2> t2, RecordCodecBuilder<P, T3> t3, RecordCodecBuilder<P, T4> t4, RecordCodecBuilder<P, T5> t5, RecordCodecBuilder<P, T6> t6, RecordCodecBuilder<P, T7> t7, RecordCodecBuilder<P, T8> t8, RecordCodecBuilder<P, T9> t9, RecordCodecBuilder<P, T10> t10, RecordCodecBuilder<P, T11> t11, RecordCodecBuilder<P, T12> t12) {
            return new Products.P12<>(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12);
        }

        public <P extends O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> Products.P13<P, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> group(RecordCodecBuilder<P, T1> t1, RecordCodecBuilder<P, T2> t2, RecordCodecBuilder<P, T3> t3, RecordCodecBuilder<P, T4> t4, RecordCodecBuilder<P, T5> t5, RecordCodecBuilder<P, T6> t6, RecordCodecBuilder<P, T7> t7, RecordCodecBuilder<P, T8> t8, RecordCodecBuilder<P, T9> t9, RecordCodecBuilder<P, T10> t10, RecordCodecBuilder<P, T11> t11, RecordCodecBuilder<P, T12> t12, RecordCodecBuilder<P, T13> t13) {
            return new Products.P13<>(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13);
        }

        public <P extends O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> Products.P14<P, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> group(RecordCodecBuilder<P, T1> t1, RecordCodecBuilder<P, T2> t2, RecordCodecBuilder<P, T3> t3, RecordCodecBuilder<P, T4> t4, RecordCodecBuilder<P, T5> t5, RecordCodecBuilder<P, T6> t6, RecordCodecBuilder<P, T7> t7, RecordCodecBuilder<P, T8> t8, RecordCodecBuilder<P, T9> t9, RecordCodecBuilder<P, T10> t10, RecordCodecBuilder<P, T11> t11, RecordCodecBuilder<P, T12> t12, RecordCodecBuilder<P, T13> t13, RecordCodecBuilder<P, T14> t14) {
            return new Products.P14<>(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14);
        }

        public <P extends O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> Products.P15<P, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> group(RecordCodecBuilder<P, T1> t1, RecordCodecBuilder<P, T2> t2, RecordCodecBuilder<P, T3> t3, RecordCodecBuilder<P, T4> t4, RecordCodecBuilder<P, T5> t5, RecordCodecBuilder<P, T6> t6, RecordCodecBuilder<P, T7> t7, RecordCodecBuilder<P, T8> t8, RecordCodecBuilder<P, T9> t9, RecordCodecBuilder<P, T10> t10, RecordCodecBuilder<P, T11> t11, RecordCodecBuilder<P, T12> t12, RecordCodecBuilder<P, T13> t13, RecordCodecBuilder<P, T14> t14, RecordCodecBuilder<P, T15> t15) {
            return new Products.P15<>(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15);
        }

        public <P extends O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> Products.P16<P, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> group(RecordCodecBuilder<P, T1> t1, RecordCodecBuilder<P, T2> t2, RecordCodecBuilder<P, T3> t3, RecordCodecBuilder<P, T4> t4, RecordCodecBuilder<P, T5> t5, RecordCodecBuilder<P, T6> t6, RecordCodecBuilder<P, T7> t7, RecordCodecBuilder<P, T8> t8, RecordCodecBuilder<P, T9> t9, RecordCodecBuilder<P, T10> t10, RecordCodecBuilder<P, T11> t11, RecordCodecBuilder<P, T12> t12, RecordCodecBuilder<P, T13> t13, RecordCodecBuilder<P, T14> t14, RecordCodecBuilder<P, T15> t15, RecordCodecBuilder<P, T16> t16) {
            return new Products.P16<>(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15, t16);
        }

        /** The record codec over {@code fields}, building the record with {@code make}. */
        public <P> RecordCodecBuilder<P, P> build(List<RecordCodecBuilder<P, ?>> fields, Function<Object[], P> make) {
            @SuppressWarnings("unchecked")
            List<RecordCodecBuilder<P, Object>> all = (List<RecordCodecBuilder<P, Object>>) (List<?>) fields;
            return new RecordCodecBuilder<>(Function.identity(), new MapCodec<P>() {
                @Override
                public <T> Stream<T> keys(DynamicOps<T> ops) {
                    return all.stream().flatMap(f -> f.codec.keys(ops));
                }

                @Override
                public <T> DataResult<P> decode(DynamicOps<T> ops, MapLike<T> input) {
                    Object[] values = new Object[all.size()];
                    for (int i = 0; i < values.length; i++) {
                        DataResult<Object> one = all.get(i).codec.decode(ops, input);
                        // Decoding stops at the first field that fails and reports only that
                        // field's message, unlike DataFixerUpper, which reads every field and
                        // joins all their error messages.
                        if (one.isError()) return DataResult.error(one.error().get().messageSupplier());
                        values[i] = one.getOrThrow();
                    }
                    return DataResult.success(make.apply(values));
                }

                @Override
                public <T> RecordBuilder<T> encode(P input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                    for (RecordCodecBuilder<P, Object> f : all) f.codec.encode(f.getter.apply(input), ops, prefix);
                    return prefix;
                }
            });
        }
    }
}
