/*
 * Turns a stream of spoon positions around the pot's centre into a star rating that climbs toward
 * what good stirring earns and drains once the spoon rests. Each move advances a verified clock
 * and adds its angle and wideness to the current stroke. Every WINDOW ticks of that clock, judge()
 * grades the stroke, moves the stars and opens the next window through startStroke(). Because
 * stars and settled record the rating and when it was last updated, stars(at) can drain lazily
 * between moves. A gap of more than BREAK server ticks resets the stroke and the remembered pace.
 */
package com.galtaria.handson_delight.station;

import net.minecraft.util.Mth;

/**
 * Grades how well a pot is stirred from the spoon positions the client reports, and keeps the star
 * rating that stirring has earned.
 *
 * <p>The client may also report its own clock with each move. Its advance is only trusted up to the
 * server time that passed plus a little slack.
 */
public final class StirSkill {

    /** The most stars a pot can be worth. */
    public static final float MOST = 3.0F;

    /** Stars gained per second while stirring earns more than the pot holds. */
    private static final float RISE = MOST / 4.0F;

    /** Stars lost per second while stirring earns less than the pot holds. */
    private static final float FALL = MOST / 6.0F;

    /** Stars lost per second once the spoon has been left alone. */
    private static final float DRAIN = 0.75F;

    /** Ticks the spoon may rest before the stars start to drain. */
    private static final int GRACE = 10;

    /** Ticks of stirring judged at a time. */
    private static final int WINDOW = 5;

    /** A gap longer than this, in ticks, starts a new stroke. */
    private static final int BREAK = 12;

    /** Ticks the client clock may run ahead of the server's. */
    private static final float SLACK = 10.0F;

    /** At or below this radius a move counts as not wide at all. */
    private static final float NARROW = 0.3F;

    /** At or above this radius a move counts as fully wide. */
    private static final float WIDE = 0.7F;

    /** Speed bounds, in radians per second: below SLOWEST or above FASTEST nothing is earned. */
    private static final float SLOWEST = 1.2F;

    /**
     * From SLOWEST to SLOW the speed score rises linearly from 0 to 1, and between SLOW and FAST
     * it is clamped at full.
     */
    private static final float SLOW = 3.0F;

    /**
     * From FAST to FASTEST the speed score falls linearly back to 0.
     */
    private static final float FAST = 13.0F;

    private static final float FASTEST = 22.0F;

    /** The quality that already earns full marks. */
    private static final float ENOUGH = 0.8F;

    /**
     * The stars as of tick settled, before any later drain, so read them through stars(at).
     */
    private float stars;

    /** How many stars the pot can hold. */
    private int open = 1;

    /** The tick at which the stars were last brought up to date. */
    private long settled;

    /**
     * Set far back so that the first move counts as a break, while gameTime - lastMove still fits
     * in a long for ordinary game times.
     */
    private long lastMove = Long.MIN_VALUE / 2;

    /**
     * The last position relative to the pot centre, which the next move compares against to get
     * the angle turned and the radius.
     */
    private float lastX;

    private float lastZ;

    private double windowStart;

    /** The verified client clock; NaN before the first move. */
    private double lastAt = Double.NaN;

    /** The client clock as last reported. */
    private double lastAtRaw;

    /** The server tick of the last move. */
    private long lastAtServer;

    /** How far the client clock may still advance within the current server tick. */
    private double allowance;

    /**
     * The signed angle in radians turned since windowStart, whose sign gives the way of turning.
     */
    private float turned;

    private float wideness;

    /**
     * At least one whenever judge() runs, because the move that triggers it is counted first.
     */
    private int steps;

    private boolean shook;

    /**
     * The sign of the last stroke that turned more than 0.1 radians, or 0 before any such stroke.
     */
    private float way;

    /**
     * The smoothed speed of earlier strokes in radians per second, which is NaN after a break so
     * that the first judgement carries no pace penalty.
     */
    private float pace = Float.NaN;

    /**
     * The small margin lets float rounding such as 2.99995 still floor to 3.
     */
    public int grade(long at) {
        return Mth.floor(stars(at) + 1.0E-4F);
    }

    /** The stars at the given tick, less what has drained since the spoon was last moved. */
    public float stars(long at) {
        // Drain starts GRACE ticks after the last move but never counts time before settled, which
        // stars already covers. For example, with lastMove 100, settled 105 and at 130, waiting is
        // 20 ticks and 0.75 stars are lost.
        long waiting = at - Math.max(lastMove + GRACE, settled);
        return waiting > 0 ? Math.max(0, stars - DRAIN * waiting / 20.0F) : stars;
    }

    /** A move without a client clock. */
    public void move(long gameTime, float x, float z, boolean cooking, int cap) {
        move(gameTime, Float.NaN, x, z, cooking, cap);
    }

    /**
     * A move with the client's own clock, or NaN for none. The clock only advances by what the server
     * time allows, so a client cannot claim more stirring time than passed.
     */
    public void move(long gameTime, float turning, float x, float z, boolean cooking, int cap) {
        double at;
        if (Float.isNaN(turning) || Double.isNaN(lastAt) || gameTime - lastMove > BREAK) {
            /** No client clock to check, or a new stroke: follow the server time. */
            at = Double.isNaN(lastAt) ? gameTime : lastAt + (gameTime - lastAtServer);
            // A fresh start grants SLACK ticks of credit for the client clock's next advance.
            allowance = SLACK;
        } else {
            // The allowance grows by the server ticks passed, keeping at most SLACK of what is
            // unused, and moves within the same tick share what is left. For example, with the
            // last move at tick 100, now at 101 and no slack yet spent, the allowance is 11, so
            // two reports each 8 ahead carry 8 and then only 3.
            if (gameTime != lastAtServer) {
                allowance = gameTime - lastAtServer + Math.min(allowance, SLACK);
            }

            /** The client clock may not go back, nor further ahead than the allowance. */
            double carried = Mth.clamp(turning - lastAtRaw, 0.0, allowance);
            allowance -= carried;
            at = lastAt + carried;
        }

        // Deltas are measured from the raw report, so time clipped from one move is not claimed
        // again on the next.
        lastAtRaw = Float.isNaN(turning) ? at : turning;
        lastAt = at;
        lastAtServer = gameTime;

        // The cap comes with each move, and the stars are drained up to now and cut to it; settled
        // then marks this tick so that the drain is not counted twice.
        this.open = cap;
        stars = Math.min(cap, stars(gameTime));
        settled = gameTime;

        // After a break, the move only starts a stroke at this position, and no angle is counted
        // across the gap.
        if (gameTime - lastMove > BREAK) {
            startStroke(at);
            pace = Float.NaN;
        } else {
            /** The smaller of both radii, so one far point cannot make a move look wide. */
            float span = Math.min((float) Math.hypot(x, z), (float) Math.hypot(lastX, lastZ));
            // Positions too near the centre give no reliable angle, so they add no turning but
            // still count toward wideness and steps.
            if (span > 0.15F) {
                // The angle is converted to degrees so that wrapDegrees turns a jump across the
                // atan2 seam into a small step, and is then converted back to radians.
                float step = (float) (Math.atan2(z, x) - Math.atan2(lastZ, lastX)) * 57.295776F;
                step = Mth.wrapDegrees(step) * 0.017453292F;
                if (Math.abs(step) > 0.05F && Math.abs(turned) > 0.05F && Math.signum(step) != Math.signum(turned)) {
                    shook = true;
                }
                turned += step;
            }

            // Wideness ramps from 0 at NARROW to 1 at WIDE, so a span of 0.5 scores 0.5.
            wideness += Mth.clamp((span - NARROW) / (WIDE - NARROW), 0.0F, 1.0F);
            steps++;

            if (at - windowStart >= WINDOW) {
                judge(at, cooking);
            }
        }

        lastMove = gameTime;
        lastX = x;
        lastZ = z;
    }

    /**
     * Grades the stroke since the window began by its speed, how steadily it kept its pace, how wide it
     * went and whether it kept one way, and moves the stars toward what it earned while cooking.
     */
    private void judge(double at, boolean cooking) {
        // Ticks are converted at 20 per second, giving at least WINDOW/20 seconds because judge()
        // only runs after that much clock time.
        float seconds = (float) (at - windowStart) / 20.0F;
        float speed = Math.abs(turned) / seconds;

        // For example, 2.1 rad/s scores 0.5, 8 scores above 1 and is clamped to full, and 17.5
        // scores (22 - 17.5) / 9 = 0.5.
        float speedScore = speed < SLOW
                ? (speed - SLOWEST) / (SLOW - SLOWEST)
                : (FASTEST - speed) / (FASTEST - FAST);

        // The log ratio of speed to pace is free up to lag and costs everything at lag + span. For
        // example, twice the pace loses about 0.69, which gives steadiness = 1 - 0.49/0.9, about 0.45.
        float lag = 0.2F;
        float span = 0.9F;
        float lost = Float.isNaN(pace) || speed <= 0.0F ? 0.0F : Math.abs((float) Math.log(speed / pace));
        float steadiness = 1.0F - Math.max(0.0F, lost - lag) / span;

        /** Turning back and forth, or against the last stroke's way, earns nothing. */
        boolean oneWay = !shook && (way == 0 || Math.signum(turned) == way);
        // The speed score, the steadiness score and the mean wideness each lie in 0..1, and so
        // does their product.
        float quality = 0.0F;
        if (oneWay) {
            float skill = Mth.clamp(speedScore, 0, 1) * Mth.clamp(steadiness, 0, 1);
            quality = skill * wideness / steps;
        }

        // Outside cooking the stroke still sets way and pace, but the stars stay as they are.
        if (cooking) {
            /** Never worth more than the pot can hold. */
            float earned = Math.min(open, MOST * Math.min(1.0F, quality / ENOUGH));
            // The stars step toward earned without passing it. For example, quality 0.4 earns 1.5,
            // and starting from 1 with RISE over a 0.25 s window the stars reach about 1.19.
            stars = earned > stars ? Math.min(earned, stars + RISE * seconds) : Math.max(earned, stars - FALL * seconds);
        }

        if (Math.abs(turned) > 0.1F) {
            way = Math.signum(turned);
        }

        // The pace moves 40% of the way toward this speed at each judgement.
        pace = Float.isNaN(pace) ? speed : Mth.lerp(0.4F, pace, speed);
        startStroke(at);
    }

    /**
     * This clears the stroke totals and starts the window at the given clock, while way and pace
     * are left for the caller to handle.
     */
    private void startStroke(double at) {
        windowStart = at;
        turned = 0.0F;
        wideness = 0.0F;
        steps = 0;
        shook = false;
    }
}
