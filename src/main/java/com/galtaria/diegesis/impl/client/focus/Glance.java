/*
 * Drives one inspection-camera glance between 0 (back) and 1 (fully out). watch() runs each frame
 * with the strips, the cursor as 0..1 fractions of the screen, the frame time, a dwell flag and
 * the held stack, and calls lookAt() or lookBack(). advance() then moves amount toward the chosen
 * target with a damped spring. Switching to a different shot goes through next: the shown shot
 * draws fully back before the queued one takes its place and opens. spent keeps a strip from
 * firing again until the cursor has left it.
 */
package com.galtaria.diegesis.impl.client.focus;

import com.galtaria.diegesis.api.scene.CameraGlance;

/**
 * The inspection camera's glances at the screen edges: resting the cursor in a
 * glance's edge strip opens its shot; resting in the opposite back strip, or
 * taking an item when the glance asks for it, closes it again.
 *
 * <p>Opening and closing are frame-rate independent: the amount is a
 * critically-damped spring toward the open/closed target, and a reversal keeps
 * the spring's velocity. The spring's tail never quite arrives, so near the goal
 * (within {@link #SETTLED} and nearly still) it snaps there.
 */
final class Glance {

    /** Spring smooth time as a fraction of the glance's time. */
    private static final float SMOOTH_PART = 0.3f;
    /** Within this (of the 0/1 target) the glance has settled: snap there, since the spring's
        tail never arrives. */
    private static final float SETTLED = 0.002f;

    private CameraGlance shot, next;  // shot = what is rendered; next = queued until the current one closes
    /**
     * Direction of travel: true moves amount toward 1, false toward 0.
     */
    private boolean out;
    private float amount, speed;      // amount = 0 back .. 1 fully out, toward (or at) shot's pose
    private float resting;            // seconds the cursor has rested in a strip
    /**
     * Ids of strips that may not open until the cursor leaves them.
     */
    private final java.util.Set<String> spent = new java.util.HashSet<>();
    /**
     * True until the first watch(), which spends the strips already under the cursor.
     */
    private boolean fresh = true;
    /**
     * Copy of the previous hand stack, compared by took().
     */
    private net.minecraft.world.item.ItemStack held = net.minecraft.world.item.ItemStack.EMPTY;

    /** Ease one tick toward the open/closed target (smooth-time, frame-rate independent; see class doc). */
    void advance(float dt) {
        // A queued glance takes over exactly when the shot draws fully back, then eases out to the new shot.
        if (!out && next != null && amount <= 0f) { shot = next; next = null; out = true; }
        // With no shot there is nothing to move, and amount() reports 0.
        if (shot == null) return;
        float target = out ? 1f : 0f;
        // Example: a shot time of 1.0 gives a 0.3 s smooth time and omega ≈ 6.67.
        float window = shot.time() * SMOOTH_PART;
        // A zero or negative time jumps straight to the target.
        if (window <= 0f) { amount = target; speed = 0f; }
        else {
            float omega = 2f / window;
            // Polynomial approximation of exp(-omega·dt): the decay factor for this step.
            float e = 1f / (1f + omega * dt + 0.48f * omega * omega * dt * dt + 0.235f * omega * omega * omega * dt * dt * dt);
            float change = amount - target;
            float temp = (speed + omega * change) * dt;
            speed = (speed - omega * temp) * e;
            // speed carries over between calls, so a reversal mid-move turns smoothly instead of
            // stopping.
            amount = target + (change + temp) * e;
        }
        // A step can cross 0 or 1; the value clamps there and stops.
        if (amount <= 0f || amount >= 1f) { amount = amount <= 0f ? 0f : 1f; speed = 0f; } // landed
        else if (Math.abs(target - amount) < SETTLED && Math.abs(speed) < SETTLED * 10f) { amount = target; speed = 0f; }
        // Fully drawn back with nothing queued: no shot left.
        if (!out && amount <= 0f && next == null) shot = null;
    }

    /**
     * Per-frame check of the cursor (0..1 across the screen) against the glance strips: with a
     * shot out, step back on a take or after resting in its back strip; otherwise open the first
     * unspent strip the cursor has rested in. Strips under the cursor when watching starts or
     * when stepping back stay spent until the cursor leaves them.
     */
    void watch(java.util.List<com.galtaria.diegesis.api.scene.CameraGlance> strips, float mx, float my, float dt,
               boolean dwell, net.minecraft.world.item.ItemStack hand) {
        // Computed on every call, even with nothing open, so held stays current and an old take is
        // not seen later.
        boolean took = took(hand);
        // The cursor may already sit in a strip when watching starts; that strip must not open at
        // once.
        if (fresh) { fresh = false; spendStrips(strips, mx, my); }
        // The queued shot counts as current, so resting in its back strip cancels it.
        var current = current();
        if (current != null) {
            // With a shot out, the only automatic move is stepping back.
            if (took && current.backOnTake()) back(strips, mx, my);
            else if (dwell && inBackStrip(current, mx, my))
                rest(dt, current.delay(), () -> back(strips, mx, my));
            else resting = 0f;
            // While a shot is out, spent is not pruned and no other strip can open.
            return;
        }
        // Frees spent ids whose strip the cursor has left or that are no longer listed.
        spent.removeIf(id -> strips.stream().noneMatch(g -> g.id().equals(id) && inStrip(g, mx, my)));
        // Where strips overlap, the first in list order wins.
        var open = strips.stream().filter(g -> inStrip(g, mx, my) && !spent.contains(g.id())).findFirst().orElse(null);
        // Leaving all strips, or dwelling switched off, restarts the rest timer.
        if (open == null || !dwell) { resting = 0f; return; }
        rest(dt, open.delay(), () -> lookAt(open));
    }

    /** Accumulate rest time; once it reaches the delay, reset and fire. */
    private void rest(float dt, float delay, Runnable fire) {
        resting += dt;
        // Example: delay 0.5 at dt 0.016 fires on the 32nd call; delay 0 fires on the first.
        if (resting >= delay) { resting = 0f; fire.run(); }
    }

    /** True when the given stack is newly held, a different item, or grew since the last call. */
    private boolean took(net.minecraft.world.item.ItemStack hand) {
        // Fewer items of the same kind, or an empty hand, is not a take; an empty hand still
        // updates held, so the next item picked up counts.
        boolean took = !hand.isEmpty()
                && (held.isEmpty()
                    || !net.minecraft.world.item.ItemStack.isSameItemSameComponents(held, hand)
                    || hand.getCount() > held.getCount());
        held = hand.copy();
        return took;
    }

    private void back(java.util.List<com.galtaria.diegesis.api.scene.CameraGlance> strips, float mx, float my) {
        lookBack();
        spendStrips(strips, mx, my); // strips under the cursor must not reopen right away
    }

    /** Mark the strips under the cursor as spent until it leaves them. */
    private void spendStrips(java.util.List<com.galtaria.diegesis.api.scene.CameraGlance> strips, float mx, float my) {
        for (var g : strips) if (inStrip(g, mx, my)) spent.add(g.id());
    }

    private static boolean inStrip(com.galtaria.diegesis.api.scene.CameraGlance g, float mx, float my) {
        // Glances without an edge never open from a strip; only a direct lookAt() opens them.
        return g.edge().isPresent() && atEdge(g.edge().get(), g.zone(), mx, my);
    }

    /** The strip opposite the shot's edge, where resting steps back. */
    private static boolean inBackStrip(com.galtaria.diegesis.api.scene.CameraGlance g, float mx, float my) {
        // A back zone of 0 disables stepping back by resting.
        return g.edge().isPresent() && g.backZone() > 0f
                && atEdge(opposite(g.edge().get()), g.backZone(), mx, my);
    }

    private static boolean atEdge(com.galtaria.diegesis.api.scene.InventoryDrawer.Side e, float zone, float mx, float my) {
        // Example: a LEFT strip with zone 0.05 holds cursors with mx ≤ 0.05.
        return distance(e, mx, my) <= zone;
    }

    /** Cursor distance from {@code e}'s edge, 0..1. */
    static float distance(com.galtaria.diegesis.api.scene.InventoryDrawer.Side e, float mx, float my) {
        // Coordinates are screen fractions with 0 at the left and top edges.
        return switch (e) {
            case LEFT -> mx; case RIGHT -> 1f - mx; case TOP -> my; case BOTTOM -> 1f - my;
        };
    }

    static com.galtaria.diegesis.api.scene.InventoryDrawer.Side opposite(
            com.galtaria.diegesis.api.scene.InventoryDrawer.Side e) {
        return switch (e) {
            case LEFT -> com.galtaria.diegesis.api.scene.InventoryDrawer.Side.RIGHT;
            case RIGHT -> com.galtaria.diegesis.api.scene.InventoryDrawer.Side.LEFT;
            case TOP -> com.galtaria.diegesis.api.scene.InventoryDrawer.Side.BOTTOM;
            case BOTTOM -> com.galtaria.diegesis.api.scene.InventoryDrawer.Side.TOP;
        };
    }

    /** Open a shot. If a different shot is out, ease that one back first and queue this one. */
    void lookAt(com.galtaria.diegesis.api.scene.CameraGlance g) {
        resting = 0f;
        // Reopening the shown shot, even while it recedes, keeps amount and speed, so it turns
        // back out smoothly.
        if (shot == null || shot.id().equals(g.id())) { shot = g; next = null; out = true; }
        else { next = g; out = false; } // ease the current shot out; advance() then opens next
    }

    /** Ease the current shot back and drop any queued one. */
    void lookBack() {
        resting = 0f;
        next = null;
        out = false;
    }

    /** The shot being opened or held: the queued one if any, else the open shot. */
    CameraGlance current() {
        // A queued next means the shown shot is receding, so current() never reports that receding
        // shot.
        return next != null ? next : out ? shot : null;
    }

    /** The shot this glance renders RIGHT NOW (may be a receding one while a next waits). */
    CameraGlance shot() {
        return shot;
    }

    /** Progress of the shot: 0 back, 1 fully out; 0 without a shot. */
    float amount() {
        // amount may keep its last value after shot is cleared; this hides it.
        return shot == null ? 0f : amount;
    }

    /** Drop all state. */
    void reset() {
        // Unlike lookBack(), this drops the shown shot at once, with no easing.
        shot = null; next = null; out = false; amount = 0f; speed = 0f; resting = 0f;
        spent.clear(); fresh = true; held = net.minecraft.world.item.ItemStack.EMPTY;
    }
}
