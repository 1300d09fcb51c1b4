// Stand-in for Minecraft's BlockState: only what this project calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with one value for each of its properties. */
public final class BlockState {
    /** The block id with its properties, "id[name=value,...]". */
    public static final Codec<BlockState> CODEC = Codec.STRING.comapFlatMap(BlockState::read, BlockState::toString);

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public static BlockState initial(Block block, Collection<Property<?>> properties) {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().iterator().next());
        return new BlockState(block, values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.is(tag, block);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property + " in " + this);
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property + " in " + this);
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    private static DataResult<BlockState> read(String text) {
        int open = text.indexOf('[');
        ResourceLocation id = ResourceLocation.tryParse(open < 0 ? text : text.substring(0, open));
        Block block = id == null ? null : BuiltInRegistries.BLOCK.get(id);
        if (block == null) return DataResult.error(() -> "Unknown block: " + text);
        BlockState state = block.defaultBlockState();
        if (open < 0) return DataResult.success(state);
        if (!text.endsWith("]")) return DataResult.error(() -> "Unclosed properties: " + text);
        String body = text.substring(open + 1, text.length() - 1);
        for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
            String[] kv = pair.split("=", 2);
            Property<?> property = state.getProperties().stream().filter(p -> p.getName().equals(kv[0].trim())).findFirst().orElse(null);
            if (property == null || kv.length < 2) return DataResult.error(() -> "Unknown property " + pair + " of " + id);
            BlockState next = with(state, property, kv[1].trim());
            if (next == null) return DataResult.error(() -> "Bad value " + pair + " of " + id);
            state = next;
        }
        return DataResult.success(state);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String text) {
        return property.getValue(text).map(v -> state.setValue(property, v)).orElse(null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(block)));
        if (!values.isEmpty()) {
            b.append('[');
            values.forEach((p, v) -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(p.getName()).append('=')
                    .append(((Property) p).getName((Comparable) v)));
            b.append(']');
        }
        return b.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }
}
