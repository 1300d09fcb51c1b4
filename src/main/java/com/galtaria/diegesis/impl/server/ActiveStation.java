/*
 * Runs one open session of a station at a block: its state, its logic instance, the players using
 * it, their seats and mounts, and the nearby players who only watch its displays. addUser and
 * removeUser drive the logic's open and close hooks together with seating and item return. tick
 * advances the logic, refreshes watchers every 10 ticks, and then flushes. flush sends state
 * deltas to recipients that are already subscribed and a full snapshot to any recipient that is
 * not. Recipients are the users plus the watchers. subscribers records who already holds the full
 * state, so deltas only reach players who can apply them.
 */
package com.galtaria.diegesis.impl.server;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.state.StationHost;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.state.TankSpec;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.diegesis.impl.Listeners;
import com.galtaria.diegesis.impl.SubLevels;
import com.galtaria.diegesis.impl.action.ActionHandler;
import com.galtaria.diegesis.impl.network.DiegesisNetwork;
import com.galtaria.diegesis.impl.network.Packets;
import com.galtaria.diegesis.impl.network.Presence;
import com.galtaria.diegesis.platform.Platform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class ActiveStation implements StationContext {
    private final StationType type;
    private final ServerLevel level;
    private final BlockPos pos;
    private final Direction facing;
    private final StationState state;
    /**
     * True when the state lives in the block entity, in which case every flushed change also marks
     * that block entity changed.
     */
    private final boolean hosted;
    private final StationLogic logic;
    private final List<ServerPlayer> users = new ArrayList<>();
    /** Players already sent the full snapshot. */
    private final Set<UUID> subscribers = new HashSet<>();
    /**
     * Players in watch range who are not users. Rebuilt by refreshWatchers and cleared by end.
     */
    private final List<ServerPlayer> watchers = new ArrayList<>();
    /** player uuid to seat id, for seated users. */
    private final Map<UUID, String> seats = new HashMap<>();
    /** player uuid to the hidden mount their seated use runs on. */
    private final Map<UUID, SeatMount> mounts = new HashMap<>();
    /**
     * Ticks since creation. Paces the watcher refresh in tick.
     */
    private int age;

    ActiveStation(StationType type, ServerLevel level, BlockPos pos, Direction facing) {
        this.type = type;
        this.level = level;
        // Stored immutable so a mutable position passed in cannot shift later.
        this.pos = pos.immutable();
        this.facing = facing;
        StationState bound = null;
        // The block entity's state is used only when the block entity is a StationHost and its
        // schema is the very same object as this type's schema. Otherwise a new state is made that
        // is not bound to the block.
        if (level.getBlockEntity(pos) instanceof StationHost host) {
            bound = host.stationState();
            if (bound.schema() != type.schema()) {
                DiegesisMod.LOGGER.warn("Block entity at {} keeps a state of another schema than station {}; using a temporary one", pos, type.id());
                bound = null;
            }
        }
        hosted = bound != null;
        state = hosted ? bound : new StationState(type.schema());
        // Created after state is set, because the logic receives this station as its context.
        logic = Listeners.wrap(type.id(), type.logic().create(this));
        if (!hosted && keepsLooseItems()) {
            DiegesisMod.LOGGER.warn("Station {} keeps items but the block entity at {} is not a StationHost "
                    + "and no storage is bound: they are lost on close", type.id(), pos);
        }
    }

    /** True when something in the schema is loose state: unreturned slot groups and kept tanks. */
    private boolean keepsLooseItems() {
        // True if any slot group neither returns its items on close nor is bound to storage, or if
        // any tank is marked keep.
        return type.schema().slotGroups().values().stream()
                .anyMatch(group -> !group.rules().returnOnClose() && !state.isBound(group.name()))
                || type.schema().tanks().values().stream().anyMatch(TankSpec::keep);
    }

    @Override
    public StationType type() {
        return type;
    }

    @Override
    public Level level() {
        return level;
    }

    ServerLevel serverLevel() {
        return level;
    }

    @Override
    public BlockPos pos() {
        return pos;
    }

    @Override
    public BlockState blockState() {
        return level.getBlockState(pos);
    }

    @Override
    public Direction facing() {
        return facing;
    }

    @Override
    public StationState state() {
        return state;
    }

    @Override
    public Collection<ServerPlayer> users() {
        return Collections.unmodifiableList(users);
    }

    @Override
    public Optional<String> seatOf(Player player) {
        return Optional.ofNullable(seats.get(player.getUUID()));
    }

    StationLogic logic() {
        return logic;
    }

    /** Assigns the free seat nearest to the player, if the type has any. */
    private void takeSeat(ServerPlayer player) {
        // Seats already held by other users are filtered out. If none is free, the player uses the
        // station without a seat.
        type.nearestSeat(pos, facing, player.position(), seat -> !seats.containsValue(seat.id())).ifPresent(seat -> {
            seats.put(player.getUUID(), seat.id());
            // Only seats marked sit get a mount. If the mount cannot be made, the seat id stays
            // assigned anyway.
            if (seat.sit()) {
                SeatMount mount = SeatMount.sit(level, player, seat.worldPosition(pos, facing));
                if (mount != null) {
                    mounts.put(player.getUUID(), mount);
                }
            }
        });
    }

    private void leaveSeat(ServerPlayer player) {
        seats.remove(player.getUUID());
        SeatMount mount = mounts.remove(player.getUUID());
        if (mount != null) {
            mount.leave(player);
        }
    }

    boolean isEmpty() {
        return users.isEmpty();
    }

    @Override
    public void effect(ResourceLocation effect, String node, CompoundTag data) {
        Packets.Effect packet = new Packets.Effect(pos, effect, node == null ? "" : node, data);
        forEachRecipient(player -> Platform.INSTANCE.send(player, packet));
        Listeners.effect(logic, this, effect, node, data);
    }

    // ---------------------------------------------------------------- sessions

    void addUser(ServerPlayer player) {
        // Read before the add, so it is true only for the first user of the session.
        boolean first = users.isEmpty();
        users.add(player);
        takeSeat(player);
        if (first) {
            // Outputs are computed once, when the session gains its first user, and before that
            // user's onOpen.
            logic.updateOutputs(this);
        }
        logic.onOpen(this, player);
        // Subscribing before flush keeps flush from also sending this player a full StateSync.
        // flush pushes changes made by onOpen as a delta, and the Opened packet then carries a
        // full snapshot that already includes them.
        subscribers.add(player.getUUID());
        flush();
        byte[] full = DiegesisNetwork.toBytes(level.registryAccess(), buf -> state.writeChanges(buf, true));
        Platform.INSTANCE.send(player, new Packets.Opened(pos, type.id(), facing, full,
                seats.getOrDefault(player.getUUID(), "")));
        // Refreshing removes the new user from the watchers, since users are never watchers.
        refreshWatchers();
    }

    boolean removeUser(ServerPlayer player, boolean notify) {
        // A player who is not a user changes nothing. The return value only reports whether the
        // session is empty.
        if (!users.remove(player)) {
            return users.isEmpty();
        }
        // The relay goes out after the player has left users, so the leaving player is not among
        // the recipients.
        relayPresence(player, Presence.NONE);
        logic.onClose(this, player);
        leaveSeat(player);
        // The last argument tells item return whether this was the last user.
        ActionHandler.returnItems(this, logic, player, users.isEmpty());
        // Pushes inventory changes from the returned items to the player's client.
        player.inventoryMenu.broadcastChanges();
        flush();
        // A former user who stays in watch range is sent a full snapshot again once they watch.
        subscribers.remove(player.getUUID());
        if (notify && Platform.INSTANCE.hasChannel(player)) {
            Platform.INSTANCE.send(player, new Packets.Closed(pos));
        }
        // True when no users remain.
        return users.isEmpty();
    }

    /** Ends the session for every watcher still holding it. */
    void end() {
        Packets.Closed closed = new Packets.Closed(pos);
        // Users are skipped here because removeUser sends them their own Closed packet. The users
        // list itself is left as it is.
        for (ServerPlayer watcher : watchers) {
            if (!users.contains(watcher)) {
                Platform.INSTANCE.send(watcher, closed);
            }
        }
        subscribers.clear();
        watchers.clear();
    }

    // ------------------------------------------------------------------ tick

    void tick() {
        age++;
        logic.tick(this);
        // Watchers are recomputed only on every 10th tick. Deltas are flushed on every tick.
        if (age % WATCH_REFRESH_TICKS == 0) {
            refreshWatchers();
        }
        flush();
    }

    /** Syncs dirty state, subscribes new display watchers, marks hosted block entities changed. */
    void flush() {
        // Storages are polled first so that their changes count as dirty in this flush.
        state.pollStorages();
        boolean dirty = state.isDirty();
        if (dirty) {
            byte[] delta = DiegesisNetwork.toBytes(level.registryAccess(), buf -> state.writeChanges(buf, false));
            Packets.StateSync packet = new Packets.StateSync(pos, type.id(), facing, false, delta);
            forEachRecipient(player -> {
                if (subscribers.contains(player.getUUID())) {
                    Platform.INSTANCE.send(player, packet);
                }
            });
            // For hosted state, setChanged marks the block entity for saving, and sendBlockUpdated
            // with flag 2 sends the block's update to clients.
            if (hosted) {
                BlockEntity be = level.getBlockEntity(pos);
                if (be != null) {
                    be.setChanged();
                    BlockState bs = be.getBlockState();
                    level.sendBlockUpdated(pos, bs, bs, 2);
                }
            }
        }
        // Any user or watcher not yet subscribed gets a full snapshot, flagged true, and is then
        // subscribed. A player who leaves watch range and comes back is therefore sent a new full
        // snapshot.
        List<ServerPlayer> newcomers = new ArrayList<>();
        forEachRecipient(player -> {
            if (!subscribers.contains(player.getUUID())) {
                newcomers.add(player);
            }
        });
        if (!newcomers.isEmpty()) {
            byte[] full = DiegesisNetwork.toBytes(level.registryAccess(), buf -> state.writeChanges(buf, true));
            Packets.StateSync packet = new Packets.StateSync(pos, type.id(), facing, true, full);
            for (ServerPlayer player : newcomers) {
                subscribers.add(player.getUUID());
                Platform.INSTANCE.send(player, packet);
            }
        }
    }

    /** Relays a user's presence to everyone else in the session. */
    void relayPresence(ServerPlayer from, Presence presence) {
        Packets.PresenceRelay packet = new Packets.PresenceRelay(pos, from.getUUID(), presence);
        forEachRecipient(player -> {
            if (player != from) {
                Platform.INSTANCE.send(player, packet);
            }
        });
    }

    // ---------------------------------------------------------------- checks

    /** The player is alive, not spectating, near the station in the same dimension, and the station still stands. */
    boolean canStay(ServerPlayer player) {
        // Adds 1.5 blocks of slack to the reach, measured from the eyes. A reach of 5 allows 6.5
        // blocks, or 42.25 squared.
        double reach = type.reach() + 1.5;
        return player.isAlive()
                && !player.hasDisconnected()
                && player.level() == level
                && !player.isSpectator()
                && SubLevels.distanceSqr(level, pos, player.getEyePosition()) <= reach * reach
                && type.matches(level.getBlockState(pos));
    }

    List<ServerPlayer> invalidUsers() {
        List<ServerPlayer> invalid = new ArrayList<>();
        for (ServerPlayer player : users) {
            if (!canStay(player)) {
                invalid.add(player);
            }
        }
        return invalid;
    }

    // --------------------------------------------------------------- watchers

    static final double WATCH_RANGE = 32.0;
    private static final int WATCH_REFRESH_TICKS = 10;

    /** Players close enough to render the displays without using the station. */
    private void refreshWatchers() {
        // Rebuilt from scratch each time. Users and players without the mod's channel are
        // excluded.
        watchers.clear();
        double range = WATCH_RANGE;
        double rangeSq = range * range;
        Vec3 center = SubLevels.center(level, pos, false);
        for (ServerPlayer player : level.players()) {
            if (!users.contains(player) && player.distanceToSqr(center) <= rangeSq
                    && Platform.INSTANCE.hasChannel(player)) {
                watchers.add(player);
            }
        }
        // Subscribers are pruned to current users and watchers, so a player who drops out must
        // resubscribe through a full snapshot.
        subscribers.removeIf(uuid -> users.stream().noneMatch(player -> player.getUUID().equals(uuid))
                && watchers.stream().noneMatch(player -> player.getUUID().equals(uuid)));
    }

    private void forEachRecipient(Consumer<ServerPlayer> action) {
        for (ServerPlayer player : users) {
            action.accept(player);
        }
        for (ServerPlayer player : watchers) {
            // Watchers who are also users are skipped so no one receives a packet twice.
            // Disconnected players are skipped as well.
            if (!users.contains(player) && !player.hasDisconnected()) {
                action.accept(player);
            }
        }
    }

    @Override
    public String toString() {
        return "ActiveStation[" + type.id() + " at " + pos + ", " + users.size() + " users]";
    }

    static boolean isUser(ActiveStation station, Player player) {
        return station.users.contains(player);
    }
}
