/*
 * Reads one steamer tower from the world. of finds the pot's KitchenSteamer and the rack blocks
 * stacked straight above it, then numbers the racks from the bottom across all of them. blockOf
 * and localOf turn that tower-wide number into a block and the block's own rack index. The object
 * never rereads the world, so after a change it must be built again with of. The static helpers
 * recognise youkaisfeasts blocks by registry id and walk the column for anchoring and hiding.
 */
package com.galtaria.handson_delight.station;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One steamer in the world: a steamer pot at the bottom and up to four rack blocks stacked on
 * it, with the racks numbered across all of them.
 */
public final class SteamerTower {
    private final BlockPos pot;
    /** Pot first, rack blocks above it. */
    private final List<KitchenSteamer> blocks;
    /** The first rack number held by each block. */
    private final int[] firstRack;
    /**
     * The total racks over all blocks, computed once in the constructor.
     */
    private final int racks;

    private SteamerTower(BlockPos pot, List<KitchenSteamer> blocks) {
        this.pot = pot;
        this.blocks = blocks;
        firstRack = new int[blocks.size()];
        // Each block's first rack is the running total before it: if the pot block reports 2 racks
        // and the block above reports 4, firstRack is [0, 2] and racks is 6.
        int count = 0;
        for (int i = 0; i < blocks.size(); i++) {
            firstRack[i] = count;
            count += blocks.get(i).handson$racks();
        }
        racks = count;
    }

    /** The tower with the pot at {@code pot}, or null if there is no pot there. */
    public static SteamerTower of(BlockGetter level, BlockPos pot) {
        KitchenSteamer base = KitchenSteamer.of(level.getBlockEntity(pot));
        if (base == null || !base.handson$isPot()) return null;
        List<KitchenSteamer> blocks = new ArrayList<>();
        blocks.add(base);
        // MOST_RACKS / RACK_BLOCKS is 4 by integer division, so at most four blocks above the pot
        // are read. The walk stops at the first position that is not a rack block with a
        // KitchenSteamer.
        for (int up = 1; up <= MOST_RACKS / RACK_BLOCKS; up++) {
            BlockPos at = pot.above(up);
            KitchenSteamer block = isRack(level.getBlockState(at))
                    ? KitchenSteamer.of(level.getBlockEntity(at)) : null;
            if (block == null) break;
            blocks.add(block);
        }
        // The block list is copied into an unmodifiable list.
        return new SteamerTower(pot.immutable(), List.copyOf(blocks));
    }

    private static boolean is(BlockState state, String path) {
        // The full registry id must match, namespace and path.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock())
                .equals(ResourceLocation.fromNamespaceAndPath("youkaisfeasts", path));
    }

    public static boolean isPot(BlockState state) {
        return is(state, "steamer_pot");
    }

    public static boolean isRack(BlockState state) {
        return is(state, "steamer_rack");
    }

    public static boolean isLid(BlockState state) {
        return is(state, "steamer_lid");
    }

    public static Block block(String path) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("youkaisfeasts", path));
    }

    /** The pot a steamer block belongs to — the one block the interface can be anchored to. */
    public static BlockPos potUnder(BlockGetter level, BlockPos pos, BlockState state) {
        if (isPot(state)) return pos;
        BlockPos at = pos;
        // Walks down at most five blocks through racks. If anything but a rack comes before a pot,
        // or no pot is found, the block's own position is returned.
        for (int down = 0; down <= MOST_RACKS / RACK_BLOCKS; down++) {
            at = at.below();
            BlockState below = level.getBlockState(at);
            if (isPot(below)) return at;
            if (!isRack(below)) break;
        }
        return pos;
    }

    /** The racks above {@code pot}, up to and including a lid. */
    public static List<BlockPos> above(BlockGetter level, BlockPos pot) {
        List<BlockPos> found = new ArrayList<>();
        BlockPos at = pot;
        // Up to five blocks are read. Racks count only in the first four, while a lid ends the
        // list wherever it appears within those five, including the fifth.
        for (int up = 1; up <= MOST_RACKS / RACK_BLOCKS + 1; up++) {
            at = at.above();
            BlockState state = level.getBlockState(at);
            if (isLid(state)) {
                found.add(at);
                break;
            }
            if (!isRack(state) || up > MOST_RACKS / RACK_BLOCKS) break;
            found.add(at);
        }
        return found;
    }

    public BlockPos pot() {
        return pot;
    }

    public KitchenSteamer potBlock() {
        return blocks.get(0);
    }

    public KitchenSteamer top() {
        return blocks.get(blocks.size() - 1);
    }

    public int blocks() {
        return blocks.size();
    }

    public int racks() {
        return racks;
    }

    public boolean hasRoom() {
        return racks < MOST_RACKS;
    }

    public KitchenSteamer blockOf(int rack) {
        // Scans from the top block for the highest one whose first rack is not above the number.
        // With firstRack [0, 2], rack 3 lies in block 1 at local index 1. Negative numbers fall
        // through to the pot block.
        for (int i = blocks.size() - 1; i >= 0; i--) {
            if (rack >= firstRack[i]) return blocks.get(i);
        }
        return blocks.get(0);
    }

    public int localOf(int rack) {
        for (int i = blocks.size() - 1; i >= 0; i--) {
            if (rack >= firstRack[i]) return rack - firstRack[i];
        }
        return rack;
    }

    public ItemStack item(int rack, int place) {
        // Out-of-range racks read as empty here, as -1 in steamed, and as 0 in steamTime and heat.
        return rack >= 0 && rack < racks
                ? blockOf(rack).handson$item(localOf(rack), place) : ItemStack.EMPTY;
    }

    public float steamed(int rack, int place) {
        return rack >= 0 && rack < racks
                ? blockOf(rack).handson$steamed(localOf(rack), place) : -1;
    }

    public int steamTime(int rack, int place) {
        return rack >= 0 && rack < racks
                ? blockOf(rack).handson$steamTime(localOf(rack), place) : 0;
    }

    public float heat(int rack) {
        return rack >= 0 && rack < racks ? blockOf(rack).handson$heat(localOf(rack)) : 0F;
    }

    public boolean isCapped() {
        // A tower without racks is never capped, whatever the pot reports.
        return racks > 0 && top().handson$isCapped();
    }

    public boolean isSteaming() {
        // Places per rack are counted with RACK_BLOCKS, four, as in isEmpty.
        for (int rack = 0; rack < racks; rack++) for (int place = 0; place < RACK_BLOCKS; place++) {
            if (blockOf(rack).handson$isSteaming(localOf(rack), place)) return true;
        }
        return false;
    }

    public boolean isEmpty(int rack) {
        for (int place = 0; place < RACK_BLOCKS; place++) {
            if (!item(rack, place).isEmpty()) return false;
        }
        return true;
    }

    public static final int RACK_BLOCKS = 4;
    public static final int MOST_RACKS = 18;
}
