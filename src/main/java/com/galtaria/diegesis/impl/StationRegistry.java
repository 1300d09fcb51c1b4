/*
 * Keeps station types in three static indexes that register fills: one by id, one by each listed
 * block, and a list of types matched by tag or late blocks. find checks the block index first and
 * then the tag list in registration order, and returns the first type whose matches accepts the
 * state. byId, isEmpty and all read only the id index.
 */
package com.galtaria.diegesis.impl;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.station.StationType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Every station type this runtime knows about, indexed for lookup.
 *
 * <p>This registers nothing in any game registry: adding a station adds no block and no item.
 *
 * <p>Thread-safe: all indexes are concurrent collections.
 */
public final class StationRegistry {

    /**
     * Keyed by id, and through putIfAbsent it is also the guard against duplicate registration.
     */
    private static final Map<ResourceLocation, StationType> BY_ID = new ConcurrentHashMap<>();
    /** Direct lookup by block, checked before the tag-based types. */
    private static final Map<Block, List<StationType>> BY_BLOCK = new ConcurrentHashMap<>();
    /**
     * Types that have tags or late blocks, scanned one by one by find in registration order, after
     * the block index.
     */
    private static final List<StationType> BY_TAG = new CopyOnWriteArrayList<>();

    private StationRegistry() {
    }

    public static StationType register(final StationType type) {
        // putIfAbsent checks and inserts in one atomic step, and a duplicate throws before any
        // block or tag indexing, so the first registration stays as it was.
        final StationType previous = BY_ID.putIfAbsent(type.id(), type);
        if (previous != null) {
            // A duplicate id is a mistake worth stopping for.
            throw new IllegalStateException(
                    "Station " + type.id() + " is registered twice");
        }
        for (final Block block : type.blocks()) {
            // A block may map to several types, and registration order decides which one find
            // tries first.
            BY_BLOCK.computeIfAbsent(block, b -> new CopyOnWriteArrayList<>()).add(type);
        }
        // A type with both listed blocks and tags ends up in both indexes.
        if (!type.tags().isEmpty() || type.hasLateBlocks()) BY_TAG.add(type);
        DiegesisMod.LOGGER.debug("Registered station {}", type.id());
        return type;
    }

    public static Optional<StationType> byId(final ResourceLocation id) {
        return Optional.ofNullable(BY_ID.get(id));
    }

    /**
     * The first station type matching this block state, if any: types listing the block directly
     * are checked before those matched by tag or late blocks.
     */
    public static Optional<StationType> find(final BlockState state) {
        final List<StationType> candidates = BY_BLOCK.get(state.getBlock());
        if (candidates != null) {
            for (final StationType candidate : candidates) {
                if (candidate.matches(state)) return Optional.of(candidate);
            }
        }
        for (final StationType candidate : BY_TAG) {
            if (candidate.matches(state)) return Optional.of(candidate);
        }
        return Optional.empty();
    }

    public static boolean isEmpty() {return BY_ID.isEmpty();}

    public static Collection<StationType> all() {return BY_ID.values();}
}
