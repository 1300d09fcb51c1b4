/*
 * Runtime scene node, built recursively from a NodeDefinition into a tree that mirrors the
 * definition's children, holding every piece of live per-node state: tween overlays, spin, shake,
 * hover, control motion, carry spring, pour tilt, emitter and light settings and an optional
 * liquid simulation. Each frame update(delta) advances this state, composes three matrices
 * (rendered, pick, control-at-rest) under the parent's matrices, steps the liquid and only then
 * recurses into the children. Children therefore always multiply against their parent's matrices
 * from the same frame. The NodeView setters only store values; update applies them on the next
 * frame.
 */
package com.galtaria.diegesis.impl.client.scene;

import com.galtaria.diegesis.api.client.Floater;
import com.galtaria.diegesis.api.client.MeshShape;
import com.galtaria.diegesis.api.client.NodePainter;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.scene.Box;
import com.galtaria.diegesis.api.scene.ControlBinding;
import com.galtaria.diegesis.api.scene.EmitterDefinition;
import com.galtaria.diegesis.api.scene.LightDefinition;
import com.galtaria.diegesis.api.scene.NodeDefinition;
import com.galtaria.diegesis.api.scene.TankBinding;
import com.galtaria.diegesis.api.scene.Transform;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.diegesis.api.state.TankContents;
import com.galtaria.diegesis.api.state.TankSpec;
import com.galtaria.diegesis.impl.client.anim.Easing;
import com.galtaria.diegesis.impl.client.anim.Spring;
import com.galtaria.diegesis.impl.client.anim.Tween;
import com.galtaria.diegesis.impl.client.fx.LiquidPieces;
import com.galtaria.diegesis.impl.client.fx.LiquidSim;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class NodeInstance implements NodeView {

    /**
     * Half-life passed to Easing.approach for hoverAmount, on both the placed-item path and the
     * normal path.
     */
    private static final float HOVER_HALF_LIFE = 0.06f;
    // Half-life of the tilt easing.
    private static final float TILT_HALF_LIFE = 0.05f;

    /**
     * Used only to reach the station, for world-space conversion and for the tank schema and
     * state.
     */
    private final SceneInstance scene;
    private final NodeDefinition definition;
    /**
     * Its matrix and pickMatrix premultiply this node's local ones, and its visibility gates this
     * node's.
     */
    private final NodeInstance parent;
    /**
     * Filled once in the constructor and updated after this node in every update call.
     */
    private final List<NodeInstance> children = new ArrayList<>();
    /** The collision box — null means "cannot be picked or pushed". */
    private final Box collider;

    // Animation overlays, in their own local space, composed over the definition transform.
    private final Tween offset = new Tween(0, 0, 0);
    private final Tween rotation = new Tween(0, 0, 0); // degrees pitch/yaw/roll
    /**
     * Starts at unit scale; it is multiplied per axis by the definition's scale, never added to
     * it.
     */
    private final Tween scale = new Tween(1, 1, 1);

    /**
     * Includes shake, spin, hover lift and control motion; children compose under this one, and
     * worldPosition reads it.
     */
    private final Matrix4f matrix = new Matrix4f();       // rendering — noisy
    /**
     * Written only for nodes whose definition has a control; for any other node it stays identity.
     */
    private final Matrix4f restMatrix = new Matrix4f();   // beams/glow — steady
    /**
     * While the node is carried, this is overwritten with the rendered matrix each frame.
     */
    private final Matrix4f pickMatrix = new Matrix4f();   // picking/pushing — no hover lift
    /**
     * Reused for every quaternion conversion; each result is consumed by rotate before the next
     * conversion overwrites it.
     */
    private final Quaternionf scratchRotation = new Quaternionf();

    /**
     * Own flag only; isVisible also requires every ancestor to be visible.
     */
    private boolean visible;
    private boolean enabled = true;
    /** null = not set by code; non-null = code override. */
    private Boolean outlined;
    private boolean onTop;
    private boolean outlineSeenOnly;
    /**
     * ARGB, defaulting to opaque white when no visual is present; setVisual recomputes it, so a
     * setTint value lasts only until the next setVisual.
     */
    private int tint;
    /** Runtime swap-in for the {@code Visual} preset — null = show the definition's. */
    private Visual visualOverride;
    /** Runtime tooltip override from {@code setTooltip} — null = show the definition's. */
    private Component tooltipOverride;
    // Spin (degrees/second per axis).
    private final Vector3f spinSpeed = new Vector3f();
    /**
     * Accumulated degrees per axis, wrapped by Java's % so each component stays within (-360, 360)
     * and keeps its sign.
     */
    private final Vector3f spinAngle = new Vector3f();
    // Shake decays over its duration.
    private float shakeAmplitude;
    /**
     * Full duration, used as the divisor of the linear decay; shake clamps it to at least 0.01 so
     * the division never hits zero.
     */
    private float shakeTime;
    /**
     * Seconds of shake remaining; zero means no shake, and the offset is then cleared every frame.
     */
    private float shakeLeft;
    private final Vector3f shakeOffset = new Vector3f();

    private boolean hovered;
    /**
     * Eased toward 1 while hovered and toward 0 otherwise; it scales the hover lift.
     */
    private float hoverAmount;
    /**
     * Animated control value; the control motion is computed from this, not from controlTarget.
     */
    private float controlFraction;
    private float controlTarget;
    /**
     * False until the first setControlTarget, which then jumps instead of animating.
     */
    private boolean controlSnapped;

    // Held/carried: a damped spring chases the held spot; null = at rest.
    private Spring carry;
    /**
     * Scene-space point the spring chases while not returning; carryTo may write it even when no
     * spring exists.
     */
    private final Vector3f carryTarget = new Vector3f();
    /** Weight lean: degrees of tilt away from the direction of motion (pitch, roll). */
    private final Vector3f lean = new Vector3f();
    /**
     * True only between grab and release; a spring can exist without it while returning home or
     * showing a remote carry.
     */
    private boolean held;
    /**
     * While true, the spring chases homePosition, recomputed every frame, until it settles and the
     * carry ends.
     */
    private boolean returning;
    // Emitter state — set live, or seeded from the static definition.
    private boolean emitting;
    /**
     * Also becomes NaN again if setEmitRate is given NaN, since both clamps pass NaN through.
     */
    private float emitRate = Float.NaN; // NaN = no runtime override, use the static rate
    // Agitation: 0..1, passed to the liquid simulation.
    private float agitation;
    /**
     * Fractional particle remainder carried between ticks; for a non-negative rate it stays in [0,
     * 1).
     */
    private float emitDebt;
    // Light field: 0 = dark. Seeded from the static definition.
    private int lightLevel;
    // Surface simulation — null when this node has no tank.
    private final LiquidSim liquid;
    // Contents override set from code — null = mirror the station state.
    private TankContents shownLiquid;
    /**
     * Clamped to 0..1 by showLiquid; it is only read while shownLiquid is set.
     */
    private float shownFraction;
    // Custom static mesh: shape + texture, null = no custom mesh.
    private MeshShape shape;
    private net.minecraft.resources.ResourceLocation shapeTexture;
    /** Whether the custom mesh is emissive (fullbright). */
    private boolean shapeGlows;
    /** Dynamic mesh painter, null = static shape/texture. */
    private NodePainter painter;
    /** Layout-placed item driving this node, or null. */
    private PlacedItem placed;

    // Tilt/turn: the pour angle eases toward the station's target, around its axis; the
    // turn spins the carried grip so the poured stream turns with the hand.
    private final Vector3f tiltAxis = new Vector3f(1, 0, 0);
    /**
     * Target pour angle in degrees; tilt eases toward it in update.
     */
    private float tiltWanted;
    private float tilt;
    /**
     * Target grip yaw in degrees; turn eases toward it more slowly than tilt.
     */
    private float turnWanted;
    private float turn;
    /** Floating liquid pieces — null until first used. */
    private LiquidPieces floating;

    /**
     * Builds the whole subtree depth-first, so a root instance owns every descendant from the
     * start.
     */
    NodeInstance(SceneInstance scene, NodeDefinition definition, NodeInstance parent) {
        this.scene = scene;
        this.definition = definition;
        this.parent = parent;
        this.visible = !definition.hidden();
        this.tint = definition.visual().map(Visual::tint).orElse(0xFFFFFFFF);
        // Resolved once: non-pickable definitions get null even if they author a collider;
        // otherwise a missing collider falls back to DefaultColliders.
        this.collider = definition.pickable()
                ? definition.collider().orElseGet(() -> DefaultColliders.of(definition))
                : null;
        // Emitter and light start from the definition and can be changed later by setEmitting and
        // setLight.
        this.emitting = definition.emitter().map(EmitterDefinition::enabled).orElse(false);
        this.lightLevel = definition.light().map(LightDefinition::level).orElse(0);
        this.liquid = definition.tank().isPresent() ? new LiquidSim() : null;
        // Each child gets this node as its parent, which is what later composition and visibility
        // walk up.
        for (NodeDefinition child : definition.children()) {
            children.add(new NodeInstance(scene, child, this));
        }
    }

    @Override
    public String id() {
        return definition.id();
    }

    /** The definition this node was built from. */
    @Override
    public NodeDefinition definition() {
        return definition;
    }

    /** Nearest parent node, or null for a top-level node. */
    public NodeInstance parent() {
        return parent;
    }

    public java.util.List<NodeInstance> children() {
        // Returns the live list, so changes made by a caller show up in update.
        return children;
    }

    /** This node's collision box, or null if it was built non-pickable. */
    public Box collider() {
        // A layout-placed item's collider takes precedence over the one resolved at construction.
        return placed != null ? placed.collider() : collider;
    }

    /** Switch on the layout-placed path ({@link PlacedItem}). */
    void setPlaced(PlacedItem value) {
        this.placed = value;
    }

    public PlacedItem placed() {
        return placed;
    }

    @Override
    public boolean isVisible() {
        // Walks up the chain, so a visible node under a hidden ancestor reports false.
        return visible && (parent == null || parent.isVisible());
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void moveTo(float x, float y, float z, float seconds) {
        // Animates the offset overlay, which is added to the definition's position and does not
        // replace it.
        offset.start(x, y, z, seconds);
    }

    @Override
    public void hopTo(float x, float y, float z, float height, float seconds) {
        offset.start(x, y, z, seconds, height);
    }

    @Override
    public boolean isMoving() {
        // Reports only the offset tween; a running rotateTo or scaleTo does not count.
        return offset.isRunning();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setOutlined(boolean outlined) {
        this.outlined = outlined;
    }

    @Override
    public void setOnTop(boolean onTop) {
        this.onTop = onTop;
    }

    @Override
    public void setOutlineSeenOnly(boolean seenOnly) {
        this.outlineSeenOnly = seenOnly;
    }

    public boolean isOutlineSeenOnly() {
        return outlineSeenOnly;
    }

    public boolean isOnTop() {
        return onTop;
    }

    public boolean isOutlined() {
        return Boolean.TRUE.equals(outlined);
    }

    public boolean isOutlineByCode() {
        return outlined != null;
    }

    /**
     * The eye ray vs this visual's custom mesh, or the bare box distance when there's no
     * mesh. The ray origin is offset by the visual's anchor.
     */
    float preciseHit(org.joml.Vector3f origin, org.joml.Vector3f direction, float boxHit) {
        // Uses the live visual, so a setVisual override changes which mesh is hit-tested.
        var shown = visual().orElse(null);
        var mesh = shown == null ? null
                : shown.mesh().map(com.galtaria.diegesis.impl.client.mesh.MeshLibrary.INSTANCE::mesh).orElse(null);
        // The origin is copied before the anchor is added, so the caller's vector is left
        // unchanged.
        return mesh == null ? boxHit
                : mesh.intersect(new org.joml.Vector3f(origin).add(shown.anchor()), direction);
    }

    @Override
    public void rotateTo(float x, float y, float z, float seconds) {
        // Degrees pitch/yaw/roll, converted through Transform.toQuaternion during composition.
        rotation.start(x, y, z, seconds);
    }

    @Override
    public void scaleTo(float factor, float seconds) {
        // Always uniform; per-axis ratios come only from the definition's scale.
        scale.start(factor, factor, factor, seconds);
    }

    @Override
    public void spin(float x, float y, float z) {
        // Replaces the speeds outright; zero speeds stop spinning but keep the current angle.
        spinSpeed.set(x, y, z);
    }

    @Override
    public void shake(float amplitude, float seconds) {
        // Negative amplitudes clamp to 0, and a new call restarts the decay from full strength.
        this.shakeAmplitude = Math.max(0, amplitude);
        this.shakeTime = Math.max(0.01f, seconds);
        this.shakeLeft = shakeTime;
    }

    @Override
    public void setVisual(Visual visual) {
        this.visualOverride = visual;
        // Passing null restores the definition's tint, or white when the definition has no visual.
        this.tint = (visual != null ? Optional.of(visual) : definition.visual())
                .map(Visual::tint).orElse(0xFFFFFFFF);
    }

    @Override
    public Optional<Visual> visual() {
        return visualOverride != null ? Optional.of(visualOverride) : definition.visual();
    }

    @Override
    public void setTooltip(Component text) {
        this.tooltipOverride = text;
    }

    /** The runtime tooltip override, if any. */
    public Component tooltipOverride() {
        return tooltipOverride;
    }

    public Component tooltip() {
        // An override wins; otherwise the definition's tooltip is treated as a translation key,
        // and with neither the result is null.
        return tooltipOverride != null ? tooltipOverride
                : definition.tooltip().map(Component::translatable).orElse(null);
    }

    @Override
    public org.joml.Matrix4fc sceneMatrix() {
        // A copy, so callers cannot disturb the live matrix that children compose under.
        return new Matrix4f(matrix);
    }

    @Override
    public void setTint(int argb) {
        this.tint = argb;
    }

    public int tint() {
        return tint;
    }

    @Override
    public void setLiquidColor(int argb) {
        if (liquid != null) liquid.setColorOverride(argb);
    }

    @Override
    public void setAgitation(float amount) {
        // Clamped to 0..1 before it is passed to the liquid simulation.
        this.agitation = Math.max(0, Math.min(1, amount));
    }

    public float agitation() {
        return agitation;
    }

    @Override
    public void setEmitRate(float particlesPerSecond) {
        // Clamped to 0..200 particles per second; once set, it overrides the definition's rate.
        this.emitRate = Math.max(0, Math.min(200, particlesPerSecond));
    }

    public float emitRate() {
        return Float.isNaN(emitRate) ? definition.emitter().map(e -> e.rate()).orElse(0f) : emitRate;
    }

    @Override
    public void setEmitting(boolean emitting) {
        this.emitting = emitting;
    }

    public boolean isEmitting() {
        // Needs the definition to have an emitter, whatever setEmitting was given.
        return emitting && definition.emitter().isPresent();
    }

    /**
     * How many particles the rate owes this tick. Fractions carry over, so over time
     * {@code rate} particles really come out per second.
     */
    public int emitDue(float delta, float rate) {
        // Example: at rate 30 with delta 0.05 the debt becomes 1.5, so 1 particle is due and 0.5
        // carries over; next tick 2.0 gives 2 and leaves 0.
        emitDebt += delta * rate;
        int due = (int) emitDebt;
        emitDebt -= due;
        return due;
    }

    @Override
    public void setShape(MeshShape shape, net.minecraft.resources.ResourceLocation texture) {
        setShape(shape, texture, false);
    }

    @Override
    public void setShape(MeshShape shape, net.minecraft.resources.ResourceLocation texture, boolean glows) {
        this.shape = shape;
        this.shapeTexture = texture;
        this.shapeGlows = glows;
    }

    @Override
    public void setPainter(NodePainter painter) {
        this.painter = painter;
    }

    public NodePainter painter() {
        return painter;
    }

    public boolean shapeGlows() {
        return shapeGlows;
    }

    @Override
    public void setFloating(java.util.List<Floater> floaters, int count) {
        // Floating pieces are created lazily and only for tank nodes.
        if (liquid != null) pieces().set(floaters, count);
    }

    @Override
    public void leaveWake(float nx, float nz) {
        if (liquid == null) return;
        // Converts scene x/z into 0..1 across the tank's inner box; for inner x 2..6, nx = 3 maps
        // to 0.25. Spans are floored at 0.01 to avoid dividing by zero. Unlike ripple, the result
        // is neither flipped nor clamped.
        com.galtaria.diegesis.api.scene.Box inner = definition.tank().get().inner();
        liquid.leaveWake(
                (nx - inner.from().x()) / Math.max(0.01f, inner.to().x() - inner.from().x()),
                (nz - inner.from().z()) / Math.max(0.01f, inner.to().z() - inner.from().z()));
    }

    @Override
    public void leaveWake(float nx, float nz, float width, float strength) {
        if (liquid == null) return;
        com.galtaria.diegesis.api.scene.Box inner = definition.tank().get().inner();
        // The width is divided by the X span too, so it is expressed in the same normalized units
        // as the position.
        float spanX = Math.max(0.01f, inner.to().x() - inner.from().x());
        liquid.leaveWake(
                (nx - inner.from().x()) / spanX,
                (nz - inner.from().z()) / Math.max(0.01f, inner.to().z() - inner.from().z()),
                width / spanX, Math.max(0, Math.min(1, strength)));
    }

    @Override
    public void setWakeLook(float decay, float shade) {
        if (liquid != null) liquid.setWakeLook(decay, Math.max(0, Math.min(1, shade)));
    }

    @Override
    public void setFloatingWake(float strength) {
        if (liquid != null) pieces().setWake(Math.max(0, Math.min(1, strength)));
    }

    @Override
    public void setEdgeBoil(float amount) {
        if (liquid != null) liquid.setEdgeBoil(amount);
    }

    @Override
    public void setMottle(float amount) {
        if (liquid != null) liquid.setMottle(amount);
    }

    @Override
    public void holdLevel(float seconds, float over) {
        if (liquid != null) liquid.holdLevel(seconds, over);
    }

    @Override
    public void showLiquid(net.minecraft.resources.ResourceLocation liquidId, float fraction) {
        // Three cases: null hands control back to the station state; a new liquid id replaces the
        // contents and restarts the simulation; the same id only updates the fraction.
        if (liquid == null) return; // not a tank — nothing to show it in
        if (liquidId == null) {
            shownLiquid = null; // back to tracking the station
        } else if (shownLiquid == null || !liquidId.equals(shownLiquid.main())) {
            // Shown contents are always a single liquid at amount 1; the visible level comes from
            // shownFraction.
            shownLiquid = TankContents.of(liquidId, 1);
            liquid.restart();
        }
        shownFraction = Math.max(0, Math.min(1, fraction));
    }

    @Override
    public void setFoam(float coverage, int argb) {
        if (liquid != null) liquid.setFoam(coverage, argb);
    }

    @Override
    public void setFloatingObstacles(float... xzRadius) {
        if (liquid != null) pieces().setObstacles(xzRadius);
    }

    @Override
    public void setCurrent(float radiansPerSecond) {
        if (liquid != null) {
            // The current is sent to both the pieces and the surface, so the floaters drift with
            // the surface flow.
            pieces().setCurrent(radiansPerSecond);
            liquid.setCurrent(radiansPerSecond);
        }
    }

    private LiquidPieces pieces() {
        // Created on first use and kept afterwards; floating() can therefore still return null.
        if (floating == null) floating = new LiquidPieces();
        return floating;
    }

    /** The floating pieces (may be null). */
    public LiquidPieces floating() {
        return floating;
    }

    /** The custom static mesh, or null. */
    public MeshShape shape() {
        return shape;
    }

    /** Its texture, or null. */
    public net.minecraft.resources.ResourceLocation shapeTexture() {
        return shapeTexture;
    }

    @Override
    public void setLight(int level) {
        this.lightLevel = Math.max(0, Math.min(15, level));
    }

    public int lightLevel() {
        return lightLevel;
    }

    /** The node's liquid simulation, or null if it has no tank. */
    public LiquidSim liquid() {
        return liquid;
    }

    @Override
    public void ripple(float nx, float nz, float strength) {
        if (liquid == null) return;
        Box inner = definition.tank().get().inner();
        // v is flipped along z and both coordinates are clamped; for inner z 0..4, nz = 1 gives v
        // = 1 - 0.25 = 0.75.
        float u = (nx - inner.from().x()) / Math.max(0.01f, inner.to().x() - inner.from().x());
        float v = 1f - (nz - inner.from().z()) / Math.max(0.01f, inner.to().z() - inner.from().z());
        liquid.impulse(Math.max(0, Math.min(1, u)), Math.max(0, Math.min(1, v)), strength);
    }

    /** Drive the pour tilt (pitch around the station's axis) and grip turn (yaw), eased per frame. */
    public void setTilt(org.joml.Vector3fc axis, float degrees, float turnDegrees) {
        // The axis is stored only for a positive angle, so easing back to 0 keeps rotating around
        // the last real axis rather than a zero vector.
        if (degrees > 0) tiltAxis.set(axis).normalize();
        this.tiltWanted = degrees;
        this.turnWanted = turnDegrees;
    }

    public float tilt() {
        return tilt;
    }

    /** The axis this node holds pitched around (local handle space). */
    public org.joml.Vector3fc tiltAxis() {
        return tiltAxis;
    }

    public float turn() {
        return turn;
    }

    /** This node or the first descendant whose tank has a spout, or null. */
    public NodeInstance pourer() {
        // Depth-first: this node first, then each child's subtree in order, returning the first
        // tank with a spout.
        if (definition.tank().map(t -> t.spout().isPresent()).orElse(false)) return this;
        for (NodeInstance child : children) {
            NodeInstance found = child.pourer();
            if (found != null) return found;
        }
        return null;
    }

    /** This node's current world position, from its latest computed matrix. */
    @Override
    public Vec3 worldPosition() {
        // Transforms the origin by the latest rendered matrix into scene space, then asks the
        // station for world coordinates.
        Vector3f position = matrix.transformPosition(new Vector3f());
        return scene.station().toWorld(position.x, position.y, position.z);
    }

    @Override
    public boolean isHovered() {
        return hovered;
    }

    public void setHovered(boolean hovered) {
        this.hovered = hovered;
    }

    /** Smoothed 0..1 hover intensity. */
    public float hoverAmount() {
        return hoverAmount;
    }

    // --- Grab & carry -------------------------------------------------------

    @Override
    public boolean isHeld() {
        return held;
    }

    public boolean isCarried() {
        return carry != null;
    }

    public Matrix4f matrix() {
        return matrix;
    }

    /** This frame's matrix with moveable controls held at rest — steady, for beams/glow. */
    public Matrix4f restMatrix() {
        return restMatrix;
    }

    /** This frame's matrix without the hover lift — picking, pushing, grabbing. */
    public Matrix4f pickMatrix() {
        return pickMatrix;
    }

    /** Set the requested control value; a control's animation follows it in place. */
    public void setControlTarget(float fraction) {
        // Later calls only move the target; update eases controlFraction toward it.
        this.controlTarget = fraction;
        if (!controlSnapped) {
            controlFraction = fraction; // first sync snaps rather than animating from 0
            controlSnapped = true;
        }
    }

    /** Kick the control to full, then let it ease back. */
    public void pulse() {
        // Only non-button controls ease back toward their target; buttons always ease to 0.
        this.controlFraction = 1f;
    }

    /** Where this (non-carried) node renders, in scene space — its home. */
    public org.joml.Vector3f homePosition() {
        // Ignores shake, spin, control and hover, then applies the parent's current matrix, so the
        // result follows a moving parent; only the translation is returned.
        Matrix4f home = new Matrix4f();
        computeLocal(home, false, false, false); // no shake, spin, lift or control
        if (parent != null) parent.matrix.mul(home, home);
        return home.getTranslation(new org.joml.Vector3f());
    }

    /** Pick up, or drag toward a new target, in scene space — a spring keeps its existing speed. */
    public void grab(org.joml.Vector3fc target) {
        // The first grab snaps the new spring to home so the node starts where it was drawn; later
        // grabs keep its velocity.
        if (carry == null) {
            carry = new Spring(0.05f);
            carry.snap(homePosition());
        }
        // Reset on every grab because a remote carry or return may have left a slower half-life.
        carry.setHalfLife(0.05f);
        carryTarget.set(target);
        // Setting held and clearing returning cancels any ease home in progress.
        held = true;
        returning = false;
    }

    /** Move the carry target. */
    public void carryTo(org.joml.Vector3fc target) {
        // Changes only the target; it has no effect until a spring exists.
        carryTarget.set(target);
    }

    /** Put down. {@code stay}: keep the carried pose as the new rest. Else ease home and settle. */
    public void release(boolean stay) {
        held = false;
        if (carry == null) return;
        // Turns the carried displacement into the offset overlay: the first, zero-duration start
        // targets the offset at which home equals the carried spot, and the second targets that
        // value lowered by the carried height above home over 0.12 seconds, so the node keeps its
        // new x/z and drops back to home height.
        if (stay) {
            org.joml.Vector3f home = homePosition();
            org.joml.Vector3f at = new org.joml.Vector3f(carry.value());
            offset.start(offset.value().x() + at.x - home.x, offset.value().y() + at.y - home.y,
                    offset.value().z() + at.z - home.z, 0f);
            offset.start(offset.value().x(), offset.value().y() - (at.y - home.y), offset.value().z(), 0.12f);
            carry = null;
            lean.zero();
        } else {
            // Without stay the spring slows to 0.09 and chases home; update ends the carry once it
            // settles.
            carry.setHalfLife(0.09f);
            returning = true;
        }
    }

    /**
     * Show a carry some other player is doing: chase their target remotely ({@code null}
     * sends it home unless it is held locally).
     */
    public void showRemoteCarry(org.joml.Vector3fc position) {
        // A null position leaves a local hold alone, since held means this client's grab owns the
        // carry.
        if (position == null) {
            if (carry != null && !held) {
                carry.setHalfLife(0.09f);
                returning = true;
            }
            return;
        }
        if (carry == null) {
            // Remote carries use a slower 0.08 half-life than local grabs, and they do not set
            // held.
            carry = new Spring(0.08f);
            carry.snap(homePosition());
        }
        carry.setHalfLife(0.08f);
        carryTarget.set(position);
        returning = false;
    }

    /** The current weight-lean tilt in degrees (pitch, roll) — for the grip rotation. */
    public org.joml.Vector3fc lean() {
        return lean;
    }

    /** Where this node is carried to, in scene space — home if not. */
    public org.joml.Vector3fc carryPosition() {
        // Falls back to home for a node that is not carried.
        return carry != null ? carry.value() : homePosition();
    }

    // --- update & matrix composition -----------------------------------------

    void update(float delta) {
        // Layout-placed items: own path — spin/grab/control don't apply.
        if (placed != null) {
            // Placed items only ease hover and let the PlacedItem write matrix and pickMatrix;
            // tweens, children and liquid are not updated here.
            hoverAmount = Easing.approach(hoverAmount, hovered ? 1f : 0f, HOVER_HALF_LIFE, delta);
            placed.update(delta, hoverAmount, matrix, pickMatrix);
            return;
        }
        // Tweens advance first so every matrix below uses this frame's overlays.
        offset.update(delta);
        rotation.update(delta);
        scale.update(delta);

        // Skipped when all speeds are zero, so a stopped spin keeps its last angle.
        if (spinSpeed.x != 0 || spinSpeed.y != 0 || spinSpeed.z != 0) {
            spinAngle.add(spinSpeed.x * delta, spinSpeed.y * delta, spinSpeed.z * delta);
            spinAngle.set(spinAngle.x % 360f, spinAngle.y % 360f, spinAngle.z % 360f);
        }
        if (shakeLeft > 0) {
            shakeLeft = Math.max(0, shakeLeft - delta);
            // Linear decay; for amplitude 0.2, duration 1 and 0.5 s left, each axis gets a random
            // value in [-0.1, 0.1).
            float amount = shakeAmplitude * shakeLeft / shakeTime;
            shakeOffset.set((float) (Math.random() * 2 - 1) * amount,
                    (float) (Math.random() * 2 - 1) * amount,
                    (float) (Math.random() * 2 - 1) * amount);
        } else {
            shakeOffset.zero();
        }

        hoverAmount = Easing.approach(hoverAmount, hovered ? 1f : 0f, HOVER_HALF_LIFE, delta);

        // Buttons have no rest state: they spring back to zero when not driven.
        boolean isButton = definition.control().map(c -> c.type() == ControlBinding.Type.BUTTON).orElse(false);
        float smoothing = definition.control().map(ControlBinding::smoothing).orElse(0.05f);
        controlFraction = Easing.approach(controlFraction, isButton ? 0f : controlTarget,
                isButton ? 0.08f : smoothing, delta);

        if (carry != null) {
            // While returning, home is recomputed each frame so the spring lands on a moving
            // parent.
            org.joml.Vector3fc tracking = returning ? homePosition() : carryTarget;
            org.joml.Vector3fc at = carry.update(tracking, delta);
            // Weight lean: tilt with the carry velocity, scaled by sway, capped at 25°, eased.
            float sway = definition.grabbable().map(g -> g.sway()).orElse(1f);
            org.joml.Vector3fc v = carry.velocity();
            // Example: with velocity z = -20 and sway 1, pitch targets 7 degrees; velocity x = 100
            // would give 35, so roll caps at 25.
            float targetPitch = Math.max(-25f, Math.min(25f, -v.z() * 0.35f * sway));
            float targetRoll = Math.max(-25f, Math.min(25f, v.x() * 0.35f * sway));
            lean.set(Easing.approach(lean.x, targetPitch, 0.05f, delta), 0,
                    Easing.approach(lean.z, targetRoll, 0.05f, delta));
            // Settled home: stop carrying and bring the lean level.
            if (returning && at.distanceSquared(tracking) < 0.0025f && carry.velocity().lengthSquared() < 0.01f) {
                carry = null;
                returning = false;
                lean.zero();
            }
        }

        // Tilt eases fast; grip turn a beat longer.
        tilt = Easing.approach(tilt, tiltWanted, TILT_HALF_LIFE, delta);
        turn = Easing.approach(turn, turnWanted, 0.10f, delta);
        if (carry != null) {
            // Carried rebuilds position from the spring — the weight lean rides on top.
            org.joml.Vector3fc cp = carry.value();
            // Built straight in scene space from the spring value: the parent matrix, definition
            // position, offset overlay, hover lift and control motion are all left out.
            Transform transform = definition.transform();
            matrix.identity().translate(cp.x() + shakeOffset.x, cp.y() + shakeOffset.y, cp.z() + shakeOffset.z);
            // Animated rotation, tilt, lean, authored rotation, grip turn, then spin.
            matrix.rotate(Transform.toQuaternion(rotation.value(), scratchRotation));
            // Small angles are skipped, which also skips the default axis when no tilt was ever
            // set.
            if (tilt > 0.01f) {
                matrix.rotate((float) Math.toRadians(tilt), tiltAxis.x, tiltAxis.y, tiltAxis.z);
            }
            matrix.rotate(scratchRotation.rotationXYZ(
                    (float) Math.toRadians(lean.x), 0, (float) Math.toRadians(lean.z)));
            matrix.rotate(Transform.toQuaternion(transform.rotation(), scratchRotation));
            if (Math.abs(turn) > 0.01f) {
                matrix.rotateY((float) Math.toRadians(turn));
            }
            matrix.rotate(Transform.toQuaternion(spinAngle, scratchRotation));
            Vector3fc carryBase = transform.scale();
            Vector3fc carryOverlay = scale.value();
            matrix.scale(carryBase.x() * carryOverlay.x(), carryBase.y() * carryOverlay.y(), carryBase.z() * carryOverlay.z());
        } else {
            // Not carried: compose locally, then under the parent's matrices.
            computeLocal(matrix, true, true, true);
            computeLocal(pickMatrix, true, true, false);
            if (parent != null) {
                // Premultiplies by the parent's matrices, which already hold this frame's values
                // because the parent updates before its children.
                parent.matrix.mul(matrix, matrix);
                parent.pickMatrix.mul(pickMatrix, pickMatrix);
            }
        }
        // While carried, picking follows the rendered matrix.
        if (carry != null) pickMatrix.set(matrix);
        // Controls also keep a matrix with the control held at rest.
        if (definition.control().isPresent()) {
            computeLocal(restMatrix, true, false, true);
            if (parent != null) parent.matrix.mul(restMatrix, restMatrix);
        }

        // Surface ripples + spread follow the moving matrix.
        if (liquid != null) updateLiquid(delta);
        // Recursing last is what lets children read this node's fresh matrices.
        for (NodeInstance child : children) {
            child.update(delta);
        }
    }

    private void updateLiquid(float delta) {
        TankBinding tank = definition.tank().get();
        // A code override feeds its own contents and fraction instead of the station state.
        if (shownLiquid != null) {
            liquid.update(delta, matrix, tank.inner(), shownLiquid, shownFraction, agitation);
            if (floating != null) floating.update(delta);
            return;
        }
        // Looks up the tank's capacity in the station type's schema by the binding's tank key.
        TankSpec spec = scene.station().type().schema().tanks().get(tank.tank());
        // When the lookup fails, neither the surface nor the floating pieces are updated this
        // frame.
        if (spec == null) return; // definition references a tank the type doesn't declare
        liquid.update(delta, matrix, tank.inner(),
                scene.station().state().getTank(tank.tank()), spec.capacity(), agitation);
        if (floating != null) floating.update(delta);
    }

    /**
     * Compose offset → hover → definition transform → animation overlays into {@code dest}
     * (without the parent matrix). Control motion composes innermost, so it's in the
     * handle's frame — rotations and translations map to screen directions as authored.
     */
    private void computeLocal(Matrix4f dest, boolean noise, boolean control, boolean hover) {
        // Position plus the offset overlay comes first, so the later rotations and scale do not
        // move the node's origin.
        Transform transform = definition.transform();
        Vector3fc move = offset.value();
        dest.identity().translate(transform.pos().x() + move.x(), transform.pos().y() + move.y(), transform.pos().z() + move.z());
        if (noise) dest.translate(shakeOffset);
        // Hovered interactive nodes lift, except controls.
        if (hover && noise && hoverAmount > 0.001f && definition.isInteractive() && definition.control().isEmpty()) {
            dest.translate(0, 0.6f * hoverAmount, 0);
        }
        // The authored rotation, then the animated one.
        dest.rotate(Transform.toQuaternion(transform.rotation(), scratchRotation));
        dest.rotate(Transform.toQuaternion(rotation.value(), scratchRotation));
        if (noise) dest.rotate(Transform.toQuaternion(spinAngle, scratchRotation));
        Vector3fc base = transform.scale();
        Vector3fc overlay = scale.value();
        // Per-axis product of the definition scale and the scale overlay; for example 2 × 0.5
        // gives 1.
        dest.scale(base.x() * overlay.x(), base.y() * overlay.y(), base.z() * overlay.z());
        // Applied after scale, so control translations and pivots are measured in the node's
        // scaled local units.
        if (noise && control) definition.control().ifPresent(c -> applyControl(dest, c));
    }

    private void applyControl(Matrix4f dest, ControlBinding control) {
        // movement comes from the binding for the current eased fraction; rotating controls treat
        // it as degrees, others as distance along the axis.
        float movement = control.movement(controlFraction);
        Vector3fc axis = control.axis();
        if (control.type().rotates()) {
            Vector3fc pivot = control.pivot();
            // Translating to the pivot, rotating, then translating back rotates around the pivot
            // instead of the local origin.
            dest.translate(pivot.x(), pivot.y(), pivot.z());
            dest.rotate((float) Math.toRadians(movement), axis.x(), axis.y(), axis.z());
            dest.translate(-pivot.x(), -pivot.y(), -pivot.z());
        } else {
            // The axis is used as given, so a longer axis vector slides the control farther for
            // the same movement.
            dest.translate(axis.x() * movement, axis.y() * movement, axis.z() * movement);
        }
    }

    @Override
    public String toString() {
        return "Node[" + definition.id() + "]";
    }
}
