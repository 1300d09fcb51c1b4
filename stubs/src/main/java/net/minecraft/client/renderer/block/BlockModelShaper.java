// Stand-in for Minecraft's BlockModelShaper: only what this project calls.
package net.minecraft.client.renderer.block;

import java.util.Comparator;
import java.util.stream.Collectors;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockModelShaper {
    /** The model location of a block state: the block's id and its property values, "name=value" sorted by name and joined by commas. */
    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        String variant = state.getProperties().stream().sorted(Comparator.comparing(Property::getName)).map(property -> valueName(state, property))
                .collect(Collectors.joining(","));
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), variant);
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName() + "=" + property.getName(state.getValue(property));
    }
}
