/*
 * Draws a tank's mass as a grid surface whose corners are built once per call, then lit, then
 * emitted as quads. `draw` makes three passes over the shared static corner arrays. The first pass
 * sets positions, shade, texture coordinates and chunk noise. The second derives normals, lighting
 * and shine from neighbouring corners. The third emits each cell either as a textured solid quad
 * with an optional highlight quad, or as a liquid quad mixed through `pass.behind`. Because every
 * call overwrites those arrays, corner data is only meaningful within one `draw`. `toward` and
 * `average` blend colours using per-sprite average colours, which `measure` computes and a weak
 * cache keeps.
 */
package com.galtaria.diegesis.impl.client.fx;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.client.LiquidLook;
import com.galtaria.diegesis.api.client.SceneBuffers;
import com.galtaria.diegesis.api.scene.MassLook;
import com.galtaria.diegesis.api.scene.TankBinding;
import com.galtaria.diegesis.impl.client.render.DiegesisRenderTypes;
import com.galtaria.diegesis.impl.client.render.SceneDraw;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Draws a mass of material in a tank as a lumpy grid surface: cells where the mass is solid are drawn
 * with the mass's block texture, the rest as liquid through the liquid pass.
 */
final class MassRenderer {

    static final float THINNEST = 0.002F;

    // Bounds on the grid's cells per side.
    private static final int MOST_CELLS = 28;
    private static final int FEWEST_CELLS = 2;
    // Camera distances below which each level of detail applies, and its cells per side.
    private static final float[] DETAIL_FROM = { 4F, 10F, 20F };
    private static final int[] DETAIL_CELLS = { 16, 8, 4 };
    // Cells needed before grain, meniscus, contact shading and gloss are drawn.
    private static final int RELIEF_CELLS = 8;
    private static final int SHEEN_CELLS = 8;

    /**
     * Corners of the finest grid: (28 + 1) squared, which is 841 entries per array.
     */
    private static final int MOST_POINTS = (MOST_CELLS + 1) * (MOST_CELLS + 1);

    // Lighting: the light's sideways part is stretched so slopes show, over an ambient floor.
    private static final float RELIEF_SIDE = 2.5F;
    private static final float AMBIENT = 0.4F;
    private static final float DIFFUSE = 0.6F;

    // Limits of the lit shade relative to a flat surface, and the darkening of the tint on solid cells.
    private static final float DARKEST = 0.65F;
    private static final float BRIGHTEST = 1.2F;
    private static final float BASE = 0.94F;

    // Hollows darken and ridges brighten by how far the relief lifts a point.
    private static final float CAVITY = 0.32F;
    private static final float CAVITY_MOST = 0.22F;
    private static final float RIDGE_MOST = 0.06F;
    // Darkening near the tank's walls.
    private static final float CONTACT = 0.24F;
    private static final float CONTACT_WIDTH = 0.6F;

    // Rise of the mass toward the tank's walls, and its climb past them.
    private static final float MENISCUS = 0.28F;
    private static final float MENISCUS_WIDTH = 1F;
    private static final float MENISCUS_CLIMB = 0.6F;

    // Fine surface grain: strength and the scales of its two noise layers.
    private static final float GRAIN = 0.2F;
    private static final float GRAIN_SCALE = 1.3F;
    private static final float GRAIN_DETAIL = 3.1F;

    // Chunks a partly thick mass breaks into: noise scale, rise and edge sharpness.
    private static final float LUMPS = 0.55F;
    private static final float LUMP_RISE = 0.14F;
    private static final float LUMP_EDGE = 5F;

    // Specular highlight: strength and the exponent range set by the look's gloss.
    private static final float SHEEN = 0.9F;
    private static final float SHARP_LEAST = 0.8F;
    private static final float SHARP_MOST = 2.2F;
    // Cells whose corners all shine less than this draw no highlight.
    private static final float SHINE_FROM = 0.004F;

    // How far the highlight layer sits off the surface, and its colour.
    private static final float GLOSS_LIFT = 0.004F;
    private static final float HIGHLIGHT_R = 1F;
    private static final float HIGHLIGHT_G = 0.98F;
    private static final float HIGHLIGHT_B = 0.93F;

    // How much wakes darken the mass.
    private static final float TRAIL = 0.35F;

    // Per-corner grid data, reused every frame.
    private static final float[] PX = new float[MOST_POINTS];
    private static final float[] PY = new float[MOST_POINTS];
    private static final float[] PZ = new float[MOST_POINTS];
    private static final float[] NX = new float[MOST_POINTS];
    private static final float[] NY = new float[MOST_POINTS];
    private static final float[] NZ = new float[MOST_POINTS];
    private static final float[] SHADE = new float[MOST_POINTS];
    private static final float[] TU = new float[MOST_POINTS];
    private static final float[] TV = new float[MOST_POINTS];
    private static final float[] LUMP = new float[MOST_POINTS];
    private static final float[] SHINE = new float[MOST_POINTS];
    // Corner positions in the tank's turned frame.
    private static final float[] TURNED_X = new float[MOST_POINTS];
    private static final float[] TURNED_Z = new float[MOST_POINTS];

    private static final Vector3f POINT = new Vector3f();
    private static final Vector3f NORMAL = new Vector3f();

    // Average texture colour per sprite, measured once.
    private static final Map<TextureAtlasSprite, Integer> AVERAGES = new WeakHashMap<>();

    /**
     * Holds only static helpers and is never instantiated.
     */
    private MassRenderer() {
    }

    /** Blends a liquid colour toward the mass's average colour, and toward opaque, as the mass thickens. */
    static int toward(int argb, MassLook look, float thick) {
        // The mass colour carries no alpha bits, so the result's alpha comes only from lerping the
        // input alpha toward 255.
        int mass = average(look);
        float t = Mth.clamp(thick, 0F, 1F);
        // For example, an input alpha of 128 at thick 0.5 gives round(191.5), which is 192; thick
        // is clamped, so values past 1 act as 1.
        int a = Math.round(Mth.lerp(t, argb >>> 24, 255F));
        int r = Math.round(Mth.lerp(t, (argb >> 16) & 0xFF, (mass >> 16) & 0xFF));
        int g = Math.round(Mth.lerp(t, (argb >> 8) & 0xFF, (mass >> 8) & 0xFF));
        int b = Math.round(Mth.lerp(t, argb & 0xFF, mass & 0xFF));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** The mass texture's average colour multiplied by the look's tint. */
    static int average(MassLook look) {
        TextureAtlasSprite sprite = SceneDraw.blockSprite(look.texture());
        // Each sprite is read from disk only on its first request; the weak keys let an entry go
        // once the sprite itself is unreachable.
        int color = AVERAGES.computeIfAbsent(sprite, MassRenderer::measure);
        int tint = look.tint();
        // Multiplies channel by channel: a texture red of 200 under a tint red of 128 gives
        // round(200 * 128 / 255), which is 100. The alpha byte is left zero.
        return Math.round(((color >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255F) << 16
                | Math.round(((color >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255F) << 8
                | Math.round((color & 0xFF) * (tint & 0xFF) / 255F);
    }

    /** Averages the opaque pixels of the sprite's source texture; white when it can't be read. */
    private static int measure(TextureAtlasSprite sprite) {
        Identifier name = sprite.contents().name();
        // Turns the sprite name into its texture path, so `ns:block/x` becomes
        // `ns:textures/block/x.png`.
        Identifier file = name.withPath("textures/" + name.getPath() + ".png");
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(file);
             NativeImage image = NativeImage.read(in)) {
            long r = 0;
            long g = 0;
            long b = 0;
            int counted = 0;
            // Reads only the area that both the sprite size and the image size cover. A 16×16
            // sprite over a 16×64 image therefore averages just the top 16 rows.
            for (int y = 0; y < Math.min(sprite.contents().height(), image.getHeight()); y++) {
                for (int x = 0; x < Math.min(sprite.contents().width(), image.getWidth()); x++) {
                    int argb = image.getPixel(x, y);
                    // Fully transparent pixels are skipped so that cut-out areas don't pull the
                    // average toward black.
                    if (argb >>> 24 == 0) {
                        continue;
                    }
                    r += (argb >> 16) & 0xFF;
                    g += (argb >> 8) & 0xFF;
                    b += argb & 0xFF;
                    counted++;
                }
            }
            if (counted > 0) {
                // Integer division floors each channel's mean.
                return (int) (r / counted) << 16 | (int) (g / counted) << 8 | (int) (b / counted);
            }
        } catch (IOException | RuntimeException e) {
            DiegesisMod.LOGGER.debug("No colour read from {} for a mass: {}", file, e.toString());
        }
        return 0xFFFFFF;
    }

    /**
     * Draws the mass as a grid over the tank: solid cells into the block sheet buffer, the rest as liquid
     * through the pass.
     */
    static void draw(LiquidRenderer.Pass pass, TankBinding binding, LiquidSim sim, MassLook look, float thick, Vector3fc lightDir,
            SceneBuffers buffers, int light, float distance) {
        float hx = pass.hx;
        float hz = pass.hz;
        float cellPixels = look.cellPixels();
        // Cells per side for full detail, from the tank's width divided by the look's cell size.
        // For hx = hz = 0.5 and cellPixels 0.0625, this is ceil(16 - 0.01), which is 16. The
        // result is then clamped to 2..28; the small subtraction keeps an exact quotient from
        // rounding up.
        int atWork = Mth.clamp(Mth.ceil(2F * Math.max(hx, hz) / cellPixels - 0.01F), FEWEST_CELLS, MOST_CELLS);
        // A positive distance starts at 1 cell, which is below FEWEST_CELLS. That single cell is
        // used only when no detail level below is reached, i.e. at 20 units or more.
        int cells = distance <= 0F ? atWork : 1; // no distance given: full detail
        for (int i = 0; i < DETAIL_FROM.length && distance > 0F; i++) {
            // With atWork 16 and a distance of 5, the first band (< 4) fails and the second (< 10)
            // picks min(16, 8), which is 8.
            if (distance < DETAIL_FROM[i]) {
                cells = Math.min(atWork, DETAIL_CELLS[i]);
                break;
            }
        }
        // Relief, meniscus, contact shading and gloss need at least 8 cells, or every cell the
        // tank allows when that is fewer. With atWork 4, a 4-cell grid still counts as detailed.
        boolean detailed = cells >= Math.min(RELIEF_CELLS, atWork);
        int side = cells + 1;
        // The round tank's inward depth is measured against its smaller half-extent.
        float half = Math.min(hx, hz);
        boolean round = binding.round();
        float gap = binding.wallGap();
        Vector3fc up = pass.up;
        float level = pass.level;
        float cos = Mth.cos(sim.turned());
        float sin = Mth.sin(sim.turned());
        MassSim relief = sim.relief();
        // Waves show through only while the mass is thin.
        float thin = 1F - thick;
        // Thin masses let waves through with a quadratic falloff: thick 0.5 leaves 0.25 of the
        // wave height, and thick 1 leaves none.
        float waves = sim.isRippling() ? thin * thin : 0F;
        float grain = detailed ? look.grain() * GRAIN * thick * look.relief() : 0F;
        float tile = look.tile();
        // A whole mass is solid in every cell; otherwise cells whose chunk noise is below the threshold are.
        boolean whole = thick >= 0.999F || !detailed && thick >= 0.5F;
        // The chunk threshold rises linearly with thickness: -0.12 at thick 0, 0.5 at thick 0.5,
        // and 1.12 at thick 1.
        float threshold = -0.12F + 1.24F * thick;
        float lumpRise = LUMP_RISE * thin * look.relief();

        for (int j = 0; j < side; j++) {
            // Maps row j onto -1..1; with 4 cells, j = 0, 2 and 4 give -1, 0 and 1.
            float sv = j * 2F / cells - 1F;
            for (int i = 0; i < side; i++) {
                float su = i * 2F / cells - 1F;
                boolean edge = i == 0 || j == 0 || i == cells || j == cells;
                float x;
                float z;
                float wall; // how deep inside the tank this point sits, positive inward of its border
                if (round) {
                    // Elliptical square-to-disk map, so the outer ring lies on the rim.
                    float sa = su * (float) Math.sqrt(Math.max(0F, 1F - sv * sv / 2F));
                    float sb = sv * (float) Math.sqrt(Math.max(0F, 1F - su * su / 2F));
                    float out = edge && gap > 0F ? gap : 0F;
                    x = sa * (hx + out);
                    z = sb * (hz + out);
                    // Interior depth is (1 - radius) * half, so the centre sits half deep and the
                    // rim sits at 0. Edge points pushed past the wall get the negative gap
                    // instead.
                    wall = edge && gap > 0F ? -gap : (1F - (float) Math.sqrt(sa * sa + sb * sb)) * half;
                } else {
                    x = su * hx;
                    z = sv * hz;
                    // Distance to the nearest straight wall; with hx = 0.5, x = 0.3 is 0.2 inside.
                    wall = Math.min(hx - Math.abs(x), hz - Math.abs(z));
                    if (edge && gap > 0F) {
                        // Edge points step out past the walls by the gap.
                        x = i == 0 ? -hx - gap : i == cells ? hx + gap : x;
                        z = j == 0 ? -hz - gap : j == cells ? hz + gap : z;
                        wall = -gap;
                    }
                }
                // Corners are stored row by row, `side` to a row.
                int k = j * side + i;
                // Noise and texture are taken in the tank's turned frame.
                float ux = x / (2F * hx);
                float uz = z / (2F * hz);
                // Rotates the point by the simulation's turn angle, so the noise and texture
                // follow the tank when it turns.
                float tx = x * cos + z * sin;
                float tz = z * cos - x * sin;
                // The liquid level's height over this point.
                float y = (level - up.x() * x - up.z() * z) / up.y();
                if (waves > 0F) {
                    // Samples the simulation's height in 0..1 coordinates with z reversed, and
                    // subtracts it scaled by the thin-mass factor.
                    y -= sim.height(0.5F + ux, 0.5F - uz) * waves;
                }
                float lifted = 0F;
                if (relief != null) {
                    // The coordinates are clamped so that points past the walls reuse the border's
                    // relief. The lift grows with thickness.
                    lifted += relief.height(Mth.clamp(ux, -0.5F, 0.5F), Mth.clamp(uz, -0.5F, 0.5F), cos, sin) * thick;
                }
                if (grain > 0F) {
                    float gx = tx / cellPixels;
                    float gz = tz / cellPixels;
                    float bumps = 0.65F * LiquidRenderer.Pass.noise(gx * GRAIN_SCALE + 5F, gz * GRAIN_SCALE + 11F)
                            + 0.35F * LiquidRenderer.Pass.noise(gx * GRAIN_DETAIL + 17F, gz * GRAIN_DETAIL + 2F);
                    // Re-centres the blended noise on 0.5 and doubles it, so a bumps value of 0.75
                    // lifts by half the grain strength and 0.25 lowers by the same.
                    lifted += grain * (bumps - 0.5F) * 2F;
                }
                float lump = whole ? 0F : LiquidRenderer.Pass.noise(tx * LUMPS + 31F, tz * LUMPS + 17F);
                if (!whole) {
                    // Chunks rise where the noise falls below the threshold, ramping over 0.2 of
                    // noise: a margin of 0.1 gives half of lumpRise.
                    lifted += lumpRise * Mth.clamp((threshold - lump) * LUMP_EDGE, 0F, 1F);
                }
                float rise = 0F;
                if (detailed) {
                    // Rises toward the walls, and keeps climbing on points past them.
                    rise = wall < 0F
                            ? MENISCUS + -wall * MENISCUS_CLIMB
                            : MENISCUS * Mth.square(Math.max(0F, 1F - wall / MENISCUS_WIDTH));
                }
                PX[k] = x;
                // The meniscus is scaled by thickness, so a thin mass stays near the liquid level.
                PY[k] = y + lifted + rise * thick;
                PZ[k] = z;
                // Lift darkens hollows and brightens ridges within 0.78..1.06. For example, a lift
                // of 0.5 would give 1.16, but it clamps to 1.06.
                float cavity = 1F + Mth.clamp(lifted * CAVITY, -CAVITY_MOST, RIDGE_MOST);
                // At thick 1, wall 0 darkens to 0.76, wall 0.3 to 0.88, and from wall 0.6 inward
                // nothing; negative walls clamp to the full darkening.
                float contact = detailed ? 1F - CONTACT * thick * Mth.clamp(1F - wall / CONTACT_WIDTH, 0F, 1F) : 1F;
                SHADE[k] = cavity * contact;
                // The texture repeats every `tile` units of the turned frame, centred on 0.5.
                TU[k] = 0.5F + tx / tile;
                TV[k] = 0.5F + tz / tile;
                TURNED_X[k] = tx;
                TURNED_Z[k] = tz;
                // Stored per corner so that the third pass can decide which cells are solid.
                LUMP[k] = lump;
            }
        }

        // Shading is relative to how a flat surface would be lit.
        Vector3f relit = new Vector3f(lightDir.x() * RELIEF_SIDE, lightDir.y(), lightDir.z() * RELIEF_SIDE).normalize();
        // The brightness of an unbent surface; with up as (0, 1, 0) and the light above, it is 0.4
        // + 0.6 * 0.471, which is about 0.683.
        float flatLit = AMBIENT + DIFFUSE
                * Math.max(0F, up.x() * relit.x + up.y() * relit.y + up.z() * relit.z);
        float gloss = cells >= Math.min(RELIEF_CELLS, atWork) ? look.gloss() * thick : 0F;
        // The highlight exponent runs from 0.8 at gloss 0 to 2.2 at gloss 1.
        float sharp = Mth.lerp(look.gloss(), SHARP_LEAST, SHARP_MOST);
        Vector3f eye = pass.eye;
        Vector3f halfway = new Vector3f();
        for (int j = 0; j < side; j++) {
            // Neighbours are clamped to the grid, so border corners use one-sided differences.
            int down = Math.max(0, j - 1);
            int upRow = Math.min(cells, j + 1);
            for (int i = 0; i < side; i++) {
                int left = Math.max(0, i - 1);
                int right = Math.min(cells, i + 1);
                int k = j * side + i;
                int kl = j * side + left;
                int kr = j * side + right;
                int kd = down * side + i;
                int ku = upRow * side + i;
                float ax = PX[kr] - PX[kl];
                float ay = PY[kr] - PY[kl];
                float az = PZ[kr] - PZ[kl];
                float bx = PX[ku] - PX[kd];
                float by = PY[ku] - PY[kd];
                float bz = PZ[ku] - PZ[kd];
                // The cross product of the column direction with the row direction. A flat step of
                // a = (2, 0, 0) and b = (0, 0, 2) gives (0, 4, 0), which points up.
                float nx = by * az - bz * ay;
                float ny = bz * ax - bx * az;
                float nz = bx * ay - by * ax;
                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                // A normal that points down would also light the surface from below, so it is
                // replaced like a degenerate one.
                if (len < 1.0e-6F || ny <= 0F) {
                    // Degenerate or downward normals fall back to the level's up.
                    nx = up.x();
                    ny = up.y();
                    nz = up.z();
                } else {
                    nx /= len;
                    ny /= len;
                    nz /= len;
                }
                NX[k] = nx;
                NY[k] = ny;
                NZ[k] = nz;
                // Dividing by flatLit makes a corner that faces along up come out at exactly 1.
                float lit = (AMBIENT + DIFFUSE * Math.max(0F, nx * relit.x + ny * relit.y + nz * relit.z))
                        / flatLit;
                // Thin masses keep a lit factor near 1; it reaches its full effect at thick 1 and
                // stays within 0.65..1.2.
                SHADE[k] *= Mth.clamp(Mth.lerp(thick, 1F, lit), DARKEST, BRIGHTEST);
                if (gloss > 1.0e-3F) {
                    float vx = eye.x - PX[k];
                    float vy = eye.y - PY[k];
                    float vz = eye.z - PZ[k];
                    // A Blinn-Phong half vector between the direction to the eye and the light
                    // direction.
                    halfway.set(vx, vy, vz).normalize().add(lightDir).normalize();
                    // Only what faces the half vector better than a flat surface would shines.
                    float flat = up.x() * halfway.x + up.y() * halfway.y + up.z() * halfway.z;
                    float facing = nx * halfway.x + ny * halfway.y + nz * halfway.z;
                    // Rescales facing from flat..1 onto 0..1. With flat 0.8 and facing 0.9, over
                    // is 0.5, and 0.5 to the power 2.2 is about 0.218 before the gloss and SHEEN
                    // factors.
                    float over = Math.max(0F, (facing - flat) / Math.max(1.0e-3F, 1F - flat));
                    SHINE[k] = Math.min(1F, gloss * SHEEN * (float) Math.pow(over, sharp));
                } else {
                    SHINE[k] = 0F;
                }
            }
        }

        TextureAtlasSprite sprite = SceneDraw.blockSprite(look.texture());
        TextureAtlasSprite white = SceneDraw.blockSprite(LiquidLook.LIQUID_SPRITE);
        // The middle of the plain liquid sprite, so highlight quads sample a single spot and take
        // their colour from the vertex.
        float whiteU = (white.getU0() + white.getU1()) / 2F;
        float whiteV = (white.getV0() + white.getV1()) / 2F;
        VertexConsumer solid = buffers.getBuffer(DiegesisRenderTypes.cutoutBlockSheet());
        // Solid cells use the tint darkened to 94%, so shading that brightens a cell to 1.06 still
        // lands near the tint.
        float red = (look.tint() >> 16 & 255) / 255F * BASE;
        float green = (look.tint() >> 8 & 255) / 255F * BASE;
        float blue = (look.tint() & 255) / 255F * BASE;
        // Liquid cells darken toward the same 0.94 as thickness rises: 1 at thick 0, and 0.97 at
        // thick 0.5.
        float liquidBase = 1F - (1F - BASE) * thick;
        float strength = sim.mottle() * 0.24F;
        float surfaceAlpha = pass.thickness(0.85F);
        PoseStack.Pose pose = pass.pose;
        // Emits one quad per cell, with corners in the order k00, k01 (next row), k11, k10.
        for (int j = 0; j < cells; j++) {
            for (int i = 0; i < cells; i++) {
                int k00 = j * side + i;
                int k01 = k00 + side;
                int k11 = k01 + 1;
                int k10 = k00 + 1;
                // A cell is solid when the average chunk noise of its four corners is below the
                // threshold, so cell choices agree with the lifts set in the first pass.
                boolean mass = whole || (LUMP[k00] + LUMP[k01] + LUMP[k11] + LUMP[k10]) / 4F < threshold;
                if (mass) {
                    // The texture repeat the cell's middle falls in.
                    float baseU = Mth.floor((TU[k00] + TU[k11]) / 2F);
                    float baseV = Mth.floor((TV[k00] + TV[k11]) / 2F);
                    // Wake depth is quantised to eighths: a depth of 0.3 rounds to 2/8, which
                    // darkens by 0.25 * 0.35 * wakeContrast.
                    float trail = 1F - Math.round(Math.min(1F, trailDepth(sim, k00, k11, hx, hz)) * 8F) / 8F
                            * TRAIL * sim.wakeContrast();
                    float cr = red * trail;
                    float cg = green * trail;
                    float cb = blue * trail;
                    solidVertex(solid, pose, pass, sprite, k00, baseU, baseV, cr, cg, cb, light);
                    solidVertex(solid, pose, pass, sprite, k01, baseU, baseV, cr, cg, cb, light);
                    solidVertex(solid, pose, pass, sprite, k11, baseU, baseV, cr, cg, cb, light);
                    solidVertex(solid, pose, pass, sprite, k10, baseU, baseV, cr, cg, cb, light);
                    // A cell draws its highlight when any one of its corners shines past
                    // SHINE_FROM.
                    float shine = Math.max(Math.max(SHINE[k00], SHINE[k01]), Math.max(SHINE[k11], SHINE[k10]));
                    if (shine > SHINE_FROM) {
                        // The highlight quad goes into the pass's own consumer, not the block
                        // sheet buffer.
                        shine(pass, k00, whiteU, whiteV, light);
                        shine(pass, k01, whiteU, whiteV, light);
                        shine(pass, k11, whiteU, whiteV, light);
                        shine(pass, k10, whiteU, whiteV, light);
                    }
                } else {
                    // A liquid cell: one mottled, wake-darkened colour for the whole cell, blended with
                    // what lies behind it.
                    float mx = (PX[k00] + PX[k01] + PX[k11] + PX[k10]) / 4F;
                    float my = (PY[k00] + PY[k01] + PY[k11] + PY[k10]) / 4F;
                    float mz = (PZ[k00] + PZ[k01] + PZ[k11] + PZ[k10]) / 4F;
                    float sx = (TURNED_X[k00] + TURNED_X[k11]) / 2F;
                    float sz = (TURNED_Z[k00] + TURNED_Z[k11]) / 2F;
                    float value = 0.65F * LiquidRenderer.Pass.noise(sx * 0.6F, sz * 0.6F)
                            + 0.35F * LiquidRenderer.Pass.noise(sx * 2.2F + 7F, sz * 2.2F + 3F);
                    // Mottle is quantised to sevenths around zero: a value of 0.6 rounds to 4/7,
                    // which gives about 0.071.
                    float stepped = Math.round(value * 7F) / 7F - 0.5F;
                    // The centre of the tank gives 1 and its walls give 0, so the extra mottle
                    // brightening fades outward.
                    float middle = 1F - Math.max(Math.abs(mx) / hx, Math.abs(mz) / hz);
                    float body = (1F + stepped * strength * 2F + Math.max(0F, middle) * sim.mottle() * 0.12F)
                            * liquidBase;
                    float r = pass.red * body;
                    float g = pass.green * body;
                    float bl = pass.blue * body;
                    float wake = 1F - Math.round(Math.min(1F, trailDepth(sim, k00, k11, hx, hz)) * 8F) / 8F
                            * TRAIL * sim.wakeContrast();
                    r *= wake;
                    g *= wake;
                    bl *= wake;
                    // `behind` leaves its result in `pass.mixed`, which the next lines read; the
                    // two must stay in this order.
                    pass.behind(mx, my, mz, r, g, bl, surfaceAlpha);
                    float mr = pass.mixed[0];
                    float mg = pass.mixed[1];
                    float mb = pass.mixed[2];
                    float ma = pass.mixed[3];
                    // All four corners share the mixed colour, and `liquidVertex` then scales it
                    // by each corner's own shade.
                    liquidVertex(pass, k00, mr, mg, mb, ma);
                    liquidVertex(pass, k01, mr, mg, mb, ma);
                    liquidVertex(pass, k11, mr, mg, mb, ma);
                    liquidVertex(pass, k10, mr, mg, mb, ma);
                }
            }
        }
    }

    /** The wake depth at the middle of the cell between two opposite corners. */
    private static float trailDepth(LiquidSim sim, int k00, int k11, float hx, float hz) {
        // The midpoint of the diagonal is the cell's centre, mapped to 0..1 across the tank.
        float mx = (PX[k00] + PX[k11]) / 2F;
        float mz = (PZ[k00] + PZ[k11]) / 2F;
        return sim.trail(mx / (2F * hx) + 0.5F, mz / (2F * hz) + 0.5F);
    }

    /** One liquid corner, its colour scaled by the corner's shade. */
    private static void liquidVertex(LiquidRenderer.Pass pass, int k, float r, float g, float b, float a) {
        float shade = SHADE[k];
        // Alpha is not shaded, only the colour channels.
        pass.emit(PX[k], PY[k], PZ[k], NX[k], NY[k], NZ[k], r * shade, g * shade, b * shade, a);
    }

    /** One corner of a solid cell, its texture coordinates taken within the sprite and inset from its edges. */
    private static void solidVertex(VertexConsumer consumer, PoseStack.Pose pose, LiquidRenderer.Pass pass,
            TextureAtlasSprite sprite, int k, float baseU, float baseV, float red, float green, float blue, int light) {
        // The inset keeps sampling off the neighbouring sprites in the atlas.
        float inset = 0.02F;
        // Maps the corner's place within its repeat onto the sprite's atlas rectangle; the clamp
        // keeps it within 2% of the sprite's edges.
        float u = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * Mth.clamp(TU[k] - baseU, inset, 1F - inset);
        float v = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * Mth.clamp(TV[k] - baseV, inset, 1F - inset);
        float shade = SHADE[k];
        // Corners are kept relative to the pass centre, so the centre offset is added back before
        // the pose transform. POINT and NORMAL are reused scratch vectors.
        pose.pose().transformPosition(PX[k] + pass.cx, PY[k] + pass.cy, PZ[k] + pass.cz, POINT);
        pose.normal().transform(NX[k], NY[k], NZ[k], NORMAL);
        // Each channel is capped at 1, because shade can reach 1.2 * 1.06 and would otherwise
        // overflow.
        consumer.addVertex(POINT.x, POINT.y, POINT.z, ARGB.colorFromFloat(1F, Math.min(1F, red * shade), Math.min(1F, green * shade), Math.min(1F, blue * shade)),
                u, v, OverlayTexture.NO_OVERLAY, light, NORMAL.x, NORMAL.y, NORMAL.z);
    }

    /** One corner of the highlight layer, lifted off the surface along its normal. */
    private static void shine(LiquidRenderer.Pass pass, int k, float u, float v, int light) {
        // The highlight layer is offset along the normal by GLOSS_LIFT so that it doesn't share
        // depth with the solid quad beneath it.
        pass.pose.pose().transformPosition(PX[k] + NX[k] * GLOSS_LIFT + pass.cx, PY[k] + NY[k] * GLOSS_LIFT + pass.cy,
                PZ[k] + NZ[k] * GLOSS_LIFT + pass.cz, POINT);
        pass.pose.normal().transform(NX[k], NY[k], NZ[k], NORMAL);
        // The shine value becomes the vertex alpha, so the warm-white highlight fades with its
        // strength.
        pass.consumer.addVertex(POINT.x, POINT.y, POINT.z, ARGB.colorFromFloat(SHINE[k], HIGHLIGHT_R, HIGHLIGHT_G, HIGHLIGHT_B), u, v,
                OverlayTexture.NO_OVERLAY, light, NORMAL.x, NORMAL.y, NORMAL.z);
    }
}
