/*
 * Keeps a 48 by 48 height grid over a plate that is round or square and turned by an angle. push
 * scoops dents and heaps the removed mass onto a rim, mound adds caps, and height samples the
 * result for drawing. Both edits first rebuild the plate mask for the current turn, then mark the
 * field shaped and flowing. update advances the clock, decays a recently worked pile toward flat,
 * and runs fixed 1/60 s relaxation steps through flow and exchange until the largest transfer
 * falls below the sleep threshold. push records its centre and time, which update and the next
 * push read to detect a worked pile and a moving stroke.
 */
package com.galtaria.diegesis.impl.client.fx;

import java.util.Arrays;

/**
 * A square field of heights that can be pressed into and heaped up, and that relaxes toward a slope
 * its firmness can hold.
 *
 * <p>Physics steps run only while the field is still flowing or has been worked within
 * {@value #WORKED_FOR} seconds, so a settled pile costs nothing.</p>
 */
public final class MassSim {

    /**
     * The grid spans SPAN face units across CELLS cells, so one cell is 1.5/48 = 0.03125 face
     * units; the margin past the unit plate lets a square plate turned 45 degrees still fit, since
     * its corner reaches about 0.707 of 0.75.
     */
    static final int CELLS = 48;
    static final float SPAN = 1.5F;
    /**
     * Fixed physics step; stepDebt is capped at MAX_STEPS of them, so a long frame catches up by
     * at most 4/60 s and the rest is dropped.
     */
    private static final float STEP = 1f / 60f;
    private static final int MAX_STEPS = 4;

    /** Share of the excess slope moved per step for a runny and a firm mass. */
    private static final float FLOW_RUNNY = 0.12f;
    private static final float FLOW_FIRM = 0.025f;
    /**
     * Steepest drop a fully firm mass holds between neighbouring cells; flow scales it by firmness
     * to the power 1.5 and by cellPixels.
     */
    private static final float HOLDS_STEEPEST = 2.2f;

    /** Depth of a press, per unit of strength and width. */
    private static final float DEPTH = 0.3f;

    /** Spread of the heaped rim, and the tallest a press may heap it. */
    private static final float RIDGE_REACH = 0.8f;
    private static final float HIGHEST = 1.3f;
    /** How much of the scooped mass goes sideways to the rims, how much is nudged ahead. */
    private static final float TO_SIDES = 1.0f;
    private static final float AHEAD = 0.45f;
    /**
     * ALL_ROUND is the weight every rim cell keeps, and the same amount is taken back behind the
     * stroke. With TO_SIDES and AHEAD, a cell straight behind gets 0, one to the side 1.2 and one
     * straight ahead 0.65 times its band weight.
     */
    private static final float ALL_ROUND = 0.2f;
    /**
     * A previous push older than this many seconds is not part of the same stroke; STROKE_JUMP
     * times the radius is the longest move, in cells, still read as travel.
     */
    private static final float STROKE_GAP = 0.2f;
    private static final float STROKE_JUMP = 4f;

    /** Below this nothing is moving and the field is done. */
    private static final float ASLEEP = 1e-4f;
    /** How long after the last push the pile still counts as being worked. */
    private static final float WORKED_FOR = 0.30f;

    /** Settling time constants of a worked pile, runny and firm. */
    private static final float SETTLE_RUNNY = 0.8f;
    private static final float SETTLE_FIRM = 2.5f;

    /**
     * Row-major, so cell (gx, gz) is at gz * CELLS + gx; zero is the level bed and negative values
     * are dents.
     */
    private final float[] heights = new float[CELLS * CELLS];
    /**
     * Scratch buffer for one flow step: transfers are gathered here and applied together, so the
     * sweep order cannot favour any direction.
     */
    private final float[] moves = new float[CELLS * CELLS];
    private final boolean[] inside = new boolean[CELLS * CELLS];
    /**
     * NaN makes the first mask call always rebuild, because any comparison with NaN is false.
     */
    private float maskTurn = Float.NaN;
    private boolean maskRound;
    private static final float MASK_TURN = 0.02f;

    private boolean round;
    private float width = 10f;
    /**
     * Size of one cell in the caller's width units, the scale against which flow measures a
     * holdable drop.
     */
    private float cellPixels = width * SPAN / CELLS;
    private float firmness = 0.5f;

    /** Whether the field is still relaxing — false means the level is settled and no physics runs. */
    private boolean flowing;
    /**
     * Set by push and mound and cleared by clear; it also decides whether softening in update may
     * restart the flow.
     */
    private boolean shaped;
    /**
     * Unspent time carried between updates toward the next fixed step.
     */
    private float stepDebt;
    /** Running time in seconds. */
    private float clock;
    /**
     * Where the last push was centred and when. Tracking the path lets a stroke heap its mass ahead
     * of the direction of travel.
     */
    private float lastX = Float.NaN;
    private float lastZ;
    private float lastClock;

    /** Advance one frame: settle a worked pile and relax the field. */
    public void update(float dt, float turned, float width, boolean round, float firmness) {
        this.clock += dt;
        this.width = Math.max(0.5f, width);
        this.cellPixels = this.width * SPAN / CELLS;
        this.round = round;
        if (firmness < this.firmness - 0.01f) this.flowing = this.shaped; // softening lets a shaped pile flow again
        this.firmness = firmness;
        // A pile counts as worked only after an edit and within WORKED_FOR seconds of the last
        // push; mound never sets lastX, so a mound on its own does not start the decay.
        boolean worked = shaped && !Float.isNaN(lastX) && clock - lastClock < WORKED_FOR;
        if (!flowing && !worked) return;
        mask(turned);
        if (worked) {
            float firm = Math.max(0f, Math.min(1f, firmness));
            // Heights decay by exp(-dt/tau), with tau running from 0.8 s when runny to 2.5 s when
            // firm. At firmness 0.5 tau is 1.65 s, and a 1/60 s frame keeps about 0.990 of every
            // height, pulling dents and rims alike toward the bed.
            float keep = (float) Math.exp(-dt / (SETTLE_RUNNY + (SETTLE_FIRM - SETTLE_RUNNY) * firm));
            for (int i = 0; i < heights.length; i++) heights[i] *= keep;
            flowing = true;
        }
        // Capping the debt keeps a stalled frame from queuing a burst of steps; the loop also
        // stops early once flow reports the field asleep.
        stepDebt = Math.min(stepDebt + dt, STEP * MAX_STEPS);
        while (stepDebt >= STEP && flowing) {
            stepDebt -= STEP;
            flow();
        }
    }

    /** Total matter in the field. */
    public float volume() {
        float sum = 0f;
        // Dents count as negative heights, so this is the net of heaped minus scooped matter.
        for (float h : heights) sum += h;
        return sum;
    }

    /** Whether anything has been pressed or heaped into this pile since it was last cleared. */
    public boolean isShaped() {
        return shaped;
    }

    /** Forget any shape, back to flat. */
    public void clear() {
        Arrays.fill(heights, 0f);
        shaped = false;
        flowing = false;
        // Forgetting the last push also ends any worked state and stroke direction.
        lastX = Float.NaN;
    }

    /**
     * Press into the pile: scoops a rounded dent and heaps the removed mass in a ring around it, biased
     * ahead of the stroke and to its sides while the stroke is moving.
     */
    public void push(float u, float v, float width, float strength, float turned) {
        float cos = (float) Math.cos(turned);
        float sin = (float) Math.sin(turned);
        mask(turned);
        // u and v run 0..1 across the face; they are centred, rotated by turned and mapped to grid
        // coordinates, so (0.5, 0.5) lands at 23.5, midway between the two middle cells.
        float cx = cell(((u - 0.5f) * cos + (v - 0.5f) * sin));
        float cz = cell(((v - 0.5f) * cos - (u - 0.5f) * sin));
        // Radius in cells, never below one: a width of 0.25 gives 0.125 / 1.5 * 48 = 4 cells.
        // Depth grows with strength, press width and pile width, so strength 1, width 0.25 and
        // pile width 10 give 0.75.
        float radius = Math.max(1f, width * 0.5f / SPAN * CELLS);
        float depth = strength * DEPTH * width * this.width;

        // Which way the stroke is travelling (only trust a recent push): motion adds a crescent ahead.
        float dirX = 0f, dirZ = 0f;
        boolean moving = false;
        if (!Float.isNaN(lastX) && clock - lastClock < STROKE_GAP) {
            float ddx = cx - lastX, ddz = cz - lastZ;
            float went = (float) Math.sqrt(ddx * ddx + ddz * ddz);
            // Tiny moves give no reliable direction and long jumps count as a new stroke, so
            // neither one biases the heap.
            if (went > 0.05f && went < STROKE_JUMP * radius) {
                dirX = ddx / went;
                dirZ = ddz / went;
                moving = true;
            }
        }
        // Recorded before the scoop, so even a press that removes nothing updates the stroke and
        // the worked clock.
        lastX = cx;
        lastZ = cz;
        lastClock = clock;

        // Pass 1: scoop up to the bed and gather what was removed.
        float moved = 0f;
        // The search box covers 1.8 radii, so the same bounds also serve the rim deposit in pass
        // 2.
        float reach = radius * 1.8f;
        int x0 = Math.max(0, (int) Math.floor(cx - reach)), x1 = Math.min(CELLS - 1, (int) Math.ceil(cx + reach));
        int z0 = Math.max(0, (int) Math.floor(cz - reach)), z1 = Math.min(CELLS - 1, (int) Math.ceil(cz + reach));
        for (int gz = z0; gz <= z1; gz++) for (int gx = x0; gx <= x1; gx++) {
            int i = gz * CELLS + gx;
            if (!inside[i]) continue;
            float dx = gx - cx, dz = gz - cz;
            float r2 = (dx * dx + dz * dz) / (radius * radius);
            if (r2 >= 1f) continue;
            float floor = -depth * (float) Math.sqrt(1f - r2); // circular indentation, deepest at the centre
            // Only cells above the dent's floor are cut down; an existing deeper dent is left as
            // it is.
            if (heights[i] > floor) {
                moved += heights[i] - floor;
                heights[i] = floor;
            }
        }
        // With nothing above the floor there is nothing to heap, and the pile is not marked shaped
        // or flowing.
        if (moved <= 0f) return;

        // Pass 2: deposit into a soft band centred on the rim, normalised by the total weight.
        float rim = radius * 1.28f, band = radius * 0.8f * 0.65f, total = 0f;
        // Pass 0 only sums the weights; pass 1 gives each cell moved * w / total, so the scooped
        // amount is shared out before the HIGHEST cap clips any cell.
        for (int pass = 0; pass < 2; pass++) {
            for (int gz = z0; gz <= z1; gz++) for (int gx = x0; gx <= x1; gx++) {
                int i = gz * CELLS + gx;
                if (!inside[i]) continue;
                float dx = gx - cx, dz = gz - cz;
                float d = (float) Math.sqrt(dx * dx + dz * dz);
                if (d < radius || d > reach) continue;
                float w = Math.max(0f, 1f - Math.abs(d - rim) / band);
                if (moving) { // nudge ahead in the direction of travel, a touch to the rims
                    float along = (dx * dirX + dz * dirZ) / d; // -1 behind .. 1 ahead
                    w *= ALL_ROUND + TO_SIDES * (1f - along * along) + AHEAD * Math.max(0f, along)
                            - ALL_ROUND * Math.max(0f, -along);
                }
                if (pass == 0) total += w;
                else if (w > 0f) heights[i] = Math.min(HIGHEST, heights[i] + moved * w / total);
            }
            if (total <= 0f) break; // nowhere to heap the removed mass
        }
        shaped = true;
        flowing = true;
    }

    /**
     * Build up a mound: adds a smooth cap of height {@code amount} and {@code radius} centred at (u, v),
     * which the flow step then relaxes into the pile.
     */
    public void mound(float u, float v, float radius, float amount, float turned) {
        float cos = (float) Math.cos(turned);
        float sin = (float) Math.sin(turned);
        mask(turned);
        float cx = cell(((u - 0.5f) * cos + (v - 0.5f) * sin));
        float cz = cell(((v - 0.5f) * cos - (u - 0.5f) * sin));
        // The cap radius in cells is never below RIDGE_REACH, so even a tiny mound spans at least
        // part of a cell.
        float r = Math.max(RIDGE_REACH, radius / SPAN * CELLS);
        int x0 = Math.max(0, (int) Math.floor(cx - r)), x1 = Math.min(CELLS - 1, (int) Math.ceil(cx + r));
        int z0 = Math.max(0, (int) Math.floor(cz - r)), z1 = Math.min(CELLS - 1, (int) Math.ceil(cz + r));
        for (int gz = z0; gz <= z1; gz++) for (int gx = x0; gx <= x1; gx++) {
            int i = gz * CELLS + gx;
            float dx = gx - cx, dz = gz - cz;
            float k = 1f - (dx * dx + dz * dz) / (r * r); // smooth down to the rim
            // Squaring k makes the cap meet the surrounding level with zero slope; mounds may
            // stack up to HIGHEST + 1.3, above the limit that push deposits keep.
            if (inside[i] && k > 0f) heights[i] = Math.min(HIGHEST + 1.3f, heights[i] + amount * k * k);
        }
        shaped = true;
        flowing = true;
    }

    /**
     * The pile's height at a point given from the middle and rotated by {@code cos}/{@code sin},
     * sampled bilinearly between cells.
     */
    public float height(float u, float v, float cos, float sin) {
        // Unlike push and mound, u and v here are already offsets from the middle, and the
        // rotation arrives as cos and sin.
        float cx = cell((u * cos + v * sin));
        float cz = cell((v * cos - u * sin));
        int x = (int) Math.floor(cx), z = (int) Math.floor(cz);
        // The last row and column also read as zero, because interpolation needs the cell to the
        // right and the one below.
        if (x < 0 || z < 0 || x >= CELLS - 1 || z >= CELLS - 1) return 0f; // past the rim is nothing
        float fx = cx - x;
        float fz = cz - z;
        int i = z * CELLS + x;
        float top = heights[i] + (heights[i + 1] - heights[i]) * fx;
        float bottom = heights[i + CELLS] + (heights[i + CELLS + 1] - heights[i + CELLS]) * fx;
        return top + (bottom - top) * fz;
    }

    /** Offset from the middle, in face units, to grid coordinates. */
    private static float cell(float local) {
        // Example: local -0.75 gives -0.5 and local 0.75 gives 47.5, the outer edges of the first
        // and last cells.
        return (local / SPAN + 0.5f) * CELLS - 0.5f;
    }

    /** Mark which cells lie on the plate, round or square, at this turn; redone only when either changes. */
    private void mask(float turned) {
        // A turn change under 0.02 radians with an unchanged shape reuses the mask, so a slowly
        // turning plate is not rebuilt every frame.
        if (Math.abs(turned - maskTurn) < MASK_TURN && maskRound == round) return;
        maskTurn = turned;
        maskRound = round;
        float cos = (float) Math.cos(turned), sin = (float) Math.sin(turned);
        for (int gz = 0; gz < CELLS; gz++) {
            // Each cell centre is taken back to face units and tested against a disc of radius 0.5
            // or a square of half side 0.5 in the turned frame.
            float v = ((gz + 0.5f) / CELLS - 0.5f) * SPAN;
            for (int gx = 0; gx < CELLS; gx++) {
                float u = ((gx + 0.5f) / CELLS - 0.5f) * SPAN;
                float rx = u * cos - v * sin, rz = u * sin + v * cos;
                inside[gz * CELLS + gx] = round ? rx * rx + rz * rz <= 0.25f
                        : Math.abs(rx) <= 0.5f && Math.abs(rz) <= 0.5f;
            }
        }
    }

    /** Relax the field once: every edge between cells on the plate sheds slope past what it holds. */
    private void flow() {
        float firm = Math.max(0f, Math.min(1f, firmness));
        // Firmness is clamped to 0..1. At firmness 0.5 with width 10 the holdable drop is 2.2 *
        // 0.354 * 0.3125, about 0.243, and each step moves 0.0725 of the excess; at firmness 0
        // nothing holds and 0.12 moves.
        float holds = HOLDS_STEEPEST * firm * (float) Math.sqrt(firm) * cellPixels;
        float share = FLOW_RUNNY + (FLOW_FIRM - FLOW_RUNNY) * firm;
        Arrays.fill(moves, 0f);
        float most = 0f;
        // Each cell handles only its right and lower edge, so every edge on the plate is visited
        // once, and cells off the plate neither give nor take.
        for (int gz = 0; gz < CELLS; gz++) for (int gx = 0; gx < CELLS; gx++) {
            int i = gz * CELLS + gx;
            if (!inside[i]) continue;
            if (gx + 1 < CELLS && inside[i + 1]) most = Math.max(most, exchange(i, i + 1, holds, share));
            if (gz + 1 < CELLS && inside[i + CELLS]) most = Math.max(most, exchange(i, i + CELLS, holds, share));
        }
        for (int i = 0; i < heights.length; i++) heights[i] += moves[i];
        // The field sleeps once the largest single transfer of a step is at most ASLEEP.
        flowing = most > ASLEEP;
    }

    /** One edge's downhill transfer past the steepness it can hold up; returns what moved. */
    private float exchange(int a, int b, float holds, float share) {
        float drop = heights[a] - heights[b];
        // Example: a drop of 1.0 with holds 0.243 and share 0.0725 leaves 0.757 over and moves
        // about 0.055 from the higher cell to the lower. The sign of drop picks the direction, and
        // the equal and opposite entries keep the total unchanged.
        float over = Math.abs(drop) - holds;
        if (over <= 0f) return 0f;
        float move = Math.copySign(over * share, drop);
        moves[a] -= move;
        moves[b] += move;
        return Math.abs(move);
    }
}
