/*
 * Tracks one inventory drawer's open state and slide progress, advanced once per frame by update.
 * Hover time opens it after openDelay, and time away closes it after closeDelay. Pinning or the
 * alwaysOpen config holds it open. The slide amount moves linearly toward the target, and shown
 * applies the easing only when it is read.
 */
package com.galtaria.diegesis.impl.client.focus;

import com.galtaria.diegesis.api.scene.InventoryDrawer;
import com.galtaria.diegesis.impl.client.anim.Easing;

/** One drawer, and what the player has had to say about it. */
final class Drawer {

    /** How far out, from 0 (shut) to 1 (open). */
    private float amount;

    /** How long the cursor has been resting on it, to be compared to {@code openDelay}. */
    private float resting;

    /** How long the cursor has been off it while open, to be compared to {@code closeDelay}. */
    private float away;

    /** Whether the drawer should be open, apart from how far the slide has got. */
    private boolean open;
    /**
     * While true, update keeps the drawer open whatever the cursor does.
     */
    private boolean pinned;


    /** One frame's worth. */
    void update(InventoryDrawer config, float dt, boolean looking, boolean searching) {
        if (pinned || config.alwaysOpen()) {
            open = true;
        } else if (looking && (open || !searching)) {
            away = 0;
            resting += dt;
            // For example, with openDelay 0.3 and dt 0.05, the drawer opens on the sixth looking
            // frame.
            if (resting >= config.openDelay()) open = true;
        } else {
            resting = 0;
            if (open) {
                away += dt;
                if (away >= config.closeDelay()) {
                    open = false;
                    away = 0;
                }
            }
        }

        float want = open ? 1f : 0f;
        // With slideTime 0.25 and dt 0.05 the step is 0.2, so a full slide takes five frames; a
        // slideTime of zero or less jumps in one frame.
        float step = config.slideTime() <= 0 ? 1f : dt / config.slideTime();
        // The min stops the step from overshooting, so amount stays within 0 to 1 and settles
        // exactly on the target.
        amount += Math.signum(want - amount) * Math.min(Math.abs(want - amount), step);
    }

    /** Where on its way the drawer is, eased. */
    float shown() {
        return Easing.outCubic(amount);
    }

    /** Whether it counts as open, regardless of the slide. */
    boolean isOpen() { return open; }

    boolean isPinned() { return pinned; }

    void togglePin() {
        setPinned(!pinned);
    }

    void setPinned(boolean value) {
        pinned = value;
        // Unpinning leaves open as it is, so the drawer then closes only through the closeDelay
        // timer.
        if (value) open = true;
        away = 0;
    }

    /** Back to shut and unpinned. */
    void reset() {
        amount = 0;
        resting = 0;
        away = 0;
        open = false;
        pinned = false;
    }
}
