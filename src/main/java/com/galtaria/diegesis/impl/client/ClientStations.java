/*
 * Tracks client-side station objects by block position for the current client level, and keeps
 * them in step with server packets and the local player. handle applies server packets: the
 * known-type list, session opened, denied and closed, state sync, presence and effects, creating
 * stations through getOrCreate when needed. tick runs every client tick: it clears the map when
 * the level changes, prunes entries that are no longer wanted, scans for idle-visible stations
 * every IDLE_SCAN_TICKS calls, ticks the remaining stations and recomputes the hidden blocks. The
 * map, level and serverTypes have no locking; onScenesReloaded moves its work onto the client
 * thread with execute.
 */
package com.galtaria.diegesis.impl.client;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.SceneDefinition;
import com.galtaria.diegesis.api.station.Authority;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.diegesis.impl.StationRegistry;
import com.galtaria.diegesis.impl.SubLevels;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.client.scene.SceneLibrary;
import com.galtaria.diegesis.impl.network.DiegesisNetwork;
import com.galtaria.diegesis.impl.network.Packets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Client-side stations, keyed by block position.
 *
 * <p>Entries exist only for stations near this client. The tick drops those
 * that are gone, out of range or no longer needed, and a periodic scan adds
 * nearby stations whose scene is visible while idle.
 */
public final class ClientStations {
	private static final ClientStations INSTANCE = new ClientStations();

	/** Distance beyond which an unfocused station is dropped. */
	private static final double KEEP_RANGE = 48.0;
	/** Chunk radius of the idle discovery scan. */
	private static final int IDLE_SCAN_CHUNKS = 2;
	/** Spacing of the idle discovery scan, in ticks. */
	private static final int IDLE_SCAN_TICKS = 20;

	/**
	 * Keys are stored with pos.immutable(), so lookups match by value even when a caller passes a
	 * mutable position.
	 */
	private final Map<BlockPos, ClientStation> stations = new HashMap<>();
	/**
	 * The level the map belongs to. Whenever it differs from Minecraft's current level, the whole
	 * map is cleared.
	 */
	private ClientLevel level;
	/**
	 * Station types the server knows, or null when it never said; null makes
	 * {@link #serverHas} accept every type.
	 */
	private Set<ResourceLocation> serverTypes;
	private int ticks;

	private ClientStations() {
	}

	public static ClientStations get() {
		return INSTANCE;
	}

	/**
	 * Null when no station is tracked at pos.
	 */
	public ClientStation at(BlockPos pos) {
		return stations.get(pos);
	}

	/**
	 * A read-only view backed by the map, so it reflects later additions and removals.
	 */
	public Collection<ClientStation> all() {
		return Collections.unmodifiableCollection(stations.values());
	}

	public ClientStation getOrCreate(StationType type, BlockPos pos, Direction facing) {
		// Clearing on a level mismatch keeps a station from a previous level from being returned.
		if (this.level == null || this.level != Minecraft.getInstance().level) {
			this.stations.clear();
			this.level = Minecraft.getInstance().level;
		}
		ClientStation station = this.stations.get(pos);
		// A station of a different type at the same position is replaced by a new one rather than
		// reused.
		if (station != null && station.type() == type) {
			station.setFacing(facing);
			return station;
		}
		station = new ClientStation(type, this.level, pos, facing);
		this.stations.put(pos.immutable(), station);
		return station;
	}

	/**
	 * Package-private. It calls clearRemote only when an entry was actually removed.
	 */
	void remove(BlockPos pos) {
		ClientStation station = stations.remove(pos);
		if (station != null) {
			station.clearRemote();
		}
	}

	/** Rebuild every live station's scene on the main thread. */
	public void onScenesReloaded() {
		// Queued with execute, so the rebuild runs on the client thread rather than the caller's.
		Minecraft.getInstance().execute(() -> stations.values().forEach(ClientStation::rebuildScene));
	}

	/** Whether this server runs a station type; true when the server never said. */
	public boolean serverHas(StationType type) {
		// serverTypes is null until a Stations packet arrives and is reset to null once the
		// connection is gone.
		return serverTypes == null || serverTypes.contains(type.id());
	}

	public void tick() {
		final Minecraft mc = Minecraft.getInstance();
		// Forget the server's station list once disconnected.
		if (mc.getConnection() == null) {
			serverTypes = null;
		}
		// On disconnect mc.level is null, so level becomes null and the early return below stops
		// the tick.
		if (mc.level != level) {
			stations.clear();
			level = mc.level;
			// A level change drops every station, the focus and the hidden blocks.
			FocusController.get().reset();
			HiddenBlocks.sync(Set.of());
		}
		LocalPlayer player = mc.player;
		if (level == null || player == null) return;
		Iterator<ClientStation> it = stations.values().iterator();
		while (it.hasNext()) {
			ClientStation station = it.next();
			// Checks whether the block at the position still matches the station's type, for
			// example after the block was broken.
			boolean stillThere = station.type().matches(level.getBlockState(station.pos()));
			// Compares squared distances, so 48 blocks becomes 2304.
			boolean near = player.distanceToSqr(SubLevels.center(level, station.pos(), true)) < KEEP_RANGE * KEEP_RANGE;
			// A station is still needed while it is focused, in a session, visible
			// while idle, holding or hiding its block, or the pending menu focus.
			boolean wanted = station.isFocused() || station.isInSession() || station.isIdleVisible()
					|| station.holdsBlock() || HiddenBlocks.isStoodIn(station.pos())
					|| station.type().authority() == Authority.MENU && FocusController.get().station() == station;
			// A focused station is never pruned here, even if its block is gone or the player is
			// far away.
			if (!station.isFocused() && (!stillThere || !near || !wanted)) {
				station.clearRemote();
				it.remove();
			}
		}
		// Periodically look for nearby stations whose scene shows while idle.
		if (++ticks % IDLE_SCAN_TICKS == 0) scanIdle(player);
		// Pruned stations were removed above, so only the remaining ones tick.
		for (ClientStation station : stations.values()) {
			station.tick();
		}
		// Recomputed after the station ticks because they can change session or hold state.
		syncHiddenBlocks();
	}

	/** Hide the blocks of stations that are in a session or hold their block. */
	public void syncHiddenBlocks() {
		// Rebuilt from scratch on each call, so stations that leave a session or release their
		// block drop out of the set.
		Set<BlockPos> hidden = new HashSet<>();
		if (level != null) {
			for (ClientStation station : stations.values()) {
				if (station.type().hidesBlock() && (station.isInSession() || station.holdsBlock())) {
					hidden.addAll(station.type().hiddenBlocks(level, station.pos()));
				}
			}
		}
		HiddenBlocks.sync(hidden);
	}

	private void scanIdle(LocalPlayer player) {
		// No registered station types means nothing can match, so the scan is skipped.
		if (StationRegistry.isEmpty()) return;
		ChunkPos pc = player.chunkPosition();
		// A radius of 2 covers a 5 by 5 square, 25 chunks centred on the player's chunk.
		for (int dx = -IDLE_SCAN_CHUNKS; dx <= IDLE_SCAN_CHUNKS; dx++) {
			for (int dz = -IDLE_SCAN_CHUNKS; dz <= IDLE_SCAN_CHUNKS; dz++) {
				// false asks only for chunks that are already present, and a null result is
				// skipped.
				LevelChunk chunk = level.getChunkSource().getChunk(pc.x + dx, pc.z + dz, false);
				if (chunk == null) continue;
				for (BlockEntity be : chunk.getBlockEntities().values()) {
					BlockPos pos = be.getBlockPos();
					// Stations already tracked are skipped so the scan never replaces them.
					if (stations.containsKey(pos)) continue;
					var type = StationRegistry.find(be.getBlockState());
					if (type.isEmpty()) continue;
					// Only stations whose scene shows while idle are created here.
					SceneDefinition scene = SceneLibrary.INSTANCE.scene(type.get().scene());
					if (scene == null || !scene.idleVisible() || scene.nodes().isEmpty()) continue;
					// NORTH is passed to resolve as the fallback direction.
					Direction facing = type.get().orientation()
							.resolve(be.getBlockState(), Direction.NORTH);
					getOrCreate(type.get(), pos, facing);
				}
			}
		}
	}

	public void handle(Packets.ServerPacket packet) {
		// The type list is handled before the level check because it needs no level.
		if (packet instanceof Packets.Stations known) {
			serverTypes = Set.copyOf(known.types());
			return;
		}
		// Other packets need a level, so the current one is adopted if none is set, and the packet
		// is dropped if there is still none.
		if (level == null) {
			level = Minecraft.getInstance().level;
			if (level == null) return;
		}
		if (packet instanceof Packets.Opened opened) {
			StationRegistry.byId(opened.type()).ifPresentOrElse(type -> {
				ClientStation station = getOrCreate(type, opened.pos(), opened.facing());
				// Apply the server's state before the station is confirmed.
				station.state().readChanges(DiegesisNetwork.wrap(opened.state(), level.registryAccess()));
				// Order matters: state first, then the session flag and seat, and only then
				// confirm on the focus controller.
				station.setInSession(true);
				station.setSeat(opened.seat());
				FocusController.get().confirm(station);
			}, () -> {
				// Unknown type: log it and drop the pending focus.
				DiegesisMod.LOGGER.warn("Server opened unknown station {}; is the same mod installed on both sides?", opened.type());
				FocusController.get().abort(opened.pos());
			});
		} else if (packet instanceof Packets.Denied denied) {
			// A denial only aborts the pending focus and leaves any tracked station as it is.
			FocusController.get().abort(denied.pos());
		} else if (packet instanceof Packets.Closed closed) {
			// The focus controller is told first, even when no station is tracked at that
			// position.
			FocusController.get().serverClosed(closed.pos());
			ClientStation station = stations.get(closed.pos());
			if (station != null) station.setInSession(false);
			// An unfocused station leaving its session is freed unless it shows
			// while idle.
			if (station != null && !station.isFocused()) {
				station.clearRemote();
				// An idle-visible station stays tracked, but out of session.
				if (!station.isIdleVisible()) remove(closed.pos());
			}
		} else if (packet instanceof Packets.StateSync sync) {
			// A sync for an unknown type is ignored. Otherwise a station is created if needed and
			// marked in session before its state is read.
			StationRegistry.byId(sync.type()).ifPresent(type -> {
				ClientStation station = getOrCreate(type, sync.pos(), sync.facing());
				station.setInSession(true);
				station.state().readChanges(DiegesisNetwork.wrap(sync.data(), level.registryAccess()));
			});
		} else if (packet instanceof Packets.PresenceRelay relay) {
			ClientStation station = stations.get(relay.pos());
			// Presence for a position with no tracked station is dropped.
			if (station != null) station.setRemote(relay.player(), relay.presence());
		} else if (packet instanceof Packets.Effect effect) {
			ClientStation station = stations.get(effect.pos());
			// An empty node string is passed as null.
			if (station != null) station.playEffect(effect.effect(), effect.node().isEmpty() ? null : effect.node(), effect.data());
		}
	}

	/**
	 * Forwards the event to the station's onEvent.
	 */
	public static void fire(ClientStation station, SceneEvent event) {
		station.onEvent(event);
	}
}
