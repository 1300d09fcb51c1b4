// Stand-in for Mojang's serialization RecordBuilder: only what this project calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the entries of one encoded map; the first failed entry fails the build. */
public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<T, T> entries = new LinkedHashMap<>();
    private DataResult.Error<?> failure;

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public RecordBuilder<T> add(String key, T value) {
        entries.put(ops.createString(key), value);
        return this;
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        if (value.isError()) {
            if (failure == null) failure = value.error().get();
        } else {
            add(key, value.getOrThrow());
        }
        return this;
    }

    public DataResult<T> build(T prefix) {
        if (failure != null) return DataResult.error(failure.messageSupplier());
        return ops.mergeToMap(prefix, entries);
    }
}
