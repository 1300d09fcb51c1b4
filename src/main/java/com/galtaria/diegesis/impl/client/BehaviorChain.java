/*
 * Fans each station callback out to an array of behaviours in array order, isolating each call so
 * that a RuntimeException thrown by one is logged and the others still run. Void callbacks reach
 * every behaviour through each. Boolean callbacks go through first, which stops at the first
 * behaviour that returns true and returns false when none does. Failure logging is keyed on the
 * behaviour's class in a static set shared by every chain, so a failing class is reported only
 * once however many stations or calls trip it.
 */
package com.galtaria.diegesis.impl.client;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.client.MenuRefusal;
import com.galtaria.diegesis.api.client.StationBehavior;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.state.StationState;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Runs several station behaviours as one, in order, keeping a failing one from stopping the rest. */
final class BehaviorChain implements StationBehavior {
    /** Each broken client behaviour class logs once. */
    private static final Set<Class<?>> FAILED = ConcurrentHashMap.newKeySet();

    private final ResourceLocation station;
    /**
     * The array is used as given, not copied, and its order is the order in which callbacks reach
     * the behaviours.
     */
    private final StationBehavior[] behaviors;

    BehaviorChain(ResourceLocation station, StationBehavior[] behaviors) {
        this.station = station;
        this.behaviors = behaviors;
    }

    private void each(Consumer<StationBehavior> call) {
        for (var behavior : behaviors) {
            // Only RuntimeException is caught here; an Error still escapes and stops the remaining
            // behaviours.
            try {
                call.accept(behavior);
            } catch (RuntimeException failure) {
                failed(behavior, failure);
            }
        }
    }

    /** First to say yes wins. */
    private boolean first(Predicate<StationBehavior> call) {
        for (var behavior : behaviors) {
            try {
                // Returning early means behaviours after the one that consumed the input never see
                // it. A behaviour that throws counts as not consuming it, and the next one is
                // tried.
                if (call.test(behavior)) return true;
            } catch (RuntimeException failure) {
                failed(behavior, failure);
            }
        }
        return false;
    }

    private void failed(StationBehavior behavior, RuntimeException failure) {
        // add returns false once the class is recorded, so a second failure of the same class,
        // even at another station, is dropped without logging.
        if (FAILED.add(behavior.getClass())) {
            // Passing the throwable as the last argument, with no placeholder for it, lets the
            // logger print its stack trace.
            DiegesisMod.LOGGER.error("Client code {} at station {} failed",
                    behavior.getClass().getName(), station, failure);
        }
    }

    @Override public void onSceneReady(StationView view) {
        each(behavior -> behavior.onSceneReady(view));
    }

    @Override public void onOpen(StationView view) {
        each(behavior -> behavior.onOpen(view));
    }

    @Override public void onClose(StationView view) {
        each(behavior -> behavior.onClose(view));
    }

    @Override public void tick(StationView view) {
        each(behavior -> behavior.tick(view));
    }

    @Override public boolean holdsBlock(StationView view) {
        // The station counts as holding the block if any one behaviour says it does.
        return first(behavior -> behavior.holdsBlock(view));
    }

    @Override public void frame(StationView view, float dt) {
        each(behavior -> behavior.frame(view, dt));
    }

    @Override public void onStateChanged(StationView view, StationState.Changes changes) {
        each(behavior -> behavior.onStateChanged(view, changes));
    }

    @Override public void onEvent(StationView view, SceneEvent event) {
        each(behavior -> behavior.onEvent(view, event));
    }

    @Override public boolean onItemClick(StationView view, String node, ItemStack carried, int button, boolean shift) {
        return first(behavior -> behavior.onItemClick(view, node, carried, button, shift));
    }

    @Override public boolean onScroll(StationView view, String node, double delta) {
        return first(behavior -> behavior.onScroll(view, node, delta));
    }

    @Override public boolean onKey(StationView view, int key, int scan, int mods) {
        return first(behavior -> behavior.onKey(view, key, scan, mods));
    }

    @Override public boolean onChar(StationView view, char c, int mods) {
        return first(behavior -> behavior.onChar(view, c, mods));
    }

    @Override public boolean onInventoryShiftClick(StationView view, int slot, ItemStack stack) {
        return first(behavior -> behavior.onInventoryShiftClick(view, slot, stack));
    }

    @Override public void onEffect(StationView view, ResourceLocation effect, String node, CompoundTag data) {
        each(behavior -> behavior.onEffect(view, effect, node, data));
    }

    @Override public void onMenuOpened(StationView view) {
        each(behavior -> behavior.onMenuOpened(view));
    }

    @Override public void onMenuRefused(StationView view, MenuRefusal why) {
        each(behavior -> behavior.onMenuRefused(view, why));
    }
}
