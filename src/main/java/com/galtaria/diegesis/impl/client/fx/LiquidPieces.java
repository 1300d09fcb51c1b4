/*
 * Simulates and draws floating pieces for a liquid container. update advances each piece's timers
 * and orbit angle; render turns those angles into positions inside the container box, pushes
 * overlapping pieces apart, stirs the LiquidSim with wakes and rise ripples, and emits geometry.
 * Pieces are added one at a time up to the wanted count, fade in and out through their grown
 * value, and are dropped once they have faded while leaving. Positions, radii and contact flags
 * computed in render are read by the next update, so the two are meant to alternate once per
 * frame.
 */
package com.galtaria.diegesis.impl.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.diegesis.api.client.Floater;
import com.galtaria.diegesis.api.scene.Box;
import com.galtaria.diegesis.impl.client.anim.Easing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pieces floating on a liquid surface: each orbits the centre with the current, parts around other
 * pieces and obstacles, and bobs with the simulated surface.
 */
public final class LiquidPieces {
    private static final int MAX = 48;
    private static final float APPEAR_HALF_LIFE = 0.16F;
    private static final float GONE = 0.02F;
    private static final float REACH = 0.9F;
    private static final float LIFT = 0.16F;
    private static final float GOLDEN_ANGLE = 2.3999631F;
    private static final float OUTWARD_STEP = 0.7548777F;
    private static final float RISE_DEPTH = 2.2F;
    private static final float RISE_TIME = 0.55F;
    private static final float RISE_RING = 0.14F;
    private static final float PUSH_HALF_LIFE = 0.6F;
    private static final float CLEARANCE = 0.36F;
    private static final int SEPARATE_PASSES = 3;
    private static final float WAKE = 0.7F;
    private static final float WAKE_STEP = 0.4F;
    private static final float WAKE_FROM = 0.4F;
    private static final float WAKE_RANGE = 1.6F;
    private static final float OVERSHOOT = 2.6F;
    private static final float THICKNESS = 1.3F;
    private static final float TUMBLE_FROM = 0.35F;
    private static final float TUMBLE_RATE = 0.3F;
    private static final float TUMBLE_TIME = 0.6F;
    private static final float TUMBLE_HOP = 0.45F;
    private static final float UNDERSIDE = 0.8F;
    private static final float SIDE_X = 0.62F;
    private static final float SIDE_Z = 0.78F;
    // Opaque-texel masks, cached per sprite id.
    private static final Map<ResourceLocation, int[][]> SHAPES = new HashMap<>();

    private final List<Piece> pieces = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private List<Floater> sources = List.of();
    /**
     * Target number of staying pieces: 0 when there are no floaters, and never above MAX.
     */
    private int wanted;
    private float current;
    /**
     * Read by separate as flat triples; a trailing incomplete triple is ignored.
     */
    private float[] obstacles = new float[0];
    private float wake = WAKE;
    private float time;
    /**
     * Counts every piece ever created. It picks the next floater round-robin and the piece's
     * spiral slot, so slots keep advancing as pieces are replaced.
     */
    private int made;

    /** Sets the floaters to cycle through and how many pieces to keep; a changed list sends the current pieces away. */
    public void set(List<Floater> floaters, int count) {
        // An empty list forces the count to 0, so every piece leaves; an equal list keeps the
        // existing pieces and changes only the count.
        this.wanted = floaters.isEmpty() ? 0 : Math.min(count, MAX);
        if (!floaters.equals(sources)) {
            sources = List.copyOf(floaters);
            for (Piece piece : pieces) {
                // Leaving pieces shrink and are removed in update rather than vanishing at once.
                piece.leaving = true;
            }
        }
    }

    /** Circles, as x, z, radius triples, that floating pieces have to part around. */
    public void setObstacles(float... xzRadius) {
        obstacles = xzRadius;
    }

    /** The current's angular speed, in radians per second. */
    public void setCurrent(float radiansPerSecond) {
        current = radiansPerSecond;
    }

    /** How strongly moving pieces stir the surface. */
    public void setWake(float strength) {
        wake = strength;
    }

    public void update(float dt) {
        time += dt;
        int kept = 0;
        // Counts staying pieces in list order and marks every one past the wanted count as
        // leaving, so the oldest are kept. For example, 5 staying pieces with wanted 3 marks the
        // 4th and 5th.
        for (Piece piece : pieces) {
            if (!piece.leaving) {
                kept++;
                piece.leaving = kept > wanted;
            }
        }
        if (kept < wanted && !sources.isEmpty()) {
            // A new piece is added only after the newest one has grown past 0.3. This staggers
            // arrivals one at a time instead of all appearing on the same frame.
            boolean clear = pieces.isEmpty() || pieces.get(pieces.size() - 1).grown > 0.3F;
            if (clear) {
                pieces.add(new Piece(sources.get(made % sources.size()), made, random));
                made++;
            }
        }
        Iterator<Piece> iterator = pieces.iterator();
        while (iterator.hasNext()) {
            Piece piece = iterator.next();
            // grown heads toward 1, or toward 0 once leaving, with APPEAR_HALF_LIFE; rise climbs
            // linearly to 1 over RISE_TIME seconds.
            piece.grown = Easing.approach(piece.grown, piece.leaving ? 0.0F : 1.0F, APPEAR_HALF_LIFE, dt);
            piece.rise = Math.min(1.0F, piece.rise + dt / RISE_TIME);
            piece.wakeClock += dt;
            // Solid pieces now and then flip over when the current is strong enough.
            if (piece.tumble > 0.0F) {
                piece.tumble += dt / TUMBLE_TIME;
                if (piece.tumble >= 1.0F) {
                    // At the end, the half turn passes from tumble to over, so the total rotation
                    // in render stays continuous.
                    piece.tumble = 0.0F;
                    piece.over = !piece.over;
                }
            } else if (piece.floater.solid() && Math.abs(current) > TUMBLE_FROM
                    && random.nextFloat() < dt * TUMBLE_RATE * Math.abs(current)) {
                // The chance per update is dt × 0.3 × |current|, so at 1 rad/s a solid piece
                // starts roughly 0.3 tumbles a second; a value of 0.001 marks a tumble as started.
                piece.tumble = 0.001F;
            }
            // A lost contact lets the shove bleed off instead of being frozen in place.
            if (!piece.touching) {
                float decay = (float) Math.pow(0.5, dt / PUSH_HALF_LIFE);
                piece.pushX *= decay;
                piece.pushZ *= decay;
            }
            // Cleared here and set again by separate in the next render, so it reflects only the
            // last frame's contacts.
            piece.touching = false;
            if (piece.leaving && piece.grown < GONE) {
                iterator.remove();
                continue;
            }
            // Outer pieces orbit faster with the current, plus a small drift of their own.
            piece.angle += dt * (current * (0.45F + 0.75F * piece.reach) + 0.02F * piece.wander);
        }
    }

    public void render(Box inner, LiquidSim sim, PoseStack poseStack, MultiBufferSource buffers, int light) {
        if (pieces.isEmpty()) {
            return;
        }
        VertexConsumer consumer = buffers.getBuffer(Sheets.cutoutBlockSheet());
        Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.getInstance()
                .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        float halfX = (inner.to().x() - inner.from().x()) / 2.0F;
        float halfZ = (inner.to().z() - inner.from().z()) / 2.0F;
        float cx = inner.from().x() + halfX;
        float cz = inner.from().z() + halfZ;
        float depth = inner.to().y() - inner.from().y();
        // The surface sits at the sim's fill fraction of the inner box's height.
        float surface = inner.from().y() + depth * sim.fraction();

        // Place each piece on its orbit, stretched out toward the square rim, plus any push left from contacts.
        for (Piece piece : pieces) {
            float cos = Mth.cos(piece.angle);
            float sin = Mth.sin(piece.angle);
            // Dividing by the larger of |cos| and |sin| maps the circle onto a square. For
            // example, reach 1 at 45° gives u = v = 0.9 (a corner), while at 0° it gives u = 0.9
            // and v = 0.
            float unitScale = piece.reach * REACH / Math.max(Math.abs(cos), Math.abs(sin));
            piece.u = cos * unitScale;
            piece.v = sin * unitScale;
            float blocks = piece.floater.size() * piece.grown;
            // The collision radius scales with grown, so a piece that is fading in starts with
            // almost no footprint.
            piece.radius = blocks * CLEARANCE;
            // Pulled inward by 0.3 of the piece's size, so larger pieces stay clear of the rim.
            piece.wayX = cx + piece.u * (halfX - blocks * 0.3F);
            piece.wayZ = cz + piece.v * (halfZ - blocks * 0.3F);
            piece.x = piece.wayX + piece.pushX;
            piece.z = piece.wayZ + piece.pushZ;
        }
        // Pieces should part rather than interpenetrate.
        for (int pass = 0; pass < SEPARATE_PASSES; pass++) {
            // Runs several passes because resolving one overlap can create another.
            separate(cx, cz, halfX, halfZ);
        }

        Quaternionf turn = new Quaternionf();
        for (Piece piece : pieces) {
            // Whatever displacement separation left is stored as push, so the next frame starts
            // from it and a held contact stays resolved; update decays it once contact ends.
            piece.pushX = piece.x - piece.wayX;
            piece.pushZ = piece.z - piece.wayZ;
            leaveWake(piece, sim, cx, cz, halfX, halfZ);
            // A gentle rocking, out of step for each piece.
            float rock = Mth.sin(time * 0.9F + piece.wander * 3.0F) * 0.06F;
            float blocks = piece.floater.size() * piece.grown;
            // Rises from below the surface with an overshoot, ringing the surface once when nearly up.
            float risen = overshot(piece.rise);
            // Maps the piece's -1..1 square coordinates to 0..1 sim coordinates, with v running
            // opposite to z.
            float u = 0.5F + piece.u / 2.0F;
            float v = 0.5F - piece.v / 2.0F;
            if (!piece.rang && risen >= 0.9F) {
                // Set once, so each piece ripples the surface only on its first rise.
                piece.rang = true;
                sim.impulse(u, v, RISE_RING);
            }
            // Because overshot goes past 1 mid-rise, below briefly turns negative and the piece
            // pokes above its resting height before settling.
            float below = RISE_DEPTH * (1.0F - risen);
            // Smoothed so a tumble takes off and settles rather than starting at full speed.
            float eased = piece.tumble * piece.tumble * (3.0F - 2.0F * piece.tumble);
            // hop is 0 at both ends of a tumble and peaks at TUMBLE_HOP halfway through.
            float hop = Mth.sin(piece.tumble * Mth.PI) * TUMBLE_HOP;
            poseStack.pushPose();
            // Height stacks the surface, a lift that grows with size, and the hop, minus the
            // remaining rise depth and the sim's height at this spot.
            poseStack.translate(piece.x,
                    surface + LIFT + piece.floater.size() * 0.1F + hop - below - sim.height(u, v),
                    piece.z);
            // Yaw comes first, then a roll about X made of the rock, a half turn when over, and
            // the eased part of any tumble in progress.
            turn.rotationY(piece.yaw).rotateX(rock + (piece.over ? (float) Math.PI : 0.0F)
                    + eased * (float) Math.PI);
            poseStack.mulPose(turn);
            piece.draw(consumer, poseStack.last(), atlas.apply(piece.floater.sprite()), blocks, light);
            poseStack.popPose();
        }
    }

    private void leaveWake(Piece piece, LiquidSim sim, float cx, float cz, float halfX, float halfZ) {
        // Distance since the last point where a wake was left; below WAKE_STEP nothing happens and
        // the clock keeps running.
        float travelled = (float) Math.hypot(piece.x - piece.wakeX, piece.z - piece.wakeZ);
        if (travelled < WAKE_STEP) {
            return;
        }
        // Average speed over the time since the last wake point; the 0.001 floor avoids dividing
        // by zero.
        float speed = travelled / Math.max(piece.wakeClock, 0.001F);
        piece.wakeX = piece.x;
        piece.wakeZ = piece.z;
        piece.wakeClock = 0.0F;
        // Example: a speed of 1.2 with the default wake of 0.7 gives 0.7 × min(1, 0.8 / 1.6) =
        // 0.35. Speeds at or under 0.4 leave nothing.
        float strength = wake * Math.min(1.0F, (speed - WAKE_FROM) / WAKE_RANGE);
        // Only fully risen, staying pieces moving fast enough leave a wake.
        if (strength > 0.0F && piece.rise >= 1.0F && !piece.leaving) {
            // Position is mapped into 0..1 across the box, and the radius is expressed as a
            // fraction of the box's X width.
            sim.leaveWake(0.5F + (piece.x - cx) / (2.0F * halfX),
                    0.5F + (piece.z - cz) / (2.0F * halfZ),
                    piece.radius / (2.0F * halfX), strength);
        }
    }

    /**
     * Resolves overlaps by moving positions only. Each piece is checked against every later piece
     * and every obstacle, and then all pieces are clamped back inside the box.
     */
    private void separate(float cx, float cz, float halfX, float halfZ) {
        for (int i = 0; i < pieces.size(); i++) {
            Piece a = pieces.get(i);
            for (int j = i + 1; j < pieces.size(); j++) {
                Piece b = pieces.get(j);
                float gx = b.x - a.x;
                float gz = b.z - a.z;
                float need = a.radius + b.radius;
                float gap = (float) Math.hypot(gx, gz);
                if (gap < need) {
                    // Coincident pieces have no direction between them, so one is made up from i +
                    // j, which differs from pair to pair.
                    float nx = gap > 0.001F ? gx / gap : Mth.cos(i + j);
                    float nz = gap > 0.001F ? gz / gap : Mth.sin(i + j);
                    // Each piece in the pair moves half the overlap. For example, radii 0.2 and
                    // 0.2 at gap 0.3 move 0.05 each and end up exactly touching.
                    float push = (need - gap) / 2.0F;
                    a.x -= nx * push;
                    a.z -= nz * push;
                    b.x += nx * push;
                    b.z += nz * push;
                    a.touching = true;
                    b.touching = true;
                }
            }
            for (int o = 0; o + 2 < obstacles.length; o += 3) {
                float gx = a.x - obstacles[o];
                float gz = a.z - obstacles[o + 1];
                float need = obstacles[o + 2] + a.radius;
                float gap = (float) Math.hypot(gx, gz);
                if (gap < need) {
                    // Scales the offset out to the obstacle radius plus the piece radius, leaving
                    // the piece exactly on that boundary; the 0.01 floor keeps a centred piece
                    // from dividing by zero.
                    float scale = need / Math.max(gap, 0.01F);
                    a.x = obstacles[o] + gx * scale;
                    a.z = obstacles[o + 1] + gz * scale;
                    a.touching = true;
                }
            }
        }
        for (Piece piece : pieces) {
            // The clamp lets a piece overhang the wall by 0.2 of its radius.
            float roomX = halfX - piece.radius * 0.8F;
            float roomZ = halfZ - piece.radius * 0.8F;
            piece.x = Mth.clamp(piece.x, cx - roomX, cx + roomX);
            piece.z = Mth.clamp(piece.z, cz - roomZ, cz + roomZ);
        }
    }

    /**
     * Builds a width × height grid from the sprite's first frame, with 1 for opaque texels and 0
     * for transparent ones.
     */
    private static int[][] shape(ResourceLocation id, TextureAtlasSprite sprite) {
        return SHAPES.computeIfAbsent(id, key -> {
            int[][] steps = new int[sprite.contents().width()][sprite.contents().height()];
            for (int x = 0; x < steps.length; x++) {
                for (int y = 0; y < steps[x].length; y++) {
                    steps[x][y] = sprite.contents().isTransparent(0, x, y) ? 0 : 1;
                }
            }
            return steps;
        });
    }

    private static int at(int[][] steps, int x, int y) {
        // Out-of-range cells count as empty, so texels on the sprite's border get side faces.
        return x < 0 || y < 0 || x >= steps.length || y >= steps[x].length ? 0 : steps[x][y];
    }

    /** Eases to 1, overshooting past it before settling. */
    private static float overshot(float t) {
        // t = 0 gives 0 and t = 1 gives 1. In between it overshoots: t = 0.9 gives about 1.022,
        // and the peak, near t = 0.52, is about 1.2.
        float back = t - 1.0F;
        return 1.0F + (OVERSHOOT + 1.0F) * back * back * back + OVERSHOOT * back * back;
    }

    /**
     * Per-piece state: fixed traits chosen at creation, plus animation and layout values that
     * update and render rewrite every frame.
     */
    private static final class Piece {
        private final Floater floater;
        /**
         * Radial fraction from 0 to 1 of the way to the rim.
         */
        private final float reach;
        /**
         * Per-piece value in -1..1 that offsets its drift and rocking phase.
         */
        private final float wander;
        private final float shade;
        private final boolean mirrored;
        private float angle;
        private float yaw;
        private float grown;
        private float rise;
        /**
         * 0 when idle; otherwise progress from 0 to 1 through a tumble.
         */
        private float tumble;
        private boolean over;
        private float u;
        private float v;
        /**
         * Orbit point before separation; x and z hold the resolved position.
         */
        private float wayX;
        private float wayZ;
        private float x;
        private float z;
        private float radius;
        private boolean touching;
        private float pushX;
        private float pushZ;
        /**
         * Where the last wake was left and the time since then.
         */
        private float wakeX;
        private float wakeZ;
        private float wakeClock;
        private boolean rang;
        private boolean leaving;

        Piece(Floater floater, int index, RandomSource random) {
            this.floater = floater;
            // The square root spreads slots evenly by area rather than by radius, and the 0.06
            // floor keeps the first slot off the centre: index 0 gets reach about 0.245 and index
            // 1 about 0.877. Combined with angles stepping by GOLDEN_ANGLE, successive pieces lie
            // on a spiral that fills the disc without clumping.
            reach = (float) Math.sqrt(0.06F + 0.94F * ((index * OUTWARD_STEP) % 1.0F));
            wander = random.nextFloat() * 2.0F - 1.0F;
            angle = index * GOLDEN_ANGLE;
            // Solid pieces face any way; flat ones barely turn.
            yaw = floater.solid() ? random.nextFloat() * (float) (Math.PI * 2) : (random.nextFloat() - 0.5F) * 0.9F;
            // Darkens each piece by up to 10% so identical pieces look different.
            shade = Mth.lerp(random.nextFloat(), 0.9F, 1.0F);
            mirrored = random.nextBoolean();
        }

        void draw(VertexConsumer consumer, PoseStack.Pose pose, TextureAtlasSprite sprite,
                          float size, int light) {
            // The floater colour is read as 0xRRGGBB, and each channel is scaled by shade.
            float red = (floater.color() >> 16 & 255) / 255.0F * shade;
            float green = (floater.color() >> 8 & 255) / 255.0F * shade;
            float blue = (floater.color() & 255) / 255.0F * shade;
            if (floater.solid()) {
                voxels(consumer, pose, sprite, size, red, green, blue, light);
            } else {
                quad(consumer, pose, sprite, size, 0.0F, 0.0F, 0.0F, red, green, blue, light);
            }
        }

        /** A thin relief built from the sprite's opaque texels, one box per texel. */
        private void voxels(VertexConsumer consumer, PoseStack.Pose pose, TextureAtlasSprite sprite,
                            float size, float red, float green, float blue, int light) {
            int[][] steps = shape(floater.sprite(), sprite);
            int width = steps.length;
            // For example, a 16-wide sprite drawn at size 0.5 gives cells of 0.03125 and a slab
            // 0.040625 thick, centred on y 0.
            float cell = size / width;
            float rise = cell * THICKNESS;
            float half = rise / 2.0F;
            // Normals go through the pose's normal matrix, so lighting follows the piece's
            // rotation.
            Vector3f down = pose.normal().transform(new Vector3f(0.0F, -1.0F, 0.0F));
            Vector3f up = pose.normal().transform(new Vector3f(0.0F, 1.0F, 0.0F));
            Vector3f east = pose.normal().transform(new Vector3f(1.0F, 0.0F, 0.0F));
            Vector3f west = new Vector3f(east).negate();
            Vector3f south = pose.normal().transform(new Vector3f(0.0F, 0.0F, 1.0F));
            Vector3f north = new Vector3f(south).negate();
            // Fixed darkening per face direction: x-facing sides are darker than z-facing ones,
            // and the underside uses UNDERSIDE.
            float fxR = red * SIDE_X, fxG = green * SIDE_X, fxB = blue * SIDE_X;
            float fzR = red * SIDE_Z, fzG = green * SIDE_Z, fzB = blue * SIDE_Z;
            for (int px = 0; px < width; px++) {
                for (int py = 0; py < steps[px].length; py++) {
                    // mirrored flips which texel column each box stands for, so shape and colour mirror together.
                    int texel = mirrored ? width - 1 - px : px;
                    int step = mirrored ? -1 : 1;
                    if (steps[texel][py] == 0) {
                        continue;
                    }
                    // Each box samples the centre of its own texel, so the whole box takes that
                    // texel's colour.
                    float u = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (texel + 0.5F) / width;
                    float v = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (py + 0.5F) / steps[px].length;
                    float x0 = (px - width / 2.0F) * cell;
                    float x1 = x0 + cell;
                    float z0 = (py - steps[px].length / 2.0F) * cell;
                    float z1 = z0 + cell;
                    float top = half;
                    float under = -half;
                    // Underside and top always; sides only where the neighbouring texel is empty.
                    corner(consumer, pose, x1, under, z0, u, v, red * UNDERSIDE, green * UNDERSIDE, blue * UNDERSIDE, light, down);
                    corner(consumer, pose, x1, under, z1, u, v, red * UNDERSIDE, green * UNDERSIDE, blue * UNDERSIDE, light, down);
                    corner(consumer, pose, x0, under, z1, u, v, red * UNDERSIDE, green * UNDERSIDE, blue * UNDERSIDE, light, down);
                    corner(consumer, pose, x0, under, z0, u, v, red * UNDERSIDE, green * UNDERSIDE, blue * UNDERSIDE, light, down);
                    corner(consumer, pose, x0, top, z0, u, v, red, green, blue, light, up);
                    corner(consumer, pose, x0, top, z1, u, v, red, green, blue, light, up);
                    corner(consumer, pose, x1, top, z1, u, v, red, green, blue, light, up);
                    corner(consumer, pose, x1, top, z0, u, v, red, green, blue, light, up);
                    float low = under;
                    if (at(steps, texel + step, py) == 0) {
                        corner(consumer, pose, x1, low, z1, u, v, fxR, fxG, fxB, light, east);
                        corner(consumer, pose, x1, low, z0, u, v, fxR, fxG, fxB, light, east);
                        corner(consumer, pose, x1, top, z0, u, v, fxR, fxG, fxB, light, east);
                        corner(consumer, pose, x1, top, z1, u, v, fxR, fxG, fxB, light, east);
                    }
                    if (at(steps, texel - step, py) == 0) {
                        corner(consumer, pose, x0, low, z0, u, v, fxR, fxG, fxB, light, west);
                        corner(consumer, pose, x0, low, z1, u, v, fxR, fxG, fxB, light, west);
                        corner(consumer, pose, x0, top, z1, u, v, fxR, fxG, fxB, light, west);
                        corner(consumer, pose, x0, top, z0, u, v, fxR, fxG, fxB, light, west);
                    }
                    if (at(steps, texel, py + 1) == 0) {
                        corner(consumer, pose, x0, low, z1, u, v, fzR, fzG, fzB, light, south);
                        corner(consumer, pose, x1, low, z1, u, v, fzR, fzG, fzB, light, south);
                        corner(consumer, pose, x1, top, z1, u, v, fzR, fzG, fzB, light, south);
                        corner(consumer, pose, x0, top, z1, u, v, fzR, fzG, fzB, light, south);
                    }
                    if (at(steps, texel, py - 1) == 0) {
                        corner(consumer, pose, x1, low, z0, u, v, fzR, fzG, fzB, light, north);
                        corner(consumer, pose, x0, low, z0, u, v, fzR, fzG, fzB, light, north);
                        corner(consumer, pose, x0, top, z0, u, v, fzR, fzG, fzB, light, north);
                        corner(consumer, pose, x1, top, z0, u, v, fzR, fzG, fzB, light, north);
                    }
                }
            }
        }

        /**
         * A single upward-facing square, size on a side and centred on the given point; mirroring
         * swaps the two U ends.
         */
        private void quad(VertexConsumer consumer, PoseStack.Pose pose, TextureAtlasSprite sprite,
                          float size, float x, float y, float z, float red, float green, float blue, int light) {
            float h = size / 2.0F;
            float u0 = mirrored ? sprite.getU1() : sprite.getU0();
            float u1 = mirrored ? sprite.getU0() : sprite.getU1();
            Vector3f normal = pose.normal().transform(new Vector3f(0.0F, 1.0F, 0.0F));
            corner(consumer, pose, x - h, y, z - h, u0, sprite.getV0(), red, green, blue, light, normal);
            corner(consumer, pose, x - h, y, z + h, u0, sprite.getV1(), red, green, blue, light, normal);
            corner(consumer, pose, x + h, y, z + h, u1, sprite.getV1(), red, green, blue, light, normal);
            corner(consumer, pose, x + h, y, z - h, u1, sprite.getV0(), red, green, blue, light, normal);
        }

        private static void corner(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
                                   float u, float v, float red, float green, float blue, int light, Vector3f normal) {
            // The position is transformed by the pose matrix, and the colour is packed at full
            // alpha with no overlay.
            Vector3f position = pose.pose().transformPosition(new Vector3f(x, y, z));
            int argb = FastColor.ARGB32.colorFromFloat(1.0F, red, green, blue);
            consumer.addVertex(position.x, position.y, position.z, argb, u, v, OverlayTexture.NO_OVERLAY,
                    light, normal.x, normal.y, normal.z);
        }
    }
}
