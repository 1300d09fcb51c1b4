/*
 * Runs a queue of cup trips at the kettle spout, one cup at a time. pour() queues the player's own
 * cups, served() marks them answered or adds cups for fills nobody asked for, and frame() drives
 * the current cup through the come, tip, pour, settle and go beats of its Pace. Each frame also
 * sets the tip and hold values that tip() and hold() report. The carried item is hidden while the
 * player's own hand cups are out, and shown again in finish() or hide(). ready() binds the
 * authored mug visual before frames run.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.handson_delight.HandsOnDelight;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Animates the cups filled at the kettle: each cup comes in from the player's hand (or from in front
 * of them), is held under the spout while the drink pours, and goes back the same way. Cups the
 * player asked for wait for the server's answer and go back dry if none comes in time; fills the
 * server sends unasked come from a default spot.
 */
final class KettleCups {

    /**
     * One node shows every cup in turn. Sounds and the pour stream are attached to it by this
     * name.
     */
    private static final String NODE = "cup";
    /** Stream id for the spout's pour. */
    private static final String STREAM = "kettle_spout";
    /** Height of the mug model, in pixels. */
    private static final float MUG_HEIGHT = 6f;
    /** Liquid level of a filled cup. */
    private static final float FULL = 0.85f;
    /** The walk's beats: come in, tip, pour, settle, go back. */
    private record Pace(float come, float tip, float run, float settle, float go) {
        /**
         * A full single trip lasts 0.26 + 0.16 + 0.8 + 0.16 + 0.3 = 1.68 seconds. A quick trip
         * lasts 1.01.
         */
        static final Pace ONE = new Pace(0.26f, 0.16f, 0.8f, 0.16f, 0.3f);
        /** Faster beats for several cups in a row. */
        static final Pace QUICK = new Pace(0.16f, 0.1f, 0.45f, 0.1f, 0.2f);
    }

    /**
     * Builds a variable-range sound event under the mod's own id.
     */
    private static SoundEvent var(String path) {
        return SoundEvent.createVariableRangeEvent(HandsOnDelight.id(path));
    }
    private static final SoundEvent POUR = var("keg.pour");
    private static final SoundEvent POUR_QUICK = var("keg.pour_quick");

    /** Height of a cup; it is held this far below its rim point. */
    static final float HEIGHT = 3.6f;
    /** How far below the spout's lip the cup's rim sits. */
    private static final float UNDER = 1.6f;
    /** Largest lean, in degrees, while the cup comes in. */
    private static final float LEAN = 10f;
    /** Cup scale at the far end of its walk. */
    private static final float FAR_SCALE = 0.55f;
    /** How high a filled mug rises on its walk home. */
    private static final float ARC = 3f;
    /** Seconds an own cup waits for the server's answer before going back dry. */
    private static final float ANSWER = 0.8f;
    /** Seconds the hold takes to fade once no cup is left. */
    private static final float SET_DOWN = 0.22f;

    /** One cup's trip to the spout and back. */
    private static final class Cup {
        /**
         * vessel and drink are single copies for display. held keeps the original stack size,
         * which served() compares with the drink count and next() uses to rebuild the stack.
         */
        final ItemStack vessel;
        final ItemStack drink;
        final ResourceLocation liquid;
        final int color;
        final boolean own;
        final boolean fromHand;
        final int held;
        /** True when the filled vessel goes back into the player's hand. */
        boolean toHand;
        /**
         * This is not final because served() may switch a cup that has just started coming in to
         * the quick pace.
         */
        Pace pace;
        /**
         * Drives the phase choice in frame(). It is held at the end of the come beat while an own
         * cup waits for its answer.
         */
        float age;
        /** Time since the cup started, for the answer timeout. */
        float waited;
        /**
         * Set in start() from the cursor, the player or a fallback spot. destination() falls back
         * to it.
         */
        Vector3f from;
        /** True once the server has answered the pour. */
        boolean answered;
        /** True when no answer came in time and the cup goes back empty. */
        boolean dry;
        /**
         * One-shot flags, so the pour sounds play once and the steam or item swap happens once per
         * cup.
         */
        boolean poured;
        boolean filled;

        Cup(ItemStack vessel, ItemStack drink, ResourceLocation liquid, int color,
            boolean own, boolean fromHand, boolean toHand, Pace pace) {
            // held is read from the caller's stack before anything else, so the full count is kept
            // even though vessel is reduced to one.
            this.vessel = vessel.copyWithCount(1);
            this.held = vessel.getCount();
            this.drink = drink.copyWithCount(1);
            this.liquid = liquid;
            this.color = color;
            this.own = own;
            this.fromHand = fromHand;
            this.toHand = toHand;
            this.pace = pace;
        }

        /** Another cup of the same pour, already answered, at the quick pace. */
        Cup next() {
            // Copies the stack at the original count, so the follower has the same held. It starts
            // answered, so unanswered() skips it, and it never returns to the hand unless served()
            // says so.
            Cup cup = new Cup(vessel.copyWithCount(held), drink, liquid, color, own, fromHand, false, Pace.QUICK);
            cup.answered = true;
            return cup;
        }

        /**
         * A glass bottle is drawn with the authored mug visual and a liquid fill. Any other vessel
         * is drawn as its item.
         */
        boolean isMug() {
            return vessel.is(Items.GLASS_BOTTLE);
        }
    }

    /**
     * Cups wait here in order. current is the cup frame() is animating, and it is never also in
     * waiting.
     */
    private final Deque<Cup> waiting = new ArrayDeque<>();
    private Cup current;
    /**
     * Captured once in ready() and restored on the node whenever a mug cup starts, because item
     * cups replace the node's visual.
     */
    private Visual mug;
    /**
     * The last item put on the node. Null forces the next showItem to rebuild.
     */
    private Item shownItem;
    /**
     * Records whether this class hid the carried item, so it is shown again exactly once.
     */
    private boolean handHidden;
    /** How far the kettle is tipped this frame, 0..1. */
    private float tip;
    /** How firmly the kettle is held this frame, 0..1. */
    private float hold;

    /** Binds the node to its authored mug and hides it until a cup arrives. */
    void ready(StationView view) {
        view.node(NODE).ifPresent(node -> {
            // If the node has no visual, mug stays null and mug cups keep whatever visual the node
            // has.
            mug = node.visual().orElse(null);
            node.setVisible(false);
        });
        shownItem = null;
    }

    /** True while a cup is pouring or queued. */
    boolean busy() {
        return current != null || !waiting.isEmpty();
    }

    /** This frame's normalized tip. */
    float tip() {
        return tip;
    }

    /** This frame's normalized hold. */
    float hold() {
        return hold;
    }

    /** Queues the player's own cup; {@code all} with several vessels pours at the quick pace. */
    void pour(StationView view, ItemStack vessel, ItemStack drink, ResourceLocation liquid, int color, boolean fromHand, boolean all) {
        // The quick pace is used only when the player asked for all and the vessel stack holds
        // more than one.
        Pace pace = all && vessel.getCount() > 1 ? Pace.QUICK : Pace.ONE;
        // The filled cup goes back to the hand only for a single vessel taken from the hand. With
        // a larger stack, the hand still holds the rest.
        waiting.add(new Cup(vessel, drink, liquid, color, true, fromHand,
                fromHand && vessel.getCount() == 1, pace));
        // hide the carried item while it is on its way to the spout
        if (fromHand && view.isFocused() && !handHidden) {
            view.setCarriedHidden(true);
            handHidden = true;
        }
    }

    /** The server served {@code count} drinks: answers the player's pending cup, or queues unasked cups. */
    void served(ItemStack vessel, ItemStack drink, ResourceLocation liquid, int color, int count) {
        // A count of zero or less still serves one drink.
        int drinks = Math.max(1, count);
        Cup own = unanswered();
        if (own != null) {
            own.answered = true;
            // Switching to the quick pace happens only while the cup is still coming in, so a cup
            // already under the spout never changes beats midway.
            if (drinks > 1 && own.pace == Pace.ONE && own.age <= own.pace.come()) own.pace = Pace.QUICK;
            // further cups of the same pour follow right after it
            List<Cup> order = new ArrayList<>(waiting);
            // current is not in waiting, so followers of a current cup go to the front. Otherwise
            // they go right after the cup. With waiting [A, own, B] and 3 drinks, the result is
            // [A, own, n1, n2, B].
            int at = own == current ? 0 : order.indexOf(own) + 1;
            Cup last = own;
            for (int i = 1; i < drinks; i++) {
                last = own.next();
                order.add(at++, last);
            }
            // With held 3 and 3 drinks, the second follower returns to the hand instead of the
            // first cup. Clearing own first and then setting last covers a single drink, where
            // last is own itself.
            if (own.fromHand && own.held <= drinks) { // the hand ran out: bring the last one back to it
                own.toHand = false;
                last.toHand = true;
            }
            // ArrayDeque has no insert at an index, so the queue is rebuilt from the list.
            waiting.clear();
            waiting.addAll(order);
            return;
        }
        // nobody asked: these cups come from a default spot
        for (int i = 0; i < drinks; i++) {
            // Unasked cups are not own and not from the hand, so start() places them at the
            // fallback spot and they walk back there.
            Cup cup = new Cup(vessel, drink, liquid, color, false, false, false,
                    drinks > 1 ? Pace.QUICK : Pace.ONE);
            cup.answered = true;
            waiting.add(cup);
        }
    }

    private Cup unanswered() {
        // A current cup that has already gone dry can no longer be answered. Queued cups need no
        // dry check because frame() sets dry only on the current cup.
        if (current != null && current.own && !current.answered && !current.dry) return current;
        for (Cup cup : waiting) {
            if (cup.own && !cup.answered) return cup;
        }
        return null;
    }

    /** Drops every cup and hides the node. */
    void clear(StationView view) {
        waiting.clear();
        current = null;
        tip = 0f;
        hold = 0f;
        hide(view);
    }

    /**
     * Advances the current cup by {@code dt}. {@code lip} is the spout's lip, {@code running} where the
     * stream leaves it, {@code outward} the spout's horizontal direction, and {@code drink} the kettle's
     * liquid node, if any.
     */
    void frame(StationView view, float dt, Vector3fc lip, Vector3fc running, Vector3fc outward, NodeView drink) {
        NodeView node = view.node(NODE).orElse(null);
        if (node == null) {
            // Without the node there is nothing to animate, so the queue is dropped.
            waiting.clear();
            current = null;
            tip = 0f;
            hold = 0f;
            hide(view);
            return;
        }
        if (current == null) {
            // A new cup starts only after the previous one finishes, so trips never overlap.
            current = waiting.poll();
            if (current == null) {
                tip = 0f;
                // With no cup left, the hold fades from 1 to 0 over SET_DOWN seconds, while tip
                // drops at once.
                hold = Math.max(0f, hold - dt / SET_DOWN);
                hide(view);
                return;
            }
            start(view, node, current, lip, drink);
        }
        Cup cup = current;
        cup.age += dt;
        // age is clamped while waiting and waited is not, so the timeout counts from the cup's
        // start.
        cup.waited += dt;

        Pace pace = cup.pace;
        // An own cup with no answer after 0.8 seconds goes dry.
        if (cup.own && !cup.answered && !cup.dry && cup.waited > ANSWER) cup.dry = true;
        float come = pace.come();
        if (!cup.answered && !cup.dry && cup.age > come) cup.age = come;   // hang empty, waiting
        // A dry cup has zero-length tip, pour and settle beats, so it goes straight from coming in
        // to walking away.
        float tipTime = cup.dry ? 0f : pace.tip();
        float streamTime = cup.dry ? 0f : pace.run();
        float settleTime = cup.dry ? 0f : pace.settle();

        float t = cup.age;
        // The cup's rim sits 0.6 out along the spout's direction and UNDER below the lip. held is
        // the cup's base, a full HEIGHT lower.
        Vector3f mouth = new Vector3f(lip).add(outward.x() * 0.6f, -UNDER, outward.z() * 0.6f);
        Vector3f held = new Vector3f(mouth).sub(0, HEIGHT, 0);

        float pitch = 0f;
        float scale = 1f;
        float fill = 0f;
        tip = 0f;
        Vector3f at;
        if (t < come) {                            // walk in from the cursor's place
            // hold only rises here, so a cup following one that was still held does not make it
            // dip.
            float k = KitchenMotions.out(t / come);
            hold = Math.max(hold, k);
            at = new Vector3f(cup.from).lerp(held, k);
            // The arc is 0 at both ends and peaks at 1.5 halfway, half the height of the walk
            // home.
            at.y += ARC * 0.5f * Mth.sin(k * Mth.PI);
            scale = Mth.lerp(k, FAR_SCALE, 1f);
            pitch = LEAN * k;
        } else if (t < come + tipTime) {           // tip to flow
            hold = 1f;
            tip = KitchenMotions.smooth((t - come) / tipTime);
            at = held;
            pitch = LEAN;
        } else if (t < come + tipTime + streamTime) { // pour
            float k = (t - come - tipTime) / streamTime;
            hold = 1f;
            tip = 1f;
            at = held;
            // The lean eases back over k × 1.3, so smooth reaches its input of 1 at k ≈ 0.77,
            // before the pour ends.
            pitch = LEAN * (1f - KitchenMotions.smooth(k * 1.3f));
            if (!cup.poured) {
                cup.poured = true;
                view.playSound(SoundEvents.BOTTLE_FILL, NODE, 0.55f, 1.05f + view.level().random.nextFloat() * 0.1f);
                view.playSound(pace == Pace.QUICK ? POUR_QUICK : POUR, NODE, 0.35f, 1.35f + view.level().random.nextFloat() * 0.1f);
            }
            stream(view, running, held, cup.color, k);
            // The level rises fast and then slows. At k = 0.5, 0.5^1.6 ≈ 0.33, so the fill is 0.85
            // × 0.67 ≈ 0.57.
            fill = FULL * (1f - (float) Math.pow(1f - k, 1.6f));
            // Near the end of the pour, a mug gets steam at its rim, while an item cup switches to
            // the drink item. If the drink stack is empty, it keeps the vessel.
            if (!cup.filled && k > 0.82f) {
                cup.filled = true;
                if (cup.isMug()) view.spawnParticles(DiegesisParticles.STEAM,
                        new Vector3f(held).add(0, HEIGHT, 0), new Vector3f(0, 3f, 0), 0.4f, 2, 0x90ffffff);
                else showItem(node, cup.drink.isEmpty() ? cup.vessel : cup.drink);
            }
        } else if (t < come + tipTime + streamTime + settleTime) { // settle upright
            float k = (t - come - tipTime - streamTime) / settleTime;
            hold = 1f;
            tip = 1f - KitchenMotions.smooth(k);
            fill = cup.dry ? 0f : FULL;
            at = held;
            // True only on the frame that crosses the middle of the settle beat, so exactly one
            // drip falls per cup.
            if (!cup.dry && k < 0.5f && k + dt / settleTime >= 0.5f) // the last drips of the pour
                view.spawnParticles(DiegesisParticles.DROPLET, new Vector3f(running),
                        new Vector3f(0, -10f, 0), 0f, 1, 0xff000000 | cup.color);
        } else if (t < come + tipTime + streamTime + settleTime + pace.go()) { // walk away
            float k = KitchenMotions.smooth((t - come - tipTime - streamTime - settleTime) / pace.go());
            // keep holding while more cups wait
            hold = waiting.isEmpty() ? 1f - k : 1f;
            fill = cup.dry ? 0f : FULL;
            // Re-read every frame so the cup follows the cursor or the player as they move.
            Vector3f to = destination(view, cup, held);
            at = new Vector3f(held).lerp(to, k);
            at.y += ARC * Mth.sin(k * Mth.PI);
            scale = Mth.lerp(k, 1f, FAR_SCALE);
            pitch = -5f * Mth.sin(k * Mth.PI);
        } else {
            finish(view, node);
            return;
        }

        node.moveTo(at.x - 8f, at.y, at.z - 8f, 0f);
        node.setOnTop(t < come || t >= come + tipTime + streamTime + settleTime); // on top while walking
        if (cup.isMug()) {
            // 57.295776 converts radians to degrees. The mug's yaw follows the spout's horizontal
            // direction.
            node.rotateTo(0, (float) Mth.atan2(-outward.z(), outward.x()) * 57.295776f, pitch, 0);
            // At full scale the mug model is shrunk by 3.6 / 6 = 0.6, while an item cup below is
            // shrunk by 3.6 / 16 = 0.225.
            node.scaleTo(scale * HEIGHT / MUG_HEIGHT, 0f);
            node.showLiquid(cup.liquid, fill);
            node.setLiquidColor(cup.color);
        } else {
            node.rotateTo(pitch, 180f, 0, 0);
            node.scaleTo(scale * HEIGHT / 16f, 0f);
        }
    }

    private void start(StationView view, NodeView node, Cup cup, Vector3fc lip, NodeView drink) {
        // Cups are picked up on a plane 3 above the lip.
        float plane = lip.y() + 3f;                // pick-up altitude
        if (cup.own && view.isFocused())
            cup.from = (cup.fromHand ? view.cursorOn(plane) : FromPlayer.point(view, plane, 0, 1)).orElse(null);
        if (cup.from == null) cup.from = new Vector3f(lip).add(0, 3f, -7f); // loose fill: raised and at a distance
        // Hides the hand here too, for a cup that starts after pour() ran without focus.
        if (cup.own && cup.fromHand && view.isFocused() && !handHidden) {
            view.setCarriedHidden(true);
            handHidden = true;
        }
        if (cup.isMug()) {
            if (mug != null) node.setVisual(mug);
            shownItem = null;
            // Clearing first makes a cup of the same liquid start again from empty.
            node.showLiquid(null, 0f);      // reset the liquid before showing this cup's
            node.showLiquid(cup.liquid, 0f);
        } else {
            node.showLiquid(null, 0f);
            showItem(node, cup.vessel);
        }
        node.setOnTop(true);
        node.setVisible(true);
        // tell the drink how long this cup and every queued one will draw from it
        if (drink != null && !cup.dry) {
            float over = cup.pace.run();
            for (Cup next : waiting) over += next.pace.come() + next.pace.tip() + next.pace.run()
                    + next.pace.settle() + next.pace.go();
            drink.holdLevel(cup.pace.come() + cup.pace.tip(), over);
        }
    }

    /** Shows {@code stack}'s item on the node, rebuilding the visual only when the item changes. */
    private void showItem(NodeView node, ItemStack stack) {
        // Compares items, not stacks, so the drink's visual replaces the vessel's but showing the
        // same item again is free.
        if (shownItem != stack.getItem()) {
            shownItem = stack.getItem();
            node.setVisual(Visual.ofItem(shownItem).withAnchor(new Vector3f(8f, 0f, 8f)));
        }
    }

    /** The stream from the spout into the cup, ramping up at the start and thinning out at the end. */
    private static void stream(StationView view, Vector3fc spout, Vector3f held, int color, float k) {
        // The flow ramps up over the first 8% of the pour and falls after 80%, never below 0.15.
        // At k = 0.04 it is 0.5, at k = 0.9 it is 0.5, and at k = 0.99 it is 0.15.
        float flow = Math.min(1f, k / 0.08f) * (k > 0.8f ? Math.max(0.15f, (1f - k) / 0.2f) : 1f);
        // The stream ends at the rising liquid surface, 0.3 of the cup's height above its base at
        // the start and 0.8 at the end.
        Vector3f to = new Vector3f(held).add(0, HEIGHT * (0.3f + 0.5f * k), 0);
        view.pourStream(STREAM, new Vector3f(spout), to, 0xff000000 | color, 0.7f * flow, NODE);
    }

    /** Where the filled cup walks back to: the hand or the spot in front of the player, else where it came from. */
    private static Vector3f destination(StationView view, Cup cup, Vector3f held) {
        // The target sits at the top of the walk's arc above the cup's rim.
        float height = held.y + HEIGHT + ARC;
        if (cup.own && view.isFocused()) {
            Vector3f to = (cup.toHand ? view.cursorOn(height) : FromPlayer.point(view, height, 0, 1)).orElse(null);
            if (to != null) return to;
        }
        // A copy keeps lerp and arc maths in frame() from moving the cup's own starting point.
        return new Vector3f(cup.from);
    }

    private void finish(StationView view, NodeView node) {
        current = null;
        node.setVisible(false);
        // Keeps the item hidden while another own cup from the hand is still queued.
        if (handHidden && waiting.stream().noneMatch(next -> next.own && next.fromHand)) {
            view.setCarriedHidden(false);
            handHidden = false;
        }
    }

    private void hide(StationView view) {
        // Safe to call when the node is absent. The carried item is still restored.
        view.node(NODE).ifPresent(node -> node.setVisible(false));
        if (handHidden) {
            view.setCarriedHidden(false);
            handHidden = false;
        }
    }
}
