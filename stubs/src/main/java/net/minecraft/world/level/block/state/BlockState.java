// Stand-in for Minecraft's BlockState: only what this project calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Collection;

import net.minecraft.commands.arguments.blocks.BlockStateParser;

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
    /** Written as in commands, "id[name=value,...]". */
    public static final Codec<BlockState> CODEC = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), text, false).blockState());
        } catch (CommandSyntaxException e) {
            return DataResult.error(e::getMessage);
        }
    }, BlockStateParser::serialize);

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

    /** The menu this block's use opens here, if it has one: the block decides. */
    public MenuProvider getMenuProvider(Level level, BlockPos pos) {
        return block.getMenuProvider(this, level, pos);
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

    /**
     * Any property and value are taken here: a missing property is simply added and a new state is
     * built. Minecraft instead throws for a property the block lacks or a disallowed value, and
     * returns a shared state.
     */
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

    /**
     * Any non-air block is a model here, while Minecraft asks the block.
     */
    public RenderShape getRenderShape() {
        return block.isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return !block.isAir();
    }

    public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.shape();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.shape();
    }

    public SoundType getSoundType() {
        return block.soundType();
    }

    @Override
    public boolean equals(Object o) {
        // Compared by value because setValue builds new objects, whereas Minecraft keeps one
        // shared instance per state.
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
}
