// Stand-in for Mojang's DataFixerUpper DynamicOps: only what this project calls.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/** Builds and reads values of one format (JSON, NBT) for codecs. */
public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createNumeric(Number value);

    default T createInt(int value) {
        return createNumeric(value);
    }

    T createList(Stream<T> values);

    /** A map from string keys. */
    T createMap(Map<String, T> values);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** The entries of a map with string keys. */
    DataResult<Map<String, T>> getMapValues(T input);
}
