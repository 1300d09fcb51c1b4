// Stand-in for Minecraft's DirectionProperty: only what this project calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    private final List<Direction> values;

    protected DirectionProperty(String name, List<Direction> values) {
        super(name);
        this.values = values;
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, List.of(values));
    }

    @Override
    public List<Direction> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(Direction value) {
        return value.getSerializedName();
    }
}
