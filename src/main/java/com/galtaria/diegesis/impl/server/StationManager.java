/*
 * Keeps the server's record of which player is at which station and gates everything clients ask
 * of those stations. Incoming packets enter through handle, which dispatches opens, closes,
 * actions and presence updates. Opens are checked against the block, its anchor, reach and
 * occupancy before a station is created or joined. The stations map, keyed by dimension and
 * position, and the byPlayer map point at the same ActiveStation objects, and close is what
 * removes entries from them. tick drops users who may no longer stay, ticks each station, and
 * refills the per-second action and presence budgets that handleAction and handlePresence draw
 * from.
 */
package com.galtaria.diegesis.impl.server;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.state.TankSpec;
import com.galtaria.diegesis.api.station.Authority;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.diegesis.impl.StationRegistry;
import com.galtaria.diegesis.impl.SubLevels;
import com.galtaria.diegesis.impl.action.ActionHandler;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.network.Packets;
import com.galtaria.diegesis.impl.network.Presence;
import com.galtaria.diegesis.platform.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;

/**
 * Authoritative, server-side ownership of every active station: opening/closing validation
 * (block unchanged, anchor resolved, within reach, station free), per-tick updates,
 * presence relaying, and rate-limiting. Stations only open for players whose client has
 * the mod's channel.
 */
public final class StationManager {
    /**
     * Actions a player may send per server second; the counter refills when tick sees the second
     * change.
     */
    private static final int ACTION_BUDGET_PER_SECOND = 40;
    /**
     * Presence updates a player may send per server second, refilled the same way.
     */
    private static final int PRESENCE_BUDGET_PER_SECOND = 25;

    /**
     * One manager per running server; get replaces it when called with a different server, and
     * onServerStopped clears it.
     */
    private static StationManager instance;

    public static synchronized StationManager get(MinecraftServer server) {
        if (instance == null || instance.server != server) instance = new StationManager(server);
        return instance;
    }

    public static synchronized void onServerStopped(MinecraftServer server) {
        if (instance != null && instance.server == server) instance = null;
    }

    private final MinecraftServer server;
    /**
     * Stations by dimension and block position; close removes an entry once its station ends.
     */
    private final Map<Key, ActiveStation> stations = new HashMap<>();
    /**
     * The station each player is at; a player is at no more than one, because
     * openWithoutChannelCheck closes the previous one before joining.
     */
    private final Map<UUID, ActiveStation> byPlayer = new HashMap<>();
    private final Map<UUID, RateLimit> actionLimits = new HashMap<>();
    private final Map<UUID, RateLimit> presenceLimits = new HashMap<>();
    /** Per-player pour allowance, refilling at the tanks' pour rate. */
    private final Map<UUID, PourBudget> pourBudgets = new HashMap<>();

    private StationManager(MinecraftServer server) {
        this.server = server;
    }

    public Optional<StationContext> active(ServerLevel level, BlockPos pos) {
        // A lookup only, so the position need not be immutable: Key compares BlockPos by value.
        return Optional.ofNullable(stations.get(new Key(level.dimension(), pos)));
    }

    public void handle(ServerPlayer player, Packets.ClientPacket packet) {
        if (packet instanceof Packets.Open open) {
            // A failed open is answered with Denied for the same position; a successful one sends
            // nothing here.
            if (!open(player, open.pos())) Platform.INSTANCE.send(player, new Packets.Denied(open.pos()));
        } else if (packet instanceof Packets.Close) {
            // The client asked for the close, so it is not notified back.
            close(player, false);
        } else if (packet instanceof Packets.Action action) {
            handleAction(player, action);
        } else if (packet instanceof Packets.PresenceUpdate update) {
            handlePresence(player, update);
        }
    }

    /** Full open with validation and first-user station creation. {@code false} → denial. */
    public boolean open(ServerPlayer player, BlockPos pos) {
        // The channel check comes first, so players without it are denied before any world lookup.
        return Platform.INSTANCE.hasChannel(player) && openWithoutChannelCheck(player, pos);
    }

    @ApiStatus.Internal
    public boolean openWithoutChannelCheck(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // Unloaded positions and spectators are refused before the block state is read.
        if (!level.isLoaded(pos) || player.isSpectator()) return false;
        BlockState state = level.getBlockState(pos);
        StationType type = StationRegistry.find(state).orElse(null);
        if (type == null || type.authority() != Authority.SERVER) return false;
        if (!type.openCondition().test(player, pos, state)) return false;
        // A position whose anchor resolves to a different block is refused, so each station has
        // exactly one key.
        if (!type.anchor().resolve(level, pos, state).equals(pos)) return false;
        // Reach is compared squared below: a reach of 4 allows an eye up to squared distance 16.
        double reach = type.reach();
        // Distance measured in level space.
        if (SubLevels.distanceSqr(level, pos, player.getEyePosition()) > reach * reach) return false;
        // The immutable copy keeps a mutable position from the caller from changing the stored key
        // later.
        Key key = new Key(level.dimension(), pos.immutable());
        ActiveStation station = stations.get(key);
        // Reopening the station the player is already at succeeds without leaving and rejoining.
        if (station != null && station == byPlayer.get(player.getUUID())) return true; // already there
        // Joining an existing station needs the same type at that block, and an occupied station
        // takes more users only if its type is shared.
        if (station != null && (station.type() != type || (!type.shared() && !station.isEmpty()))) return false;
        // Leaving the previous station only after every denial check means a refused open keeps
        // the player where they were.
        close(player, true); // open one station at a time
        if (station == null) {
            // Facing = the way the player stands as seen from the station.
            Vec3 eye = SubLevels.toLevel(level, pos, player.position(), false);
            // Offsets are from the block centre with the vertical part zeroed: a level-space
            // position 2 east and 0.3 south of the centre gives (2, 0, 0.3), nearest EAST.
            Direction toPlayer = Direction.getNearest(eye.x - pos.getX() - 0.5, 0, eye.z - pos.getZ() - 0.5);
            // If the nearest direction is not horizontal, the opposite of the player's own facing
            // is used instead.
            if (!toPlayer.getAxis().isHorizontal()) toPlayer = player.getDirection().getOpposite();
            station = new ActiveStation(type, level, key.pos, type.orientation().resolve(state, toPlayer));
            stations.put(key, station);
        }
        // Both maps are updated together, and close undoes them as a pair.
        byPlayer.put(player.getUUID(), station);
        station.addUser(player);
        return true;
    }

    public void close(ServerPlayer player, boolean notifyClient) {
        // Removing from byPlayer first makes a second close for the same player a no-op.
        ActiveStation station = byPlayer.remove(player.getUUID());
        if (station == null) return;
        // When removeUser reports true, the station is ended and its entry removed from stations
        // by value, since its key is not at hand here.
        if (station.removeUser(player, notifyClient)) {
            station.end();
            stations.values().remove(station);
        }
    }

    public void sendStationTypes(ServerPlayer player) {
        if (Platform.INSTANCE.hasChannel(player)) {
            // Sends the ids of every registered station type, only to clients that have the
            // channel.
            Platform.INSTANCE.send(player, new Packets.Stations(StationRegistry.all().stream().map(StationType::id).toList()));
        }
    }

    public void onLogout(ServerPlayer player) {
        // Leaves any station without notifying the disconnecting client, then forgets the player's
        // rate and pour state.
        close(player, false);
        actionLimits.remove(player.getUUID());
        presenceLimits.remove(player.getUUID());
        pourBudgets.remove(player.getUUID());
    }

    /** Per server tick: drops users who may not stay, ticks each station, then refreshes the per-second rate limits. */
    public void tick() {
        // With no stations there is nothing to drop or tick.
        if (stations.isEmpty()) return;
        // Iterates over a copy because close can remove stations from the map during the loop.
        for (ActiveStation station : List.copyOf(stations.values())) {
            for (ServerPlayer dropped : station.invalidUsers()) close(dropped, true);
            // Dropping the last user ends the station, so it is skipped instead of being ticked
            // after it ended.
            if (!stations.containsValue(station)) continue;
            try {
                station.tick();
            } catch (RuntimeException e) {
                // Logic is a plugin boundary: a throwing tick must not unwind the server
                // tick loop. Close the station (fail closed) and carry on.
                DiegesisMod.LOGGER.error("Station {} failed and was closed", station, e);
                // Copies the users first because each close removes a user from the collection
                // being walked.
                for (ServerPlayer user : new ArrayList<>(station.users())) close(user, true);
            }
        }
        // Twenty ticks make one second: ticks 20 to 39 are second 1, and tick 40 starts second 2
        // and refills every budget once.
        long second = server.getTickCount() / 20;
        actionLimits.values().forEach(limit -> limit.reset(second));
        presenceLimits.values().forEach(limit -> limit.reset(second));
    }

    public int activeCount() {
        return stations.size();
    }

    private void handleAction(ServerPlayer player, Packets.Action packet) {
        ActiveStation station = byPlayer.get(player.getUUID());
        // Actions are ignored unless the player is at a station and the packet names that
        // station's position.
        if (station == null || !station.pos().equals(packet.pos())) return;
        if (!station.canStay(player)) return;
        // Each accepted action costs one of the player's 40 per second; over budget, the action is
        // dropped with no resync.
        if (!actionLimits.computeIfAbsent(player.getUUID(), uuid -> new RateLimit(ACTION_BUDGET_PER_SECOND)).take()) return;
        StationAction action = packet.action();
        if (action instanceof StationAction.Pour pour) {
            // Pours are clamped to the player's current allowance; with none left the pour is
            // dropped with no resync.
            int allowed = pourBudget(player, station, pour);
            if (allowed <= 0) return;
            // For example, a request for 40 with 25 allowed becomes a pour of 25 between the same
            // tanks.
            action = new StationAction.Pour(pour.from(), pour.to(), Math.min(pour.amount(), allowed));
        }
        boolean applied;
        try {
            applied = ActionHandler.apply(station, station.logic(), player, action);
            // Charges the clamped amount, and only when the handler applied the action.
            if (applied && action instanceof StationAction.Pour pour2) spendPour(player, pour2.amount());
        } catch (RuntimeException e) {
            DiegesisMod.LOGGER.error("Action {} at station {} failed", action, station, e);
            // A throwing handler counts as a rejection, so the client still gets resynced.
            applied = false;
        }
        if (!applied) {
            // Rejected action: resync the authoritative state and the inventory menu
            // (the client's prediction may have moved items) so they snap back.
            station.state().markAllDirty();
            station.flush();
            player.inventoryMenu.sendAllDataToRemote();
        } else {
            // Accepted: flush sends what changed, and broadcastChanges sends only the inventory
            // slots that differ.
            station.flush();
            player.inventoryMenu.broadcastChanges();
        }
    }

    private void handlePresence(ServerPlayer player, Packets.PresenceUpdate packet) {
        ActiveStation station = byPlayer.get(player.getUUID());
        Presence presence = packet.presence();
        if (station == null || !station.pos().equals(packet.pos()) || !presence.isPlausible()) return;
        // Updates beyond 25 per second are dropped.
        if (!presenceLimits.computeIfAbsent(player.getUUID(), uuid -> new RateLimit(PRESENCE_BUDGET_PER_SECOND)).take()) return;
        // Stamp the carried item from the player's own inventory rather than trusting the client;
        // slot 99 means the stack held on the cursor.
        Presence stamped = presence;
        // With a negative slot the presence is relayed exactly as sent.
        if (presence.inventorySlot() >= 0) {
            int slot = presence.inventorySlot();
            // Slots 0 to 35 are read from the player's inventory and 99 from the cursor; any other
            // slot reads as empty.
            ItemStack carried = slot == 99 ? player.inventoryMenu.getCarried()
                    : slot < 36 ? player.getInventory().getItem(slot) : ItemStack.EMPTY;
            // A single-item copy, so the relayed stack never reveals the real count and is not the
            // live stack.
            stamped = presence.withCarried(carried.isEmpty() ? carried : carried.copyWithCount(1));
        }
        station.relayPresence(player, stamped);
    }

    /**
     * What {@code pour} may move now: an allowance that refills at the slower of the two tanks'
     * pour rates, capped at one second's worth. Returns 0 when either tank is unknown.
     */
    private int pourBudget(ServerPlayer player, ActiveStation station, StationAction.Pour pour) {
        TankSpec src = station.type().schema().tanks().get(pour.from());
        TankSpec dst = station.type().schema().tanks().get(pour.to());
        if (src == null || dst == null) return 0;
        int rate = Math.min(src.pourRate(), dst.pourRate());
        PourBudget budget = pourBudgets.computeIfAbsent(player.getUUID(), uuid -> new PourBudget());
        long now = server.getTickCount();
        // Refill equals elapsed ticks times rate/20, capped at rate: with rate 50 and 10 ticks
        // since the last call, an empty budget gains 25. The first call counts from tick 0, so
        // after the first second of server time it starts full.
        budget.millibuckets = Math.min(rate, budget.millibuckets + (now - budget.tick) * rate / 20.0);
        // Stamping the tick here keeps the next refill from counting the same ticks twice.
        budget.tick = now;
        // Truncated toward zero, so an allowance below 1 reads as 0 and the pour is dropped.
        return (int) budget.millibuckets;
    }

    private void spendPour(ServerPlayer player, int moved) {
        PourBudget budget = pourBudgets.get(player.getUUID());
        // The moved amount never exceeds the truncated allowance, so the balance stays at or above
        // zero.
        if (budget != null) budget.millibuckets -= moved;
    }

    private static final class PourBudget {
        /** Current allowance in millibuckets; capped at one second of rate. */
        private double millibuckets = 0;
        /**
         * Server tick of the last refill; starts at 0.
         */
        private long tick;
    }

    private static final class RateLimit {
        private final int budget;
        private int left;
        /**
         * Starts at -1 so the first reset takes effect; left already starts full.
         */
        private long second = -1;

        RateLimit(int budget) {
            this.budget = budget;
            this.left = budget;
        }

        boolean take() {
            // An empty counter refuses without decrementing, so left never goes negative.
            if (left <= 0) return false;
            left--;
            return true;
        }

        void reset(long now) {
            // Refills only on the first call of a new second; calls on later ticks of the same
            // second change nothing.
            if (now != second) {
                second = now;
                left = budget;
            }
        }
    }

    /**
     * Dimension plus position, since the same coordinates can hold a station in each dimension.
     */
    private record Key(ResourceKey<Level> dimension, BlockPos pos) {}
}
