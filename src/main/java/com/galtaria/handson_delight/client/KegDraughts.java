/*
 * Runs a queue of mug animations at the keg tap: draw and tapped add Mug entries, and frame,
 * called each tick with the elapsed time, takes one mug at a time into current and moves it
 * through arriving, pouring, dripping and leaving phases timed by its Pace. tapped matches each
 * keg answer to the first own mug still unanswered and slots any follow-up mugs right behind it;
 * an own mug with no answer after ANSWER seconds goes dry and passes through without liquid. All
 * mugs share one node, so start dresses it for each mug, and finish or hide put it away and show
 * the carried item again. ready must run first so tankard holds the node's own visual.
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

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Draught service at the keg tap: mugs are queued, carried under the spout,
 * filled by the tap's stream and carried away again, one drink at a time.
 * A tankard shows its liquid and foam head; other vessels show as items.
 */
final class KegDraughts {
    private static final String NODE = "mug";
    private static final String STREAM = "keg_tap";
    /** How a pour is timed: arriving, pouring, dripping, leaving. */
    private record Pace(float come, float run, float drip, float go) {
        /** A single drink. */
        static final Pace ONE = new Pace(0.22f, 0.95f, 0.30f, 0.32f);
        /** Several drinks in a row. */
        static final Pace QUICK = new Pace(0.16f, 0.55f, 0.12f, 0.24f);
    }

    private static final ResourceLocation TANKARD = ResourceLocation.tryBuild("brewinandchewin", "tankard");
    private static final SoundEvent POUR = SoundEvent.createVariableRangeEvent(HandsOnDelight.id("keg.pour"));
    private static final SoundEvent POUR_QUICK = SoundEvent.createVariableRangeEvent(HandsOnDelight.id("keg.pour_quick"));
    /**
     * Scale of the tankard model; item visuals are sized against it in place, and the stream aims
     * at liquid heights scaled by it.
     */
    private static final float SCALE = 0.75f;
    /** Mug height from bottom to rim. */
    private static final float HEIGHT = 5.25f;
    /** The liquid at a full pour, just below the rim. */
    private static final float FULL = 0.86f;
    private static final float ITEM_SIZE = 4.5f;
    /** How far out from the spout the mug sits. */
    private static final float OUT = 2.1f;
    /** How far below the spout the rim sits. */
    private static final float UNDER = 0.8f;
    /** Tilt in degrees at the start of the pour. */
    private static final float LEAN = 16f;
    /** Size of the mug away from the spout. */
    private static final float FAR_SCALE = 0.55f;
    /** Height of the hand-off arc at mid-flight. */
    private static final float ARC = 3f;
    /**
     * Bubbles per second at full fizz; fizz only spends them during the first 70% of the pour.
     */
    private static final float RUN_BUBBLES = 9f;
    /** How long an own draw waits for the keg's answer before it goes dry. */
    private static final float ANSWER = 0.8f;

    /**
     * One queued pour: what vessel is shown, what liquid fills it, where it comes from and where
     * it goes, plus its own progress through the pour.
     */
    private static final class Mug {
        private final ItemStack vessel;
        private final ResourceLocation liquid;
        private final int color;
        private final KegLiquids.Drink look;
        private final boolean own, fromHand;
        private final int held;
        /** The filled mug rides back to hand instead of to the player. */
        private boolean toHand;
        /** Timing of this pour; a multi-drink answer may hurry it. */
        private Pace pace;
        /**
         * age drives the phase timeline and is held at come while an answer is pending; waited
         * keeps counting regardless, so it alone decides when an own draw goes dry.
         */
        private float age, waited;
        /**
         * poured and spilled make the pour sound and the foam-over burst happen once per mug.
         */
        private boolean answered, dry, poured, spilled;
        /**
         * Fractional bubble count carried between frames so slow fizz still spawns whole bubbles.
         */
        private float bubbles;
        /** Where the mug comes from: the cursor, the player, or beside the spout. */
        private Vector3f from;

        private Mug(ItemStack vessel, ResourceLocation liquid, int color, KegLiquids.Drink look,
                    boolean own, boolean fromHand, boolean toHand, Pace pace) {
            // Only one vessel is shown; held keeps the original stack size so next can rebuild the
            // stack and tapped can tell when every held vessel is used up.
            this.vessel = vessel.copyWithCount(1);
            this.held = vessel.getCount();
            this.liquid = liquid;
            this.color = color;
            this.look = look;
            this.own = own;
            this.fromHand = fromHand;
            this.toHand = toHand;
            this.pace = pace;
        }

        /** A follow-up mug for the same tap, poured at the quick pace. */
        private Mug next() {
            // Follow-ups belong to an answer that already arrived, so they start answered and
            // never go dry; only the last one may be switched to go back to the hand.
            Mug m = new Mug(vessel.copyWithCount(held), liquid, color, look, own, fromHand, false, Pace.QUICK);
            m.answered = true;
            return m;
        }

        private boolean isTankard() {
            // Only a tankard gets liquid, foam, fizz and the foam-over; every other vessel shows
            // as a plain item.
            return TANKARD.equals(BuiltInRegistries.ITEM.getKey(vessel.getItem()));
        }
    }

    /**
     * Mugs not yet at the tap, in pouring order; tapped may rebuild it to insert follow-ups.
     */
    private final Deque<Mug> waiting = new ArrayDeque<>();
    /**
     * The mug being animated; null between mugs, and frame then polls the next one.
     */
    private Mug current;
    /**
     * The node's own visual, captured in ready and restored whenever a tankard follows an item
     * vessel.
     */
    private Visual tankard;
    /**
     * Item whose visual is on the node, so start rebuilds the visual only when the vessel changes;
     * null after a tankard or ready.
     */
    private Item shownItem;
    /**
     * Whether this class hid the carried item, so it is shown again exactly once.
     */
    private boolean handHidden;

    void ready(StationView view) {
        view.node(NODE).ifPresent(mug -> {
            tankard = mug.visual().orElse(null);
            mug.setVisible(false);
        });
        shownItem = null;
    }

    /** Middle of the mug while it sits under the spout. */
    static Vector3f heldMiddle(Vector3fc spout, Vector3fc out) {
        // The rim sits OUT along the push direction and UNDER below the spout, and the middle is
        // half of HEIGHT lower; with the spout at y 10 that is 10 - 0.8 - 2.625 = 6.575.
        return new Vector3f(spout).add(out.x() * OUT, -UNDER - HEIGHT / 2f, out.z() * OUT);
    }

    boolean busy() {
        return current != null || !waiting.isEmpty();
    }

    void draw(StationView view, ItemStack vessel, ResourceLocation liquid, int color,
              KegLiquids.Drink look, boolean fromHand, boolean hold) {
        // QUICK only when the player holds the tap with more than one vessel in hand.
        Pace pace = hold && vessel.getCount() > 1 ? Pace.QUICK : Pace.ONE;
        // An own draw waits unanswered for tapped; it returns to the hand only when a single
        // vessel was drawn from it.
        waiting.add(new Mug(vessel, liquid, color, look, true, fromHand, fromHand && vessel.getCount() == 1, pace));
        if (fromHand && view.isFocused() && !handHidden) {
            view.setCarriedHidden(true);
            handHidden = true;
        }
    }

    /** The keg answered a tap: fills the pending own draw (plus follow-ups), or queues other pours. */
    void tapped(StationView view, ItemStack vessel, ResourceLocation liquid, int color,
                KegLiquids.Drink look, int count) {
        // A count of zero or less still pours one drink.
        int n = Math.max(1, count);
        Mug mine = unanswered();
        if (mine != null) {
            // The pending own draw takes this answer.
            mine.answered = true;
            // A multi-drink answer hurries a draw that hasn't reached the spout yet.
            boolean savour = n <= 1 || mine.pace != Pace.ONE || mine.age > mine.pace.come();
            if (!savour) mine.pace = Pace.QUICK;
            List<Mug> rail = new ArrayList<>(waiting);
            // If the answered mug is already current it is not in waiting, so follow-ups go to the
            // front; otherwise they go directly after it, in order.
            int at = mine == current ? 0 : rail.indexOf(mine) + 1;
            Mug last = mine;
            for (int i = 1; i < n; i++) {
                last = mine.next();
                rail.add(at++, last);
            }
            // With held 2 and n 3, every vessel is poured, so the last follow-up carries the
            // return to the hand instead of the first mug.
            if (mine.fromHand && mine.held <= n) {
                // Every held vessel is used up: the last mug goes back to the hand.
                mine.toHand = false;
                last.toHand = true;
            }
            waiting.clear();
            waiting.addAll(rail);
            return;
        }
        // No own draw is pending, so the answer is someone else's pour: n separate answered mugs
        // that never use the hand.
        for (int i = 0; i < n; i++) {
            Mug m = new Mug(vessel, liquid, color, look, false, false, false, n > 1 ? Pace.QUICK : Pace.ONE);
            m.answered = true;
            waiting.add(m);
        }
    }

    /** The first own mug still waiting for the keg's answer. */
    private Mug unanswered() {
        // A dry current mug no longer takes an answer, so a late one falls through to the queue or
        // to other pours.
        if (current != null && current.own && !current.answered && !current.dry) return current;
        for (Mug m : waiting) if (m.own && !m.answered) return m;
        return null;
    }

    void clear(StationView view) {
        waiting.clear();
        current = null;
        hide(view);
    }

    /** One mug: eases to the spout, fills, tilts away, eases to its destination. */
    void frame(StationView view, float dt, Vector3fc spout, Vector3fc push, float yaw, NodeView tray) {
        // Without the node nothing can be shown, so the queue is dropped instead of kept for
        // later.
        NodeView mug = view.node(NODE).orElse(null);
        if (mug == null) {
            waiting.clear();
            current = null;
            hide(view);
            return;
        }
        if (current == null) {
            // A new mug is dressed and given its start point before its first frame of movement.
            current = waiting.poll();
            if (current == null) {
                hide(view);
                return;
            }
            start(view, mug, current, spout, push, tray);
        }
        Mug m = current;
        m.age += dt;
        m.waited += dt;
        Pace d = m.pace;
        // An own draw the keg never answers goes dry.
        if (m.own && !m.answered && !m.dry && m.waited > ANSWER) m.dry = true;
        // An unanswered mug holds at the spout until the answer comes.
        if (!m.answered && !m.dry && m.age > d.come()) m.age = d.come();
        float t = m.age;
        // A dry mug has zero pour and drip time, so it goes straight from arriving to leaving.
        float run = m.dry ? 0f : d.run();
        float drip = m.dry ? 0f : d.drip();
        // The mug cradled under the spout; the liquid rises against its rim.
        Vector3f cradle = new Vector3f(spout).add(push.x() * OUT, -UNDER, push.z() * OUT);
        Vector3f upright = new Vector3f(cradle).sub(0f, HEIGHT, 0f);
        float fill = 0f;
        float lean;
        Vector3f at;
        float size = 1f;
        if (t < d.come() || (!m.answered && !m.dry)) {
            // Arrival eases from the start point with a 1.5 hop at mid-way, grows from FAR_SCALE
            // to full size and leans up to LEAN.
            float k = KitchenMotions.out(t / d.come());
            at = new Vector3f(m.from).lerp(upright, k);
            at.y += 1.5f * Mth.sin(k * Mth.PI);
            size = Mth.lerp(k, FAR_SCALE, 1f);
            lean = LEAN * k;
        } else if (t < d.come() + run) {
            float k = (t - d.come()) / run;
            if (!m.poured) {
                m.poured = true;
                // Pitch varies between 0.96 and 1.04.
                view.playSound(d == Pace.QUICK ? POUR_QUICK : POUR, NODE, 0.7f, 0.96f + view.level().random.nextFloat() * 0.08f);
            }
            // Ease-out fill: at k 0.5 it is 0.86 * (1 - 0.5^1.7), about 0.59, so the mug fills
            // fast at first and slows near the rim.
            fill = FULL * (1f - (float) Math.pow(1 - k, 1.7f));
            // Scaling k by 1.35 makes the mug straighten ahead of the fill.
            lean = LEAN * (1f - KitchenMotions.smooth(k * 1.35f));
            at = upright;
            stream(view, spout, push, upright, lean, fill, m.color, k);
            // A tankard with a full head foams over as it brims.
            if (!m.spilled && k > 0.92f && m.isTankard() && headOf(m.look) >= 0.5f) {
                m.spilled = true;
                view.spawnParticles(DiegesisParticles.BUBBLE_POP, new Vector3f(upright).add(0f, HEIGHT + 0.2f, 0f),
                        new Vector3f(0f, 0.6f, 0f), 1.1f, 5, m.look.foamColor() != 0 ? m.look.foamColor() : 0xF4FAF0D2);
                view.spawnParticles(DiegesisParticles.DROPLET, new Vector3f(upright).add(0f, HEIGHT, 0f).sub(push.x() * 1.6f, 0f, push.z() * 1.6f),
                        new Vector3f(0f, -4f, 0f), 0.6f, 2, 0xF4FAF0D2);
            }
            // Bubbles are only drawn through the first 70% of the pour.
            fizz(view, m, dt, k < 0.7f ? 1f : 0f);
        } else if (t < d.come() + run + drip) {
            float k = (t - d.come() - run) / drip;
            fill = m.dry ? 0f : FULL;
            lean = 0f;
            at = upright;
            // dt / drip is the step of k this frame, which drops uses to fire each drip once.
            drops(view, mug, spout, push, m, k, dt / drip);
        } else if (t < d.come() + run + drip + d.go()) {
            float k = KitchenMotions.smooth((t - d.come() - run - drip) / d.go());
            // Recomputed every frame so the mug follows a moving cursor or player.
            Vector3f to = destination(view, m, upright, push);
            at = new Vector3f(upright).lerp(to, k);
            at.y += ARC * Mth.sin(k * Mth.PI);
            size = Mth.lerp(k, 1f, FAR_SCALE);
            // A small backward tilt peaks at mid-flight and is gone on arrival.
            lean = -6f * Mth.sin(k * Mth.PI);
            fill = m.dry ? 0f : FULL;
        } else {
            finish(view, mug, m);
            return;
        }
        place(mug, m, at, lean, yaw, push, size);
        if (m.isTankard()) {
            mug.showLiquid(m.liquid, fill);
            mug.setLiquidColor(m.color);
            float foam = headOf(m.look);
            // The head builds while the mug fills.
            float rise = t < d.come() ? 0f : Math.min(1f, (t - d.come()) / Math.max(0.01f, run));
            mug.setFoam(m.dry ? 0f : foam * KitchenMotions.smooth(rise * 1.25f - 0.1f),
                    m.look == null ? 0xF4FAF0D2 : m.look.foamColor());
        }
    }

    private void start(StationView view, NodeView mug, Mug m, Vector3fc spout, Vector3fc push, NodeView tray) {
        Vector3f cradle = new Vector3f(spout).add(push.x() * OUT, -UNDER, push.z() * OUT);
        // Start points are picked at ARC above the rim, the same height the hand-off arc reaches.
        float height = cradle.y + ARC;
        if (m.own && view.isFocused()) {
            m.from = (m.fromHand ? view.cursorOn(height) : FromPlayer.point(view, height, 0, 1))
                    .orElse(null);
        }
        if (m.from == null) {
            // No cursor or player to start from: come in from beside the spout.
            m.from = new Vector3f(cradle).add(push.x() * 7f, 4f, push.z() * 7f);
        }
        // The own empty rises out of the hand, which hides until the mug is back.
        if (m.own && m.fromHand && view.isFocused() && !handHidden) {
            view.setCarriedHidden(true);
            handHidden = true;
        }
        if (m.isTankard()) {
            if (tankard != null) mug.setVisual(tankard);
            shownItem = null;
            mug.showLiquid(null, 0f);           // force the beer colour through
            mug.showLiquid(m.liquid, 0f);
            mug.setFoam(0f, 0xF4FAF0D2);
        } else if (shownItem != m.vessel.getItem()) {
            shownItem = m.vessel.getItem();
            mug.setVisual(Visual.ofItem(shownItem).withAnchor(new Vector3f(8, 0, 8)));
            mug.showLiquid(null, 0f);
        }
        mug.setOnTop(true);
        mug.setVisible(true);
        if (tray != null && !m.dry) {
            // Hold the drink's level until this mug and the queued ones are poured.
            float eta = m.pace.run();
            for (Mug q : waiting) eta += q.pace.come() + q.pace.run() + q.pace.drip() + q.pace.go();
            tray.holdLevel(m.pace.come(), eta);
        }
    }

    /** Places the mug bottom so it tilts about its rim, scaled for a tankard or an item visual. */
    private void place(NodeView mug, Mug m, Vector3f pivot, float tilt, float yaw, Vector3fc push, float size) {
        float t = tilt * Mth.DEG_TO_RAD;
        float dh = HEIGHT * size;
        // Lifts and shifts the bottom so the tilt pivots at the rim: at 16 degrees and full size
        // it rises 5.25 * (1 - cos) ≈ 0.20 and moves about 1.45 along push.
        Vector3f base = new Vector3f(pivot).add(0, dh * (1 - Mth.cos(t)), 0)
                .add(push.x() * dh * Mth.sin(t), 0, push.z() * dh * Mth.sin(t));
        mug.moveTo(base.x - 8f, base.y, base.z - 8f, 0f);
        mug.rotateTo(tilt, yaw, 0f, 0f);
        // Item visuals are scaled to ITEM_SIZE out of 16, relative to the tankard.
        float factor = m.isTankard() ? size : size * ITEM_SIZE / 16f / SCALE;
        mug.scaleTo(factor, 0f);
    }

    /** The keg tap's stream runs from the spout into the mug; it thins at the ends of the pour. */
    private static void stream(StationView view, Vector3fc spout, Vector3fc push, Vector3f upright, float lean,
                               float fill, int color, float k) {
        // Flow ramps up over the first 6% of the pour and, past 85%, falls toward a 0.2 floor: at
        // k 0.95 it is 0.05 / 0.15 ≈ 0.33.
        float start = Math.min(1f, k / 0.06f);
        float end = k > 0.85f ? Math.max(0.2f, (1f - k) / 0.15f) : 1f;
        float flow = start * end;
        // Aim at the rising liquid surface.
        float fillY = upright.y + (1f + 5.9f * fill) * SCALE;
        Vector3f tip = new Vector3f(upright.x - push.x() * 0.6f, fillY, upright.z - push.z() * 0.6f);
        // A leaning mug gets 55% of the flow, an upright one all of it.
        view.pourStream(STREAM, new Vector3f(spout), tip, 0xFF000000 | color,
                flow * (0.55f + 0.45f * (1f - lean / LEAN)), NODE);
    }

    /** Carbonation bubbles rise through a fizzy drink while it pours. */
    private static void fizz(StationView view, Mug m, float dt, float draw) {
        if (m.look == null || m.look.fizz() <= 0f || !m.isTankard()) return;
        m.bubbles += dt * RUN_BUBBLES * draw * Math.min(1f, m.look.fizz());
        // Whole bubbles are spawned and only the fraction is carried to the next frame.
        if (m.bubbles >= 1f) {
            view.spawnInLiquid(DiegesisParticles.BUBBLE, NODE, (int) m.bubbles,
                    0xE0FFFFFF, new Vector3f(0f, 2.5f, 0f));
            m.bubbles -= (int) m.bubbles;
        }
    }

    /** Two last drips from the spout, each followed by a ripple in the mug. */
    private static void drops(StationView view, NodeView mug, Vector3fc spout, Vector3fc push, Mug m,
                              float k, float speed) {
        if (m.dry) return;
        // Drips fall at 12% and 55% of the drip phase, each ripple 0.30 later; a time fires on the
        // frame whose step crosses it, so once each.
        for (float when : new float[]{0.12f, 0.55f}) {
            if (k >= when && k - speed < when) {
                view.spawnParticles(DiegesisParticles.DROPLET,
                        new Vector3f(spout).add(push.x() * 0.2f, -0.2f, push.z() * 0.2f),
                        new Vector3f(0f, -12f, 0f), 0f, 1, 0xFF000000 | m.color);
            }
            if (k >= when + 0.30f && k - speed < when + 0.30f) {
                mug.ripple(0f, 0f, 0.12f);
            }
        }
    }

    /** Where the filled mug goes: the cursor or the player for own mugs, otherwise back where it came from. */
    private static Vector3f destination(StationView view, Mug m, Vector3f upright, Vector3fc push) {
        // Own mugs aim for a point at ARC above the rim of the mug at the spout.
        float height = upright.y + HEIGHT + ARC;
        if (m.own && view.isFocused()) {
            Vector3f target = (m.toHand ? view.cursorOn(height) : FromPlayer.point(view, height, 0, 1))
                    .orElse(null);
            if (target != null) return target;
        }
        // Other mugs, or own ones without a target, return to their start point; a copy keeps the
        // lerp from moving from.
        return new Vector3f(m.from);
    }

    private void finish(StationView view, NodeView mug, Mug m) {
        current = null;
        mug.setVisible(false);
        mug.showLiquid(null, 0f);
        // The hand shows again once no queued own mug comes from it.
        if (handHidden && waiting.stream().noneMatch(m2 -> m2.own && m2.fromHand)) {
            view.setCarriedHidden(false);
            handHidden = false;
        }
    }

    private void hide(StationView view) {
        view.node(NODE).ifPresent(mug -> {
            mug.setVisible(false);
            mug.showLiquid(null, 0f);
        });
        if (handHidden) {
            view.setCarriedHidden(false);
            handHidden = false;
        }
    }

    private static float headOf(KegLiquids.Drink look) {
        if (look == null) return 0f;
        // Foam of 0.3 or more gives a full head; below that it scales by 2.5, so 0.2 gives 0.5,
        // the least that foams over.
        return look.foam() >= 0.3f ? 1f : Math.min(1f, look.foam() * 2.5f);
    }
}
