/*
 * Keeps add-on listeners in two registries, one for all stations and one keyed by station id, and
 * wraps a station's logic so listeners see each call after the logic does. wrap snapshots the
 * applicable listeners into an array once, so listeners added later reach only logic wrapped
 * afterwards. Permission checks stop at the first refusal, lifecycle and notification calls reach
 * every listener, and outputs and ticking stay with the logic alone. Listener exceptions are
 * caught per call and logged once per listener through the shared FAILED set, and they never stop
 * the other listeners.
 */
package com.galtaria.diegesis.impl;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.state.ItemPose;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.TankContents;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationListener;
import com.galtaria.diegesis.api.station.StationLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * An add-on's hook into a station's rules, without replacing its logic. Listeners are registered
 * for every station or for one station, so several add-ons can watch, or veto, the same station.
 * A listener that throws is logged once and does not break the station.
 *
 * <p>{@code Listened} wraps the station's {@link StationLogic}: the logic runs first, then each
 * listener.
 */
public final class Listeners {

    /**
     * Copy-on-write lists let registration run while other threads iterate a snapshot, without
     * locking.
     */
    private static final List<StationListener> ALL = new CopyOnWriteArrayList<>();
    private static final Map<ResourceLocation, List<StationListener>> BY_STATION = new ConcurrentHashMap<>();

    /** Listeners that have already thrown, so a broken one is logged once, not every tick. */
    private static final Set<StationListener> FAILED = ConcurrentHashMap.newKeySet();

    private static final StationListener[] NONE = new StationListener[0];

    private Listeners() {}

    /** A listener that watches every station. */
    public static void add(StationListener l) {
        ALL.add(l);
    }

    /** A listener that watches one station. */
    public static void add(ResourceLocation station, StationListener l) {
        // computeIfAbsent creates each station's list atomically, so concurrent adds for a new id
        // land in the same list; adding one listener twice makes it called twice.
        BY_STATION.computeIfAbsent(station, $ -> new CopyOnWriteArrayList<>()).add(l);
    }

    /** The listeners that apply to one station: station-specific ones first, then those watching every station. */
    public static StationListener[] of(ResourceLocation station) {
        List<StationListener> specific = BY_STATION.get(station);
        // Returns the shared empty array when nothing applies, which wrap tests by length to skip
        // wrapping.
        if ((specific == null || specific.isEmpty()) && ALL.isEmpty()) return NONE;
        List<StationListener> out = new ArrayList<>();
        if (specific != null) out.addAll(specific);
        // Order: specific [A] with global [B, C] gives [A, B, C]; a listener registered both ways
        // appears twice.
        out.addAll(ALL);
        // Passing the zero-length NONE makes toArray allocate a new, right-sized array, so the
        // result is detached from the live lists.
        return out.toArray(NONE);
    }

    /**
     * The logic to install. Returned unwrapped when no listener applies, so the decision is made
     * once here rather than checked on every hook.
     */
    public static StationLogic wrap(ResourceLocation station, StationLogic logic) {
        StationListener[] listeners = of(station);
        return listeners.length == 0 ? logic : new Listened(logic, listeners);
    }

    /** Passes an effect to the listeners of a wrapped logic; does nothing for unwrapped logic. */
    public static void effect(StationLogic logic, StationContext station, ResourceLocation effect, String node, CompoundTag data) {
        // Effects reach listeners only through a Listened wrapper; logic that wrap returned
        // unwrapped has no listeners to tell.
        if (logic instanceof Listened listened) {
            for (StationListener l : listened.listeners) run(l, () -> l.onEffect(station, effect, node, data));
        }
    }

    private static void run(StationListener l, Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            failed(l, e);
        }
    }

    /** Fails open: a listener we could not ask does not get a veto. */
    private static boolean ask(StationListener l, BooleanSupplier call) {
        try {
            return call.getAsBoolean();
        } catch (RuntimeException e) {
            failed(l, e);
            // Returning true treats the failing listener as allowing the action; the logic and the
            // remaining listeners still decide.
            return true;
        }
    }

    private static void failed(StationListener l, RuntimeException e) {
        // Set.add returns false once the listener is recorded, and FAILED is never cleared, so
        // each listener logs at most one error.
        if (FAILED.add(l)) {
            DiegesisMod.LOGGER.error("Station listener {} failed (logged once; it is still called)", l.getClass().getName(), e);
        }
    }

    private static final class Listened implements StationLogic {
        private final StationLogic logic;
        private final StationListener[] listeners;

        Listened(StationLogic logic, StationListener[] listeners) {
            this.logic = logic;
            this.listeners = listeners;
        }

        // Lifecycle: listeners run after the logic.
        @Override
        public void onOpen(StationContext station, Player player) {
            // The logic runs before the listeners, so they observe the state after the logic's own
            // reaction.
            logic.onOpen(station, player);
            for (StationListener l : listeners) run(l, () -> l.onOpen(station, player));
        }

        @Override
        public void onClose(StationContext station, Player player) {
            logic.onClose(station, player);
            for (StationListener l : listeners) run(l, () -> l.onClose(station, player));
        }

        // Permission: any single veto refuses.
        @Override
        public boolean mayPlace(StationContext station, Player player, SlotRef slot, ItemStack stack) {
            // A refusal from the logic returns at once, without asking any listener; with
            // listeners [A, B], a false from A means B is never asked.
            if (!logic.mayPlace(station, player, slot, stack)) return false;
            for (StationListener l : listeners)
                if (!ask(l, () -> l.mayPlace(station, player, slot, stack))) return false;
            return true;
        }

        @Override
        public boolean mayTake(StationContext station, Player player, SlotRef slot) {
            if (!logic.mayTake(station, player, slot)) return false;
            for (StationListener l : listeners)
                if (!ask(l, () -> l.mayTake(station, player, slot))) return false;
            return true;
        }

        @Override
        public boolean mayPour(StationContext station, Player player, String from, String to, TankContents liquid) {
            if (!logic.mayPour(station, player, from, to, liquid)) return false;
            for (StationListener l : listeners)
                if (!ask(l, () -> l.mayPour(station, player, from, to, liquid))) return false;
            return true;
        }

        // Outputs are left to the logic alone.
        @Override
        public void updateOutputs(StationContext station) {
            // Not forwarded to listeners, so they cannot change or observe output computation.
            logic.updateOutputs(station);
        }

        @Override
        public ItemStack takeOutput(StationContext station, Player player, String output) {
            return logic.takeOutput(station, player, output);
        }

        // Notifications.
        @Override
        public void onTaken(StationContext station, Player player, SlotRef slot, ItemStack stack) {
            logic.onTaken(station, player, slot, stack);
            for (StationListener l : listeners) run(l, () -> l.onTaken(station, player, slot, stack));
        }

        @Override
        public void onSlotChanged(StationContext station, SlotRef slot) {
            logic.onSlotChanged(station, slot);
            for (StationListener l : listeners) run(l, () -> l.onSlotChanged(station, slot));
        }

        @Override
        public void onPoseChanged(StationContext station, Player player, SlotRef slot, ItemPose pose) {
            logic.onPoseChanged(station, player, slot, pose);
            for (StationListener l : listeners) run(l, () -> l.onPoseChanged(station, player, slot, pose));
        }

        @Override
        public void onControlChanged(StationContext station, Player player, String control, float value) {
            logic.onControlChanged(station, player, control, value);
            for (StationListener l : listeners) run(l, () -> l.onControlChanged(station, player, control, value));
        }

        @Override
        public void onButton(StationContext station, Player player, String control) {
            logic.onButton(station, player, control);
            for (StationListener l : listeners) run(l, () -> l.onButton(station, player, control));
        }

        @Override
        public void onPoured(StationContext station, Player player, String from, String to, TankContents poured) {
            logic.onPoured(station, player, from, to, poured);
            for (StationListener l : listeners) run(l, () -> l.onPoured(station, player, from, to, poured));
        }

        @Override
        public void onCustomAction(StationContext station, Player player, String action, CompoundTag data) {
            logic.onCustomAction(station, player, action, data);
            for (StationListener l : listeners) run(l, () -> l.onCustomAction(station, player, action, data));
        }

        // We tick the logic and nothing else.
        @Override
        public void tick(StationContext station) {
            // Ticks reach the logic only; listeners receive no tick call.
            logic.tick(station);
        }
    }
}
