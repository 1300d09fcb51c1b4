// Stand-in for Minecraft's BlockState: only what this project calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.isIn(tag, block);
    }

    public boolean isAir() {
        return BuiltInRegistries.BLOCK.getKey(block) == null || "air".equals(BuiltInRegistries.BLOCK.getKey(block).getPath());
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No " + property.getName() + " on " + block);
        return property.getValueClass().cast(values.get(property));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No " + property.getName() + " on " + block);
        Map<Property<?>, Comparable<?>> with = new LinkedHashMap<>(values);
        with.put(property, value);
        return new BlockState(block, with);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState state && state.block == block && state.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }
}
