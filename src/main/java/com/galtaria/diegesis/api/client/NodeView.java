/*
 * Client-side handle behaviors use to read and drive one drawn scene node. It covers visibility,
 * animated moves, rotations, scales, spins and shakes, look and tint swaps, emitter and
 * liquid-surface controls, shaped or painted faces, and world or scene placement. Every method is
 * abstract except extra, setOutlineSeenOnly, setOnTop and scenePosition. extra and scenePosition
 * derive their results from definition and sceneMatrix, so implementers supply only those two.
 */
package com.galtaria.diegesis.api.client;

import com.google.gson.JsonObject;
import com.galtaria.diegesis.api.scene.NodeDefinition;
import com.galtaria.diegesis.api.scene.Visual;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Live handle to one node the scene drew. Behaviors look nodes up by the ids
 * their scene gave them.
 */
public interface NodeView {

    String id();

    /** The node's definition. Its metadata rides along in {@link #extra()}. */
    NodeDefinition definition();

    /** Passthrough metadata — {@link #definition()}'s extra. */
    default JsonObject extra() {
        // Reads through definition() on every call, so it follows whatever definition the view
        // currently returns.
        return definition().extra();
    }

    /**
     * Reports the flag that setVisible sets.
     */
    boolean isVisible();

    void setVisible(boolean visible);

    /** Animate to a scene-local position over the given seconds. */
    void moveTo(float x, float y, float z, float seconds);

    /** Animate to a scene-local position with a lift over the given seconds. */
    void hopTo(float x, float y, float z, float lift, float seconds);

    boolean isMoving();

    /**
     * Paired with isEnabled, which reports this flag.
     */
    void setEnabled(boolean enabled);

    boolean isEnabled();

    /** Outline the node. */
    void setOutlined(boolean outlined);

    /** Limit the outline to the visible part; does nothing unless overridden. */
    default void setOutlineSeenOnly(boolean seenOnly) {}

    /** Draw the node over what stands in front of it; does nothing unless overridden. */
    default void setOnTop(boolean onTop) {}

    /** Animate to orientation degrees over the given seconds. */
    void rotateTo(float x, float y, float z, float seconds);

    /** Animate to a scale over the given seconds. */
    void scaleTo(float scale, float seconds);

    /** Hold a turn rate on each axis. */
    void spin(float x, float y, float z);

    /** Shake for the given seconds at the given strength. */
    void shake(float seconds, float strength);

    /** Swap this node's whole look. */
    void setVisual(Visual visual);

    /** The current look. */
    Optional<Visual> visual();

    void setTooltip(Component tooltip);

    /** Re-tint the node. */
    void setTint(int argb);

    /** Gate this emitter's particles. */
    void setEmitting(boolean emitting);

    /** Scale this emitter's emission. */
    void setEmitRate(float rate);

    /** Recolor a tank's liquid. */
    void setLiquidColor(int argb);

    /** Stir the liquid. */
    void setAgitation(float amount);

    /** Stir the surface here. */
    void leaveWake(float x, float z);

    /** Stir the surface here with a strength, over the given seconds. */
    void leaveWake(float x, float z, float strength, float seconds);

    /** How the wake looks. */
    void setWakeLook(float width, float lifetime);

    void setFloatingWake(float support);

    void setEdgeBoil(float fade);

    /** How much the surface texture quiets. */
    void setMottle(float amount);

    /** Hold the surface at a level for the given seconds. */
    void holdLevel(float level, float seconds);

    /** How much of the surface carries foam, and its color. */
    void setFoam(float amount, int color);

    /** Show another liquid in this tank. */
    void showLiquid(ResourceLocation fluid, float amount);

    /** Throw a ripple across this tank's surface. */
    void ripple(float origin, float radius, float strength);

    /** Float these pieces on the surface. */
    void setFloating(List<Floater> floaters, int count);

    /**
     * Varargs, so a call with no arguments passes an empty array.
     */
    void setFloatingObstacles(float... sources);

    /** Set a standing current across the liquid. */
    void setCurrent(float radiansPerSecond);

    /** Swap in a generated shape wearing a texture. */
    void setShape(MeshShape shape, ResourceLocation texture);

    /** Swap in a painted face (see {@link NodePainter}). */
    void setPainter(NodePainter painter);

    /** Swap in a generated shape wearing a texture, lit or not. */
    void setShape(MeshShape shape, ResourceLocation texture, boolean lit);

    void setLight(int light);

    /** World position of the node's center. */
    Vec3 worldPosition();

    /** Scene transform at the node's place and orientation. */
    Matrix4fc sceneMatrix();

    /** The node's center in scene space. */
    default Vector3f scenePosition() {
        // Transforms the origin (0, 0, 0) by the matrix, which yields its translation part; each
        // call allocates a new vector.
        return sceneMatrix().transformPosition(new Vector3f());
    }

    /** Whether the node is the one the cursor is on. */
    boolean isHovered();

    /** Whether the node is held. */
    boolean isHeld();
}
