/*
 * Keeps the client's picture of a vat's slots and animates them in the scene. update() copies the
 * newest stacks into shown, regroups the drawn ones into kinds with layOut(), and queues staggered
 * arrivals when the total count grew while the player watches. frame() then runs every frame, and
 * for each slot in turn it refreshes the food node, advances any arrival (pour, shake or flight),
 * eases the item node toward its home and enables it only while it rests, before leaving wakes.
 * The per-slot arrays are all indexed by slot and carry state from frame to frame. sceneReady()
 * must be called once a new scene's nodes exist, so that they are given their food visuals again.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.handson_delight.KitchenTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.DoubleSupplier;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The brewing vat's contents: piled on the floor while the vat is dry, floating on a ring over the brew while it is
 * wet, and flown, poured or shaken in when they arrive.
 */
final class VatContents {

    private static final float PILE_STEP = 0.3f; // the height each further item of a kind adds to its pile
    private static final float PILE_TURN = 38f; // the turn each further item of a kind adds, so a pile looks laid about
    /**
     * Indexed first by the number of kinds minus one, then by kind; each entry is an x, z pile
     * centre, and layOut() adds PILE_BACK to z. For example, with three kinds the third kind's
     * pile lies at x 0, z -2.6 + 1.6 = -1.0.
     */
    private static final float[][][] PILES = {
            {{0f, 0f}},                                                                                            // 1 kind
            {{2.6f, 0f}, {-2.6f, 0f}},                                                                              // 2 kinds
            {{2.8f, 1.6f}, {-2.8f, 1.6f}, {0f, -2.6f}},                                                            // 3 kinds
            {{2.6f, 2.4f}, {-2.6f, 2.4f}, {2.6f, -2.4f}, {-2.6f, -2.4f}},                                          // 4 kinds
            {{3.2f, 2.8f}, {-3.2f, 2.8f}, {3.2f, -2.6f}, {-3.2f, -2.6f}, {0f, 0.1f}},                              // 5 kinds
            {{3.4f, 2.8f}, {0f, 3.2f}, {-3.4f, 2.8f}, {3.4f, -2.6f}, {0f, -2.9f}, {-3.4f, -2.6f}},                 // 6 kinds
    };
    /** How far the piles and the floating ring are shifted along z from the vessel's centre. */
    static final float PILE_BACK = 1.6f;
    /** The radius of the ring the kinds float on while the vat is wet. */
    private static final float FLOAT_RADIUS = 3f;
    /** How far a floating item bobs up and down. */
    private static final float FLOAT_BOB = 0.15f;
    /** How fast an item eases toward where it belongs, per second. */
    private static final float SETTLE = 6f;
    /** The seconds between wakes left while the brew is moving. */
    private static final float WAKE_EVERY = 0.12f;
    /** Added to the rim height to give the distance an arrival is taken from the player at. */
    static final float ARRIVE_FROM = 10f;
    private static final float ARRIVE_ARC = 3f; // how high it lifts along the way
    private static final float ARRIVE_TIME = 0.4f; // the seconds a flight takes
    private static final float ARRIVE_STAGGER = 0.14f; // the delay between several arrivals at once
    /** Where a poured or shaken item is held over the vessel, and the size of the hand holding it. */
    static final float POUR_X = 6.6f, POUR_Z = 7.4f, HAND_SIZE = 3.4f;
    /** How far apart the held items of neighbouring slots are spread along z. */
    private static final float POUR_SPREAD = 1.6f;
    /** The middle of an item icon, used as the anchor of the food visuals. */
    private static final Vector3fc ICON_MIDDLE = new Vector3f(8f, 8f, 8f);

    private final int slots;
    private final float floor, rim;
    /**
     * Read each frame by home() and taken as a height in the same units as floor, since home()
     * subtracts floor from it.
     */
    private final DoubleSupplier surface;

    /** Copies of the stacks last received. */
    private final ItemStack[] shown;
    /** Where each slot lies on the dry floor, and its turn there. */
    private final Vector3f[] laidAt;
    /**
     * In degrees, because place() adds it to a swirl that has been converted to degrees.
     */
    private final float[] laidTurn;
    /** The index of each slot's item among the visible kinds, or -1 while it is not drawn as an item. */
    private final int[] kindOf;
    /** Where each slot lies in its kind's pile, bottom up. */
    private final int[] layerOf;
    /**
     * The number of distinct drawn items found by the last layOut(); it picks the PILES row and
     * divides the floating ring.
     */
    private int kinds;
    /** The bearing each kind is kept on, eased toward its share of the ring each frame. */
    private final float[] share;
    /** The scene position each item has this frame, carried from the one before so it eases instead of jumping. */
    private final Vector3f[] at;
    /** The item last put on each slot's food node. */
    private final Item[] drawnFood;
    /** The seconds left until a slot's arrival starts, or NaN when none is waiting. */
    private final float[] arriveIn;
    /** The seconds a slot's item has been flying in, or NaN when it is not flying. */
    private final float[] flying;
    /** Where each arrival starts, taken from the player. */
    private final Vector3f[] arriveFrom;
    /** The pour or shake each slot is going through, if any. */
    private final KitchenMotions.Motion[] going;
    /**
     * Counts down by dt and fires a wake when it reaches zero while the brew moves, so the first
     * moving frame after a rest leaves one at once.
     */
    private float wakeClock;

    VatContents(int slots, float floor, float rim, DoubleSupplier surface) {
        this.slots = slots;
        this.floor = floor;
        this.rim = rim;
        this.surface = surface;
        shown = new ItemStack[slots];
        laidAt = new Vector3f[slots];
        laidTurn = new float[slots];
        kindOf = new int[slots];
        layerOf = new int[slots];
        share = new float[slots];
        at = new Vector3f[slots];
        drawnFood = new Item[slots];
        arriveIn = new float[slots];
        flying = new float[slots];
        arriveFrom = new Vector3f[slots];
        going = new KitchenMotions.Motion[slots];
        // NaN is the "none pending" marker that every later check tests with Float.isNaN; a zero
        // here would read as an arrival or flight due at once.
        java.util.Arrays.fill(shown, ItemStack.EMPTY);
        java.util.Arrays.fill(arriveIn, Float.NaN);
        java.util.Arrays.fill(flying, Float.NaN);
        // Every vector is allocated up front, so later set() and lerp() calls never meet null.
        for (int i = 0; i < slots; i++) {
            laidAt[i] = new Vector3f();
            at[i] = new Vector3f();
            arriveFrom[i] = new Vector3f();
        }
    }

    /** The name of the scene node a slot's item is drawn on. */
    static String itemNode(int slot) {
        return "item_" + slot;
    }

    /** Forgets the drawn food, so the new scene's nodes are given it again. */
    void sceneReady() {
        // food() skips any slot whose item equals drawnFood, so without this reset the new scene's
        // food nodes would never get their visuals.
        java.util.Arrays.fill(drawnFood, null);
    }

    /** The stack a slot is drawn as. */
    ItemStack shown(int slot) {
        return shown[slot];
    }

    /** All the stacks drawn. */
    ItemStack[] shown() {
        // Hands out the backing array itself, so writing into it changes what is drawn.
        return shown;
    }

    /** Whether a stack is poured in by hand rather than laid in. */
    static boolean isPoured(ItemStack stack) {
        return KitchenTags.is(stack, KitchenTags.POURED);
    }

    /** Whether a stack is shaken in and dissolves rather than being laid in. */
    static boolean dissolves(ItemStack stack) {
        return KitchenTags.is(stack, KitchenTags.DISSOLVES);
    }

    /** Whether a stack is drawn as an item in the vat. */
    static boolean isSeen(ItemStack stack) {
        return !stack.isEmpty() && !isPoured(stack) && !dissolves(stack);
    }

    /** Takes the vessel's current contents, and starts arrivals for what was newly added while the player watches. */
    void update(StationView view, ItemStack[] items) {
        // Compares total counts, so a swap that does not raise the total starts no arrival; shown
        // holding 2 wheat and items holding 1 wheat plus 1 hops gives 2 against 2, and the hops
        // just appear.
        boolean more = java.util.Arrays.stream(items).mapToInt(ItemStack::getCount).sum()
                > java.util.Arrays.stream(shown).mapToInt(ItemStack::getCount).sum();
        List<Integer> arrivals = new ArrayList<>();
        for (int i = 0; i < slots && i < items.length; i++) {
            // A slot arrives only when it newly holds an item or holds a different one; topping up
            // the same item in a slot never flies anything in.
            if (!items[i].isEmpty() && (shown[i].isEmpty() || !ItemStack.isSameItem(items[i], shown[i])) && view.isFocused() && more)
                arrivals.add(i);
            // An emptied slot drops its pending arrival, its flight and any running pour or shake,
            // so nothing keeps moving for it.
            if (items[i].isEmpty()) {
                arriveIn[i] = Float.NaN;
                flying[i] = Float.NaN;
                if (going[i] != null) {
                    going[i].stop();
                    going[i] = null;
                }
            }
            // Stores a copy, so later changes to the passed stacks neither change what is drawn
            // nor the next comparison.
            shown[i] = items[i].copy();
        }
        // Lays out before the arrivals are queued, so kindOf and layerOf are current when the
        // flights aim at their homes.
        layOut();
        // Each arrival starts from a point taken from the player, in turn.
        for (int k = 0; k < arrivals.size(); k++) {
            int i = arrivals.get(k);
            Optional<Vector3f> from = FromPlayer.point(view, rim + ARRIVE_FROM, k, arrivals.size());
            if (from.isEmpty()) continue; // nowhere to take it from — it stays where it is laid
            // The k-th arrival waits k times the stagger; the third one (k = 2) starts after 0.28
            // seconds.
            arriveIn[i] = k * ARRIVE_STAGGER;
            arriveFrom[i].set(from.get());
            // Hidden until its arrival starts.
            view.node(itemNode(i)).ifPresent(n -> n.setVisible(false));
        }
    }

    /** Sorts the visible items into kinds and lays each kind out as its own pile; the rest are put aside. */
    private void layOut() {
        // Distinct drawn items in slot order; an item's index here is its kind.
        List<Item> seen = new ArrayList<>();
        for (ItemStack shown : shown)
            if (isSeen(shown) && !seen.contains(shown.getItem())) seen.add(shown.getItem());
        kinds = seen.size();
        // Kept at least one long so the array can always be created, even when no item is drawn.
        int[] layers = new int[Math.max(1, kinds)];
        int hidden = 0;
        for (int i = 0; i < slots; i++) {
            if (!isSeen(shown[i])) {
                // Items not drawn are set in a row at z -2.5: the first at x -2, the next at 0,
                // then 2 and on.
                laidAt[i].set(-2f + 2f * hidden++, 0f, -2.5f);
                laidTurn[i] = 0f;
                kindOf[i] = -1;
            } else {
                int kind = seen.indexOf(shown[i].getItem());
                // The row is capped at six kinds and the column at the sixth pile, so beyond six
                // kinds the extra kinds all share the last pile position.
                float[] pile = PILES[Math.min(this.kinds, PILES.length) - 1][Math.min(kind, PILES.length - 1)];
                // A kind's items stack on one another.
                int layer = layers[kind]++;
                kindOf[i] = kind;
                layerOf[i] = layer;
                // For example, with two kinds the second item of kind 1 lands at (-2.6, 0.3, 1.6).
                laidAt[i].set(pile[0], layer * PILE_STEP, pile[1] + PILE_BACK);
                // That same item is turned 1 × 38 + 1 × 25 = 63 degrees.
                laidTurn[i] = layer * PILE_TURN + kind * 25f;
            }
        }
    }

    /** Moves the items: draws changed food, runs the arrivals, moves each item toward where it belongs and leaves wakes. */
    void frame(StationView view, float dt, float elapsed, float swirl, float level, int liquid, boolean inside, boolean wet, boolean moving, boolean reachable) {
        // arrive() runs before place() so that a flight starting this frame is placed from its
        // starting point at once.
        for (int i = 0; i < slots; i++) {
            food(view, i);
            arrive(view, i, dt, level, liquid);
            place(view, i, dt, elapsed, swirl, level, inside, wet);
            // An item waiting to arrive or in flight is never enabled, even when reachable.
            boolean rests = reachable && Float.isNaN(arriveIn[i]) && Float.isNaN(flying[i]);
            view.node(itemNode(i)).ifPresent(node -> node.setEnabled(rests)); // only a resting item can be interacted with
            // A motion whose frame() returns false has finished and is dropped, which lets place()
            // show the slot's item again.
            if (going[i] != null && !going[i].frame(view, dt)) going[i] = null;
        }
        wakes(view, dt, moving);
    }

    /**
     * Touches the food node only when the drawn item changed; a slot with nothing drawn gets null,
     * which hides the node.
     */
    private void food(StationView view, int slot) {
        Item food = VatContents.isSeen(shown[slot]) ? shown[slot].getItem() : null;
        if (food == drawnFood[slot]) return;
        drawnFood[slot] = food;
        view.node("food_" + slot).ifPresent(n -> {
            n.setVisible(food != null);
            if (food != null) n.setVisual(Visual.ofItem(food).withAnchor(ICON_MIDDLE));
        });
    }

    /**
     * Works in two phases: the countdown in arriveIn, then the flight in flying, which lasts
     * ARRIVE_TIME.
     */
    private void arrive(StationView view, int slot, float dt, float level, int liquid) {
        if (!Float.isNaN(arriveIn[slot])) {
            arriveIn[slot] -= dt;
            if (arriveIn[slot] > 0) return;
            arriveIn[slot] = Float.NaN;
            // Poured items are poured from a hand, dissolving ones are shaken in, the rest fly in on their own.
            ItemStack claimed = shown[slot];
            var hand = view.node("hand_" + slot);
            var brew = view.node("brew");
            // Held over the vessel, the slots spread side by side.
            Vector3f onto = new Vector3f(POUR_X, 0, POUR_Z + POUR_SPREAD * (slot % 3 - 1));
            // A pour or shake needs a hand node; without one, poured and dissolving items take the
            // flying branch below.
            if (hand.isPresent() && isPoured(claimed)) {
                if (brew.isPresent()) brew.get().holdLevel(KitchenMotions.Pour.pouredBy(claimed) - 0.5f, 0.6f);
                going[slot] = new KitchenMotions.Pour(hand.get(), "pour_" + slot, claimed, arriveFrom[slot], onto,
                        surface, "brew", HAND_SIZE, -1f, 0f).lipAtLeast(rim + 1f);
            } else if (hand.isPresent() && dissolves(claimed)) {
                going[slot] = new KitchenMotions.Shake(hand.get(), claimed, arriveFrom[slot], onto,
                        surface, brew.orElse(null), HAND_SIZE * 0.8f, -1f, 0f);
            } else {
                // arriveFrom is turned into node space by subtracting (8, floor, 8); the landing
                // and the wakes add the same offset back.
                flying[slot] = 0f;
                Vector3f from = new Vector3f(arriveFrom[slot]).sub(8f, floor, 8f);
                at[slot].set(from);
                view.node(itemNode(slot)).ifPresent(n -> {
                    n.moveTo(from.x, from.y, from.z, 0f);
                    n.setVisible(true);
                });
            }
            return;
        }
        // Nothing more happens for a slot that is not flying.
        if (Float.isNaN(flying[slot])) return;
        float was = flying[slot];
        flying[slot] += dt;
        // The landing is caught only on the frame that crosses ARRIVE_TIME, and flying becomes NaN
        // so it never fires twice.
        if (was < ARRIVE_TIME && flying[slot] >= ARRIVE_TIME) {
            flying[slot] = Float.NaN;
            // Landing splashes into liquid, or knocks on the dry floor.
            boolean drop = level > 0.02f;
            Vector3f landed = new Vector3f(at[slot]).add(8f, floor, 8f);
            if (drop) {
                view.node("brew").ifPresent(n -> n.ripple(landed.x, landed.z, 0.45f));
                // The liquid colour gets full alpha by OR-ing in the top byte.
                view.spawnParticles(DiegesisParticles.SPLASH, landed, new Vector3f(0f, 5f, 0f), 0.6f, 4, 0xFF000000 | liquid);
                view.playSound(SoundEvents.GENERIC_SPLASH, itemNode(slot), 0.15f, 1.6f);
            } else {
                view.playSound(SoundEvents.STONE_HIT, itemNode(slot), 0.25f, 1.5f);
            }
        }
    }

    /** Where an item belongs: on its kind's ring over the surface, bobbing, while wet; otherwise where it is laid, lifted to the surface when wet. */
    private Vector3f home(int slot, boolean liquid, float elapsed, float swirl) {
        float top = (float) surface.getAsDouble(); // this frame's surface height
        if (liquid && kindOf[slot] >= 0) {
            // The kind's angle eases toward its share of the ring, so the kinds glide apart when one is added.
            share[kindOf[slot]] = Mth.lerp(0.08f, share[kindOf[slot]], kindOf[slot] * Mth.TWO_PI / Math.max(1, kinds));
            float a = swirl + share[kindOf[slot]];
            // A lone kind floats nearer the middle, at radius 2.1.
            float radius = kinds == 1 ? FLOAT_RADIUS * 0.7f : FLOAT_RADIUS;
            // The 1.7 phase step per slot keeps items from bobbing in step; each bob lasts about 3
            // seconds (2π / 2.1).
            float bob = FLOAT_BOB * Mth.sin(elapsed * 2.1f + slot * 1.7f);
            // Sits 0.1 above the surface and is raised by its layer, so a kind's items still stack
            // while afloat.
            return new Vector3f(Mth.cos(a) * radius, top - floor + 0.1f + PILE_STEP * layerOf[slot] + bob, Mth.sin(a) * radius + PILE_BACK);
        }
        Vector3f where = new Vector3f(laidAt[slot]);
        // Items that are not drawn as a kind stay at their laid x and z but are lifted onto a wet
        // surface.
        if (liquid) where.y = top - floor + 0.1f;
        return where;
    }

    private void place(StationView view, int slot, float dt, float elapsed, float swirl, float level, boolean inside, boolean wet) {
        Optional<NodeView> node = view.node(itemNode(slot));
        // While an arrival is pending the node is left alone, so it stays hidden where update()
        // hid it.
        if (node.isEmpty() || !Float.isNaN(arriveIn[slot])) return;
        Vector3f to = home(slot, wet && level > 0.02f, elapsed, swirl);
        // A flying item follows an arc from where it came from; the rest ease toward where they belong.
        if (!Float.isNaN(flying[slot])) {
            // a runs from 0 to 1 over the flight; the arc adds 3 × sin(πa), peaking 3 higher at a
            // = 0.5.
            float a = Math.min(1f, flying[slot] / ARRIVE_TIME);
            Vector3f from = new Vector3f(arriveFrom[slot]).sub(8f, floor, 8f);
            at[slot].set(from).lerp(to, KitchenMotions.smooth(a)).add(0f, ARRIVE_ARC * Mth.sin(Mth.PI * a), 0f);
        } else {
            // Closes a fixed share of the gap each frame, capped at all of it; at dt 0.05 the
            // share is 30%.
            at[slot].lerp(to, Math.min(1f, dt * SETTLE));
        }
        node.get().moveTo(at[slot].x, at[slot].y, at[slot].z, 0f);
        // Floating items turn with the swirl.
        float turn = wet && kindOf[slot] >= 0 ? swirl * (180f / Mth.PI) * 0.6f : 0f;
        node.get().rotateTo(0f, laidTurn[slot] + turn, 0f, 0f);
        // Something in hand isn't the pile's to show.
        boolean carried = going[slot] != null;
        // Reads as (inside and not carried) or flying, so an item in flight shows even when inside
        // is false.
        node.get().setVisible(inside && !carried || !Float.isNaN(flying[slot]));
    }

    /** While the brew moves, leaves a wake behind the first resting item of each kind, every {@link #WAKE_EVERY} seconds. */
    private void wakes(StationView view, float dt, boolean moving) {
        wakeClock -= dt;
        if (!moving || wakeClock > 0) return;
        wakeClock = WAKE_EVERY;
        view.node("brew").ifPresent(brew -> {
            // Indexed by kind; it is slots long because there are never more kinds than slots.
            boolean[] taken = new boolean[slots];
            for (int slot = 0; slot < slots; slot++) {
                // Items that are not drawn, are empty, are waiting to arrive or are in flight leave no wake.
                if (kindOf[slot] < 0 || shown[slot].isEmpty() || taken[kindOf[slot]] || !Float.isNaN(flying[slot]) || !Float.isNaN(arriveIn[slot])) continue;
                taken[kindOf[slot]] = true;
                // Adds 8 back to x and z to take the node-space position into the brew's
                // coordinates.
                brew.leaveWake(at[slot].x + 8f, at[slot].z + 8f, PILE_BACK, 0.6f);
            }
        });
    }
}
