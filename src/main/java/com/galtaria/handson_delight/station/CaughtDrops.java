/*
 * Diverts item drops into a thread-local list instead of spawning them. The drop-spawning path
 * calls take, which stores a copy only while a list is installed for the current thread. catching
 * installs a fresh list around one action and restores the outer list afterwards, while begin and
 * end open and close a catch by hand. Drop.spawn replays a caught drop later.
 */
package com.galtaria.handson_delight.station;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import vectorwing.farmersdelight.common.utility.ItemUtils;

/** Catches item drops that would otherwise be spawned, so a station can handle them itself. */
public final class CaughtDrops {
    /** A caught drop: the stack, its position and its velocity. */
    public record Drop(ItemStack stack, double x, double y, double z, double dx, double dy, double dz) {
        /** Spawn the drop as it would have been. */
        public void spawn(Level level) {
            ItemUtils.spawnItemEntity(level, stack, x, y, z, dx, dy, dz);
        }
    }

    /** Non-null while drops are being caught on this thread. */
    private static final ThreadLocal<List<Drop>> CAUGHT = new ThreadLocal<>();
    /** Set while a quiet catch runs. */
    private static final ThreadLocal<Boolean> QUIET = ThreadLocal.withInitial(() -> false);

    private CaughtDrops() {
    }

    /** Run {@code action} with its drops caught. Returns the caught stacks if it
     *  succeeded, or null if it failed (the caught drops are then discarded). */
    public static List<ItemStack> catching(boolean quiet, BooleanSupplier action) {
        // The outer list is saved so catches can nest; drops made inside go only to the innermost
        // list.
        List<Drop> previous = CAUGHT.get();
        boolean previousQuiet = QUIET.get();
        List<Drop> caught = new ArrayList<>();
        CAUGHT.set(caught);
        QUIET.set(quiet);
        try {
            // A false result discards the caught drops along with the list.
            return action.getAsBoolean() ? caught.stream().map(Drop::stack).toList() : null;
        } finally {
            CAUGHT.set(previous);
            QUIET.set(previousQuiet);
        }
    }

    /** Start catching drops until {@link #end()}. */
    public static void begin() {
        // Replaces any list already installed without saving it, so begin and end do not nest the
        // way catching does.
        CAUGHT.set(new ArrayList<>());
    }

    /** Stop catching and return the drops caught since {@link #begin()}. */
    public static List<Drop> end() {
        List<Drop> caught = CAUGHT.get();
        CAUGHT.remove();
        return caught == null ? List.of() : caught;
    }

    /** Called by the drop spawn path. Returns whether the drop was taken. */
    public static boolean take(ItemStack stack, double x, double y, double z, double dx, double dy, double dz) {
        List<Drop> caught = CAUGHT.get();
        if (caught == null) {
            return false;
        }
        // Copied, so later changes to the caller's stack don't alter the caught drop.
        caught.add(new Drop(stack.copy(), x, y, z, dx, dy, dz));
        return true;
    }

    /** Whether the current catch is quiet. */
    public static boolean isQuiet() {
        return QUIET.get();
    }
}
