// Stand-in for Minecraft's DataComponentPatch: only what this project calls.
package net.minecraft.core.component;

import java.util.Map;

/** The components a stack sets beyond its item's defaults, compared by value. */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    private final Map<Object, Object> values;

    public DataComponentPatch(Map<Object, Object> values) {
        this.values = Map.copyOf(values);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && p.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
