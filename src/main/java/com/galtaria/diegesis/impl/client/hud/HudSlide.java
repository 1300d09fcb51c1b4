/*
 * Keeps one static slide state that is driven in a fixed order. out and in set the target, frame
 * moves progress toward it once per frame, and each HUD element is bracketed by begin and end,
 * with include called for every quad drawn between them. begin derives the element's shift from
 * its stored box and edge and pushes it onto the pose. include takes that shift back out so boxes
 * stay in unshifted screen coordinates, and end pops the pose and saves the box for later frames.
 * All fields are static and unsynchronized, so every call must come from the render thread, and
 * every begin needs a matching end.
 */
package com.galtaria.diegesis.impl.client.hud;

import com.galtaria.diegesis.api.scene.HudOptions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Sweeps the vanilla HUD out of the way behind a station's takeover, and back again.
 *
 * It does this by moving where the HUD is drawn, never by changing what it draws. Every HUD
 * element records a box: the bounds of what it actually put on screen, measured from the quads
 * it emits. Between an element's {@link #begin begin} and its {@link #end end} the whole pose is
 * translated by an offset growing from nothing to a full sweep off its nearest screen edge as the
 * takeover comes in, and shrinking back as it ends. While the HUD is fully back and not leaving,
 * nothing is moved at all.
 *
 * Offsets are derived from the boxes measured on earlier frames.
 */
public final class HudSlide {

    /**
     * Element ids compared in offset and nearest: chat is forced to the left edge, and the hotbar
     * is forced downward and can be kept in place.
     */
    public static final String CHAT = "chat";
    public static final String HOTBAR = "hotbar";

    /** An element reaching this fraction of the screen on both axes stays in place instead of sliding. */
    private static final float WHOLE_SCREEN = 0.6f;
    /** Pixels of air left between a sweeping element and the edge it slides off. */
    private static final float PAST = 4f;

    /**
     * NONE makes offset leave both shifts at zero.
     */
    private enum Edge { LEFT, RIGHT, UP, DOWN, NONE }

    /**
     * Progress toward closed: 0 open … 1 fully out of the way. Advanced in real time, so the
     * duration in seconds holds whatever the frame rate.
     */
    private static float progress;
    /**
     * Only ever 0 or 1, set by out, in and reset; frame walks progress toward it.
     */
    private static float target;
    /**
     * Length of a full sweep; frame divides by at least 0.01 so zero or negative values still give
     * a finite step.
     */
    private static float seconds = HudOptions.DEFAULT.seconds();
    /** Time of the previous frame. */
    private static long lastNanos = Util.getNanos();

    /** Last measured bounds per element: offsets are derived from them. */
    private static final Map<String, float[]> BOXES = new HashMap<>();
    /** Where each element chose to slide out, decided once so it never changes mid-sweep. */
    private static final Map<String, Edge> EDGES = new HashMap<>();

    // The element currently being measured. Nested scopes collapse into the outermost one.
    private static String current;
    /**
     * Count of open begin calls; only the outermost begin and its matching end do any work.
     */
    private static int depth;
    // Whether the outermost scope pushed a translation.
    private static boolean moved;
    /**
     * Shift of the current outermost scope, recomputed by offset at each moved begin and
     * subtracted again in corner.
     */
    private static float shiftX;
    private static float shiftY;
    /**
     * Reset to opposite infinities in begin so the first corner sets them; measured stays false if
     * no quad arrives, so end never stores the infinite box.
     */
    private static float minX;
    private static float minY;
    private static float maxX;
    private static float maxY;
    private static boolean measured;
    /**
     * One scratch vector reused for every corner, so measuring allocates nothing per quad.
     */
    private static final Vector3f CORNER = new Vector3f();

    private HudSlide() {}

    /**
     * When set, the hotbar does not slide: it stays in place unless the HUD is leaving, and is
     * then moved off screen at once.
     */
    private static boolean hotbarKept;

    /**
     * Read in offset on every begin, so a change takes effect from the next element drawn.
     */
    public static void keepHotbar(boolean keep) {
        hotbarKept = keep;
    }

    /** The takeover has started. With sliding off the HUD is moved out at once instead of sweeping. */
    public static void out(HudOptions hud) {
        // Edges are chosen afresh only when starting from a fully open HUD; reversing mid-sweep
        // keeps the edges already in use.
        if (progress <= 0f) {
            EDGES.clear();
        }
        seconds = hud.seconds();
        target = 1f;
        if (!hud.slide()) {
            // Jumps straight to closed; frame then has nothing left to advance.
            progress = 1f;
        }
    }

    /** The takeover is over. Mirrors {@link #out}: with sliding off the HUD returns at once. */
    public static void in(HudOptions hud) {
        seconds = hud.seconds();
        target = 0f;
        if (!hud.slide()) {
            progress = 0f;
        }
    }

    /** Hard stop: no edges, no movement, nothing carries over. */
    public static void reset() {
        // BOXES is left as it is, so the next takeover can use boxes already measured.
        HudSlide.hotbarKept = false;
        progress = 0f;
        target = 0f;
        EDGES.clear();
    }

    /** Once per rendered frame, before any HUD element draws. */
    public static void frame() {
        long now = Util.getNanos();
        // Capped so a long stall does not skip most of a sweep in one jump.
        float dt = Math.min((now - lastNanos) / 1_000_000_000f, 0.1f);
        lastNanos = now;
        float step = dt / Math.max(seconds, 0.01f);
        // Moves toward target without overshooting it; when progress already equals target the max
        // branch returns target unchanged.
        progress = progress < target ? Math.min(target, progress + step) : Math.max(target, progress - step);
    }

    /** Fully out of the way and staying there. */
    public static boolean gone() {
        // Requires the target as well, so a HUD that is fully out but already returning does not
        // count as gone.
        return progress >= 1f && target >= 1f;
    }

    /** Any movement in flight, including the return. */
    public static boolean moving() {
        // Also true while resting fully closed, so elements keep being shifted for the whole
        // takeover.
        return progress > 0f || target > 0f;
    }

    /**
     * Opens an element's measuring scope and shifts everything drawn inside it.
     *
     * Nested scopes count toward the outermost one: only that one measures and translates.
     */
    public static void begin(String id, GuiGraphics graphics) {
        // A nested scope draws inside the outer one's translation.
        if (depth++ > 0) {
            return;
        }

        // Stored so end knows whether this scope pushed a pose that it must pop.
        moved = moving();
        // Nothing to shift while the HUD is at rest.
        if (!moved) {
            return;
        }

        current = id;
        measured = false;
        minX = Float.POSITIVE_INFINITY;
        minY = Float.POSITIVE_INFINITY;
        maxX = Float.NEGATIVE_INFINITY;
        maxY = Float.NEGATIVE_INFINITY;

        // Computed before the push so the translation uses the box and edge stored on earlier
        // frames.
        offset(id, graphics.guiWidth(), graphics.guiHeight());
        graphics.pose().pushPose();
        graphics.pose().translate(shiftX, shiftY, 0f);
    }

    /** Closes the active scope and, once the outermost scope closes, stores its bounds. */
    public static void end(GuiGraphics graphics) {
        // The depth check keeps an unmatched end from driving depth negative.
        if (depth == 0 || --depth > 0) {
            return;
        }
        if (!moved) {
            return;
        }

        // Matches the push in begin().
        graphics.pose().popPose();

        if (measured) {
            BOXES.put(current, new float[] { minX, minY, maxX, maxY });
        }
        // Clearing current makes include ignore quads drawn outside any measured scope.
        current = null;
    }

    /**
     * Grows the active element's bounds to cover a quad at {@code z=0}, the plane HUD elements
     * are painted on.
     */
    public static void include(Matrix4f pose, float x0, float y0, float x1, float y1) {
        // Quads outside a moved outermost scope are not measured.
        if (current == null) {
            return;
        }
        // All four corners are transformed because the pose may scale or rotate; the box is their
        // axis-aligned bounds.
        corner(pose, x0, y0);
        corner(pose, x1, y0);
        corner(pose, x0, y1);
        corner(pose, x1, y1);
        measured = true;
    }

    /** One corner in unshifted screen space: the current offset is taken back out. */
    private static void corner(Matrix4f pose, float x, float y) {
        pose.transformPosition(CORNER.set(x, y, 0f));
        // The pose already contains the shift pushed by begin. Example: an element at x 10 under
        // shift -50 transforms to -40, and subtracting -50 gives back 10.
        float ux = CORNER.x - shiftX;
        float uy = CORNER.y - shiftY;
        minX = Math.min(minX, ux);
        minY = Math.min(minY, uy);
        maxX = Math.max(maxX, ux);
        maxY = Math.max(maxY, uy);
    }

    /** Computes the element's shift for the current progress. */
    private static void offset(String id, int width, int height) {
        shiftX = 0f;
        shiftY = 0f;
        if (hotbarKept && HOTBAR.equals(id)) {
            // The kept hotbar does not slide; it is simply moved off screen while the HUD leaves.
            if (target > 0f) {
                // Twice the height places the hotbar well below the screen without any easing.
                shiftY = height * 2f;
            }
            return;
        }
        float[] box = BOXES.get(id);
        if (box == null) {
            // Nothing measured yet: move the element off screen once past halfway.
            if (progress > 0.5f) {
                shiftY = height * 2f;
            }
            return;
        }

        // Decided once, so the element never changes direction mid-sweep.
        Edge edge = EDGES.computeIfAbsent(id, k -> nearest(k, box, width, height));
        // Smoothstep easing.
        float t = progress * progress * (3f - 2f * progress);

        switch (edge) {
            // At t = 1 the box's right edge lands at -PAST. Example: box right edge 110 gives
            // shiftX -114, so that edge sits at -4.
            case LEFT -> shiftX = -(box[2] + PAST) * t;
            // At t = 1 the box's left edge lands at width + PAST.
            case RIGHT -> shiftX = (width - box[0] + PAST) * t;
            case UP -> shiftY = -(box[3] + PAST) * t;
            case DOWN -> shiftY = (height - box[1] + PAST) * t;
            default -> { } // whole-screen element: stays in place
        }
    }

    /**
     * Where an element slides out to.
     *
     * Chat always leaves to the left and the hotbar downward. An element covering most of the
     * screen stays; anything else exits its nearest edge.
     */
    private static Edge nearest(String id, float[] box, int width, int height) {
        if (CHAT.equals(id)) {
            return Edge.LEFT;
        }
        if (HOTBAR.equals(id)) {
            return Edge.DOWN;
        }
        // Example: on a 480×270 GUI an element stays only if it is wider than 288 and taller than
        // 162.
        if (box[2] - box[0] > width * WHOLE_SCREEN && box[3] - box[1] > height * WHOLE_SCREEN) {
            return Edge.NONE;
        }
        float left = box[0];
        float right = width - box[2];
        float top = box[1];
        float down = height - box[3];
        float best = Math.min(Math.min(left, right), Math.min(top, down));
        // Ties favour DOWN, then LEFT, then RIGHT, then UP.
        return best == down ? Edge.DOWN : best == left ? Edge.LEFT : best == right ? Edge.RIGHT : Edge.UP;
    }
}
