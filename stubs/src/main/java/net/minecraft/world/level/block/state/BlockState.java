// Stand-in for Minecraft's BlockState: only what this project calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.LinkedHashMap;
import net.minecraft.resources.ResourceLocation;

import java.util.Collection;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with its property values. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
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

    /** Whether placing a block here replaces this one; in this world only air is replaced. */
    public boolean canBeReplaced() {
        return isAir();
    }

    /** A player using an item on this block: the block decides. */
    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public boolean isAir() {
        return block.isAir();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public int getLightEmission() {
        return block.lightEmission(this);
    }

    public RenderShape getRenderShape() {
        return block.isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return !block.isAir();
    }

    public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.shape();
    }

    public SoundType getSoundType() {
        return block.soundType();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + block + "}" + (values.isEmpty() ? "" : values);
    }

    public static BlockState initial(Block block, Collection<Property<?>> properties) {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().iterator().next());
        return new BlockState(block, values);
    }

    /** The block id with its properties, "id[name=value,...]". */
    public static final Codec<BlockState> CODEC = Codec.STRING.comapFlatMap(BlockState::read, BlockState::toString);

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
}
