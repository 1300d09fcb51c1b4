/*
 * Works out each frame where the player's carried item would go on a station's placing surfaces,
 * places it there, and turns or resizes items already placed. update calls aim, which either
 * stacks the item on a picked placed item or stands it on the surface under the ray. When the
 * scene has physics and the options enable it, aim hands off to inHand instead: that path springs
 * the item after the cursor, climbs it over what lies below, swings it as a pendulum and records
 * letGo. place reads preview, gliding and letGo as the latest update left them, so it must follow
 * an update. Edits to placed items all pass through apply, which stands the item again, then uses
 * set and carryAbove to move whatever rests on it.
 */
package com.galtaria.diegesis.impl.client.focus;

import com.galtaria.diegesis.api.scene.PlaceSurface;
import com.galtaria.diegesis.api.scene.PlacingOptions;
import com.galtaria.diegesis.api.scene.PlacingPhysics;
import com.galtaria.diegesis.api.state.ItemPose;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.StationSchema;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.anim.Easing;
import com.galtaria.diegesis.impl.client.anim.Spring;
import com.galtaria.diegesis.impl.client.scene.NodeInstance;
import com.galtaria.diegesis.impl.client.scene.PlacedItem;
import com.galtaria.diegesis.impl.client.scene.PlacedPhysics;
import com.galtaria.diegesis.impl.client.scene.PlacedShape;
import com.galtaria.diegesis.impl.client.scene.Placing;
import com.galtaria.diegesis.impl.client.scene.SceneInstance;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Aims, previews and places the item the player carries onto a station's placing surfaces. When {@link PlacingPhysics} is enabled the held item
 * follows the hand, hangs and swings from it, and is steered through {@link PlacedPhysics}.
 */
final class Placer {

    private static final float FALL = 3f;
    private static final float BESIDE = .1f;
    /**
     * After a successful place, the same carried stack instance gets no preview for this long, so
     * the item just put down is not previewed again at once.
     */
    private static final long PUT_DOWN_MILLIS = 500L;

    /**
     * Divided by the pendulum length to give the swing stiffness: a half height of 6 gives length
     * 8, stiffness 30 and a natural rate of about 5.48 rad/s.
     */
    private static final float SWING_GRAVITY = 240f;
    private static final float SWING_GIVE = 2f;
    private static final float SWING_DAMPING = 0.18f;
    /**
     * Horizontal glide speed below which the hand counts as still, letting calm ramp up.
     */
    private static final float SWING_STILL = 6f;
    private static final float SWING_SETTLE = .15f;
    /**
     * Largest integration substep: a frame of 1/60 s runs as 4 substeps.
     */
    private static final float SWING_STEP = 1f / 240f;
    /**
     * Share of the tipping angle that a released item may keep as tilt.
     */
    private static final float RELEASE_TILT = .6f;
    private static final float HOP_ARC = 1.5f;
    private static final float SWING_BOUNCE = .35f;

    /**
     * The held item's own rotation, kept across frames while the same Item is carried; scrolling
     * and dragging edit it, and aim resets it when the Item changes.
     */
    private final Quaternionf turn = new Quaternionf();
    private float scale = 1f;
    private Item held;
    /**
     * preview is this frame's pose from aim; letGo is written only by inHand, and place uses it
     * only while gliding.
     */
    private ItemPose preview, letGo;
    /**
     * The ray actually aimed along; while frozen it stays at its last value.
     */
    private FocusInput.StationRay aimedRay;
    /**
     * Smooths the hand target in x and z; its velocity also drives the swing and the toss on
     * placing.
     */
    private final Spring glide = new Spring(.07f);

    /** The surface the hand was over last frame; arriving over one or switching to another snaps the glide and re-bases {@link #base}. */
    private PlaceSurface handSurface;
    /**
     * Floor height eased towards the current surface's height, so the floor level changes
     * gradually after the hand is already over a surface.
     */
    private float base;
    /**
     * How far above the surface the hand has risen, limited in rate by the physics climb speed.
     */
    private float climbed;

    /** The swing as a pendulum angle and its rate; {@code handSpeed} is the glide's velocity last frame, so this frame's change reads as an acceleration. */
    private final Vector2f swingAngle = new Vector2f(), swingSpeed = new Vector2f();
    private final Vector3f handSpeed = new Vector3f();

    /** 0 while the hand is moving, 1 once it has stayed still, ramped over {@link #SWING_SETTLE} seconds. */
    private float calm;
    /**
     * The swing rotation from the last inHand; released reads it to tilt the let-go pose.
     */
    private Quaternionf hang = new Quaternionf();
    /**
     * The last position the item was drawn at; a hop starts from here.
     */
    private final Vector3f drawn = new Vector3f();
    private final Vector3f hopFrom = new Vector3f(), hopAt = new Vector3f();
    /**
     * Seconds left in the current hop; any negative value means no hop is running.
     */
    private float hopLeft = -1f;

    /** Sideways offset from the hand being pushed off a neighbour; it halves every 80 ms once the push stops. */
    private final Vector3f nudge = new Vector3f();

    /**
     * Compared by identity in aim, so only that exact stack instance is held back after placing.
     */
    private ItemStack putDown;
    private long putDownUntil;

    static PlacingOptions options(ClientStation station) {
        // Null when there is no station, no scene, or the scene definition has no placing options;
        // aim then shows no preview.
        return station == null || station.scene() == null ? null : station.scene().definition().placing().orElse(null);
    }

    ItemPose preview() { return preview; }

    /** Forget what was held, so the next item starts upright and at full size. */
    void reset() { turn.identity(); scale = 1f; held = null; preview = null; aimedRay = null; handSurface = null; gliding = false; putDown = null; hopLeft = -1f; }

    /** Where the held item is drawn mid-hop between surfaces, or {@code null} when it is not hopping. */
    Vector3fc hopPosition() { return gliding && hopLeft >= 0f ? hopAt : null; }

    /** Take over the turn and scale of an item picked up from its placed pose. */
    void adopt(ItemStack stack, ItemPose pose) {
        turn.set(pose.rotation());
        scale = pose.scale();
        held = stack.getItem();
    }

    /** Whether the held item followed the hand with physics this frame. */
    boolean glides() { return gliding; }

    private boolean gliding;

    /** Recompute this frame's preview, and release the physics carry when nothing followed the hand. */
    void update(ClientStation station, FocusInput.StationRay ray, ItemStack carried, boolean overWorld, boolean frozen, float dt) {
        // Cleared every frame and set again only at the end of inHand, so it reports whether this
        // frame followed the hand.
        gliding = false;
        preview = aim(station, ray, carried, overWorld, frozen, dt);
        PlacedPhysics physics = station.scene() == null ? null : station.scene().physics();
        // When inHand did not run, the hand surface is forgotten, so the next inHand counts as
        // arriving and snaps the glide; the physics carry is also emptied so no held body lingers.
        if (!gliding) { handSurface = null; hopLeft = -1f; if (physics != null) physics.carry(ItemStack.EMPTY, null, null, null); }
    }

    private ItemPose aim(ClientStation station, FocusInput.StationRay ray, ItemStack carried, boolean overWorld, boolean frozen, float dt) {
        PlacingOptions options = options(station);
        if (options == null || carried.isEmpty() || !overWorld || !station.scene().isPlacingVisible()) return null;
        // Right after placing, the same stack shows nothing for PUT_DOWN_MILLIS.
        if (carried == putDown && Util.getMillis() < putDownUntil) return null;
        // A different kind of item starts upright at full size; a new stack of the same Item keeps
        // the current turn and scale.
        if (carried.getItem() != held) { turn.identity(); scale = 1f; held = carried.getItem(); }
        // No preview when the slot group rejects the stack or every slot in it is filled.
        if (freeSlot(station, options, carried) == null) return null;

        // While frozen, keep aiming along the last ray instead of the current one.
        if (!frozen || aimedRay == null) aimedRay = ray;

        PlacedShape shape = PlacedShape.of(carried, Minecraft.getInstance().level, options.blockModels(), options.framePose());
        PlacedPhysics physics = station.scene().physics();

        // Physics carrying needs both the scene's physics and the options' physics settings;
        // otherwise the item is previewed statically.
        if (physics != null && options.physics().isPresent()) return inHand(station, options, options.physics().get(), physics, shape, carried, dt);

        // With stacking on, aiming at a placed item takes priority; the surface under the ray is
        // the fallback.
        ItemPose pose = options.stacking() ? onAnItem(station, options, shape, aimedRay) : null;
        if (pose == null) {
            Placing.Aim aim = Placing.aim(options, aimedRay.origin(), aimedRay.direction(), station.scene());
            // The slot index -1 stands the item on the surface rather than on another item.
            if (aim != null) pose = Placing.standing(options, shape, aim.surface(), aim.x(), aim.surface().height(), aim.z(), turn, scale, -1);
        }
        return pose;
    }

    /** Hold the item as a body: it follows the cursor on a spring, climbs over what lies beneath it, swings from the hand, and the pose it is drawn at is
     * returned while the pose it would be let go at is kept in {@link #letGo}. */
    private ItemPose inHand(ClientStation station, PlacingOptions options, PlacingPhysics feel, PlacedPhysics physics, PlacedShape shape, ItemStack carried, float dt) {
        // Aiming at a placed item stacks on top of it; otherwise fall back to the surface under the ray.
        PlaceSurface surface = null; float x = 0f, z = 0f; ItemPose below = null; int belowSlot = -1;
        if (options.stacking()) {
            SceneInstance.Hit hit = station.scene().pick(aimedRay.origin(), aimedRay.direction(), node -> node.placed() != null);
            ItemPose under = hit == null ? null : hit.node().placed().pose();
            // Only a hit on the top face of the placed item counts as aiming to stack.
            if (under != null && Placing.isOnTop(under, hit.point().y)) {
                surface = station.scene().surfaceOf(options, under);
                x = under.x(); z = under.z();
                // The item under the ray becomes the base only if it belongs to a surface;
                // otherwise the aim falls back to that surface's hit point below.
                if (surface != null) { below = under; belowSlot = hit.node().placed().slot().index(); }
            }
        }

        if (surface == null) {
            Placing.Aim aim = Placing.aim(options, aimedRay.origin(), aimedRay.direction(), station.scene());
            if (aim == null) return null;
            surface = aim.surface(); x = aim.x(); z = aim.z();
        }

        // Where the cursor says, stood on what is beneath it.
        ItemPose wanted = below == null ? null : Placing.standing(options, shape, surface, x, below.top(), z, turn, scale, -1);
        // If standing on the item below would shrink the held item under the smallest allowed
        // scale, stacking is dropped and the item goes back onto the surface.
        if (wanted != null && wanted.scale() < options.scaleRange()[0] - 1e-4f) { wanted = null; below = null; }
        boolean stacked = wanted != null;
        if (wanted == null) wanted = Placing.standing(options, shape, surface, x, surface.height(), z, turn, scale, -1);

        // Only x and z come from the cursor; the height is worked out below from the climb.
        Vector3f target = new Vector3f(wanted.x(), 0f, wanted.z());
        Vector3f extents = shape.extents(turn, options.itemSize() * wanted.scale());
        // Highest bottom at which the item's full height, twice extents.y, still fits under the
        // lift room: height 0, room 20 and half height 4 give 12.
        float ceiling = surface.height() + surface.liftRoom() - extents.y * 2f;
        boolean pushes = feel.handPushes();

        // A hand that does not push moves its target to a clear spot, so the held item does not overlap others.
        if (!pushes && !stacked) {
            PlacedPhysics.Ground under = physics.groundUnder(surface, target.x - extents.x, target.x + extents.x, target.z - extents.z, target.z + extents.z);
            // If hovering over the ground would pass the ceiling, the clear spot is searched for
            // at the surface height instead.
            float low = under.top() + feel.hover() <= ceiling ? under.top() : surface.height();
            // Flat items held upright keep at least half the flat depth clear on each side.
            float least = feel.uprightFlat() && shape.isFlat() ? feel.flatDepth() * .5f : 0f;
            target.set(physics.clearSpot(surface, target, Math.max(extents.x, least), Math.max(extents.z, least), low, low + extents.y * 2f));
        }

        int index = options.surfaces().indexOf(surface);
        // Arriving over a surface or switching to another snaps the glide instead of sliding across; switching may also hop.
        boolean arrived = handSurface == null, changed = handSurface != null && handSurface != surface;
        // A hop starts from wherever the item was last drawn and runs for hopTime seconds.
        if (changed && feel.hopTime() > 0f) { hopFrom.set(drawn); hopLeft = feel.hopTime(); }
        // A carry lag of zero or less snaps every frame, so the item follows the cursor exactly;
        // arriving or switching also restarts the base height and the hand speed.
        if (arrived || changed || feel.carryLag() <= 0f) { glide.snap(target); if (arrived || changed) { base = surface.height(); handSpeed.zero(); } }
        handSurface = surface;
        glide.setHalfLife(feel.carryLag());
        Vector3fc at = glide.update(target, dt);
        // On arrival the swing starts at rest, and handSpeed matches the glide so the first frame
        // reads no false acceleration.
        if (arrived) { swingAngle.zero(); swingSpeed.zero(); handSpeed.set(glide.velocity()); }

        // A pushing hand probes wider by its reach; otherwise the probe shrinks by up to BESIDE so
        // touching neighbours are not climbed: extents 0.3 and 0.5 give min(0.1, 0.15), a reach of
        // -0.1.
        float reach = pushes ? feel.reach() : -Math.min(BESIDE, .5f * Math.min(extents.x, extents.z));
        PlacedPhysics.Ground ground = stacked
            ? new PlacedPhysics.Ground(below.top(), belowSlot)
            : physics.groundUnder(surface, at.x() - extents.x - reach, at.x() + extents.x + reach, at.z() - extents.z - reach, at.z() + extents.z + reach);

        // Ease the base height, then climb towards the top of what is under the hand at a limited rate, dropping three times as fast.
        base = Easing.approach(base, surface.height(), .04f, dt);
        // When hovering over the ground would pass the ceiling the hand does not rise, unless it
        // is stacking.
        float rise = !stacked && !(ground.top() + feel.hover() <= ceiling)
            ? 0f : ground.top() - surface.height();
        // Just arrived or switched surfaces: take the rise at once.
        climbed = !arrived && !changed
            ? (rise > climbed ? Math.min(rise, climbed + feel.climb() * dt) : Math.max(rise, climbed - feel.climb() * 3f * dt))
            : rise;

        // The bottom sits at base plus climb plus hover, capped by the ceiling but never below
        // base, even if the ceiling lies below it.
        float bottom = Math.max(base, Math.min(base + climbed + feel.hover(), ceiling));
        // Rests on the ground's item only once the climb is within 0.05 of the full rise, so an
        // item still climbing is not recorded as on top.
        int on = stacked ? belowSlot : (ground.index() >= 0 && rise > 0f && climbed >= rise - .05f ? ground.index() : -1);
        float y = on >= 0 ? ground.top() : surface.height();
        if (stacked) bottom = Math.max(bottom, y);

        // swung advances the pendulum state, so it must run only once per frame.
        hang = feel.swing() ? swung(feel, dt, extents.y) : new Quaternionf();

        // Hang the item from the hand by its top, tilted by the swing.
        Vector3f middle = new Quaternionf(hang).transform(new Vector3f(0, -extents.y, 0)).add(at.x(), bottom + extents.y * 2f, at.z());
        Quaternionf rotation = new Quaternionf(hang).mul(turn).normalize();
        // Uses the extents of the swung rotation, since a tilted item covers more ground.
        if (feel.swing()) keepSwingInside(surface, shape.extents(rotation, options.itemSize() * wanted.scale()), middle);

        // Add the push-back from neighbours while pushing; otherwise let it decay.
        Vector3f stuck = physics.handStuck();
        if (pushes && stuck.lengthSquared() > 1e-6f) nudge.add(stuck.x, 0f, stuck.z);
        else nudge.mul((float) Math.pow(.5, dt / .08));
        // The nudge only builds up while pushing over the same surface.
        if (arrived || changed || !pushes) nudge.zero();
        middle.add(nudge.x, 0f, nudge.z);

        // The lift is the height of the centre above the resting level, never negative.
        ItemPose pose = new ItemPose(middle.x, y, middle.z, Math.max(0f, middle.y - y), rotation, wanted.scale(), on);

        // The pose to leave behind if let go now, and where the item is drawn once the surface's own movement is applied.
        letGo = released(options, feel, shape, at, bottom, y, wanted.scale(), on);
        Vector3f here = new Vector3f(middle);
        Matrix4f move = station.scene().surfaceMove(index);
        if (move != null) move.transformPosition(here);

        if (hopLeft >= 0f) {
            hopLeft -= dt;
            float u = Mth.clamp(1f - hopLeft / feel.hopTime(), 0f, 1f);
            // Smoothstep: the hop starts and ends slowly, and u = 0.5 gives exactly halfway.
            float eased = u * u * (3f - 2f * u);
            // sin(u·π) lifts the item by up to HOP_ARC at the hop's midpoint and back to zero at
            // its end.
            hopAt.set(hopFrom).lerp(here, eased).add(0, HOP_ARC * Mth.sin(u * (float) Math.PI), 0);
            drawn.set(hopAt);
            if (u >= 1f) hopLeft = -1f;
            // During a hop the physics holds nothing.
            physics.carry(ItemStack.EMPTY, null, null, null);
        } else {
            drawn.set(here);
            // A hand that does not push hands the physics an empty stack, so it does not shove
            // neighbours.
            physics.carry(pushes ? carried : ItemStack.EMPTY, shape, pose, surface);
        }
        gliding = true;
        return pose;
    }

    /** Where the held item lands if let go now: the height it was carried at over the top beneath it, with a limited share of the swing's tilt. */
    private ItemPose released(PlacingOptions options, PlacingPhysics feel, PlacedShape shape, Vector3fc drawn, float bottom, float y, float size, int on) {
        Quaternionf tilt = new Quaternionf(hang);
        // The rotation angle of a unit quaternion is 2·acos|w|; the min guards acos against
        // rounding just above 1.
        float angle = 2f * (float) Math.acos(Math.min(1f, Math.abs(tilt.w())));

        // Unless flat, limit the tilt to a share of the angle at which the item would tip over.
        boolean flat = feel.uprightFlat() && shape.isFlat();
        if (!flat && angle > 1e-4f) {
            Vector3f upright = shape.extents(turn, options.itemSize() * size);
            // The tip-over angle is atan of the narrower half width over the half height: half
            // widths 2 and 3 with half height 4 give about 0.46 rad, so most is about 0.28.
            float tipping = (float) Math.atan2(Math.min(upright.x, upright.z), Math.max(.001f, upright.y));
            float most = RELEASE_TILT * tipping;
            // Slerp from identity scales the tilt angle down to most and keeps its axis.
            if (angle > most) tilt = new Quaternionf().slerp(tilt, most / angle);
        }
        Quaternionf rotation = tilt.mul(turn).normalize();
        float half = shape.extents(rotation, options.itemSize() * size).y;
        // The lift puts the item's centre half its height above the carried bottom.
        return new ItemPose(drawn.x(), y, drawn.z(), Math.max(0f, bottom - y + half), rotation, size, on);
    }

    /** The item as a pendulum at the end of the arm, driven by the hand's acceleration read off the glide spring's velocity change, integrated in small
     * substeps and clamped to the widest swing angle. */
    private Quaternionf swung(PlacingPhysics feel, float dt, float halfHeight) {
        Vector3fc speed = glide.velocity();
        // The hand's horizontal acceleration is the change in glide velocity over dt; a zero dt
        // gives none rather than dividing by zero.
        float ax = dt > 0f ? (speed.x() - handSpeed.x) / dt : 0f, az = dt > 0f ? (speed.z() - handSpeed.z) / dt : 0f;
        handSpeed.set(speed);

        float length = halfHeight + SWING_GIVE;
        float stiffness = SWING_GRAVITY / length;
        float omega = (float) Math.sqrt(stiffness);
        boolean still = Math.sqrt(speed.x() * speed.x() + speed.z() * speed.z()) < SWING_STILL;
        // Ramps from 0 to 1 in SWING_SETTLE seconds of stillness and back down as quickly once the
        // hand moves.
        calm = Mth.clamp(calm + (still ? dt : -dt) / SWING_SETTLE, 0f, 1f);
        float calmRatio = Math.min(1f, 3f / (omega * feel.swingCalm()));
        // The damping ratio is SWING_DAMPING while moving and grows towards calmRatio while still;
        // the coefficient is twice the ratio times the natural rate.
        float damping = 2f * Mth.lerp(calm, SWING_DAMPING, Math.max(SWING_DAMPING, calmRatio)) * omega;

        // Fixed small substeps keep the explicit integration stable for long frames.
        int steps = Math.max(1, (int) Math.ceil(dt / SWING_STEP));
        float h = dt / steps;
        for (int i = 0; i < steps; i++) {
            // The hand's acceleration enters with a minus sign and over the length, so the item
            // lags behind a hand that speeds up.
            swingSpeed.x += (-stiffness * swingAngle.x - damping * swingSpeed.x - ax / length) * h;
            swingSpeed.y += (-stiffness * swingAngle.y - damping * swingSpeed.y - az / length) * h;
            swingAngle.x += swingSpeed.x * h;
            swingAngle.y += swingSpeed.y * h;
        }

        float angle = swingAngle.length();
        float widest = (float) Math.toRadians(feel.swingAngle());
        if (angle > widest) { swingAngle.mul(widest / angle); angle = widest; }
        if (angle < 1e-5f) return new Quaternionf();
        // The angle's x component tilts about z and its y component about x, so the item leans
        // along the direction it swings.
        return new Quaternionf().fromAxisAngleRad(-swingAngle.y / angle, 0f, swingAngle.x / angle, angle);
    }

    /** Keep the swung piece within the surface, bouncing back the swing's outward velocity when it reaches an edge. Only the component crossing the
     * boundary is touched. */
    private void keepSwingInside(PlaceSurface surface, Vector3f extents, Vector3f middle) {
        // The surface bounds are 2D: from and to give x in x and z in y, shrunk by the item's
        // extents.
        float lowX = surface.from().x() + extents.x, highX = surface.to().x() - extents.x;
        float lowZ = surface.from().y() + extents.z, highZ = surface.to().y() - extents.z;
        // Only a speed still heading outward past an edge is reversed, and reduced to SWING_BOUNCE
        // of itself, so an item already returning is left alone.
        if ((middle.x > highX && swingSpeed.x > 0f) || (middle.x < lowX && swingSpeed.x < 0f)) swingSpeed.x *= -SWING_BOUNCE;
        if ((middle.z > highZ && swingSpeed.y > 0f) || (middle.z < lowZ && swingSpeed.y < 0f)) swingSpeed.y *= -SWING_BOUNCE;
        // A surface narrower than the item puts the item at its centre instead of clamping.
        middle.x = lowX > highX ? (surface.from().x() + surface.to().x()) / 2f : Mth.clamp(middle.x, lowX, highX);
        middle.z = lowZ > highZ ? (surface.from().y() + surface.to().y()) / 2f : Mth.clamp(middle.z, lowZ, highZ);
    }

    private ItemPose onAnItem(ClientStation station, PlacingOptions options, PlacedShape shape, FocusInput.StationRay ray) {
        SceneInstance.Hit hit = station.scene().pick(ray.origin(), ray.direction(), node -> node.placed() != null);
        ItemPose below = hit == null ? null : hit.node().placed().pose();
        if (below == null || !Placing.isOnTop(below, hit.point().y)) return null;
        PlaceSurface surface = station.scene().surfaceOf(options, below);
        if (surface == null) return null;
        // Room is the surface clearance left above the top of the item below.
        float room = surface.height() + surface.clearance() - below.top();
        // Stacking is refused when the item would have to shrink below the smallest allowed scale
        // to fit.
        if (Placing.fittingScale(options, shape, turn, Placer.this.scale, room) < options.scaleRange()[0]) return null;
        return Placing.standing(options, shape, surface, below.x(), below.top(), below.z(), turn, Placer.this.scale, hit.node().placed().slot().index());
    }

    private static SlotRef freeSlot(ClientStation station, PlacingOptions options, ItemStack stack) {
        StationSchema.SlotGroup group = station.type().schema().slotGroups().get(options.group());
        if (group == null || !group.rules().accepts().test(stack)) return null;
        // The first empty slot in group order is used.
        for (int i = 0; i < group.size(); i++) if (station.state().getItem(group.ref(i)).isEmpty()) return group.ref(i);
        return null;
    }

    /** Put the item down at the preview, or, when it follows the hand with physics, at the pose it would be let go at, tossed with the hand's velocity. */
    boolean place(ClientStation station, ItemStack carried) {
        // A slot is looked up only when a preview exists, so nothing is placed on a frame without
        // one.
        SlotRef slot = preview == null ? null : freeSlot(station, options(station), carried);
        ItemPose pose = gliding && letGo != null ? letGo : preview;
        PlacedPhysics physics = station.scene() == null ? null : station.scene().physics();

        if (physics != null && slot != null && gliding) {
            Vector3fc speed = glide.velocity();
            // The toss is given the index of the slot the item is about to fill, before the place
            // action is performed.
            physics.toss(slot.index(), speed.x(), speed.z());
        }

        if (slot != null && station.perform(new StationAction.Place(slot, pose))) {
            // Sets up the PUT_DOWN_MILLIS pause checked in aim and ends the carry so nothing stays
            // held.
            putDown = carried;
            putDownUntil = Util.getMillis() + PUT_DOWN_MILLIS;
            preview = null;
            gliding = false;
            handSurface = null;
            if (station.scene().physics() != null) station.scene().physics().carry(ItemStack.EMPTY, null, null, null);
            return true;
        }
        return false;
    }

    /** One scroll step of rotation applied to a rotation, about Y or about the camera's right axis. */
    private Quaternionf notched(PlacingOptions options, Quaternionfc rotation, double amount, boolean tilt, Vector3fc right) {
        // Only the sign of the amount counts, so any scroll is one step and an amount of 0 turns
        // by nothing.
        float angle = (float) Math.toRadians(options.turnStep()) * (float) Math.signum(amount);
        Quaternionf step = tilt
            ? new Quaternionf().rotateAxis(angle, right.x(), right.y(), right.z())
            : new Quaternionf().rotateY(angle);
        // Multiplying the step on the left applies it in world space rather than about the item's
        // own axes.
        return step.mul(rotation).normalize();
    }

    private static float grown(PlacingOptions options, float value, double amount) {
        float next = value + options.scaleStep() * (float) Math.signum(amount);
        // Snaps to a multiple of the step, then clamps: step 0.25, value 1.1 and a positive amount
        // give 1.35, rounded to 1.25.
        return Mth.clamp(Math.round(next / options.scaleStep()) * options.scaleStep(), options.scaleRange()[0], options.scaleRange()[1]);
    }

    /** Turn or resize the carried item by one step. */
    void scrollCarried(PlacingOptions options, double amount, boolean tilt, boolean size, Vector3fc right) {
        // Scaling and turning are exclusive per scroll step.
        if (size) scale = grown(options, scale, amount);
        else turn.set(notched(options, turn, amount, tilt, right));
    }

    /** Turn or resize a placed item by one step and send its new pose. */
    void scrollPlaced(ClientStation station, NodeInstance node, double amount, boolean tilt, boolean size, Vector3fc right) {
        PlacingOptions options = options(station);
        ItemPose pose = node.placed().pose();
        // A node without a pose is left untouched.
        if (pose == null) return;
        Quaternionfc rotation = size ? pose.rotation() : notched(options, pose.rotation(), amount, tilt, right);
        apply(station, node.placed(), rotation, size ? grown(options, pose.scale(), amount) : pose.scale(), true);
    }

    void dragCarried(PlacingOptions options, float dx, float dy, Vector3fc right) {
        // Only changes the held turn; the next update stands the item with it.
        turn.set(dragged(options, turn, dx, dy, right));
    }

    /** Turn a placed item with the mouse: yaw about the world up, pitch about the camera's right axis. The pose is sent only when asked. */
    void dragPlaced(ClientStation station, NodeInstance node, float dx, float dy, Vector3fc right, boolean send) {
        ItemPose pose = node.placed().pose();
        if (pose != null) apply(station, node.placed(), dragged(options(station), pose.rotation(), dx, dy, right), pose.scale(), send);
    }

    /** Send the placed item's current pose. */
    void commit(ClientStation station, NodeInstance node) {
        ItemPose pose = node.placed().pose();
        if (pose != null) apply(station, node.placed(), pose.rotation(), pose.scale(), true);
    }

    private static Quaternionf dragged(PlacingOptions options, Quaternionfc rotation, float dx, float dy, Vector3fc right) {
        // Without physics settings the turn power is 1.
        float power = options.physics().map(PlacingPhysics::turnPower).orElse(1f);
        float speed = (float) Math.toRadians(options.turnSpeed() * power);
        // Yaw about world up, then pitch about the camera's right axis, both applied in world
        // space ahead of the existing rotation.
        return new Quaternionf().rotateY(dx * speed).rotateAxis(dy * speed, right.x(), right.y(), right.z()).mul(rotation).normalize();
    }

    /** The one place a placed item turns or grows: it is stood again with the new rotation and scale, and what rests on it moves by the change in its top. */
    private static void apply(ClientStation station, PlacedItem item, Quaternionfc rotation, float scale, boolean send) {
        PlacingOptions options = item.options();
        ItemPose before = item.pose();

        // Without a surface, keep the position and only recompute the lift.
        ItemPose after;
        // Uses the scene's surface lookup when a scene exists, otherwise the one from Placing with
        // the options alone.
        PlaceSurface surface = station.scene() != null ? station.scene().surfaceOf(options, before) : Placing.surfaceOf(options, before);
        // Standing again keeps x, y, z and what the item rests on; only the lift changes with
        // rotation and scale.
        if (surface != null) after = Placing.standing(options, item.shape(), surface, before.x(), before.y(), before.z(), rotation, scale, before.on());
        else after = new ItemPose(before.x(), before.y(), before.z(), item.shape().extents(rotation, options.itemSize() * scale).y, rotation, scale, before.on());
        set(station, item.slot(), after, send);
        // Items resting on this one move by the change in its top, so a growing base lifts the
        // stack.
        carryAbove(station, options, item.slot(), after.top() - before.top(), send);
    }

    /** Raise everything resting on the given slot, and what rests on that in turn, by the change in its top. */
    private static void carryAbove(ClientStation station, PlacingOptions options, SlotRef below, float pixels, boolean send) {
        // A change under 1e-4 moves nothing, which also ends the recursion.
        if (Math.abs(pixels) < 1e-4f) return;
        StationSchema.SlotGroup group = station.type().schema().slotGroups().get(below.group());
        for (int i = 0; i < group.size(); i++) {
            ItemPose pose = station.state().getPose(group.ref(i));
            // Only filled slots in the same group resting on this slot's index are moved; each
            // then carries what rests on it.
            if (pose == null || pose.on() != below.index() || station.state().getItem(group.ref(i)).isEmpty()) continue;
            set(station, group.ref(i), pose.raised(pixels), send);
            carryAbove(station, options, group.ref(i), pixels, send);
        }
    }

    private static void set(ClientStation station, SlotRef slot, ItemPose pose, boolean send) {
        // Sending performs a pose action; otherwise only the local state changes, as while a drag
        // is still in progress.
        if (send) station.perform(new StationAction.Pose(slot, pose));
        else station.state().setPose(slot, pose);
        // The physics body for the slot is steered to the new pose either way.
        if (station.scene() != null && station.scene().physics() != null) station.scene().physics().steer(slot.index(), pose);
    }
}
