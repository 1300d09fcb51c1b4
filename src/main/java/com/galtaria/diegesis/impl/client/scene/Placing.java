/*
 * Pure, stateless placement geometry for items on declared surfaces. `aim` casts a ray against
 * each surface's sloped aim plane, optionally first moving the ray into that surface's current
 * frame, and keeps the nearest hit inside the padded footprint. `standing` turns such a hit into a
 * pose whose scale fits the headroom and whose position is snapped and clamped to the surface.
 * `freeSpot` scans surfaces at shrinking scales against the boxes built by `boxOf`, and `fallback`
 * places an item while ignoring the others. `surfaceOf` finds the surface holding a pose,
 * optionally walking down a stack of items first.
 */
package com.galtaria.diegesis.impl.client.scene;

import com.galtaria.diegesis.api.scene.PlaceSurface;
import com.galtaria.diegesis.api.scene.PlacingOptions;
import com.galtaria.diegesis.api.state.ItemPose;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The mathematics of putting an item on the board. Pure functions: aiming
 * comes from the declared {@linkplain PlaceSurface height-field surfaces},
 * and free spots are found against the boxes of the items already placed.
 */
public final class Placing {
    /** Slack, in model pixels, around a surface's footprint for item centers. */
    private static final float AIM_MARGIN = 1.5f;
    /** Fraction of an item's height above which a hit counts as on top ({@link #isOnTop}). */
    private static final float ON_TOP_FROM = 0.5f;
    /** Items no taller than this (model pixels) are always hit on top ({@link #isOnTop}). */
    private static final float LOW_ITEM = 2.5f;
    /** Gap between neighbouring free spots, model pixels. */
    private static final float SPOT_GAP = 0.25f;
    /** Grid step over a surface, model pixels. */
    private static final float SPOT_STEP = 0.5f;
    /** Scale shrink per free-spot retry. */
    private static final float SPOT_SHRINK = 0.15f;

    /**
     * No instances are made; every member is static.
     */
    private Placing() {}

    /**
     * The surface the aim ray lands on. The nearest hit wins. {@code x}/{@code z}
     * are ray-plane coordinates in model pixels.
     */
    public record Aim(PlaceSurface surface, float x, float z) {}

    /** Aims over every surface, ignoring scene visibility. */
    public static Aim aim(PlacingOptions options, Vector3fc origin, Vector3fc dir) {
        // A null scene turns off both the hidden-surface filter and the per-surface move
        // correction.
        return aim(options, origin, dir, null);
    }

    /**
     * Aims over the declared surfaces; a hidden surface is never targeted.
     *
     * @param scene the instance whose per-surface moves the ray is corrected
     *        by, or null to aim against the rest pose
     */
    public static Aim aim(PlacingOptions options, Vector3fc origin, Vector3fc dir, SceneInstance scene) {
        Aim best = null;
        // Starting at MAX_VALUE lets the first surviving hit win; later hits must be strictly
        // nearer.
        float bestT = Float.MAX_VALUE;
        for (int index = 0; index < options.surfaces().size(); index++) {
            PlaceSurface surface = options.surfaces().get(index);
            // Surfaces are skipped only when a scene is given, since visibility lives on the
            // scene.
            if (scene != null && !scene.isSurfaceVisible(index)) {
                continue;
            }
            float[] hit = hit(surface, index, origin, dir, scene);
            // Because of `>=`, an equally near hit keeps the surface declared earlier.
            if (hit == null || hit[0] >= bestT) {
                continue;
            }
            // The footprint is padded by AIM_MARGIN on each side, and `from().y()`/`to().y()`
            // bound the z axis. For example, from.x 0 and to.x 16 accept x in [-1.5, 17.5]. The
            // returned x/z can therefore lie slightly off the surface; `standing` later clamps
            // them back.
            if (hit[1] < surface.from().x() - AIM_MARGIN
                    || hit[1] > surface.to().x() + AIM_MARGIN) {
                continue;
            }
            if (hit[2] < surface.from().y() - AIM_MARGIN
                    || hit[2] > surface.to().y() + AIM_MARGIN) {
                continue;
            }
            bestT = hit[0];
            best = new Aim(surface, hit[1], hit[2]);
        }
        return best;
    }

    /**
     * Aims at one given surface. {@code x}/{@code z} are not range-checked.
     */
    public static Aim aimOn(PlacingOptions options, PlaceSurface under,
            Vector3fc origin, Vector3fc dir, SceneInstance scene) {
        // If `under` is not in the list, `indexOf` gives -1, and `hit` then skips the move lookup
        // and aims against the rest pose.
        float[] hit = hit(under, options.surfaces().indexOf(under), origin, dir, scene);
        return hit == null ? null : new Aim(under, hit[1], hit[2]);
    }

    /** Ray hit of one surface, or null: `{t, rayX, rayZ}`. The ray is
        brought into the surface's own moved frame first, so a moving shelf is
        aimed where it is drawn.
        @param index the surface's index, used to look up its move */
    private static float[] hit(PlaceSurface surface, int index, Vector3fc origin, Vector3fc dir,
            SceneInstance scene) {
        // `surfaceMove` returns null for an identity move, so a surface at rest uses the ray as
        // given.
        Matrix4f move = scene == null || index < 0 ? null : scene.surfaceMove(index);
        Vector3fc o = origin;
        Vector3fc d = dir;
        if (move != null) {
            // The move is copied before inverting so the scene's shared matrix is left untouched.
            // The inverse carries the ray back into the surface's rest frame.
            Matrix4f inv = new Matrix4f(move).invert();
            o = inv.transformPosition(new org.joml.Vector3f(origin));
            d = inv.transformDirection(new org.joml.Vector3f(dir));
        }
        // The aim plane rises by aimHeight from the surface's near edge to its far edge.
        float run = Math.max(0.01f, surface.to().y() - surface.from().y());
        float rise = surface.aimHeight() / run;
        // The plane is y = height + rise·(z − from.y). Putting in the ray o + d·t gives t =
        // (height + rise·(o.z − from.y) − o.y) / (d.y − rise·d.z).
        float denom = d.y() - rise * d.z();
        // A ray parallel to the aim plane never meets it.
        if (Math.abs(denom) < 1.0e-6f) return null;
        // With aimHeight 0 this reduces to a flat plane. For example, a ray from y 20 pointing
        // straight down (d.y = −1) onto height 4 gives t = 16.
        float t = (surface.height() + rise * (o.z() - surface.from().y()) - o.y()) / denom;
        // A plane at or behind the ray origin is not a hit.
        if (t <= 0) return null;
        // When a move was applied, x and z are in the surface's rest frame, which is the frame the
        // footprint check uses.
        return new float[] {t, o.x() + d.x() * t, o.z() + d.z() * t};
    }

    /**
     * Whether a hit on an item counts as landing on top of it: true when the
     * item is low or the hit lies in the upper part of its height.
     * {@code hitY} is the hit's model-space height.
     */
    public static boolean isOnTop(ItemPose below, float hitY) {
        // `lift` holds half the item's height (`standing` stores extents.y there), so lift·2 is
        // the full height. For example, y 4 and lift 3 give an item 6 tall, which counts as hit on
        // top from hitY 7 up.
        return below.lift() * 2 <= LOW_ITEM
                || hitY >= below.y() + below.lift() * 2 * ON_TOP_FROM;
    }

    /**
     * The surface holding a placed item: the highest one when several hold
     * it, null off the board entirely.
     */
    public static PlaceSurface surfaceOf(PlacingOptions options, ItemPose pose) {
        PlaceSurface best = null;
        for (PlaceSurface surface : options.surfaces()) {
            if (!surface.holds(pose.x(), pose.y(), pose.z())) continue;
            // The strict `>` keeps the first declared surface when heights tie.
            if (best == null || surface.height() > best.height()) best = surface;
        }
        return best;
    }

    /**
     * As {@link #surfaceOf}, but first following the {@linkplain ItemPose#on stack}
     * the pose stands on down to its bottom item (at most 32 steps).
     *
     * @param support the pose of the slot a pose stands on, or null past its end
     */
    public static PlaceSurface surfaceOf(PlacingOptions options, ItemPose pose,
            IntFunction<ItemPose> support) {
        ItemPose at = pose;
        // `on() < 0` means the pose stands directly on a surface. The 32-hop cap ends the walk
        // even when the `on` links form a loop, and uses whatever pose was reached by then.
        for (int hop = 0; at.on() >= 0 && hop < 32; hop++) {
            ItemPose holder = support.apply(at.on());
            // A missing holder stops the walk at the last pose found.
            if (holder == null) break;
            at = holder;
        }
        return surfaceOf(options, at);
    }

    /**
     * The scale at which a shape's bounding height fits within {@code gap}
     * of headroom; {@code wanted} when it already fits.
     */
    public static float fittingScale(PlacingOptions options, PlacedShape shape,
            Quaternionfc rotation, float wanted, float gap) {
        // Extents are half sizes, hence ×2. For example, a full height of 8 at wanted 1 with a gap
        // of 6 gives 1·6/8 = 0.75, and a gap of 0 gives scale 0.
        float fullHeight = shape.extents(rotation, options.itemSize() * wanted).y * 2.0f;
        return fullHeight <= gap ? wanted : wanted * gap / fullHeight;
    }

    /**
     * A pose resting on a surface where the ray landed, the scale judged
     * against the surface's remaining headroom and the position snapped and
     * kept within the surface.
     *
     * @param rotation the item's current rotation, kept as is
     */
    public static ItemPose standing(PlacingOptions options, PlacedShape shape, PlaceSurface surface,
            float x, float y, float z, Quaternionfc rotation, float scale, int on) {
        // The headroom is measured from `y`, which can sit above the surface when the item is
        // stacked on another.
        float gap = surface.height() + surface.clearance() - y;
        float fitted = fittingScale(options, shape, rotation, scale, gap);
        // The extents are recomputed at the fitted scale so the clamp uses the footprint that will
        // actually be drawn.
        Vector3f extents = shape.extents(rotation, options.itemSize() * fitted);
        // Snapping happens before clamping, so a spot near an edge can end up off the snap grid.
        // The surface's y bounds serve as the z axis.
        x = keepWithin(snapped(options, x), surface.from().x(), surface.to().x(), extents.x);
        z = keepWithin(snapped(options, z), surface.from().y(), surface.to().y(), extents.z);
        // Extents.y becomes the pose's lift, the half height that `isOnTop` and `boxOf` read.
        return new ItemPose(x, y, z, extents.y, rotation, fitted, on);
    }

    /** Keeps a span of half-width {@code halfWidth} on a surface axis. A
        span wider than the surface stops at its middle. */
    private static float keepWithin(float v, float from, float to, float halfWidth) {
        // For example, from 0, to 4 and halfWidth 3 give 3 > 1, so the result is the middle, 2.
        if (from + halfWidth > to - halfWidth) {
            return (from + to) / 2;
        }
        return Mth.clamp(v, from + halfWidth, to - halfWidth);
    }

    private static float snapped(PlacingOptions options, float value) {
        if (options.snap() <= 0) {
            return value;
        }
        // For example, snap 0.5 and value 1.3 give round(2.6) = 3, so the result is 1.5.
        return Math.round(value / options.snap()) * options.snap();
    }

    /**
     * A clear spot for a fresh, upright item, or null when nothing fits even
     * at the smallest allowed scale. Surfaces are scanned far to near, left
     * to right.
     *
     * @param surfaces the surfaces to search
     * @param taken one box of {@code {minX, maxX, bottom, top, minZ,
     *     maxZ}} (model pixels) per placed item
     * @param minReach the least half-width assumed for the item's footprint
     */
    public static ItemPose freeSpot(PlacingOptions options, PlacedShape shape,
            List<PlaceSurface> surfaces, List<float[]> taken, float minReach) {
        Quaternionf upright = new Quaternionf();
        // Capping at 1 makes the loop run at least once, at full scale, even when the range starts
        // above 1.
        float lowest = Math.min(1.0f, options.scaleRange()[0]);
        // The scales tried are 1, 0.85, 0.70 and so on. The 0.0001 slack keeps float drift from
        // dropping the last step. For example, a minimum of 0.5 tries 1, 0.85, 0.7 and 0.55. Any
        // fitting spot at a larger scale wins over every spot at a smaller one.
        for (float s = 1.0f; s >= lowest - 0.0001f; s -= SPOT_SHRINK) {
            Vector3f extents = shape.extents(upright, options.itemSize() * s);
            // Half of SPOT_GAP is added on each side of the candidate only; the taken boxes carry
            // no gap.
            float radX = Math.max(extents.x, minReach) + SPOT_GAP / 2;
            float radZ = Math.max(extents.z, minReach) + SPOT_GAP / 2;
            for (PlaceSurface surface : surfaces) {
                // A surface whose clearance cannot take the item's full height at this scale is
                // skipped.
                if (extents.y * 2 > surface.clearance() + 0.001f) continue;
                float bottom = surface.height();
                float top = bottom + extents.y * 2;
                // Rows run from the far edge (to.y) toward the near edge, columns run left to
                // right, both in 0.5-pixel steps, and the first clear spot is returned.
                for (float z = surface.to().y() - radZ; z >= surface.from().y() + radZ - 0.001f; z -= SPOT_STEP) {
                    for (float x = surface.from().x() + radX; x <= surface.to().x() - radX + 0.001f; x += SPOT_STEP) {
                        if (clear(taken, x - radX, x + radX, bottom, top,
                                z - radZ, z + radZ)) {
                            // A fresh spot stands on the surface itself, so `on` is -1.
                            return new ItemPose(x, bottom, z, extents.y, upright, s, -1);
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean clear(List<float[]> taken, float minX, float maxX,
            float bottom, float top, float minZ, float maxZ) {
        for (float[] box : taken) {
            // Boxes that only touch count as clear.
            if (box[1] <= minX || box[0] >= maxX) continue;
            // Up to 0.02 of vertical overlap is tolerated, so an item resting exactly on or under
            // another is not blocked.
            if (box[3] <= bottom + 0.02f || box[2] >= top - 0.02f) continue;
            if (box[5] <= minZ || box[4] >= maxZ) continue;
            return false;
        }
        return true;
    }

    /**
     * One placed item's box, model pixels, in
     * {@code {minX, maxX, bottom, top, minZ, maxZ}} form.
     *
     * @param minReach the least half-width used on x and z
     */
    public static float[] boxOf(PlacingOptions options, PlacedShape shape, ItemPose pose, float minReach) {
        Vector3f extents = shape.extents(pose.rotation(), options.itemSize() * pose.scale());
        // `minReach` widens only the x and z footprint, never the height.
        float halfX = Math.max(extents.x, minReach);
        float halfZ = Math.max(extents.z, minReach);
        // The box spans from pose.y up to pose.y + 2·extents.y, centred at y + lift.
        float centre = pose.y() + pose.lift();
        return new float[] {pose.x() - halfX, pose.x() + halfX,
                centre - extents.y, centre + extents.y,
                pose.z() - halfZ, pose.z() + halfZ};
    }

    /**
     * A spot that ignores the other items, so an item always ends up
     * somewhere. Spreads slot indices over the visible surfaces, then
     * along each surface's width.
     */
    static ItemPose fallback(PlacingOptions options, int eaten, PlacedShape shape, boolean[] hidden) {
        List<PlaceSurface> shown = new ArrayList<>();
        for (int i = 0; i < options.surfaces().size(); i++) {
            // Indices past the end of `hidden` count as shown.
            if (i >= hidden.length || !hidden[i]) shown.add(options.surfaces().get(i));
        }
        // If every surface is hidden, all of them are used so a spot still exists.
        if (shown.isEmpty()) shown = options.surfaces();
        // Slots are dealt round-robin. For example, with 3 shown surfaces, eaten 7 goes to surface
        // 1 in row 2.
        PlaceSurface surface = shown.get(eaten % shown.size());
        int row = eaten / shown.size();
        float width = surface.to().x() - surface.from().x();
        // For example, width 16 and itemSize 6 give 2 columns; row 2 then takes column 0, at x =
        // from + 0.5·8 = from + 4.
        int columns = Math.max(1, (int) (width / options.itemSize()));
        float x = surface.from().x() + ((row % columns) + 0.5f) * width / columns;
        float z = (surface.from().y() + surface.to().y()) / 2;
        // `standing` still fits the scale to the headroom and clamps the spot. The item is placed
        // upright at scale 1, standing on the surface.
        return standing(options, shape, surface, x, surface.height(), z, new Quaternionf(), 1.0f, -1);
    }
}
