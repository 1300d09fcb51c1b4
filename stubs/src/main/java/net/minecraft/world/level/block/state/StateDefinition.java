// Stand-in for Minecraft's StateDefinition: only what this project calls.
package net.minecraft.world.level.block.state;

import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

/** Every state of a block: each combination of its properties' values, built when asked for. */
public class StateDefinition<O, S> {
    private final BlockState defaultState;

    public StateDefinition(BlockState defaultState) {
        this.defaultState = defaultState;
    }

    private static <T extends Comparable<T>> List<BlockState> withEach(List<BlockState> states, Property<T> property) {
        return states.stream()
                .flatMap(state -> property.getPossibleValues().stream().map(value -> state.setValue(property, value)))
                .toList();
    }

    public List<BlockState> getPossibleStates() {
        List<BlockState> states = List.of(defaultState);
        for (Property<?> property : defaultState.getProperties()) states = withEach(states, property);
        return states;
    }

    /** The block's property of that name, or null. */
    public Property<?> getProperty(String name) {
        return defaultState.getProperties().stream().filter(property -> property.getName().equals(name)).findFirst().orElse(null);
    }
}
