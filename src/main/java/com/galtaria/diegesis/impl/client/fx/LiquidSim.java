/*
 * Simulates the visible state of a liquid in a container, one frame at a time, for a renderer to
 * read back through the accessors. Either update overload first primes: it records the container's
 * pose and snaps the fill and colour. Later calls ease the mottle, foam, edge boil, fill and
 * colour. Then rock derives slosh and shove strikes from how the world matrix moved, boil adds
 * random strikes, and updateWake fades and rebakes the wake sheet. Banked time then drives fixed
 * ripple steps. The ripple arrays are allocated on the first impulse and the wake arrays on the
 * first leaveWake. The shown fraction feeds the slosh frequency and gates strikes and colour
 * easing.
 */
package com.galtaria.diegesis.impl.client.fx;

import com.galtaria.diegesis.api.client.LiquidLook;
import com.galtaria.diegesis.api.scene.Box;
import com.galtaria.diegesis.api.state.TankContents;
import com.galtaria.diegesis.impl.client.anim.Easing;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The state behind a contained liquid: the eased fill level and colour, the
 * slosh of its surface, a small ripple height-field, a wake sheet that stirring
 * leaves behind, and the eased edge boil, mottle and foam the renderer reads.
 *
 * <p>The host feeds it the container's world matrix, the inner box the liquid
 * sits in, the contents and how full it is, and how agitated it is; the sim
 * derives the motion of the surface from how the matrix moves between frames.
 */
public final class LiquidSim {

    /** The ripple grid's resolution per side. */
    public static final int GRID = 12;
    /** The baked wake shade's resolution per side. */
    public static final int WAKE_CELLS = 16;

    /**
     * The ripple field advances only in ticks of this length; update banks frame time and spends
     * it here.
     */
    private static final float STEP = 1f / 60f;
    /**
     * Caps the banked time at three ticks, so a 0.2 s hitch runs only 0.05 s of ripples and drops
     * the rest rather than bursting.
     */
    private static final int MAX_STEPS = 3;

    /** How strongly a cell couples to its neighbours. */
    private static final float WAVE = 0.19f;
    /** Base per-step velocity kept; viscosity takes more, so the ripples settle faster. */
    private static final float WAVE_DAMPING = 0.972f;
    /** Per-step height kept, so the surface settles. */
    private static final float SETTLE = 0.996f;
    /** Below this peak motion the surface is calm and the field rests. */
    private static final float ASLEEP = 0.004f;
    /** The ripple height's hard clamp either way. */
    private static final float MAX_WAVE = 1.4f;

    /**
     * Divides horizontal acceleration to give the slosh's target tilt; 315 gives 0.35, and
     * anything past 630 is clamped at 0.7.
     */
    private static final float GRAVITY = 900f;
    /** The gravity term of the slosh's standing-wave frequency. */
    private static final float PITCH = 231f;
    /** Slosh damping baseline; viscosity adds to it. */
    private static final float ROCK_DAMPING = 0.13f;
    /** How strongly a turning container flings the surface across it. */
    private static final float TURN_KICK = 0.55f;
    /** Horizontal acceleration below which a shove strikes no ripple. */
    private static final float JOLT = 160f;
    /** Seconds between strikes from shoves, however rough the motion. */
    private static final float JOLT_INTERVAL = 0.07f;

    /** The fill rate used when no hold sets a slower one. */
    private static final float QUICK_FILL = 0.09f;

    /** The wake sheet's cells per side, in the dish's own turning frame. */
    private static final int SHEET_CELLS = 64;
    /** The centred span the sheet covers, in disc coordinates. */
    private static final float SHEET_SPAN = 1.5f;
    /** Default width of one wake. */
    private static final float WAKE_WIDTH = 0.07f;
    /** The narrowest wake radius, in sheet cells. */
    private static final float WAKE_MIN_RADIUS = 2.7f;
    /** How fast a wake fades: {@code exp(-dt * this / life)} per update. */
    private static final float WAKE_FADE = 3f;
    /** Below this peak the field is spent and the sheet clears. */
    private static final float WAKE_GONE = 0.01f;

    /** Seconds between blurs of the sheet. */
    private static final float WAKE_BLUR_EVERY = 0.12f;
    /** How far each blurred cell moves toward the mean of its four neighbours. */
    private static final float WAKE_BLUR = 0.1f;

    /** Light direction and relief weights of the baked wake shade. */
    private static final float WAKE_LIGHT_X = -0.6f, WAKE_LIGHT_Z = -0.8f;
    /**
     * WAKE_SIDE weights the lit slope term; WAKE_DEPTH darkens a cell in proportion to its own
     * height.
     */
    private static final float WAKE_SIDE = 1.1f, WAKE_DEPTH = 0.22f;
    /** The baked shade's clamp either way. */
    private static final float WAKE_MAX_SHADE = 0.5f;

    /**
     * Previous frame's translation, velocity and world up axis; rock takes finite differences
     * against them.
     */
    private final Vector3f lastPos = new Vector3f();
    private final Vector3f lastVelocity = new Vector3f();
    private final Vector3f lastAxis = new Vector3f(0, 1, 0);
    /**
     * Surface tilt on x and z, clamped to ±0.6, and its rate of change.
     */
    private final Vector3f slosh = new Vector3f();
    private final Vector3f sloshSpeed = new Vector3f();

    /**
     * While false, the next update only snapshots the pose and snaps fill and colour; restart
     * clears it.
     */
    private boolean primed;

    /**
     * GRID×GRID row-major ripple heights and velocities, null until the first impulse.
     */
    private float[] heights;
    private float[] speeds;
    /**
     * Set by impulse, cleared once step finds the field at rest; it gates both stepping and
     * height().
     */
    private boolean rippling;
    /**
     * Unspent time short of one STEP, carried to the next frame.
     */
    private float stepDebt;
    /**
     * Cooldown before another shove may strike; counts down every rock call.
     */
    private float joltClock;
    /**
     * Fractional boil strikes carried between frames.
     */
    private float boilDebt;

    /**
     * Shown fill, eased toward the target each update.
     */
    private float fraction;
    /**
     * Alpha, red, green and blue as floats in 0..255, so easing can move by fractions of a step.
     */
    private final float[] shownColor = new float[4];
    /**
     * False until the first setColor, so the first colour is taken outright.
     */
    private boolean colorSet;
    /**
     * Zero means no override is set.
     */
    private int colorOverride;

    private float edgeBoilWanted;
    private float edgeBoil;
    private float clock;

    /** The wake field as recorded, in the dish's own frame. */
    private float[] sheet;
    /**
     * Second buffer for blurWake, swapped with sheet after each blur.
     */
    private float[] spareSheet;
    /** The padded heightfield sampled from the sheet, and its baked shade per cell. */
    private float[] wakeHeights;
    /**
     * WAKE_CELLS×WAKE_CELLS row-major shades that the renderer reads through wakeShade.
     */
    private float[] wakeShades;
    /**
     * Set by leaveWake; cleared once the sheet's peak falls to WAKE_GONE, which also stops
     * updateWake's work.
     */
    private boolean wakeShown;
    /** Seconds over which the wake fades. Host-set via {@link #setWakeLook}. */
    private float wakeLife = 2.5f;
    /** The wake's relief contrast — how deep a groove reads. Host-set via {@link #setWakeLook}. */
    private float wakeContrast = 0.6f;
    /** Countdown to the next blur. */
    private float wakeBlurClock;

    /** The surface mottle, eased toward the wanted amount. */
    private float mottleWanted;
    /**
     * Eased toward mottleWanted at rate 0.3 each update.
     */
    private float mottle;
    /** Seconds left during which the level holds still. */
    private float held;
    /** The rate the fill eases at. */
    private float filling = QUICK_FILL;
    /** The foam coverage, eased toward the wanted amount, and its colour. */
    private float foamWanted;
    /**
     * Eased toward foamWanted at rate 0.8; restart zeroes it, so foam grows back in.
     */
    private float foam;
    private int foamColor = 0xFFFFFFFF;

    /** The surface roll rate and the roll accumulated so far. */
    private float current;
    /**
     * Integral of current over time; it rotates wake coordinates between the face and the sheet.
     */
    private float turned;

    /**
     * Compared by reference; the look is refreshed only when a new, non-empty contents object
     * arrives.
     */
    private TankContents contents;
    private LiquidLook look;

    /** Advance one frame, with the fill taken from the contents' amount over {@code capacity}. */
    public void update(float dt, Matrix4f matrix, Box inner, TankContents contents, int capacity, float agitation) {
        // Capacity 0 or below gives an empty fill; otherwise 750 of 1000 gives 0.75, and 1500 of
        // 1000 is capped at 1.
        update(dt, matrix, inner, contents,
                capacity <= 0 ? 0f : Math.min(1f, (float) contents.amount() / capacity), agitation);
    }

    /**
     * Advance one frame toward an explicit fill fraction {@code target}. While a
     * level is held, the fill stays where it is.
     */
    public void update(float dt, Matrix4f matrix, Box inner, TankContents contents,
                      float target, float agitation) {
        if (contents != this.contents) {
            this.contents = contents;
            // Empty contents keep the previous look, so a draining tank keeps its colour and
            // viscosity to the end.
            if (!contents.isEmpty()) look = LiquidRenderer.look(contents);
        }
        // A zero or negative dt also primes, which keeps rock from dividing by it.
        if (!primed || dt <= 0f) {
            // First sight is not a pour: the surface starts calm and already
            // settled, and the body shows at what it holds already.
            matrix.getTranslation(lastPos);
            // transformDirection ignores translation, so this is the container's up axis in world
            // space.
            matrix.transformDirection(lastAxis.set(0, 1, 0)).normalize();
            lastVelocity.zero();
            fraction = target;
            // Snaps straight to the target colour; no easing from a stale colour.
            if (look != null) setColor(shownTarget());
            primed = true;
            // Returning here means the first frame applies no motion, strikes or easing.
            return;
        }

        mottle = Easing.approach(mottle, mottleWanted, 0.3f, dt);
        foam = Easing.approach(foam, foamWanted, 0.8f, dt);
        edgeBoil = Easing.approach(edgeBoil, edgeBoilWanted, 0.5f, dt);
        clock += dt;
        // The roll accumulates even without a wake, so marks left later line up with the current
        // surface.
        turned += current * dt;

        // While a level is held, the fill stays where it is.
        boolean holding = held > 0f;
        if (holding) {
            held -= dt;
            // Replacing the target with the current fill makes the approach below a no-op while
            // the hold lasts.
            target = fraction;
        }
        fraction = Easing.approach(fraction, target, filling, dt);
        // Snap once close; outside a hold, the fill rate returns to its default.
        if (Math.abs(fraction - target) < 0.0005f) {
            fraction = target;
            if (!holding) filling = QUICK_FILL;
        }

        // Runs after the fill has moved because easeColor reads fraction.
        if (look != null) easeColor(shownTarget(), dt);

        // Rock and boil may strike the surface and set rippling, so this frame's strikes are
        // stepped in this same frame.
        rock(dt, matrix, inner);
        boil(dt, agitation);
        updateWake(dt);
        if (rippling) {
            // At 60 fps about one step runs per frame; at 30 fps two do, and any fraction of a
            // STEP carries over.
            stepDebt = Math.min(stepDebt + dt, STEP * MAX_STEPS);
            while (stepDebt >= STEP) {
                stepDebt -= STEP;
                step();
            }
        }
    }

    /** Slosh from the container's acceleration and turning, and a ripple from a hard shove. */
    private void rock(float dt, Matrix4f matrix, Box inner) {
        Vector3f pos = matrix.getTranslation(new Vector3f());
        // Velocity and acceleration are backward differences: displacement over dt, then change of
        // velocity over dt.
        Vector3f velocity = new Vector3f(pos).sub(lastPos).div(dt);
        Vector3f acceleration = new Vector3f(velocity).sub(lastVelocity).div(dt);
        Vector3f axis = matrix.transformDirection(new Vector3f(0, 1, 0)).normalize();
        // Rates at which the up axis swings sideways; tilting the container feeds them into the
        // slosh as a kick.
        float turnX = (axis.x - lastAxis.x) / dt;
        float turnZ = (axis.z - lastAxis.z) / dt;
        lastPos.set(pos);
        lastVelocity.set(velocity);
        lastAxis.set(axis);

        // The container's size sets how fast it rocks: its natural frequency
        // is the standing wave across the longest span.
        float scale = matrix.getScale(new Vector3f()).y;
        float width = Math.max(inner.to().x() - inner.from().x(), inner.to().z() - inner.from().z()) * scale;
        // The 0.5 floor keeps π/width bounded for tiny boxes.
        width = Math.max(0.5f, width);
        // Standing wave, ω² = k·g·tanh(k·h), with the fill depth as h.
        float depth = (inner.to().y() - inner.from().y()) * fraction * scale;
        // With k = π/width: width 4 and depth 2 give 181.4 × tanh(1.571) ≈ 166, so omega ≈ 12.9;
        // width 1 and depth 0.5 give about 25.8, which is clamped to 24.
        float omega = (float) Math.sqrt(
                Math.PI * PITCH / width * Math.tanh(Math.PI * depth / width));
        omega = Math.max(6f, Math.min(24f, omega));
        // Viscosity adds damping to the slosh.
        float targetX = Math.max(-0.7f, Math.min(0.7f, acceleration.x / GRAVITY));
        float targetZ = Math.max(-0.7f, Math.min(0.7f, acceleration.z / GRAVITY));
        // Full viscosity raises the damping ratio from 0.13 to 0.73; both stay under 1, so the
        // slosh still overshoots.
        float rockDamping = ROCK_DAMPING + 0.6f * viscosity();
        // A damped spring pulls the tilt toward the target tilt. The velocity is updated first and
        // the position then moves with the new velocity.
        sloshSpeed.x += (omega * omega * (targetX - slosh.x)
                - 2f * rockDamping * omega * sloshSpeed.x + TURN_KICK * turnX * omega) * dt;
        sloshSpeed.z += (omega * omega * (targetZ - slosh.z)
                - 2f * rockDamping * omega * sloshSpeed.z + TURN_KICK * turnZ * omega) * dt;
        slosh.x = Math.max(-0.6f, Math.min(0.6f, slosh.x + sloshSpeed.x * dt));
        slosh.z = Math.max(-0.6f, Math.min(0.6f, slosh.z + sloshSpeed.z * dt));
        // Genuine rest, not the tail: without it the surface holds 0.001 forever.
        if (Math.abs(slosh.x) + Math.abs(slosh.z) + Math.abs(sloshSpeed.x) + Math.abs(sloshSpeed.z) < 0.001f) {
            slosh.zero();
            sloshSpeed.zero();
        }

        joltClock -= dt;
        float push = (float) Math.hypot(acceleration.x, acceleration.z);
        // An empty container (fraction 0) never strikes, however hard it is shoved.
        if (push > JOLT && joltClock <= 0f && fraction > 0f) {
            // Strike the surface off-centre along the shove's direction.
            joltClock = JOLT_INTERVAL;
            // A shove along +x strikes at u = 0.05, v = 0.5; one along +z strikes at u = 0.5, v =
            // 0.95. Strength is push/2400 capped at 0.5, so the threshold push of 160 gives about
            // 0.067.
            impulse(0.5f - 0.45f * acceleration.x / push, 0.5f + 0.45f * acceleration.z / push,
                    Math.min(0.5f, push / 2400f));
        }
    }

    /** Leaves a wake at {@code (u, v)} with the default {@link #WAKE_WIDTH} and full strength. */
    public void leaveWake(float u, float v) {
        leaveWake(u, v, WAKE_WIDTH, 1f);
    }

    /**
     * Leaves a wake at {@code (u, v)}. {@code width} is in disc units, floored at
     * {@link #WAKE_MIN_RADIUS} cells; {@code strength} scales the mark, and each
     * cell keeps the higher of its old and new value.
     */
    public void leaveWake(float u, float v, float width, float strength) {
        // All four wake buffers are allocated together, on the first mark.
        if (sheet == null) {
            sheet = new float[SHEET_CELLS * SHEET_CELLS];
            spareSheet = new float[SHEET_CELLS * SHEET_CELLS];
            int side = WAKE_CELLS + 2;
            wakeHeights = new float[side * side];
            wakeShades = new float[WAKE_CELLS * WAKE_CELLS];
        }
        // Into the dish's own frame first, so the mark turns with the dish.
        float cos = (float) Math.cos(turned);
        float sin = (float) Math.sin(turned);
        float x = u - 0.5f, z = v - 0.5f;
        float cx = sheetCell(x * cos + z * sin);
        float cz = sheetCell(z * cos - x * sin);
        // Converts disc width to sheet cells: the default 0.07 gives 2.99 cells; widths under
        // about 0.063 hit the 2.7 floor.
        float radius = Math.max(WAKE_MIN_RADIUS, width / SHEET_SPAN * SHEET_CELLS);
        // Adds one cell of margin beyond the radius; the loops clamp it to the sheet.
        int reach = (int) radius + 1;
        for (int row = Math.max(0, (int) cz - reach); row <= Math.min(SHEET_CELLS - 1, (int) cz + reach); row++) {
            for (int column = Math.max(0, (int) cx - reach); column <= Math.min(SHEET_CELLS - 1, (int) cx + reach); column++) {
                float dx = column + 0.5f - cx;
                float dz = row + 0.5f - cz;
                // Parabolic falloff: 1 at the centre, 0 at the radius, and cells beyond it are
                // untouched.
                float near = 1f - (dx * dx + dz * dz) / (radius * radius);
                if (near > 0f) {
                    float shade = strength * near;
                    int cell = row * SHEET_CELLS + column;
                    // Keeping the maximum means repeated strokes over one spot never build past
                    // strength.
                    sheet[cell] = Math.max(sheet[cell], shade);
                }
            }
        }
        wakeShown = true;
    }

    /** Sets the wake's fade time in seconds and its relief contrast. */
    public void setWakeLook(float seconds, float contrast) {
        // updateWake floors the life at 0.05 s, so 0 or a negative value still fades, only fast.
        wakeLife = seconds;
        wakeContrast = contrast;
    }

    private static float sheetCell(float fromMiddle) {
        // Maps −0.75..0.75 onto 0..64 cells, so 0 lands at 32. A face corner at 0.707 from the
        // centre still lands inside under any rotation.
        return (fromMiddle / SHEET_SPAN + 0.5f) * SHEET_CELLS;
    }

    /** Fades the wake, blurs it now and then and rebakes its shade; the sheet clears once it has faded out. */
    private void updateWake(float dt) {
        if (!wakeShown) return;
        // With a life of 2.5 s and dt of 1/60, keep ≈ 0.980; after one life a mark is at exp(−3) ≈
        // 5% of its strength.
        float keep = (float) Math.exp(-dt * WAKE_FADE / Math.max(wakeLife, 0.05f));
        float highest = 0f;
        for (int i = 0; i < sheet.length; i++) {
            sheet[i] *= keep;
            highest = Math.max(highest, sheet[i]);
        }
        // A full-strength mark falls below 0.01 after ln(100)/3 ≈ 1.54 lives, about 3.8 s at the
        // default life.
        wakeShown = highest > WAKE_GONE;
        if (!wakeShown) {
            // wakeHeights is not cleared because shadeWake rewrites it in full before reading.
            Arrays.fill(sheet, 0f);
            Arrays.fill(wakeShades, 0f);
            return;
        }
        wakeBlurClock -= dt;
        if (wakeBlurClock <= 0f) {
            wakeBlurClock = WAKE_BLUR_EVERY;
            blurWake();
        }
        shadeWake();
    }

    /** Moves every inner cell toward the mean of its four neighbours by {@link #WAKE_BLUR}. */
    private void blurWake() {
        // Edge rows and columns are skipped so every cell read has four neighbours.
        int n = SHEET_CELLS;
        System.arraycopy(sheet, 0, spareSheet, 0, sheet.length);
        for (int row = 1; row < n - 1; row++) {
            for (int column = 1; column < n - 1; column++) {
                int cell = row * n + column;
                float around = (sheet[cell - 1] + sheet[cell + 1] + sheet[cell - n] + sheet[cell + n]) / 4f;
                // A cell at 1 with neighbours at 0 becomes 0.9.
                spareSheet[cell] = sheet[cell] + (around - sheet[cell]) * WAKE_BLUR;
            }
        }
        // Swapping the buffers avoids copying back; the old sheet becomes the next scratch buffer.
        float[] blurred = spareSheet;
        spareSheet = sheet;
        sheet = blurred;
    }

    /** Samples the sheet into a padded heightfield, then bakes a lit shade per cell. */
    private void shadeWake() {
        float cos = (float) Math.cos(turned);
        float sin = (float) Math.sin(turned);
        // One pad cell per side, so the central differences below stay in range.
        int side = WAKE_CELLS + 2;
        for (int row = 0; row < side; row++) {
            // Rows 1..16 hit the face cell centres: row 1 gives −0.469. Rows 0 and 17 sample half
            // a cell beyond the face.
            float z = (row - 0.5f) / WAKE_CELLS - 0.5f;
            for (int column = 0; column < side; column++) {
                float x = (column - 0.5f) / WAKE_CELLS - 0.5f;
                wakeHeights[row * side + column] = sheetAt(
                        sheetCell(x * cos + z * sin),
                        sheetCell(z * cos - x * sin));
            }
        }
        for (int row = 0; row < WAKE_CELLS; row++) {
            for (int column = 0; column < WAKE_CELLS; column++) {
                int at = (row + 1) * side + column + 1; // skip the pad ring
                // Central differences span two cells, so the result is twice the per-cell slope.
                float slopeX = wakeHeights[at + 1] - wakeHeights[at - 1];
                float slopeZ = wakeHeights[at + side] - wakeHeights[at - side];
                // Slopes facing the light lift and raised areas darken; a flat mark of height 1
                // gives −0.22, which contrast 0.6 turns into −0.132.
                float shade = (slopeX * WAKE_LIGHT_X + slopeZ * WAKE_LIGHT_Z) * WAKE_SIDE
                        - wakeHeights[at] * WAKE_DEPTH;
                // The contrast scales, then the result is clamped.
                wakeShades[row * WAKE_CELLS + column] =
                        Math.max(-WAKE_MAX_SHADE, Math.min(WAKE_MAX_SHADE, shade * wakeContrast));
            }
        }
    }

    /** Bilinear over the sheet, reading 0 beyond its span. */
    private float sheetAt(float x, float z) {
        // Sheet values sit at cell centres, so half a cell is taken off before flooring to find
        // the lower corner.
        float cx = x - 0.5f, cz = z - 0.5f;
        int column = (int) Math.floor(cx);
        int row = (int) Math.floor(cz);
        // The sample needs the next column and row too, so the last half cell at each edge also
        // reads 0.
        if (column < 0 || row < 0 || column >= SHEET_CELLS - 1 || row >= SHEET_CELLS - 1) {
            return 0f;
        }
        float fx = cx - column;
        float fz = cz - row;
        int cell = row * SHEET_CELLS + column;
        float near = sheet[cell] + (sheet[cell + 1] - sheet[cell]) * fx;
        float far = sheet[cell + SHEET_CELLS] + (sheet[cell + SHEET_CELLS + 1] - sheet[cell + SHEET_CELLS]) * fx;
        return near + (far - near) * fz;
    }

    /** Whether any wake is still showing. */
    public boolean hasWake() {
        return wakeShown;
    }

    /** The baked wake shade of a cell: positive lifts, negative lowers. */
    public float wakeShade(int column, int row) {
        // Column and row run 0..WAKE_CELLS−1, row-major; before any wake the buffer is null and
        // every shade is 0.
        return wakeShades == null ? 0f : wakeShades[row * WAKE_CELLS + column];
    }

    /** Re-primes on the next update, and clears the foam and any held level. */
    public void restart() {
        // Ripples, wake and slosh are kept; the next update re-records the pose and snaps fill and
        // colour.
        primed = false;
        foam = 0f;
        held = 0f;
        filling = QUICK_FILL;
    }

    /**
     * Holds the current level for {@code seconds}; the fill then eases at a
     * quarter of {@code rate}, or at the default rate if none is given.
     */
    public void holdLevel(float seconds, float rate) {
        // Taking the maximum means a shorter hold never cuts a longer one short. A rate of 0.2
        // eases at 0.05.
        held = Math.max(held, seconds);
        filling = rate > 0f ? rate / 4f : QUICK_FILL;
    }

    /** Sets the edge boil the shown value eases toward. */
    public void setEdgeBoil(float boil) {
        edgeBoilWanted = boil;
    }

    /** The eased edge boil. */
    public float edgeBoil() {
        return edgeBoil;
    }

    /** The seconds the sim has run. */
    public float clock() {
        return clock;
    }

    /** Sets the mottle the shown value eases toward. */
    public void setMottle(float mottle) {
        mottleWanted = mottle;
    }

    /** The eased mottle. */
    public float mottle() {
        return mottle;
    }

    /** Sets the foam coverage the shown value eases toward, clamped to 0..1, and the foam's colour. */
    public void setFoam(float coverage, int argb) {
        // Coverage is clamped to 0..1.
        foamWanted = Math.max(0f, Math.min(1f, coverage));
        foamColor = argb;
    }

    /** The eased foam coverage. */
    public float foam() {
        return foam;
    }

    /** The foam's colour, as set alongside the coverage; opaque white by default. */
    public int foamColor() {
        return foamColor;
    }

    /** Sets the surface's roll rate, in radians per second. */
    public void setCurrent(float radiansPerSecond) {
        current = radiansPerSecond;
    }

    /** The accumulated surface roll, in radians. */
    public float turned() {
        return turned;
    }

    /** The fluid's viscosity, 0 without a look. */
    private float viscosity() {
        return look == null ? 0f : look.viscosity();
    }

    /** Agitation keeps striking the surface; how often and how hard scale with it. */
    private void boil(float dt, float agitation) {
        // Strikes come at 26 × agitation per second: agitation 0.5 gives 13 per second at strength
        // 0.24.
        if (agitation <= 0f || fraction <= 0f) return;
        boilDebt += dt * agitation * 26f;
        while (boilDebt >= 1f) {
            boilDebt -= 1f;
            // Strikes land at random spots.
            impulse((float) Math.random() * 0.9f + 0.05f, (float) Math.random() * 0.9f + 0.05f,
                    0.1f + 0.28f * agitation);
        }
    }

    /** Pushes the surface down around {@code (u, v)}, each in 0..1 of its face. */
    public void impulse(float u, float v, float strength) {
        if (heights == null) {
            heights = new float[GRID * GRID];
            speeds = new float[GRID * GRID];
        }
        // A thicker fluid splashes less.
        float push = strength * 0.5f * (1f - 0.6f * viscosity());
        // Maps the face's 0..1 onto grid coordinates 0..11.
        float cx = u * (GRID - 1), cy = v * (GRID - 1);
        // The window runs from 2 cells before the floor to 3 after, covering the falloff to where
        // exp(−4/2.2) ≈ 0.16 at distance 2.
        int x0 = Math.max(0, (int) cx - 2), x1 = Math.min(GRID - 1, (int) cx + 3);
        int y0 = Math.max(0, (int) cy - 2), y1 = Math.min(GRID - 1, (int) cy + 3);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                float dx = x - cx, dy = y - cy;
                // Only velocities change, so the dip first shows after the next step.
                speeds[y * GRID + x] -= push * (float) Math.exp(-(dx * dx + dy * dy) / 2.2f);
            }
        }
        rippling = true;
    }

    /**
     * One fixed tick of the wave: each cell is pulled toward its neighbours and
     * its velocity damped, then the whole field is recentred so it cannot drift.
     */
    private void step() {
        float highest = 0f;
        float thick = viscosity();
        // Full viscosity cuts the coupling to 0.0855 and the kept velocity to 0.902.
        float wave = WAVE * (1f - 0.55f * thick);
        float damping = WAVE_DAMPING - 0.07f * thick;
        for (int y = 0; y < GRID; y++) {
            // At an edge the missing neighbour is the cell itself, adding nothing to the pull, so
            // waves reflect off the walls.
            int up = (y == 0 ? y : y - 1) * GRID;
            int down = (y == GRID - 1 ? y : y + 1) * GRID;
            int row = y * GRID;
            for (int x = 0; x < GRID; x++) {
                int left = x == 0 ? x : x - 1;
                int right = x == GRID - 1 ? x : x + 1;
                float here = heights[row + x];
                float pull = heights[row + left] + heights[row + right]
                        + heights[up + x] + heights[down + x] - 4f * here;
                // Heights stay fixed through this loop, so every cell sees the previous tick's
                // field whatever order cells are visited in.
                speeds[row + x] = (speeds[row + x] + pull * wave) * damping;
            }
        }
        float mean = 0f;
        for (int i = 0; i < heights.length; i++) {
            heights[i] = (heights[i] + speeds[i]) * SETTLE;
            mean += heights[i];
        }
        // Subtracting the mean keeps the average height at zero; impulses only push down, which
        // would otherwise sink the whole surface.
        mean /= heights.length;
        for (int i = 0; i < heights.length; i++) {
            heights[i] = Math.max(-MAX_WAVE, Math.min(MAX_WAVE, heights[i] - mean));
            // Heights and speeds are both counted, so a field passing through flat while still
            // moving stays awake.
            highest = Math.max(highest, Math.abs(heights[i]) + Math.abs(speeds[i]));
        }
        // Zeroing leaves the field exactly flat for the next strike, and height() returns 0 from
        // here on.
        if (highest < ASLEEP) {
            rippling = false;
            Arrays.fill(heights, 0f);
            Arrays.fill(speeds, 0f);
        }
    }

    /** Whether the surface is still rippling. */
    public boolean isRippling() {
        return rippling;
    }

    /** The ripple at {@code (u, v)}, bilinearly sampled; positive rises, negative sinks. */
    public float height(float u, float v) {
        // The heights may be null if no impulse has happened yet, and rippling is then false.
        if (!rippling) return 0f;
        float fx = Math.max(0f, Math.min(1f, u)) * (GRID - 1);
        float fy = Math.max(0f, Math.min(1f, v)) * (GRID - 1);
        // Capping at GRID − 2 keeps the +1 neighbour in range; u = 1 gives x = 10 with tx = 1, the
        // last column exactly.
        int x = Math.min((int) fx, GRID - 2);
        int y = Math.min((int) fy, GRID - 2);
        float tx = fx - x, ty = fy - y;
        int at = y * GRID + x;
        float top = heights[at] + (heights[at + 1] - heights[at]) * tx;
        float bottom = heights[at + GRID] + (heights[at + GRID + 1] - heights[at + GRID]) * tx;
        return top + (bottom - top) * ty;
    }

    /** The surface tilt along x and z; zero is level. */
    public Vector3fc slosh() {
        // This is the live vector exposed read-only; it changes on later updates.
        return slosh;
    }

    /** The shown fill level, 0..1. */
    public float fraction() {
        return fraction;
    }

    /** A colour shown instead of the fluid's own; {@code 0} clears it. */
    public void setColorOverride(int argb) {
        colorOverride = argb;
    }

    /**
     * This needs a non-null look unless an override is set; both callers check look first.
     */
    private int shownTarget() {
        return colorOverride != 0 ? colorOverride : look.color();
    }

    /** The fluid's look, as of the last {@link #update} carrying a non-empty payload. */
    public LiquidLook look() {
        return look;
    }

    /** The surface color as the sheet should show it now — the eased value, not the target. */
    public int color() {
        // Packs the rounded channels back as alpha, red, green, blue.
        return Math.round(shownColor[0]) << 24 | Math.round(shownColor[1]) << 16
                | Math.round(shownColor[2]) << 8 | Math.round(shownColor[3]);
    }

    private void setColor(int argb) {
        // The unsigned shift keeps alpha in 0..255 without sign extension; the other channels are
        // masked.
        shownColor[0] = argb >>> 24;
        shownColor[1] = argb >> 16 & 0xFF;
        shownColor[2] = argb >> 8 & 0xFF;
        shownColor[3] = argb & 0xFF;
        colorSet = true;
    }

    private void easeColor(int argb, float dt) {
        // Below 0.002 fill the colour snaps, so liquid poured into a nearly empty container shows
        // its own colour at once rather than fading from the last one.
        if (!colorSet || fraction < 0.002f) {
            // Nothing visible yet: take the colour outright instead of easing.
            setColor(argb);
            return;
        }
        // Each channel eases separately at rate 0.18 toward the target's channel.
        shownColor[0] = Easing.approach(shownColor[0], argb >>> 24, 0.18f, dt);
        shownColor[1] = Easing.approach(shownColor[1], argb >> 16 & 0xFF, 0.18f, dt);
        shownColor[2] = Easing.approach(shownColor[2], argb >> 8 & 0xFF, 0.18f, dt);
        shownColor[3] = Easing.approach(shownColor[3], argb & 0xFF, 0.18f, dt);
    }
}
