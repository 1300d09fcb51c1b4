// Stand-in for Minecraft's DataComponentPatch: only what this project calls.
package net.minecraft.core.component;

import java.util.Map;

public final class DataComponentPatch {
    private final Map<DataComponentType<?>, Object> changes;

    public DataComponentPatch(Map<DataComponentType<?>, Object> changes) {
        this.changes = Map.copyOf(changes.entrySet().stream().filter(e -> e.getValue() != null)
                .collect(java.util.stream.Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        this.size = changes.size();
    }

    private final int size;

    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch patch && patch.changes.equals(changes) && patch.size == size;
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }
}
