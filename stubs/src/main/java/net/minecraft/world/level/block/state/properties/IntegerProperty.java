// Stand-in for Minecraft's IntegerProperty: only what this project calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.stream.IntStream;

public class IntegerProperty extends Property<Integer> {
    private final List<Integer> values;

    /**
     * Bounds go unchecked here, unlike Minecraft's create.
     */
    public IntegerProperty(String name, int min, int max) {
        super(name);
        this.values = IntStream.rangeClosed(min, max).boxed().toList();
    }

    @Override
    public List<Integer> getPossibleValues() {
        return values;
    }
}
