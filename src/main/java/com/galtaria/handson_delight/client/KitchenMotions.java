/*
 * The hand motions the kitchen stations play on their scene nodes, and the easing curves they and
 * the behaviours share. A Motion is started by its constructor and advanced by frame, which
 * returns false once it is over; stop cuts it short and hides its nodes. Pour brings a vessel
 * over a spot, tips it and feeds a pour stream for as long as its stack takes to run out; Shake
 * sprinkles grains of a seasoning over a spot; Crack knocks an egg on a rim and lets its inside
 * fall; Dip lowers a held vessel into a liquid, fills it and carries it off to the player. Every
 * motion places its nodes afresh each frame, reading the live surface height from its supplier.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.StationView;

import java.util.function.DoubleSupplier;

import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector3f;

/** Hand motions over a station's scene: pouring, shaking, cracking and dipping. */
final class KitchenMotions {
    /** How long a hand takes to come over its spot, and to leave again (seconds). */
    private static final float COME = 0.35f, GO = 0.3f;

    /** How long a vessel takes to tip before it runs. */
    private static final float TIP = 0.2f;

    /** How long a bucket runs, and any smaller vessel. */
    private static final float FLOW_BUCKET = 0.9f, FLOW_SMALL = 0.55f;

    /** How far a vessel tips while it pours, in degrees. */
    private static final float TIP_ANGLE = 110f;

    /** How high over the surface the lip of a vessel is held. */
    private static final float LIP_OVER = 4f;

    /** How long a seasoning is shaken, and how many grains it lets fall per second. */
    private static final float SHAKING = 0.6f, GRAINS = 14f;

    /** How long an egg is knocked, and how long its inside falls. */
    private static final float KNOCK = 0.2f, FALL = 0.25f;

    /** How long a vessel goes down, stays under and comes back up when dipping. */
    private static final float DOWN = 0.3f, UNDER = 0.15f, UP = 0.25f, AWAY = 0.35f;

    private KitchenMotions() {}

    /** Smoothstep of {@code t}, clamped to 0..1: slow at both ends. */
    static float smooth(float t) {
        float k = Mth.clamp(t, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /** Ease-out of {@code t}, clamped to 0..1: fast at first, settling at the end. */
    static float out(float t) {
        float rest = 1f - Mth.clamp(t, 0f, 1f);
        return 1f - rest * rest;
    }

    /** Shows an item on a node at the given size, tinted. */
    static void showItem(NodeView node, Item item, float size, int tint) {
        YoukaiPotBehavior.show(node, new ItemStack(item), size);
        node.setTint(tint);
    }

    /** Places a node at a scene point, without easing. */
    private static void place(NodeView node, Vector3f at) {
        node.moveTo(at.x, at.y, at.z, 0);
    }

    /** One motion over a station: advanced by {@link #frame}, ended early by {@link #stop}. */
    abstract static class Motion {
        /** Seconds since the motion started. */
        float age;
        private boolean over;

        /** Plays the motion at its age; false once it has nothing left to show. */
        abstract boolean play(StationView view, float t);

        /** Hides the motion's nodes. */
        abstract void hide();

        /** Advances the motion; false when it is over, and its nodes are then hidden. */
        final boolean frame(StationView view, float dt) {
            if (over) return false;
            age += dt;
            if (play(view, age)) return true;
            stop();
            return false;
        }

        /** Ends the motion where it is. */
        final void stop() {
            over = true;
            hide();
        }
    }

    /** A hand bringing a vessel over a spot, tipping it, and taking it away emptied. */
    static final class Pour extends Motion {
        private final NodeView hand;
        private final String key;
        private final ItemStack stack;
        private final Vector3f from, onto;
        private final DoubleSupplier surface;
        private final String liquid;
        private final float side, turn, flow;
        private final int color;
        private float lipLeast = Float.NEGATIVE_INFINITY;
        private Runnable onFlow;
        private boolean flowing;

        Pour(NodeView hand, String key, ItemStack stack, Vector3f from, Vector3f onto,
                DoubleSupplier surface, String liquid, float size, float side, float turn) {
            this.hand = hand;
            this.key = key;
            this.stack = stack;
            this.from = new Vector3f(from);
            this.onto = new Vector3f(onto);
            this.surface = surface;
            this.liquid = liquid;
            this.side = side;
            this.turn = turn;
            this.flow = flowOf(stack);
            this.color = KitchenLooks.liquidColor(stack);
            YoukaiPotBehavior.show(hand, stack, size);
            place(hand, this.from);
            hand.setVisible(true);
        }

        /** Keeps the vessel's lip at least this high. */
        Pour lipAtLeast(float y) {
            lipLeast = y;
            return this;
        }

        /** Runs once, when the stream starts to run. */
        Pour onFlow(Runnable run) {
            onFlow = run;
            return this;
        }

        /** How long a stack runs: a bucket longer than a bottle or a bowl. */
        private static float flowOf(ItemStack stack) {
            return stack.getItem().getCraftingRemainingItem() == Items.BUCKET ? FLOW_BUCKET : FLOW_SMALL;
        }

        /** When a pour of this stack has all run out, from its start (seconds). */
        static float pouredBy(ItemStack stack) {
            return COME + TIP + flowOf(stack);
        }

        float pouredBy() {
            return COME + TIP + flow;
        }

        /** How long the stream runs. */
        float flowTime() {
            return flow;
        }

        @Override
        boolean play(StationView view, float t) {
            float level = (float) surface.getAsDouble();
            Vector3f lip = new Vector3f(onto.x - side * 1.5f, Math.max(level + LIP_OVER, lipLeast), onto.z);
            float poured = pouredBy();
            if (t < COME) {
                place(hand, new Vector3f(from).lerp(lip, smooth(t / COME)));
            } else if (t < poured) {
                place(hand, lip);
                float tip = smooth((t - COME) / TIP);
                hand.rotateTo(0, turn, side * TIP_ANGLE * tip, 0);
                if (t >= COME + TIP) {
                    if (!flowing) {
                        flowing = true;
                        if (onFlow != null) onFlow.run();
                    }
                    view.pourStream(key, lip, new Vector3f(onto.x, level, onto.z), color, 1f, liquid);
                }
            } else if (t < poured + GO) {
                float k = smooth((t - poured) / GO);
                place(hand, new Vector3f(lip).lerp(from, k));
                hand.rotateTo(0, turn, side * TIP_ANGLE * (1f - k), 0);
            } else {
                return false;
            }
            return true;
        }

        @Override
        void hide() {
            hand.setVisible(false);
            hand.rotateTo(0, 0, 0, 0);
        }
    }

    /** A hand shaking a seasoning over a spot, grains falling onto the surface. */
    static final class Shake extends Motion {
        private final NodeView hand, liquid;
        private final Vector3f from, onto;
        private final DoubleSupplier surface;
        private final float side, turn;
        private final int color;
        private float grains, last;

        Shake(NodeView hand, ItemStack stack, Vector3f from, Vector3f onto, DoubleSupplier surface,
                NodeView liquid, float size, float side, float turn) {
            this.hand = hand;
            this.liquid = liquid;
            this.from = new Vector3f(from);
            this.onto = new Vector3f(onto);
            this.surface = surface;
            this.side = side;
            this.turn = turn;
            this.color = 0xFF000000 | FoodColors.of(stack);
            YoukaiPotBehavior.show(hand, stack, size);
            place(hand, this.from);
            hand.setVisible(true);
        }

        /** When the shake is over, from its start (seconds). */
        float doneBy() {
            return COME + SHAKING + GO;
        }

        @Override
        boolean play(StationView view, float t) {
            float level = (float) surface.getAsDouble();
            Vector3f over = new Vector3f(onto.x, level + LIP_OVER + 1f, onto.z);
            if (t < COME) {
                place(hand, new Vector3f(from).lerp(over, smooth(t / COME)));
                hand.rotateTo(0, turn, side * 150f * smooth(t / COME), 0);
            } else if (t < COME + SHAKING) {
                // A quick up-and-down shake, each down stroke letting grains go.
                place(hand, over.add(0, Mth.sin((t - COME) * 40f) * 0.6f, 0));
                grains += GRAINS * (t - Math.max(last, COME));
                while (grains >= 1f) {
                    grains -= 1f;
                    view.spawnParticles(HandsOnDelightClient.GRAIN, new Vector3f(onto.x, level + LIP_OVER, onto.z),
                            new Vector3f(0, -2f, 0), 0.8f, 1, color);
                }
                if (liquid != null && view.level().getRandom().nextInt(8) == 0)
                    liquid.ripple(onto.x, onto.z, 0.15f);
            } else if (t < doneBy()) {
                float k = smooth((t - COME - SHAKING) / GO);
                place(hand, new Vector3f(over).lerp(from, k));
                hand.rotateTo(0, turn, side * 150f * (1f - k), 0);
            } else {
                return false;
            }
            last = t;
            return true;
        }

        @Override
        void hide() {
            hand.setVisible(false);
            hand.rotateTo(0, 0, 0, 0);
        }
    }

    /** A hand knocking an egg on a rim; its inside falls to the surface below. */
    static final class Crack extends Motion {
        private final NodeView arm, spill, liquid;
        private final ItemStack egg;
        private final Vector3f from, rim, landing;
        private final DoubleSupplier surface;
        private final float insideSize, turn;
        private final boolean sinks;
        private float insideTurn;
        private Runnable onLanded;
        private boolean cracked, landed;

        Crack(NodeView arm, NodeView spill, ItemStack egg, Vector3f from, Vector3f rim, Vector3f landing,
                DoubleSupplier surface, NodeView liquid, float size, float insideSize, boolean sinks, float turn) {
            this.arm = arm;
            this.spill = spill;
            this.liquid = liquid;
            this.egg = egg;
            this.from = new Vector3f(from);
            this.rim = new Vector3f(rim);
            this.landing = new Vector3f(landing);
            this.surface = surface;
            this.insideSize = insideSize;
            this.sinks = sinks;
            this.turn = turn;
            YoukaiPotBehavior.show(arm, egg, size);
            place(arm, this.from);
            arm.rotateTo(0, turn, 0, 0);
            arm.setVisible(true);
            spill.setVisible(false);
        }

        /** Turns the fallen inside about its height, in degrees. */
        Crack insideTurn(float degrees) {
            insideTurn = degrees;
            return this;
        }

        /** Runs once, when the inside reaches the surface. */
        Crack onLanded(Runnable run) {
            onLanded = run;
            return this;
        }

        /** When the inside lands, from the start (seconds). */
        static float landsBy() {
            return COME + KNOCK + FALL;
        }

        @Override
        boolean play(StationView view, float t) {
            float level = (float) surface.getAsDouble();
            if (t < COME) {
                place(arm, new Vector3f(from).lerp(rim, smooth(t / COME)));
            } else if (t < COME + KNOCK) {
                place(arm, new Vector3f(rim).add(0, Mth.sin((t - COME) / KNOCK * Mth.PI) * 0.8f, 0));
            } else if (!cracked) {
                cracked = true;
                KitchenLooks.crack(view, "surface", rim);
                YoukaiPotBehavior.show(spill, KitchenLooks.opened(egg), insideSize);
                spill.setTint(KitchenLooks.RAW_EGG);
                spill.rotateTo(0, insideTurn, 0, 0);
                spill.setVisible(true);
            }
            if (cracked && !landed) {
                float k = out((t - COME - KNOCK) / FALL);
                place(spill, new Vector3f(rim).lerp(new Vector3f(landing.x, level, landing.z), k));
                if (t >= landsBy()) {
                    landed = true;
                    if (liquid != null) liquid.ripple(landing.x, landing.z, 0.4f);
                    if (sinks) spill.setVisible(false);
                    if (onLanded != null) onLanded.run();
                }
            }
            if (t >= COME + KNOCK) {
                float k = smooth((t - COME - KNOCK) / GO);
                place(arm, new Vector3f(rim).lerp(from, k));
                if (k >= 1f) arm.setVisible(false);
            }
            return t < Math.max(landsBy(), COME + KNOCK + GO);
        }

        @Override
        void hide() {
            arm.setVisible(false);
            spill.setVisible(false);
        }
    }

    /** A held vessel lowered into a liquid, filled, lifted and carried off to the player. */
    static final class Dip extends Motion {
        private final NodeView node, liquid;
        private final Item filled;
        private final Vector3f over, origin, away;
        private final DoubleSupplier surface;
        private final float depth, size;
        private final int color;
        private final Runnable whenDipped;
        private boolean dipped;

        Dip(NodeView node, Item filled, Vector3f over, Vector3f origin, Vector3f away, DoubleSupplier surface,
                NodeView liquid, float depth, float size, int color, Runnable whenDipped) {
            this.node = node;
            this.liquid = liquid;
            this.filled = filled;
            this.over = new Vector3f(over);
            this.origin = new Vector3f(origin);
            this.away = new Vector3f(away);
            this.surface = surface;
            this.depth = depth;
            this.size = size;
            this.color = color;
            this.whenDipped = whenDipped;
            node.setVisible(true);
        }

        @Override
        boolean play(StationView view, float t) {
            Vector3f under = new Vector3f(over.x, (float) surface.getAsDouble() - depth * size, over.z);
            Vector3f at;
            if (t < DOWN) {
                at = new Vector3f(over).lerp(under, smooth(t / DOWN));
            } else if (t < DOWN + UNDER) {
                at = under;
                if (!dipped) {
                    dipped = true;
                    showItem(node, filled, size, -1);
                    if (liquid != null) liquid.ripple(over.x, over.z, 0.5f);
                    if (whenDipped != null) whenDipped.run();
                }
            } else if (t < DOWN + UNDER + UP) {
                at = new Vector3f(under).lerp(over, smooth((t - DOWN - UNDER) / UP));
                if (view.level().getRandom().nextInt(3) == 0)
                    view.spawnParticles(DiegesisParticles.DROPLET, at, new Vector3f(0, -1f, 0), 0.4f, 1, color);
            } else if (t < DOWN + UNDER + UP + AWAY) {
                float k = smooth((t - DOWN - UNDER - UP) / AWAY);
                at = new Vector3f(over).lerp(away, k);
                node.scaleTo(1f - 0.6f * k, 0);
            } else {
                return false;
            }
            place(node, at.sub(origin));
            return true;
        }

        @Override
        void hide() {
            node.setVisible(false);
            node.scaleTo(1f, 0);
        }
    }
}
