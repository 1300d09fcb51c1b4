/*
 * Tracks one slot's item on the client. sync copies the stack and pose from the synced station
 * state, and builds a PlacedShape and an origin-centred collider whenever the stack changes. When
 * no pose was synced, sync asks Spots for one. update then eases a displayed position, rotation
 * and size toward that pose each frame. It writes two matrices: a drawn one that carries the drop
 * and hover offsets, and a pick one at the settled pose, both premultiplied by the move of the
 * surface the pose lies on. sync must run before update, because update reads the pose and shape
 * that sync sets.
 */
package com.galtaria.diegesis.impl.client.scene;

import com.galtaria.diegesis.api.scene.Box;
import com.galtaria.diegesis.api.scene.PlaceSurface;
import com.galtaria.diegesis.api.scene.PlacingOptions;
import com.galtaria.diegesis.api.state.ItemPose;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.impl.client.anim.Easing;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The client-side runtime of one staged {@link SlotRef}: a {@link PlacedShape}, a
 * slow-following transform, drop/burn cues, and an AABB collider for cursor picking.
 *
 * <p>Occupancy comes from {@link StationState}, which carries a {@link SlotRef}'s
 * stack and pose. Without a synced pose the client {@linkplain Spots spots} the item
 * itself, memoised so a slot keeps its place across repeated re-syncs.</p>
 */
public final class PlacedItem {
    // The scene smoothly follows the target.
    private static final float EASE = 0.035f;
    /**
     * Extra height added at the moment of arrival. It fades to zero over DROP_TIME, measured in
     * the units of dt.
     */
    private static final float DROP = 1.2f;
    private static final float DROP_TIME = 0.13f;
    /**
     * Subtracted from the scaled top of the model, so the flame point sits just below that top.
     */
    private static final float FLAME_DEPTH = 0.5f;

    /** A source of spots for items that arrive without a pose. */
    interface Spots {
        /**
         * Asked for a pose only when the slot has no synced pose and no remembered guess, so a
         * slot is normally placed once per item.
         */
        ItemPose find(PlacedItem for_, PlacedShape shape);

        /**
         * Returns the surface a pose lies on, or null. moveOf looks the surface up in
         * options.surfaces() to choose a move matrix.
         */
        PlaceSurface surfaceOf(PlacingOptions options, ItemPose pose);
    }

    private final SlotRef slot;
    private final PlacingOptions options;
    /**
     * Indexed in the same order as options.surfaces(). moveOf skips an entry that is flagged as
     * the identity.
     */
    private final Matrix4f[] surfaceMoves;
    private final boolean[] surfaceHidden;
    private final Spots spots;

    private ItemStack stack = ItemStack.EMPTY;
    private PlacedShape shape;
    /**
     * The last pose from Spots or from the synced state. It is kept while the item and its
     * components stay the same, so a change in count alone does not move the item.
     */
    private ItemPose guessed;
    private ItemPose pose;
    private Box collider;

    private final Vector3f position = new Vector3f();
    private final Quaternionf rotation = new Quaternionf();
    private float size;
    /**
     * Time left in the arrival drop, in dt units. update counts it down to zero.
     */
    private float dropLeft;
    private float burning;
    private long hiddenUntil;
    private boolean hidden;

    PlacedItem(
            SlotRef slot, PlacingOptions options, Matrix4f[] surfaceMoves, boolean[] surfaceHidden, Spots spots) {
        this.slot = slot;
        this.options = options;
        this.surfaceMoves = surfaceMoves;
        this.surfaceHidden = surfaceHidden;
        this.spots = spots;
    }

    public SlotRef slot() {
        return slot;
    }

    public ItemStack stack() {
        return stack;
    }

    public PlacedShape shape() {
        return shape;
    }

    public ItemPose pose() {
        // Returns null once the slot is empty, even though the last pose is still held.
        return stack.isEmpty() ? null : pose;
    }

    /** The stager's authoring options for this slot. */
    public PlacingOptions options() {
        return options;
    }

    /**
     * Hides the item for the next {@code millis}. Repeat calls restart the timer from the
     * latest call; when it reappears it is shown at its pose at once, without a drop.
     */
    public void hideWhileTaken(long millis) {
        // sync clears this deadline when the slot empties, so a hide never outlasts the item.
        hiddenUntil = Util.getMillis() + millis;
    }

    Box collider() {
        return collider;
    }

    /** Adopts the slot's stack and pose from the synced state. */
    boolean sync(StationState state) {
        ItemStack now = state.getItem(slot);
        ItemPose wanted = state.getPose(slot);
        // A freshly arrived item starts its drop here.
        boolean arrived = stack.isEmpty() && !now.isEmpty();

        // Empty slot: forget the guess and any hide. Shape, pose and collider are kept, but update
        // returns at once while the stack is empty.
        if (now.isEmpty()) {
            stack = ItemStack.EMPTY;
            guessed = null;
            hiddenUntil = 0L;
            hidden = false;
            return false;
        }

        // ItemStack.matches also compares the count, so a count change rebuilds the shape. The
        // guess survives unless the item or its components differ.
        if (!ItemStack.matches(stack, now) || shape == null) {
            if (!ItemStack.isSameItemSameComponents(stack, now)) guessed = null;
            stack = now;
            shape = PlacedShape.of(
                    now, Minecraft.getInstance().level, options.blockModels(), options.framePose());
            Vector3fc half = shape.half();
            // The collider is centred on the origin and uses the shape's unscaled half-extents.
            collider = new Box(new Vector3f(half).negate(), new Vector3f(half));
        }

        if (wanted != null) {
            // A synced pose always wins and replaces any earlier guess.
            guessed = wanted;
            pose = wanted;
        } else {
            if (guessed == null) guessed = spots.find(this, shape);
            pose = guessed;
        }

        // The displayed transform starts exactly at the pose, so the only visible motion is the
        // drop. With DROP 1.2, the drawn height begins 1.2 above the pose.
        if (arrived) {
            position.set(pose.x(), pose.y() + pose.lift(), pose.z());
            rotation.set(pose.rotation());
            size = pose.scale();
            dropLeft = DROP_TIME;
        }
        return true;
    }

    /** Eases the displayed transform toward the target and writes matrices for draw and pick. */
    void update(float dt, float hover, Matrix4f matrix, Matrix4f pickMatrix) {
        if (stack.isEmpty()) return;

        // While hidden, both matrices collapse to zero scale at the displayed position. Nothing is
        // drawn and the pick matrix has no size.
        if (Util.getMillis() < hiddenUntil) {
            hidden = true;
            matrix.translation(position).scale(0f);
            pickMatrix.set(matrix);
            return;
        }
        if (hidden) {
            // Hiding just ended: appear at the pose at once, with no drop.
            hidden = false;
            dropLeft = 0f;
            position.set(pose.x(), pose.y() + pose.lift(), pose.z());
            rotation.set(pose.rotation());
            size = pose.scale();
        }
        // Exponential smoothing toward the target. Horizontal position, rotation and size
        // share one rate; height settles at twice the time constant.
        position.x = Easing.approach(position.x, pose.x(), EASE, dt);
        position.y = Easing.approach(position.y, pose.y() + pose.lift(), EASE * 2f, dt);
        position.z = Easing.approach(position.z, pose.z(), EASE, dt);
        // The fraction of the remaining turn covered this frame, with EASE acting as a half-life.
        // At dt = EASE the slerp goes halfway (0.5); at dt = 2·EASE it goes three quarters.
        float turn = 1f - (float) Math.pow(0.5, dt / EASE);
        rotation.slerp(pose.rotation(), turn).normalize();
        size = Easing.approach(size, pose.scale(), EASE, dt);
        dropLeft = Math.max(0f, dropLeft - dt);
        // Runs from 1 at arrival down to 0. For example, with 0.065 left of 0.13 it is 0.5, and
        // the drop offset below is 1.2·0.25 = 0.3.
        float drop = dropLeft / DROP_TIME;

        float scale = shape.modelScale(size * options.itemSize());
        // The drop offset falls off quadratically; hovering lifts the item.
        matrix.translation(
                        position.x,
                        position.y + DROP * drop * drop + options.hoverLift() * hover,
                        position.z)
                .rotate(rotation)
                .scale(scale);

        // The pick copy sits at the settled pose without the drop or hover overlay.
        pickMatrix.translation(pose.x(), pose.y() + pose.lift(), pose.z())
                .rotate(pose.rotation())
                .scale(shape.modelScale(pose.scale() * options.itemSize()));
        // The surface move is applied last and on the left, so the whole eased transform rides on
        // the surface.
        Matrix4f move = moveOf(pose);
        if (move != null) {
            // JOML writes the product move·matrix back into matrix.
            move.mul(matrix, matrix);
            move.mul(pickMatrix, pickMatrix);
        }
    }

    /** The move of the surface the pose lies on, or null where there is none or it is the identity. */
    private Matrix4f moveOf(ItemPose at) {
        if (surfaceMoves.length == 0) return null;
        PlaceSurface surface = spots.surfaceOf(options, at);
        int index = surface == null ? -1 : options.surfaces().indexOf(surface);
        if (index < 0 || index >= surfaceMoves.length) return null;
        Matrix4f move = surfaceMoves[index];
        return (move.properties() & Matrix4f.PROPERTY_IDENTITY) != 0 ? null : move;
    }

    /** Advances the flame timer of a lit flame item; true once every 0.12 seconds. */
    public boolean burns(float dt) {
        // Only flame items (torch or candle blocks) count time, and only while the slot's item
        // light option is enabled.
        if (stack.isEmpty() || !shape.hasFlame() || !options.itemLight()) return false;
        burning += dt;
        if (burning < 0.12f) return false;
        // Any time beyond 0.12 is discarded rather than carried over to the next interval.
        burning = 0f;
        return true;
    }

    /** The flame sits near the top of the scaled model. */
    public Vector3f flamePosition() {
        // Uses the eased size and rotation, without the drop, hover or surface move that the drawn
        // matrix carries. For example, half.y 0.5 at model scale 1 gives 0.5 − 0.5 = 0 above the
        // centre.
        Vector3f local =
                new Vector3f(0f, shape.half().y() * shape.modelScale(size * options.itemSize()) - FLAME_DEPTH, 0f);
        return rotation.transform(local).add(position);
    }
}
