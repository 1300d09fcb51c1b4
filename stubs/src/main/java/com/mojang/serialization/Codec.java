// Stand-in for Mojang's DataFixerUpper Codec: only what this project calls.
package com.mojang.serialization;

/** Writes values of A into any format and reads them back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
