// Stand-in for Minecraft's Property: only what this project calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public class Property<T extends Comparable<T>> {
    private final String name;

    public Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Empty here; in Minecraft each property kind lists its values.
     */
    public List<T> getPossibleValues() {
        return List.of();
    }

    public String getName(T value) {
        return value.toString();
    }

    public Optional<T> getValue(String text) {
        return getPossibleValues().stream().filter(value -> getName(value).equals(text)).findFirst();
    }

    @Override
    public String toString() {
        return name;
    }
}
