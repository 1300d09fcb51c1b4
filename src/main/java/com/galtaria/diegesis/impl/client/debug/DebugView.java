/*
 * Draws a wireframe debug overlay for one station. A static flag, combined with the game's hitbox
 * setting, decides whether it shows. Each frame, render draws collider boxes through the
 * station-local pose stack, then inventory slot boxes, the work plane and the camera target. It
 * queues one id label per node and draws the labels last through the camera-relative level pose.
 * Node colours come from colorOf, except that the currently hovered node always gets HOVERED.
 * toggle and set only change the flag; they draw nothing.
 */
package com.galtaria.diegesis.impl.client.debug;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galtaria.diegesis.api.scene.Box;
import com.galtaria.diegesis.api.scene.CameraRig;
import com.galtaria.diegesis.api.scene.InventoryLayout;
import com.galtaria.diegesis.api.scene.NodeDefinition;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.focus.FocusInput;
import com.galtaria.diegesis.impl.client.scene.NodeInstance;
import com.galtaria.diegesis.impl.client.scene.SceneInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The collider debug view.
 *
 * Shown while its own toggle is on or while entity hitboxes are shown. It draws, for every visible
 * node with a collider, that collider's box in the node's colour: work slots green, output yellow,
 * controls orange, grabbable cyan, clickable white, non-colliding decor grey, the hovered node red.
 * Each box is drawn through the node's own pose, with the node's id as a label above it. The
 * inventory slots are drawn while the inventory is shown, the work plane as a magenta square and
 * the camera's focus point as a red cube.
 */
public final class DebugView {

    //What a box's colour means.
    private static final float[] SLOT       = { 0.3f, 1f, 0.3f };
    private static final float[] OUTPUT     = { 1f, 0.9f, 0.2f };
    private static final float[] CONTROL    = { 1f, 0.55f, 0.1f };
    private static final float[] GRABBABLE  = { 0.2f, 0.9f, 1f };
    private static final float[] CLICKABLE  = { 1f, 1f, 1f };
    private static final float[] DECOR      = { 0.55f, 0.55f, 0.55f };
    private static final float[] INVENTORY  = { 0.35f, 0.5f, 1f };
    private static final float[] PLANE      = { 1f, 0.3f, 1f };
    /**
     * HOVERED is also reused for the hovered inventory slot and for the camera-target cube, so red
     * marks both hover and focus.
     */
    private static final float[] HOVERED    = { 1f, 0.2f, 0.2f };

    /** A label's base scale, grown with the distance to the camera. */
    private static final float LABEL_SCALE = 0.0045f;

    /** The toggle, as an independent flag; see {@link #toggle}. */
    private static boolean forced;

    /**
     * Everything here is static, so this class has no instances.
     */
    private DebugView() {
    }

    /** Whether the collider view is showing: its own toggle, or F3-B as it stands. */
    public static boolean isOn() {
        // The flag is OR-ed in, so set(false) cannot hide the view while entity hitboxes are
        // shown; only when both are off does nothing draw.
        return forced || Minecraft.getInstance().getEntityRenderDispatcher().shouldRenderHitBoxes();
    }

    /** Forces the view on or off. */
    public static void set(boolean value) {
        forced = value;
    }

    /** Flips the view's own toggle, independent of F3-B, and tells the player. */
    public static void toggle() {
        // The flag flips even with no player (for example, at a menu); only the action-bar
        // message, the true passed as the second argument, is skipped.
        forced = !forced;
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            client.player.displayClientMessage(
                    Component.translatable(forced ? "diegesis.debug.on" : "diegesis.debug.off"), true);
        }
    }

    /** Draws the view for a station. */
    public static void render(ClientStation station, PoseStack poseStack, MultiBufferSource buffers,
                              Camera camera, PoseStack levelPose, Vec3 levelCamera) {
        SceneInstance scene = station.scene();

        //Labels are deferred to the end, so they land over the lines.
        List<Runnable> labels = new ArrayList<>();
        // Read once per frame and compared by identity below, so exactly one node instance can be
        // drawn red.
        NodeInstance hovered = FocusInput.get().hovered();

        for (NodeInstance node : scene.nodes()) {
            Box box = node.collider();
            // Nodes without a collider or hidden nodes get neither a box nor a label.
            if (box == null || !node.isVisible()) continue;
            float[] colour = node == hovered ? HOVERED : colorOf(node.definition());

            // Push and pop keep each node's matrix from leaking into the next node and into the
            // plane and target boxes drawn later.
            poseStack.pushPose();
            multiply(poseStack, node.matrix());
            box(poseStack, buffers, box.from(), box.to(), colour);
            poseStack.popPose();

            //Over the top of the box, centred.
            Vector3f top = node.matrix().transformPosition(new Vector3f(
                    (box.from().x() + box.to().x()) / 2f,
                    box.to().y() + 0.6f,
                    (box.from().z() + box.to().z()) / 2f));
            // The label point is built in node space: for a box from (2,0,2) to (6,4,6) it is
            // (4,4.6,4). It is then moved by the node matrix and converted from station to world
            // coordinates.
            Vec3 world = station.toWorld(top.x(), top.y(), top.z());
            // The lambda captures this iteration's node, world point and colour; it only runs at
            // the end of render.
            labels.add(() -> label(node.id(), world, levelPose, buffers, camera, levelCamera, colour));
        }

        //The inventory slots, while the inventory is shown, and the work plane itself.
        InventoryLayout layout = scene.inventoryLayout();
        if (layout != null && FocusInput.get().isInventoryShown()) {
            // The slot box is centred on the slot origin; with a spacing of 2 it spans -1 to 1 in
            // x and z and is 0.6 tall.
            float half = layout.spacing() / 2f;
            int slot = FocusInput.get().hoveredInventorySlot();
            // Slot indices 0 to 35 are drawn; only the index equal to the hovered slot turns red.
            for (int index = 0; index < 36; index++) {
                poseStack.pushPose();
                multiply(poseStack, scene.inventorySlot(index));
                box(poseStack, buffers, new Vector3f(-half, 0f, -half), new Vector3f(half, 0.6f, half),
                        index == slot ? HOVERED : INVENTORY);
                poseStack.popPose();
            }
        }
        float plane = scene.definition().workPlane();
        // The plane is a flat box, zero height at the plane's y, covering 0 to 16 in x and z in
        // station coordinates, with no node matrix applied.
        box(poseStack, buffers, new Vector3f(0f, plane, 0f), new Vector3f(16f, plane, 16f), PLANE);

        //The camera's focus point, marked by a small red cube.
        CameraRig rig = scene.definition().camera();
        Vector3fc target = rig.target();
        float reach = 0.6f;
        // Both corners copy the target first, so the rig's vector is not changed; the cube is 1.2
        // units wide.
        box(poseStack, buffers, new Vector3f(target).sub(reach, reach, reach), new Vector3f(target).add(reach, reach, reach), HOVERED);

        // Run after every line box so the text is drawn on top of them.
        labels.forEach(Runnable::run);
    }

    /** A node's colour, by what part kind it is. */
    private static float[] colorOf(NodeDefinition node) {
        // The check order sets precedence: a node that is both a slot and a control shows as SLOT,
        // and only nodes with none of the four parts fall to CLICKABLE or DECOR.
        if (node.slot().isPresent()) return SLOT;
        if (node.output().isPresent()) return OUTPUT;
        if (node.control().isPresent()) return CONTROL;
        if (node.grabbable().isPresent()) return GRABBABLE;
        return node.collider().isPresent() ? CLICKABLE : DECOR;
    }

    private static void box(PoseStack poseStack, MultiBufferSource buffers, Vector3fc min, Vector3fc max, float[] rgb) {
        // The alpha is always 1; min and max are in whatever space the current pose maps from.
        LevelRenderer.renderLineBox(poseStack, buffers.getBuffer(RenderType.lines()),
                min.x(), min.y(), min.z(), max.x(), max.y(), max.z(), rgb[0], rgb[1], rgb[2], 1f);
    }

    /**
     * Draws the node's id at the given world position, facing the camera. The pose is rotated by
     * the camera and nothing more; the scale grows with the distance.
     */
    private static void label(String text, Vec3 station, PoseStack levelPose, MultiBufferSource buffers,
                              Camera camera, Vec3 levelCamera, float[] rgb) {
        Font font = Minecraft.getInstance().font;

        levelPose.pushPose();
        // The level pose is camera-relative, so the world point is offset by the camera position
        // before drawing.
        levelPose.translate(station.x() - levelCamera.x(), station.y() - levelCamera.y(), station.z() - levelCamera.z());
        // Only the camera rotation is applied, so the text plane always faces the viewer.
        levelPose.mulPose(camera.rotation());

        //Grows with distance, never below the base scale.
        float scale = LABEL_SCALE * (float) Math.max(1.0, levelCamera.distanceTo(station) * 0.5);
        // The negative x and y flip the font's screen-style axes so the text reads upright and
        // unmirrored in the world.
        levelPose.scale(-scale, -scale, scale);

        //SEE_THROUGH: the label is not hidden by what it lands on.
        Matrix4f matrix = levelPose.last().pose();
        // Each channel is truncated to 0 to 255 and packed as RGB; OUTPUT's {1, 0.9, 0.2} becomes
        // 0xFFE533.
        int colour = ((int) (rgb[0] * 255f)) << 16 | ((int) (rgb[1] * 255f)) << 8 | (int) (rgb[2] * 255f);
        // The x offset of minus half the width centres the text on the point, the OR adds full
        // alpha, and full-bright light keeps the label's colour independent of world lighting.
        font.drawInBatch(text, -font.width(text) / 2f, 0f, 0xFF000000 | colour, false, matrix,
                buffers, Font.DisplayMode.SEE_THROUGH, Integer.MIN_VALUE, LightTexture.FULL_BRIGHT);

        levelPose.popPose();
    }

    /** Multiplies a pose stack by a matrix, keeping positions and normals consistent. */
    private static void multiply(PoseStack poseStack, Matrix4f matrix) {
        PoseStack.Pose last = poseStack.last();
        // pose().mul changes the top pose in place, so the caller's push and pop must bracket this
        // call.
        last.pose().mul(matrix);
        // The normal matrix gets only the matrix's 3x3 part with each column normalised, into a
        // new Matrix3f, so normals keep unit length under a scaled node matrix.
        last.normal().mul(matrix.normalize3x3(new Matrix3f()));
    }
}
