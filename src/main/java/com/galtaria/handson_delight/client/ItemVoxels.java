/*
 * Turns an item stack's flat sprite into voxel meshes on the client. icon() reads the sprite once
 * per item and baked model into an Icon: a mask of opaque texels plus their ARGB colours. The
 * cache holds until the missing-model instance changes, which happens on a resource reload. Icon
 * answers geometry questions on that mask (bounding box, principal axis, spans along a line,
 * half-masks) in a grid centred on the icon, with texel x mirrored onto -X. build() turns an Icon
 * and its Cuts into a split voxel slab. film() and specks() lay thin layers over it, coloured from
 * texels chosen by lightest() or contents().
 */
package com.galtaria.handson_delight.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.galtaria.diegesis.api.client.MeshShape;
import com.galtaria.handson_delight.mixin.SpriteContentsAccessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Reads a stack's flat icon and builds a single-voxel-thick model of it:
 * one voxel per opaque texture pixel, each side face coloured by its texel.
 * Also carries the split-in-half geometry and the overlay layers.
 */
final class ItemVoxels {

    private ItemVoxels() {
    }

    /**
     * Empty results are cached too, so an item without a flat texture is not read again until the
     * next reload.
     */
    private static final Map<Look, Optional<Icon>> ICONS = new HashMap<>();
    /**
     * Identity of the missing model at the time ICONS was filled; compared by reference in icon().
     */
    private static BakedModel readWith;

    /** What an item looks like - the key {@link #icon} caches on. */
    record Look(Item item, BakedModel model) {
        /**
         * The model is resolved with the current level and player, so stacks whose overrides pick
         * another model get separate cache entries.
         */
        static Look of(ItemStack stack) {
            return new Look(stack.getItem(), ItemVoxels.model(stack));
        }
    }

    /** The baked model a stack renders with. */
    static BakedModel model(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        return mc.getItemRenderer().getModel(stack, mc.level, mc.player, 0);
    }

    /** The opaque silhouette of an item's icon and its texel colours. */
    record Icon(ResourceLocation sprite, int width, int height,
            boolean[] solid, int[] colors) {

        int color(int x, int y) {
            // No bounds check, unlike solid(); callers only pass coordinates already known to be
            // inside the icon.
            return colors[y * width + x];
        }

        boolean solid(int x, int y) {
            // Out-of-range coordinates read as empty, which lets callers probe neighbours and one
            // column past the edge without checks.
            return x >= 0 && y >= 0 && x < width && y < height && solid[y * width + x];
        }

        /** The texels' bounding box: {@code {minX, maxX, minY, maxY}}. */
        int[] bounds() {
            // Starts inverted so any solid texel overwrites it; an icon with no solid texels
            // returns {width, -1, height, -1}, so min > max.
            int[] box = { width, -1, height, -1 };
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (solid(x, y)) {
                        box[0] = Math.min(box[0], x);
                        box[1] = Math.max(box[1], x);
                        box[2] = Math.min(box[2], y);
                        box[3] = Math.max(box[3], y);
                    }
                }
            }
            return box;
        }

        /** Size of one texel when the longer side spans {@code blocks} -
            the scale every voxel mesh here is built at. */
        float pixel(float blocks) {
            // For a 16x16 icon spanning 1 block, one texel is 1/16.
            return blocks / Math.max(width, height);
        }

        /**
         * The principal axis through the solid texels' centroid, the extent
         * of the texels along it and how elongated the shape is.
         */
        Axis axis(float size) {
            // Centroid and covariance are gathered in texel units via middleX/middleZ and only
            // scaled by p in the returned Axis.
            float p = pixel(size);
            double cx = 0, cy = 0;
            int n = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (solid(x, y)) { cx += middleX(x); cy += middleZ(y); n++; }
                }
            }
            // With no solid texels there is nothing to fit, so a unit-elongation axis covering the
            // whole icon is returned.
            if (n == 0) return Axis.square(size / 2);
            cx /= n; cy /= n;
            double xx = 0, yy = 0, xy = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (solid(x, y)) {
                        double dx = middleX(x) - cx, dy = middleZ(y) - cy;
                        xx += dx * dx; yy += dy * dy; xy += dx * dy;
                    }
                }
            }
            // Standard angle of the principal axis of a 2x2 covariance; for a single horizontal
            // row of texels xy = 0 and yy = 0, giving angle 0 and direction (1, 0).
            double angle = 0.5 * Math.atan2(2 * xy, xx - yy);
            float dx = (float) Math.cos(angle);
            float dz = (float) Math.sin(angle);
            // Fix the sign: the axis points toward +Z, or toward +X when it lies flat.
            if (dz < -0.001f || (Math.abs(dz) <= 0.001f && dx < 0)) {
                dx = -dx;
                dz = -dz;
            }
            // Eigenvalues of the covariance: spread along and across the axis.
            double spread = Math.sqrt(((xx - yy) / 2) * ((xx - yy) / 2) + xy * xy);
            double major = (xx + yy) / 2 + spread;
            // Clamped so elongation stays finite: a one-texel-wide line has a minor spread of 0
            // and gets a very large elongation instead of a division by zero.
            double minor = Math.max(1e-6, (xx + yy) / 2 - spread);
            float half = Float.MAX_VALUE;
            float far = -Float.MAX_VALUE;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (solid(x, y)) {
                        float along = (float) ((middleX(x) - cx) * dx
                                + (middleZ(y) - cy) * dz);
                        // The half-texel pads make the extent cover whole texels, not just their
                        // centres.
                        half = Math.min(half, along - 0.5f);
                        far = Math.max(far, along + 0.5f);
                    }
                }
            }
            return new Axis((float) cx * p, (float) cy * p, dx, dz,
                    half * p, far * p, (float) Math.sqrt(major / minor));
        }

        /** The first and last distance from {@code (x, z)} along {@code angle}
            at which the line crosses a solid texel. */
        float[] solidSpan(float x, float z, float angle, float size) {
            float p = pixel(size);
            // The direction comes from Mth's sine and cosine of the angle; samples run from -size
            // to +size along it.
            float dx = net.minecraft.util.Mth.cos(angle);
            float dz = net.minecraft.util.Mth.sin(angle);
            float half = Float.MAX_VALUE;
            float far = -Float.MAX_VALUE;
            // Steps a quarter texel, so a line crossing a texel corner can still register; if
            // nothing is hit the result stays {Float.MAX_VALUE, -Float.MAX_VALUE}.
            for (float along = -size; along <= size; along += p / 4) {
                float sx = (x + dx * along) / p;
                float sz = (z + dz * along) / p;
                // Inverts middleX: mesh coordinate sx lies in texel x when sx is in (width/2 - x -
                // 1, width/2 - x].
                int tx = net.minecraft.util.Mth.floor(width / 2f - sx);
                int ty = net.minecraft.util.Mth.floor(height / 2f - sz);
                if (solid(tx, ty)) {
                    half = Math.min(half, along);
                    far = Math.max(far, along);
                }
            }
            return new float[] { half, far };
        }

        /** The solid texels on one side of the principal axis. */
        Icon half(boolean keepLeftDir) {
            // Passing the longer side as size makes pixel() equal 1, so the axis stays in the same
            // texel units as middleX/middleZ.
            Axis axis = axis(Math.max(width, height));
            boolean[] kept = new boolean[solid.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (!solid(x, y)) continue;
                    // Signed distance of the texel centre across the axis; a centre lying exactly
                    // on the axis counts as the non-negative side.
                    float along = (middleX(x) - axis.x()) * -axis.dirZ()
                            + (middleZ(y) - axis.z()) * axis.dirX();
                    float toward = -axis.dirZ() * 0 + axis.dirX();
                    kept[y * width + x] = (along * (toward >= 0 ? 1 : -1) >= 0) == keepLeftDir;
                }
            }
            // Only the mask changes; sprite, size and colours are shared with this icon.
            return new Icon(sprite, width, height, kept, colors);
        }

        private float middleX(int x) {
            // Texel 0 of a 16-wide icon maps to 7.5 and texel 15 to -7.5, so the grid is centred
            // and mirrored.
            return width / 2f - x - 0.5f;
        }

        private float middleZ(int y) {
            return height / 2f - y - 0.5f;
        }
    }

    /** A shape's principal axis: centroid, direction, extent along it and elongation. */
    record Axis(float x, float z, float dirX, float dirZ, float from, float to,
            float elongation) {
        static Axis square(float half) {
            // Points along +Z, the same direction the sign fix in axis() prefers for a vertical
            // axis.
            return new Axis(0, 0, 0, 1, -half, half, 1f);
        }

        /** The point a fraction {@code along} of the way from {@code to} back to {@code from}. */
        float[] at(float along) {
            // along = 0 gives the to end, along = 1 the from end, and 0.5 the midpoint.
            float far = to - (to - from) * along;
            return new float[] { x + dirX * far, z + dirZ * far };
        }

        /** The angle across the axis, folded into (-pi/2, pi/2]. */
        float across() {
            // atan2 of (dirX, -dirZ) is the angle of the perpendicular vector (-dirZ, dirX),
            // folded because a line and its reverse are the same cut.
            return normalized((float) Math.atan2(dirX, -dirZ));
        }

        /** The axis direction as an angle. */
        float along() {
            return (float) Math.atan2(dirZ, dirX);
        }

        static float normalized(float a) {
            while (a > (float) Math.PI / 2) a -= (float) Math.PI;
            while (a <= -(float) Math.PI / 2) a += (float) Math.PI;
            return a;
        }
    }

    /** The stack's flat icon, cached per item and model. Empty for 3D block
        models and for items without a flat texture. */
    static Optional<Icon> icon(ItemStack stack) {
        // A resource reload replaces the missing model: drop every icon read.
        var missing = Minecraft.getInstance().getModelManager().getMissingModel();
        // Reference comparison: a reload builds a new missing model, which invalidates every
        // cached read including the empty ones.
        if (missing != readWith) {
            readWith = missing;
            ICONS.clear();
        }
        return ICONS.computeIfAbsent(Look.of(stack),
                l -> read(stack, l.model()));
    }

    private static Optional<Icon> read(ItemStack stack, BakedModel model) {
        TextureAtlasSprite sprite = model.getParticleIcon();
        // Without the 3D check, a block item would be read from its particle sprite, a block face
        // rather than its icon.
        if (model.isGui3d()) {
            // 3D models have no flat face; non-block items fall back to their item texture.
            sprite = stack.getItem() instanceof BlockItem
                    ? null : flatTexture(stack.getItem());
            if (sprite == null) return Optional.empty();
        }
        SpriteContents contents = sprite.contents();
        // Pixels are read in the sprite's own coordinates, 0..w-1 by 0..h-1, not at its position
        // in the atlas.
        NativeImage image = ((SpriteContentsAccessor) contents).handson$originalImage();
        int w = contents.width();
        int h = contents.height();
        boolean[] solid = new boolean[w * h];
        int[] colors = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int abgr = image.getPixelRGBA(x, y); // sprite pixels are ABGR
                // Alpha of 128 or more counts as solid, so half-transparent edges are dropped.
                solid[y * w + x] = (abgr >>> 24) >= 128;
                // Swaps the red and blue bytes to give ARGB: 0xFF112233 read as ABGR becomes
                // 0xFF332211, keeping alpha and green in place.
                colors[y * w + x] = (abgr & 0xFF00FF00)
                        | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
            }
        }
        return Optional.of(new Icon(contents.name(), w, h, solid, colors));
    }

    /** The block atlas's flat texture for an item, when it has one. */
    private static TextureAtlasSprite flatTexture(Item item) {
        // Looks for the sprite item/<item path> in the block atlas; an unknown sprite comes back
        // as the missing texture, which is mapped to null.
        var id = BuiltInRegistries.ITEM.getKey(item);
        TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager()
                .getAtlas(InventoryMenu.BLOCK_ATLAS)
                .getSprite(id.withPrefix("item/"));
        return sprite.contents().name()
                .equals(MissingTextureAtlasSprite.getLocation())
                        ? null : sprite;
    }

    /** A straight cut through the icon: a point on it and its angle, in mesh units. */
    record Cut(float x, float z, float angle) {
        float normalX() {
            // The normal (-sin, cos) is the cut direction (cos, sin) turned a quarter turn.
            return -net.minecraft.util.Mth.sin(angle);
        }

        float normalZ() {
            return net.minecraft.util.Mth.cos(angle);
        }

        float distance(float px, float pz) {
            // Positive on the normal side; build() puts pixels whose distance is exactly 0 behind
            // the cut.
            return normalX() * (px - x) + normalZ() * (pz - z);
        }
    }

    /**
     * The icon as a one-pixel-thick voxel mesh, split into pieces by
     * {@code cuts} and moved {@code gap} apart. Top faces are merged per run
     * of pixels in one piece; side faces take the colour of their pixel.
     */
    static MeshShape build(Icon icon, float size, List<Cut> cuts, float gap) {
        int w = icon.width();
        int h = icon.height();
        float pitch = size / Math.max(w, h);
        // piece holds one bit per cut, set when the pixel is ahead of it, so two pixels share a
        // piece only when they are on the same side of every cut.
        int[] piece = new int[w * h];
        float[] dx = new float[w * h];
        float[] dz = new float[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int at = y * w + x;
                float px = (w / 2f - x - 0.5f) * pitch;
                float pz = (h / 2f - y - 0.5f) * pitch;
                for (int k = 0; k < cuts.size(); k++) {
                    Cut cut = cuts.get(k);
                    boolean ahead = cut.distance(px, pz) > 0;
                    // Each cut pushes the pixels on either side half the gap apart.
                    float share = (ahead ? gap : -gap) / 2f;
                    piece[at] |= ahead ? (1 << k) : 0;
                    dx[at] += cut.normalX() * share;
                    dz[at] += cut.normalZ() * share;
                }
            }
        }
        MeshShape.Builder shape = MeshShape.builder();
        for (int y = 0; y < h; y++) {
            int runStart = -1; // the off-edge step flushes each run
            // At x == w solid() is false and the short-circuit in the flush test leaves piece[at]
            // unread there.
            for (int x = 0; x <= w; x++) {
                boolean solid = icon.solid(x, y);
                int at = y * w + x;
                // A run also ends when the piece changes, so a merged top face never spans a cut;
                // all pixels in a run share a piece and therefore the same offset.
                if (runStart >= 0 && (!solid || piece[at] != piece[y * w + runStart])) {
                    int begin = y * w + runStart;
                    top(shape, icon, pitch, runStart, x, y, dx[begin], dz[begin]);
                    runStart = -1;
                }
                if (!solid) continue;
                if (runStart < 0) runStart = x;
                int own = piece[at];
                // Pixel x covers mesh x from (w/2 - x)·pitch down to one pitch less, the mirrored
                // layout of middleX.
                float eastX = (w / 2f - x) * pitch + dx[at];
                float westX = eastX - pitch;
                float southZ = (h / 2f - y) * pitch + dz[at];
                float northZ = southZ - pitch;
                // Side faces sample the texel centre, so each wall is one flat colour.
                float u = (x + 0.5f) / w;
                float v = (y + 0.5f) / h;
                // Side faces only where the neighbour is empty or in another piece.
                if (!joined(icon, piece, x - 1, y, own)) {
                    side(shape, new Vector3f(eastX, 0, northZ), new Vector3f(eastX, pitch, northZ),
                            new Vector3f(eastX, pitch, southZ), new Vector3f(eastX, 0, southZ), 1, 0, 0, u, v);
                }
                if (!joined(icon, piece, x + 1, y, own)) {
                    side(shape, new Vector3f(westX, 0, northZ), new Vector3f(westX, pitch, northZ),
                            new Vector3f(westX, pitch, southZ), new Vector3f(westX, 0, southZ), -1, 0, 0, u, v);
                }
                // Likewise texel y - 1 lies toward +Z.
                if (!joined(icon, piece, x, y - 1, own)) {
                    side(shape, new Vector3f(eastX, 0, southZ), new Vector3f(eastX, pitch, southZ),
                            new Vector3f(westX, pitch, southZ), new Vector3f(westX, 0, southZ), 0, 0, 1, u, v);
                }
                if (!joined(icon, piece, x, y + 1, own)) {
                    side(shape, new Vector3f(eastX, 0, northZ), new Vector3f(eastX, pitch, northZ),
                            new Vector3f(westX, pitch, northZ), new Vector3f(westX, 0, northZ), 0, 0, -1, u, v);
                }
            }
        }
        return shape.build();
    }

    /**
     * A thin layer of wavy diagonal stripes over the icon at height
     * {@code drop}, coloured from texel {@code (sx, sy)}; the first line of
     * each stripe takes the light texel {@code (lx, ly)}.
     */
    static MeshShape film(Icon shape, float size, float drop,
            Icon colour, int sx, int sy, int lx, int ly) {
        float p = shape.pixel(size);
        // UVs point at single texel centres of the colour icon, which may be a different icon from
        // the one giving the shape.
        float u = (sx + 0.5f) / colour.width();
        float v = (sy + 0.5f) / colour.height();
        float lu = (lx + 0.5f) / colour.width();
        float lv = (ly + 0.5f) / colour.height();
        MeshShape.Builder out = MeshShape.builder();
        for (int y = 0; y < shape.height(); y++) {
            for (int x = 0; x < shape.width(); x++) {
                int stripe = drizzle(x, y);
                if (!shape.solid(x, y) || stripe < 0) continue;
                boolean top = stripe == 0;
                float us = top ? lu : u;
                float vs = top ? lv : v;
                float eastX = (shape.width() / 2f - x) * p;
                float westX = eastX - p;
                float southZ = (shape.height() / 2f - y) * p;
                float northZ = southZ - p;
                out.corner(westX, drop, northZ, us, vs, 0, 1, 0)
                        .corner(westX, drop, southZ, us, vs, 0, 1, 0)
                        .corner(eastX, drop, southZ, us, vs, 0, 1, 0)
                        .corner(eastX, drop, northZ, us, vs, 0, 1, 0);
                // Only the -Z edge gets a wall, from 0 up to drop, and only where the texel at y +
                // 1 is not covered by film.
                if (!(shape.solid(x, y + 1) && drizzle(x, y + 1) >= 0)) {
                    side(out, new Vector3f(eastX, 0, northZ), new Vector3f(eastX, drop, northZ),
                            new Vector3f(westX, drop, northZ), new Vector3f(westX, 0, northZ), 0, 0, -1, u, v);
                }
            }
        }
        return out.build();
    }

    /** Random single-texel specks over about {@code density} of the icon's
        solid texels, at height {@code drop}. */
    static MeshShape specks(Icon shape, float size, float drop,
            Icon colour, int sx, int sy, long seed, float density, int inset) {
        float p = shape.pixel(size);
        float u = (sx + 0.5f) / colour.width();
        float v = (sy + 0.5f) / colour.height();
        // Keep {@code inset} texels clear of the bounding box's edge.
        int[] box = shape.bounds();
        // A fixed seed gives the same specks each time the mesh is built.
        java.util.Random rng = new java.util.Random(seed);
        MeshShape.Builder out = MeshShape.builder();
        for (int y = 0; y < shape.height(); y++) {
            for (int x = 0; x < shape.width(); x++) {
                boolean clear = x >= box[0] + inset && x <= box[1] - inset
                        && y >= box[2] + inset && y <= box[3] - inset;
                // nextFloat is drawn before the other checks for every texel, so the speck pattern
                // for a seed depends only on position, not on the mask or the inset. For an empty
                // icon the bounds are inverted and no texel is clear.
                if (rng.nextFloat() >= density || !clear || !shape.solid(x, y)) continue;
                float eastX = (shape.width() / 2f - x) * p;
                float westX = eastX - p;
                float southZ = (shape.height() / 2f - y) * p;
                float northZ = southZ - p;
                out.corner(westX, drop, northZ, u, v, 0, 1, 0)
                        .corner(westX, drop, southZ, u, v, 0, 1, 0)
                        .corner(eastX, drop, southZ, u, v, 0, 1, 0)
                        .corner(eastX, drop, northZ, u, v, 0, 1, 0);
                // As in film(), only the -Z wall is added, from 0 up to drop.
                side(out, new Vector3f(eastX, 0, northZ), new Vector3f(eastX, drop, northZ),
                        new Vector3f(westX, drop, northZ), new Vector3f(westX, 0, northZ), 0, 0, -1, u, v);
            }
        }
        return out.build();
    }

    /**
     * Which line of a wavy diagonal stripe a texel lies on: 0 or 1 inside a
     * stripe, -1 between stripes.
     */
    private static int drizzle(int x, int y) {
        // wobble runs 0..2 over each 8 columns and ramp folds it into a triangle wave 0..1..0;
        // each 8-column block also shifts down 2 rows, which slants the stripes.
        float wobble = (x % 8) / 4f;
        float ramp = wobble < 1 ? wobble : 2 - wobble;
        int t = Math.floorMod(Math.round(y + (ramp * 2 - 1) * 1.5f + (x / 8) * 2), 5);
        return t < 2 ? t : -1;
    }

    /**
     * The brightest texel of {@code full} that differs from {@code empty};
     * falls back to {@link #contents}.
     */
    static int[] lightest(Icon full, Optional<Icon> empty) {
        // Used when every solid texel matches the backdrop, so the answer is always a position.
        int[] match = contents(full, empty);
        float best = -1F;
        for (int y = 0; y < full.height(); y++) {
            for (int x = 0; x < full.width(); x++) {
                if (!full.solid(x, y)) continue;
                int at = full.color(x, y);
                // Only compared when the two icons have the same size; otherwise no texel counts
                // as backdrop.
                boolean backdrop = empty.isPresent()
                        && empty.get().width() == full.width()
                        && empty.get().height() == full.height()
                        && empty.get().solid(x, y)
                        && empty.get().color(x, y) == at;
                // Weighted luma of the red, green and blue bytes; the strict > keeps the first
                // texel in scan order among equal brightnesses.
                float bright = 0.3f * ((at >>> 16) & 0xFF)
                        + 0.59f * ((at >>> 8) & 0xFF)
                        + 0.11f * (at & 0xFF);
                if (!backdrop && bright > best) {
                    best = bright;
                    match = new int[] { x, y };
                }
            }
        }
        return match;
    }

    /**
     * The position of the first texel with the most common colour among the
     * texels of {@code full} that differ from {@code empty}; the centre when
     * there is none.
     */
    static int[] contents(Icon full, Optional<Icon> empty) {
        java.util.Map<Integer, Integer> count = new java.util.HashMap<>();
        java.util.Map<Integer, int[]> at = new java.util.HashMap<>();
        for (int y = 0; y < full.height(); y++) {
            for (int x = 0; x < full.width(); x++) {
                if (!full.solid(x, y)) continue;
                int abgr = full.color(x, y);
                boolean backdrop = empty.isPresent()
                        && empty.get().width() == full.width()
                        && empty.get().height() == full.height()
                        && empty.get().solid(x, y)
                        && empty.get().color(x, y) == abgr;
                if (!backdrop) {
                    count.merge(abgr, 1, Integer::sum);
                    // Remembers where a colour was first seen in row-major order.
                    at.putIfAbsent(abgr, new int[] { x, y });
                }
            }
        }
        return count.entrySet().stream().max(java.util.Map.Entry.comparingByValue())
                .map(e -> at.get(e.getKey()))
                .orElse(new int[] { full.width() / 2, full.height() / 2 });
    }

    private static boolean joined(Icon icon, int[] piece, int x, int y, int own) {
        // A neighbour outside the icon or in another piece is not joined, so cut edges get walls.
        return icon.solid(x, y) && piece[y * icon.width() + x] == own;
    }

    private static void top(MeshShape.Builder shape, Icon icon, float p,
            int x0, int x1, int y, float dx, float dz) {
        float eastX = (icon.width() / 2f - x1) * p + dx;
        float westX = (icon.width() / 2f - x0) * p + dx;
        float southZ = (icon.height() / 2f - y) * p + dz;
        float northZ = southZ - p;
        // The top face's u runs across the whole run and v across the single row, so a merged face
        // still shows each texel's own colour.
        float v0 = (float) x0 / icon.width();
        float v1 = (float) x1 / icon.width();
        float ta = (float) y / icon.height();
        float tb = (float) (y + 1) / icon.height();
        shape.corner(eastX, p, northZ, v1, tb, 0, 1, 0)
                .corner(eastX, p, southZ, v1, ta, 0, 1, 0)
                .corner(westX, p, southZ, v0, ta, 0, 1, 0)
                .corner(westX, p, northZ, v0, tb, 0, 1, 0);
    }

    private static void side(MeshShape.Builder shape, Vector3f a, Vector3f b,
            Vector3f c, Vector3f d, float nx, float ny, float nz, float u, float v) {
        // Wind toward the normal whatever order the corners came in.
        Vector3f outward = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(b));
        Vector3f[] wound = outward.dot(nx, ny, nz) >= 0 ? new Vector3f[] { a, b, c, d }
                : new Vector3f[] { d, c, b, a };
        for (Vector3f corner : wound) {
            shape.corner(corner.x, corner.y, corner.z, u, v, nx, ny, nz);
        }
    }
}
