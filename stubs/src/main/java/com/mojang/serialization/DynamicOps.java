// Stand-in for Mojang's serialization DynamicOps: only what this project calls.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/** Reads and writes one data format (JSON, NBT) for the codecs. */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Map<T, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<MapLike<T>> getMap(T input);

    /** The map {@code prefix} (or a new one when it is empty) with {@code values} added. */
    DataResult<T> mergeToMap(T prefix, Map<T, T> values);

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder<>(this);
    }
}
