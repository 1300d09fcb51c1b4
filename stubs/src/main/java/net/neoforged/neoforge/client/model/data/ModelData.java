// Stand-in for NeoForge's ModelData: only what this project calls.
package net.neoforged.neoforge.client.model.data;

import java.util.HashMap;
import java.util.Map;

/** Immutable per-position data handed to a model. */
public final class ModelData {
    /** No data: what the game hands a model at a position before the model adds its own. */
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<ModelProperty<?>, Object> properties;

    private ModelData(Map<ModelProperty<?>, Object> properties) {
        this.properties = properties;
    }

    public boolean has(ModelProperty<?> property) {
        return properties.containsKey(property);
    }

    /** A builder starting from this data's properties. */
    public Builder derive() {
        return new Builder(new HashMap<>(properties));
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> properties;

        private Builder(Map<ModelProperty<?>, Object> properties) {
            this.properties = properties;
        }

        public <T> Builder with(ModelProperty<T> property, T value) {
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(Map.copyOf(properties));
        }
    }
}
