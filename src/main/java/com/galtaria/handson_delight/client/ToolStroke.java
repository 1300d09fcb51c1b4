/*
 * Picks a tool stroke for a cutting-board recipe and computes where the tool model sits and how it
 * is turned at each moment of that stroke. The recipe's tool ingredient picks the stroke and,
 * through it, the tool icon. pose then sends the stroke time to a per-stroke curve that yields
 * swing, lever and slide amounts. held and hold turn those amounts into a Pose, a working point
 * plus a rotation, built by mapping icon axes onto world directions. A NaN time gives the rest
 * pose.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.station.Cutting;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

/// The strokes a player swings a tool in, as timed curves on the item model (coordinates in the
/// 16-unit item space).
enum ToolStroke {
    /**
     * CUT has no icon, so it must never reach held or hold; pose returns an unrotated pose for it
     * before either is called.
     */
    CUT(null, 0, 0),
    CHOP(Icon.AXE, 0.19f, 0.42f),
    STRIP(Icon.AXE, 0.27f, 0.42f),
    SMASH(Icon.PICKAXE, 0.19f, 0.40f),
    DIG(Icon.SHOVEL, 0.17f, 0.38f),
    PRY(Icon.HOE, 0.20f, 0.40f),
    SNIP(Icon.SHEARS, 0.36f, 0.46f);

    /// Render scale of the tool models.
    static final float SCALE = 0.45f;

    /**
     * Null only for CUT; every other stroke reads grip, point and reach from it.
     */
    final Icon icon;
    /// Point of the stroke at which the tool meets the target.
    final float impact;
    /// Length of the whole stroke.
    final float length;

    ToolStroke(Icon icon, float impact, float length) {
        this.icon = icon;
        this.impact = impact;
        this.length = length;
    }

    /// Timing of the shears' cuts: how many, when the first starts and how long each takes.
    static final int SNIPS = 3;
    /**
     * Snips run from SNIP_START and each takes SNIP_TIME, so the three bites end at 0.06 + 3 ×
     * 0.10 = 0.36, which is SNIP's impact.
     */
    static final float SNIP_START = 0.06f;
    static final float SNIP_TIME = 0.10f;

    /**
     * An ingredient with no items, or one the iron knife satisfies, counts as a plain cut;
     * otherwise the first listed stack whose item is a known tool class picks the stroke, and any
     * other item falls back to CUT.
     */
    static ToolStroke of(CuttingBoardRecipe recipe) {
        Ingredient tool = Cutting.tool(recipe);
        ItemStack knife = new ItemStack(BuiltInRegistries.ITEM.get(FarmersDelightContent.id("iron_knife")));
        ItemStack[] tools = tool.getItems();
        if (tools.length == 0 || tool.test(knife)) return CUT;
        for (ItemStack stack : tools) {
            // Axe recipes split by their output: if any result's id path starts with "stripped_"
            // the stroke strips, otherwise it chops.
            if (stack.getItem() instanceof AxeItem) return strips(recipe) ? STRIP : CHOP;
            if (stack.getItem() instanceof PickaxeItem) return SMASH;
            if (stack.getItem() instanceof ShovelItem) return DIG;
            if (stack.getItem() instanceof HoeItem) return PRY;
            if (stack.getItem() instanceof ShearsItem) return SNIP;
        }
        return CUT;
    }

    /// The stroke for the worked item: the recipe the held tool fits, else the item's first recipe.
    static ToolStroke of(Level level, ItemStack worked, ItemStack tool) {
        // An empty hand-held item has no recipes to look up, so it cuts.
        if (worked.isEmpty()) return CUT;
        List<CuttingBoardRecipe> found = Cutting.recipesFor(level, worked);
        Optional<CuttingBoardRecipe> recipe = Cutting.findWith(found, tool);
        // With no recipe matching the held tool, the first recipe for the item stands in, so the
        // stroke still shows the tool the item needs.
        if (recipe.isEmpty()) recipe = found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
        return recipe.map(ToolStroke::of).orElse(CUT);
    }

    /// Whether the recipe yields a stripped item.
    private static boolean strips(CuttingBoardRecipe recipe) {
        return recipe.getResults().stream()
                .anyMatch(result -> BuiltInRegistries.ITEM.getKey(result.getItem()).getPath().startsWith("stripped_"));
    }

    /// Where a tool sits at rest, as three nodes: grip end, working end and the blade's facing.
    enum Icon {
        AXE(3, 13.5f, 7, 3.5f, -0.8f, -0.6f),
        PICKAXE(3, 13.5f, 6, 2.6f, -0.86f, -0.5f),
        SHOVEL(3, 13.5f, 13.6f, 2.6f, 0.7f, -0.72f),
        HOE(3, 13.5f, 7.2f, 1.8f, -0.91f, -0.41f),
        SHEARS(3.5f, 11.5f, 11.5f, 2.5f, 0.66f, -0.75f);

        final Vector3f grip;
        final Vector3f point;
        final Vector3f facing;

        /**
         * Facing is negated along with the flip, so it points the same way as the flipped nodes.
         */
        Icon(float gripX, float gripY, float pointX, float pointY, float faceX, float faceY) {
            /* Texture coordinates, centred on the model with y flipped; every node lies at depth zero. */
            this.grip = node(gripX, gripY);
            this.point = node(pointX, pointY);
            this.facing = new Vector3f(-faceX, -faceY, 0).normalize();
        }

        private static Vector3f node(float x, float y) {
            // Mirrors both axes about the model centre at 8; for example the axe grip (3, 13.5)
            // becomes (5, -5.5) and its point (7, 3.5) becomes (1, 4.5).
            return new Vector3f(8 - x, 8 - y, 0);
        }

        /// Grip-to-point distance at the model's render scale.
        float reach() {
            // For the axe the nodes are 4 and 10 apart on x and y, so sqrt(116) ≈ 10.77 scaled by
            // 0.45 gives a reach of about 4.85.
            return grip.distance(point) * SCALE;
        }
    }

    /// Where the tool's working point sits and how the model is rotated.
    record Pose(Vector3f point, Quaternionf rotation) {
        Vector3f nodePosition(Icon icon) {
            // Places the model origin so that the icon's point node, after rotation and scaling,
            // lands exactly on the pose's point; every rotation therefore pivots about the working
            // point.
            Vector3f offset = rotation.transform(new Vector3f(icon.point)).mul(ToolStroke.SCALE);
            return new Vector3f(point).sub(offset);
        }

        Vector3f degrees() {
            Vector3f angles = rotation.getEulerAnglesYXZ(new Vector3f());
            // Converts the YXZ Euler angles from radians to degrees (180/π).
            return angles.mul(57.295776f);
        }
    }

    /// Where the tool sits at a moment of the stroke; a NaN time gives the rest pose.
    Pose pose(Vector3f target, float t, float snipStart, float snipEnd) {
        return switch (this) {
            case CUT -> new Pose(target, new Quaternionf());
            case CHOP -> chop(target, t);
            case STRIP -> strip(target, t);
            case SMASH -> smash(target, t);
            case DIG -> dig(target, t);
            case PRY -> pry(target, t);
            case SNIP -> snip(target, t, snipStart, snipEnd);
        };
    }

    private Pose chop(Vector3f target, float t) {
        Vector3f handle = dir(-0.8f, 0.7f, -0.55f);
        Vector3f toward = dir(0, -1, 0);
        // The rest swing equals the curve's ready value, so the stroke starts and ends at the rest
        // pose without a jump.
        float swing = Float.isNaN(t) ? 0.30f
                : raise(t, 0.30f, 0.95f, 0.13f, 0.24f);
        return held(target, handle, plane(handle, toward), toward, swing, 0, new Vector3f());
    }

    private Pose smash(Vector3f target, float t) {
        Vector3f handle = dir(-0.75f, 0.75f, -0.6f);
        Vector3f toward = dir(0.3f, -1, 0.2f);
        float swing = Float.isNaN(t) ? 0.30f : raise(t, 0.30f, 1.05f, 0.14f, 0.22f);
        return held(target, handle, plane(handle, toward), toward, swing, 0, new Vector3f());
    }

    private Pose strip(Vector3f target, float t) {
        Vector3f handle = dir(-1, 0.6f, 0);
        Vector3f toward = dir(0, -1, 0);
        /* At impact the edge sits at a height of 1.6, whatever the target's height. */
        float drop = target.y - 1.6f;
        float lift = 1;
        if (!Float.isNaN(t)) {
            // The lift eases from 1 to 0, then falls to -drop at impact, then rises back to 1 by
            // the end of the stroke; with a target height of 2.1 the drop is 0.5, so the edge
            // reaches 2.1 - 0.5 = 1.6.
            if (t < 0.07f) lift = Mth.lerp(ease(t / 0.07f), 1, 0);
            else if (t < impact) lift = -drop * ease((t - 0.07f) / (impact - 0.07f));
            else lift = Mth.lerp(ease((t - impact) / (length - impact)), -drop, 1);
        }
        // With no swing and no lever, held puts the point on the target, so the whole motion comes
        // from the vertical slide.
        return held(target, handle, plane(handle, toward), toward, 0, 0, new Vector3f(0, lift, 0));
    }

    private Pose dig(Vector3f target, float t) {
        Vector3f handle = dir(-0.8f, 0.7f, -0.5f);
        Vector3f blade = new Vector3f(handle).negate();
        // Levering axis lies horizontal and across the handle, as the handle crossed with straight
        // up.
        Vector3f axis = new Vector3f(handle).cross(0, 1, 0).normalize();
        /* The blade pushes in along its length, levers, then pulls back out. */
        float drive = -1.5f;
        float pry = 0;
        if (!Float.isNaN(t)) {
            // Drive is how far the point moves along the blade from the target: -1.5 keeps it back
            // toward the handle, 2 pushes it past the target into the block.
            if (t < 0.10f) drive = Mth.lerp(ease(t / 0.10f), -1.5f, 2);
            else if (t < 0.22f) {
                drive = 2;
                // Drive holds at 2 while the lever eases up to 0.5 radians; the last phase lets
                // both go back together.
                pry = 0.5f * ease((t - 0.10f) / 0.12f);
            } else {
                float f = ease((t - 0.22f) / (length - 0.22f));
                drive = Mth.lerp(f, 2, -1.5f);
                pry = 0.5f * (1 - f);
            }
        }
        Vector3f point = new Vector3f(blade).mul(drive).add(target);
        // Drive sets the position here, so held gets no swing, and the lever turns only the model
        // about the moved point.
        return held(point, handle, axis, blade, 0, pry, new Vector3f());
    }

    private Pose pry(Vector3f target, float t) {
        Vector3f handle = dir(-1, 0.8f, -0.3f);
        Vector3f blade = dir(0, -1, 0);
        // Drive goes in as held's swing angle about the grip, so the hoe starts 0.35 radians off
        // the target and closes onto it.
        float drive = 0.35f;
        float pry = 0;
        Vector3f lift = new Vector3f();
        if (!Float.isNaN(t)) {
            if (t < 0.08f) drive = Mth.lerp(ease(t / 0.08f), 0.35f, 0);
            else if (t < 0.24f) {
                float f = ease((t - 0.08f) / 0.16f);
                drive = 0;
                pry = 0.45f * f;
                // While levering, the tool also rises by 0.5 and draws back by 0.4 on z, both
                // scaled by the same eased factor.
                lift.set(0, 0.5f * f, -0.4f * f);
            } else {
                float f = ease((t - 0.24f) / (length - 0.24f));
                drive = 0.35f * f;
                pry = 0.45f * (1 - f);
                lift.set(0, 0.5f * (1 - f), -0.4f * (1 - f));
            }
        }
        return held(target, handle, plane(handle, blade), blade, drive, pry, lift);
    }

    private Pose snip(Vector3f target, float t, float start, float end) {
        /* Slides from the start to the end point in a few bites, then back to rest. */
        float slide = 0;
        float snap = 0;
        // Before the first bite the shears slide from 0 to the start offset; a NaN time skips
        // every branch and leaves slide and snap at zero.
        if (!Float.isNaN(t) && t < SNIP_START) {
            slide = Mth.lerp(ease(t / SNIP_START), 0, start);
        } else if (!Float.isNaN(t) && t < impact) {
            float u = (t - SNIP_START) / SNIP_TIME;
            // The min keeps u = 3.0 at impact in the third bite with part 1 rather than starting a
            // fourth; for example t = 0.21 gives u = 1.5, cut 1, part 0.5, so slide is halfway and
            // snap is sin(π/2) × 0.30 = 0.30.
            int cut = Math.min(SNIPS - 1, (int) u);
            float part = u - cut;
            slide = Mth.lerp((cut + ease(part)) / SNIPS, start, end);
            snap = Mth.sin(part * Mth.PI) * 0.30f;
        } else if (!Float.isNaN(t)) {
            slide = Mth.lerp(ease((t - impact) / (length - impact)), end, 0);
        }
        Vector3f handle = dir(-1, 0.15f, 0);
        Vector3f jaw = dir(0, 1, -0.35f);
        // Removes the jaw's share along the handle so the two are perpendicular before they frame
        // a rotation.
        jaw.sub(new Vector3f(handle).mul(handle.dot(jaw))).normalize();
        Quaternionf rotation = hold(handle, jaw, dir(1, 0, 0));
        // The snap is applied in world space about the jaw axis, after the resting hold rotation.
        rotation = new Quaternionf().rotationAxis(snap, jaw).mul(rotation);
        return new Pose(new Vector3f(target).add(slide, 0.25f, 0), rotation);
    }

    /// Swing angle over the stroke: from ready out to the wind-up, down to zero at impact, held,
    /// then back to ready.
    private float raise(float t, float ready, float back, float raiseAt, float holdAt) {
        // Example for CHOP (raiseAt 0.13, impact 0.19): at t = 0.16, f = 0.5, f² = 0.25, so the
        // angle is 0.95 × 0.75 ≈ 0.71; the squared term speeds the swing up toward impact.
        if (t < raiseAt) return Mth.lerp(ease(t / raiseAt), ready, back);
        if (t < impact) {
            float f = (t - raiseAt) / (impact - raiseAt);
            return Mth.lerp(f * f, back, 0);
        }
        if (t < holdAt) return 0;
        // ease clamps, so any time past length stays at ready.
        return Mth.lerp(ease((t - holdAt) / (length - holdAt)), 0, ready);
    }

    /// Holds the tool along the handle with its point at the target, swings it about the grip and
    /// levers it about the point.
    private Pose held(Vector3f target, Vector3f handle, Vector3f plane, Vector3f toward, float raise, float pry,
                      Vector3f slide) {
        Quaternionf rest = hold(handle, plane, toward);
        // The handle direction points from the target back to the grip, so the grip sits one reach
        // along it.
        Vector3f gripPos = new Vector3f(handle).mul(icon.reach()).add(target);
        Vector3f working = new Vector3f(target).sub(gripPos);
        Quaternionf raised = turn(plane, working, raise, true);
        Vector3f swung = raised.transform(new Vector3f(working));
        Vector3f point = new Vector3f(swung).add(gripPos);
        // The lever arm runs from the point back to the grip; the lever changes only the rotation,
        // never the point, so the tool turns about its working end.
        Quaternionf lifted = turn(plane, swung.negate(), pry, false);
        // Rotations apply right to left: the resting hold first, then the swing, then the lever.
        Quaternionf rotation = lifted.mul(raised, new Quaternionf()).mul(rest);
        return new Pose(point.add(slide), rotation);
    }

    /// Rotation that lines the icon's point-to-grip axis up with the handle, turned over when the
    /// blade would face away from the wanted direction.
    private Quaternionf hold(Vector3f handle, Vector3f plane, Vector3f toward) {
        // Vector from the point node to the grip node in model space, which is mapped onto the
        // handle.
        Vector3f gripToPoint = new Vector3f(icon.grip).sub(icon.point);
        Quaternionf orientation = orient(gripToPoint, FACE, handle, plane);
        // If the blade ends up facing away from the wanted direction, the model is flipped over
        // about the handle by using the opposite plane normal.
        if (orientation.transform(new Vector3f(icon.facing)).dot(toward) < 0) {
            orientation = orient(gripToPoint, FACE, handle, new Vector3f(plane).negate());
        }
        return orientation;
    }

    /// Rotation by the angle about the axis, its sign chosen by which way the arm rises.
    private static Quaternionf turn(Vector3f handle, Vector3f working, float angle, boolean aloft) {
        // The y part of axis × arm is how fast the arm's tip moves up for a positive angle; zero
        // counts as upward.
        float upright = new Vector3f(handle).cross(working).y;
        // With aloft true a positive angle always raises the arm's far end; with aloft false it
        // always lowers it.
        float sign = (upright >= 0) == aloft ? 1 : -1;
        return new Quaternionf().rotationAxis(sign * angle, handle);
    }

    private static final Vector3f FACE = new Vector3f(0, 0, 1);

    /// Normal of the plane spanned by the handle and the facing.
    private static Vector3f plane(Vector3f handle, Vector3f toward) {
        // The handle and the facing must not be parallel, or the cross product is zero and
        // normalising gives NaN.
        return new Vector3f(handle).cross(toward).normalize();
    }

    private static Vector3f dir(float x, float y, float z) {
        return new Vector3f(x, y, z).normalize();
    }

    /// Builds a rotation that maps two model-space directions onto two target-space directions.
    private static Quaternionf orient(Vector3f sourcePrimary, Vector3f sourceSecondary, Vector3f targetPrimary,
                                      Vector3f targetSecondary) {
        Vector3f[] source = frame(sourcePrimary, sourceSecondary);
        Vector3f[] target = frame(targetPrimary, targetSecondary);
        Matrix3f sourceBasis = new Matrix3f(source[0], source[1], source[2]);
        Matrix3f targetBasis = new Matrix3f(target[0], target[1], target[2]);
        // Both bases are orthonormal with the vectors as columns, so target × sourceᵀ carries each
        // source axis onto the matching target axis; setFromNormalized needs that orthonormal
        // matrix.
        Matrix3f rotation = targetBasis.mul(sourceBasis.transpose());
        return new Quaternionf().setFromNormalized(rotation);
    }

    private static Vector3f[] frame(Vector3f primary, Vector3f secondary) {
        Vector3f first = new Vector3f(primary).normalize();
        // Gram-Schmidt: the secondary loses its part along the primary, and the third axis is
        // their cross product, giving a right-handed frame.
        Vector3f second = new Vector3f(secondary).sub(new Vector3f(first).mul(first.dot(secondary))).normalize();
        return new Vector3f[] {first, second, new Vector3f(first).cross(second)};
    }

    /// Smoothstep.
    private static float ease(float t) {
        float x = Mth.clamp(t, 0, 1);
        // Clamped first, so times outside 0 to 1 keep the end values; 0.25 maps to 0.15625 and 0.5
        // to 0.5.
        return x * x * (3 - 2 * x);
    }
}
