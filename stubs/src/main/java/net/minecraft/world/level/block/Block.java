// Stand-in for Minecraft's Block: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

import java.util.LinkedHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block implements ItemLike {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    private BlockState defaultState;
    private Item item;

    /** A block whose states hold the given properties, each at its first possible value. */
    public Block(Property<?>... properties) {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) values.put(property, property.getPossibleValues().getFirst());
        defaultState = new BlockState(this, values);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return new StateDefinition<>(defaultState);
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    @Override
    public Item asItem() {
        return item == null ? Items.AIR : item;
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        level.popResource(pos, stack);
    }

    /** Using an item on the block; a plain block leaves it to the item. */
    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                           InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** Using the block with no item to hand over; a plain block does nothing. */
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** The menu the block's use opens; a plain block has none. */
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return null;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** The client's look of the block each tick it is near the player (particles, sounds); a plain block shows nothing. */
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    public boolean isAir() {
        return false;
    }

    public int lightEmission(BlockState state) {
        return 0;
    }

    public VoxelShape shape() {
        return isAir() ? Shapes.empty() : Shapes.block();
    }

    public SoundType soundType() {
        return SoundType.STONE;
    }
}
