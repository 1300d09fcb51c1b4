/*
 * Turns changes in the player's inventory into short item animations. watch() is called with a
 * frame time. Its first call after construction or reset() only records a baseline of slots 0 to
 * 35 and the carried stack. Later calls diff against that baseline, feed signed per-item deltas
 * into pending batches through change(), and turn batches that have gone quiet into Flight
 * objects. render() keeps its own wall clock: it moves the flights, calls land() once per flight
 * at arrival, and counts down the slot pulses that bump() and slotScale() report to whoever draws
 * the slots.
 */
package com.galtaria.diegesis.impl.client.focus;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * Watches the local {@code Inventory} and the carried stack, and shows what the
 * inventory gained: the item grows out of the interaction point, flies an arc to
 * the slot that got it, lands with a pop-bump, and a "+count" rises above the slot.
 *
 * <p>Pure presentation, client-side. Changes are found by diffing against a
 * snapshot taken on the first watch.
 *
 * <h3>Why deltas batch briefly</h3>
 * Changes to one item (same item and components) merge into a pending row that
 * flies once it has been quiet for {@link #SETTLE} seconds. Only what reached the
 * inventory counts: the carried stack adds to the net change but not to the
 * inventory's share, so moving items between cursor and slots reads as no gain.
 */
final class Gains {

    /** Quiet period (s) before a batch of changes is treated as one gesture. */
    private static final float SETTLE = 0.12f;
    // Landing pulse on the receiving slot: duration (s) and peak extra scale.
    private static final float BUMP_TIME = 0.25f, BUMP = 0.35f;
    /** Height of the flight arc. */
    private static final float ARC = 26f;
    /** Item scale at the source; fade-out time (s) for items that don't land in a slot. */
    private static final float START_SIZE = 1.4f, FADE = 0.30f;
    private static final int ASIDE_GAP = 6;
    // Counter shown over a slot after landing: duration, fade-out, and upward drift.
    private static final float COUNT_TIME = 1.1f, COUNT_FADE = 0.4f, COUNT_RISE = 7f;
    /**
     * RGB only; drawCount ORs the alpha into the top byte.
     */
    private static final int COUNT_COLOR = 0xFFFFFF;
    /**
     * Depth for flying items; counters use the higher fixed depth 360 so their text draws above
     * the items.
     */
    private static final float Z = 260f;

    /**
     * One batch of changes to one item kind. net sums every delta, including cursor deltas;
     * toInventory sums slot deltas only; slot is the last slot that got a positive delta, or -1;
     * age is the time since the last change.
     */
    private static final class Pending {
        private final net.minecraft.world.item.ItemStack item; // count 1: identity key + displayed stack
        private int net, toInventory;
        private int slot = -1;
        private float age;
        /**
         * The count-1 copy does not alias the live stack, and a later count change never alters
         * the batch's key.
         */
        private Pending(net.minecraft.world.item.ItemStack item) { this.item = item.copyWithCount(1); }
    }

    /**
     * One animated item on its way to a slot center, or to the aside stack when slot is -1; age
     * grows in render() until the flight is removed.
     */
    private static final class Flight {
        private final net.minecraft.world.item.ItemStack stack;
        private final float fromX, fromY;
        private final int slot;
        private final float time, hold;
        private final boolean sound;
        private final String count;
        private float age;

        private Flight(net.minecraft.world.item.ItemStack stack, org.joml.Vector2f from, int slot,
                com.galtaria.diegesis.api.scene.GainOptions o) {
            this.stack = stack; this.fromX = from.x; this.fromY = from.y; this.slot = slot;
            this.time = o.time();
            // only items without a slot linger for the hold; slot arrivals end at landing (plus the counter)
            this.hold = slot < 0 ? o.hold() : 0f;
            this.sound = o.sound();
            // Fixed from the landing amount, so landing 3 shows "+3"; null when counting is off,
            // and every draw path skips null.
            this.count = o.count() ? "+" + stack.getCount() : null;
        }
    }

    /**
     * Baseline copies of inventory slots 0 to 35; higher slots are never compared.
     */
    private final net.minecraft.world.item.ItemStack[] last = new net.minecraft.world.item.ItemStack[36];
    private net.minecraft.world.item.ItemStack lastCarried = net.minecraft.world.item.ItemStack.EMPTY;
    /**
     * While true, the next watch() only takes a snapshot.
     */
    private boolean fresh = true;
    private final java.util.List<Pending> pending = new java.util.ArrayList<>();
    private final java.util.List<Flight> flights = new java.util.ArrayList<>();
    /**
     * Slot index to the pulse's remaining seconds; render() counts these down and removes them at
     * zero.
     */
    private final java.util.Map<Integer, Float> bumps = new java.util.HashMap<>();
    /**
     * Set at construction, so the first render's large gap is capped like any stall.
     */
    private long lastFrame = net.minecraft.Util.getNanos();
    /** Forget the baseline; the next watch takes a fresh snapshot. */
    void reset() { fresh = true; pending.clear(); }

    // ======================================================================
    // Watching inventory changes
    // ======================================================================

    void watch(net.minecraft.world.entity.player.Inventory inv, net.minecraft.world.item.ItemStack carried, float dt, com.galtaria.diegesis.api.scene.GainOptions opts, org.joml.Vector2f from) {
        // Items already held when watching starts never animate.
        if (fresh) { snapshot(inv, carried); fresh = false; return; }
        for (int i = 0; i < last.length; i++) {
            var before = last[i];
            var now = inv.getItem(i);
            // matches compares item, count and components, so unchanged slots cost nothing.
            if (ItemStack.matches(before, now)) continue;
            // isSameItem ignores components, so a components-only change with equal count gives
            // delta 0, which change() drops while the baseline still updates.
            if (ItemStack.isSameItem(before, now)) {
                change(now, now.getCount() - before.getCount(), true, i);
            } else {
                // A different item in the slot counts as a loss plus a gain; 4 dirt replaced by 2
                // stone gives -4 dirt and +2 stone.
                if (!before.isEmpty()) change(before, -before.getCount(), true, i);
                if (!now.isEmpty()) change(now, now.getCount(), true, i);
            }
            // Copy, so an in-place change to the live stack still differs from the baseline later.
            last[i] = now.copy();
        }
        // The carried stack counts toward the net change but not toward what reached the inventory,
        // so moving items between cursor and slots doesn't read as a gain.
        if (!ItemStack.matches(lastCarried, carried)) {
            if (ItemStack.isSameItem(lastCarried, carried)) {
                // Example: moving 5 items from the cursor into a slot gives slot +5 (net 5,
                // toInventory 5) and cursor -5 (net 0), so min(net, toInventory) below is 0 and
                // nothing flies.
                change(carried, carried.getCount() - lastCarried.getCount(), false, -1);
            } else {
                if (!lastCarried.isEmpty()) change(lastCarried, -lastCarried.getCount(), false, -1);
                if (!carried.isEmpty()) change(carried, carried.getCount(), false, -1);
            }
            lastCarried = carried.copy();
        }
        // Batches quiet for SETTLE become flights for what the inventory gained;
        // a slot that isn't on screen sends the item aside.
        var it = pending.iterator();
        while (it.hasNext()) {
            var c = it.next();
            c.age += dt;
            // Every change() resets age, so a batch waits until it has had SETTLE seconds with no
            // change.
            if (c.age < SETTLE) continue;
            // Settled batches are always dropped, even losses or those ignored while disabled, so
            // they never carry into a later gesture.
            it.remove();
            // Picking 3 items off the ground gives net 3 and toInventory 3, so 3 land; a batch
            // that only lost items has landing ≤ 0.
            int landing = Math.min(c.net, c.toInventory);
            if (landing > 0 && opts.enabled()) {
                // A target slot that FocusScreen does not show turns the flight into an aside
                // item.
                int slot = c.slot >= 0 && FocusScreen.isSlotShown(c.slot) ? c.slot : -1;
                flights.add(new Flight(c.item.copyWithCount(landing), from, slot, opts));
            }
        }
    }

    private void change(net.minecraft.world.item.ItemStack item, int delta, boolean inventory, int slotIndex) {
        // A zero delta neither creates a batch nor resets an existing batch's quiet timer.
        if (delta == 0) return;
        Pending c = null;
        for (var p : pending)
            if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(p.item, item)) { c = p; break; }
        if (c == null) { c = new Pending(item); pending.add(c); }
        c.net += delta;
        if (inventory) {
            c.toInventory += delta;
            // Only gains move the target, so an item leaving slot A and arriving in slot B lands
            // on B.
            if (delta > 0) c.slot = slotIndex;
        }
        c.age = 0f;
    }

    private void snapshot(net.minecraft.world.entity.player.Inventory inv, net.minecraft.world.item.ItemStack carried) {
        for (int i = 0; i < last.length; i++) last[i] = inv.getItem(i).copy();
        lastCarried = carried.copy();
    }

    /** 1 -> 0 "just landed" pulse for one slot (0 when no pulse runs). */
    float bump(int slot) {
        // land() stores BUMP_TIME, so this starts at 1 and falls linearly to 0; slotScale peaks at
        // 1.35 when it is 0.5.
        var v = bumps.get(slot);
        return v == null ? 0f : v / BUMP_TIME;
    }

    /** Landing-pad scale: a half-sine swell while the landing pulse runs. */
    float slotScale(int slot) { var b = bump(slot); return 1f + BUMP * net.minecraft.util.Mth.sin(b * (float) Math.PI); }

    // ======================================================================
    // Rendering: bumps, flights, counters
    // ======================================================================

    /** Step the real-time animation (bumps, flights, counters) and paint it. */
    void render(GuiGraphics g, net.minecraft.client.gui.Font font, float originX, float originY) {
        long now = net.minecraft.Util.getNanos();
        // Capped at 0.1 s, so a 2 s hitch advances animations only 0.1 s.
        float dt = Math.min((now - lastFrame) / 1_000_000_000f, 0.1f);
        lastFrame = now;

        bumps.replaceAll((s, v) -> v - dt);
        // Expired pulses are dropped, so bump() falls back to 0.
        bumps.values().removeIf(v -> v <= 0f);

        // Items without a slot fly aside, stacked upward so several stay apart.
        int overflowIndex = 0;
        var it = flights.iterator();
        while (it.hasNext()) {
            var f = it.next();
            // Read before advancing, so land() runs exactly once, on the frame that crosses time.
            boolean wasInFlight = f.age < f.time;
            f.age += dt;
            float tx, ty;
            if (f.slot >= 0) {
                // Read every frame, so the target follows the layout if it moves.
                int[] c = FocusScreen.slotCenter(f.slot);
                tx = c[0]; ty = c[1];
            } else { tx = originX; ty = originY - overflowIndex * 22; overflowIndex++; }
            // Aside targets stack 22 px upward from the origin, one step per aside flight drawn
            // earlier this frame.
            if (f.age >= f.time && wasInFlight) land(f);

            // A slot delivery with a count lives on for the counter's fade; aside items for their hold.
            float end = f.time + Math.max(f.hold, f.slot >= 0 && f.count != null ? COUNT_TIME : 0f);
            // Example: a slot flight with time 0.5 and a count lives until 1.6 s; an aside flight
            // with hold 1.0 lives until 1.5 s.
            if (f.age >= end) { it.remove(); continue; }
            // Landed in a slot: only the counter remains, drifting up and fading.
            if (f.slot >= 0 && f.age >= f.time) {
                // With COUNT_TIME 1.1 and COUNT_FADE 0.4, alpha stays 1 until the last 0.4 s; at r
                // = 0.8 it is 0.2 × 1.1 / 0.4 = 0.55.
                float r = (f.age - f.time) / COUNT_TIME;                     // 0 at arrival -> 1 faded
                float a = Math.min(1f, (1 - r) * COUNT_TIME / COUNT_FADE);   // dwell first, then dissolve
                float rise = COUNT_RISE * (1 - (1 - r) * (1 - r));           // ease-out drift upward
                if (f.count != null) drawCount(g, font, f.count, tx - font.width(f.count) / 2f, ty - 17 - rise, a);
                continue;
            }
            // Clamped so an aside item holding after arrival rests at its target, where the arc
            // term sin(π) is 0.
            float p = Math.min(1f, f.age / f.time);
            float e = 1 - (1 - p) * (1 - p) * (1 - p); // ease-out cubic
            float x = net.minecraft.util.Mth.lerp(e, f.fromX, tx);
            // Screen y grows downward, so subtracting lifts the item, by the full 26 px at p =
            // 0.5.
            float y = net.minecraft.util.Mth.lerp(e, f.fromY, ty) - ARC * net.minecraft.util.Mth.sin(p * (float) Math.PI);
            // Shrinks from 1.4 at the source to slot size on arrival.
            float s = net.minecraft.util.Mth.lerp(e, START_SIZE, 1f);
            float alpha = 1f;
            // Example: time 0.5 and hold 1.0 start the fade at 1.2 s; alpha is 0.5 at 1.35 s and 0
            // at 1.5 s.
            if (f.slot < 0 && f.age > f.time + f.hold - FADE) alpha = Math.max(0f, (f.time + f.hold - f.age) / FADE);

            draw(g, f.stack, x, y, s, alpha);
            // Items without a slot show their count beside them once they arrive,
            // fading in and out with the item.
            if (f.slot < 0 && f.age >= f.time && f.count != null) {
                // Fades in over 0.12 s after arrival, never brighter than the item itself.
                float a = Math.min(Math.min(1f, (f.age - f.time) / 0.12f), alpha);
                drawCount(g, font, f.count, x + 11f, y - 4f, a);
            }
        }
    }

    private void land(Flight f) {
        // Restarts the pulse at full length, even if one is already running.
        if (f.slot >= 0) bumps.put(f.slot, BUMP_TIME);
        if (f.sound) {
            // Pitch is random in 1.5 to 1.8, and the volume is 0.25.
            float base = 1.5f + net.minecraft.client.Minecraft.getInstance().level.getRandom().nextFloat() * 0.3f;
            net.minecraft.client.Minecraft.getInstance().getSoundManager()
                    .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                        net.minecraft.sounds.SoundEvents.ITEM_PICKUP, base, 0.25f));
        }
    }

    private static void draw(GuiGraphics g, net.minecraft.world.item.ItemStack stack, float cx, float cy, float scale, float alpha) {
        // Skips items that are almost invisible.
        if (alpha <= 0.02f) return;
        var pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, Z);
        float v = scale * alpha; // shrink on fade-out
        pose.scale(v, v, 1f);
        // Offset by half the 16 px item so the item is centered on the point.
        g.renderItem(stack, -8, -8);
        pose.popPose();
    }

    /**
     * Count text with a drop shadow, at a whole-pixel position above the items;
     * nearly faded text (alpha below 5/255) is skipped.
     */
    private static void drawCount(GuiGraphics g, net.minecraft.client.gui.Font font, String count, float cx, float cy, float alpha) {
        if (count == null) return;
        // Alpha as a 0 to 255 byte; below 5 nothing is drawn.
        int step = Math.round(alpha * 255f);
        if (step < 5) return;
        var pose = g.pose();
        pose.pushPose();
        // Rounded to whole pixels to keep the text crisp.
        pose.translate(Math.round(cx), Math.round(cy), 360f);
        // The final true asks for the drop shadow.
        g.drawString(font, count, 0, 0, (step << 24) | COUNT_COLOR, true);
        pose.popPose();
    }
}
