// Stand-in for Minecraft's BlockItemStateProperties: only what this project calls.
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        Map<String, String> with = new LinkedHashMap<>(properties);
        with.put(property.getName(), property.getName(value));
        return new BlockItemStateProperties(Map.copyOf(with));
    }

    public BlockState apply(BlockState state) {
        BlockState applied = state;
        for (Property<?> property : state.getProperties()) {
            applied = set(applied, property);
        }
        return applied;
    }

    private <T extends Comparable<T>> BlockState set(BlockState state, Property<T> property) {
        String value = properties.get(property.getName());
        return value == null ? state : property.getValue(value).map(found -> state.setValue(property, found)).orElse(state);
    }
}
