/*
 * Gives station logic its view of one station instance: its type, position, block state, facing
 * and state, the players using it, and a way to make scene characters perform effects.
 * Implementations supply the abstract accessors; the defaults derive seat lookups, the block
 * entity and the client-side flag from them.
 */
package com.galtaria.diegesis.api.station;

import com.galtaria.diegesis.api.state.StationState;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Everything a station's logic may touch.
 */
public interface StationContext {

    StationType type();

    Level level();

    BlockPos pos();

    BlockState blockState();

    Direction facing();

    /** The station's state. */
    StationState state();

    // --- Players at the station --------------------------------------------

    /** Everyone currently at this station. */
    Collection<? extends Player> users();

    /** The id of the {@link com.galtaria.diegesis.api.station.Seat} this player occupies, if any;
     * empty by default. */
    default Optional<String> seatOf(Player player) {
        // With this default no player has a seat, so playerAt finds nobody unless an
        // implementation overrides seatOf.
        return Optional.empty();
    }

    /** Who sits on the named seat ({@link com.galtaria.diegesis.api.station.Seat}, declared on the
     * {@link StationType}), when anyone does. */
    default Optional<? extends Player> playerAt(String seat) {
        // Scans users in their collection's iteration order and returns the first whose seatOf
        // equals the name.
        return users().stream().filter(player -> seatOf(player).filter(seat::equals).isPresent()).findFirst();
    }

    // --- The world ----------------------------------------------------------

    default BlockEntity blockEntity() {
        // Looked up afresh on every call; Level.getBlockEntity gives null when the position holds
        // no block entity.
        return level().getBlockEntity(pos());
    }

    default boolean isClientSide() {
        return level().isClientSide();
    }

    // --- Character effects --------------------------------------------------

    /**
     * Make a character perform an effect.
     *
     * @param node     the scene node naming the character
     * @param data     effect parameters
     */
    void effect(ResourceLocation effect, String node, CompoundTag data);

    default void effect(ResourceLocation effect, String node) {
        // Each call passes a new empty tag, so no tag is shared between calls.
        effect(effect, node, new CompoundTag());
    }
}
