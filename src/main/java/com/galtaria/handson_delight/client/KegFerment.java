/*
 * Drives ferment effects from a countdown: frame drains rest by time multiplied by vigour and,
 * once it runs out, fires one occurrence and re-arms rest at REST plus a random spread, so
 * stronger vigour fires more often. A dry keg only gives off mist; otherwise bubbles pop at random
 * points along the seam, gas rises, sounds play, a shut lid records a knock that bump turns into a
 * height, and foam sometimes drips from the tap. opened fires a one-shot burst and pushes the
 * countdown back. time keeps growing across frames and links frame's knock to bump.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.StationView;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;

/**
 * The ferment made visible: bubbles, gas and sounds along the keg's seam at
 * intervals that shorten as the vigour climbs, a dry mist while curing, and a
 * knock of the lid while it is shut.
 */
final class KegFerment {
    /**
     * Occurrences come every REST to REST + REST_SPREAD vigour-seconds; at vigour 2 that is 1.1 to
     * 3.35 seconds.
     */
    private static final float REST = 2.2f;
    private static final float REST_SPREAD = 4.5f;
    /** The lid knock: peak height and duration. */
    private static final float BUMP = 0.35f;
    private static final float BUMP_TIME = 0.28f;
    /**
     * Chance per occurrence of a foam drip from the tap.
     */
    private static final float TAP_FOAM = 0.18f;
    private static final int GAS = 0x80FFFFFF;
    /** A pale mist used while the keg is dry. */
    private static final int CURING = 0x60D2C4B0;

    /** Authored-space to world: the station element's own mapping. */
    interface ToScene {
        Vector3f at(float x, float y, float z);
    }

    private float rest = 1.5f;
    /**
     * Far in the past, so bump stays zero until the first knock.
     */
    private float bumpAt = -10f;
    private float time;

    void frame(StationView view, float dt, ToScene to, KegBehavior.Shape shape, float vigour,
               boolean dry, boolean shut, Vector3f tapNozzle, int foam) {
        time += dt;
        if (vigour <= 0f) {
            // Keep the next occurrence at least a second off rather than
            // letting it fire the moment vigour returns.
            rest = Math.max(rest, 1f);
            return;
        }
        // rest counts down faster as vigour climbs.
        rest -= dt * vigour;
        if (rest > 0f) return;
        RandomSource r = view.level().random;
        rest = REST + r.nextFloat() * REST_SPREAD;
        if (dry) {
            // A dry keg only gives off a mist: no bubbles, no knock.
            for (int i = 0; i < 2; i++) {
                view.spawnParticles(DiegesisParticles.STEAM, seam(to, shape, r),
                        new Vector3f(0f, 1.6f, 0f), 0.3f, 1, CURING);
            }
            return;
        }
        // Bubbles burst along the seam, a puff of gas rises and the ferment turns audible.
        int bursts = 3 + r.nextInt(4);
        for (int i = 0; i < bursts; i++) {
            view.spawnParticles(DiegesisParticles.BUBBLE_POP, seam(to, shape, r),
                    new Vector3f(0f, 0.4f, 0f), 0.15f, 1, foam);
        }
        view.spawnParticles(DiegesisParticles.STEAM, seam(to, shape, r),
                new Vector3f(0f, 2.2f, 0f), 0.5f, 1, GAS);
        view.playSound(PotSounds.BLUB, "lid", 0.28f, 0.7f + r.nextFloat() * 0.15f);
        view.playSound(SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, "lid", 0.18f, 0.85f + r.nextFloat() * 0.25f);
        // A shut lid knocks under the pressure.
        if (shut) {
            bumpAt = time;
            view.playSound(SoundEvents.WOODEN_TRAPDOOR_CLOSE, "lid", 0.06f, 1.7f + r.nextFloat() * 0.2f);
        }
        // Now and then foam drips from the tap.
        if (shape.tap() != null && r.nextFloat() < TAP_FOAM) {
            view.spawnParticles(DiegesisParticles.DROPLET, tapNozzle,
                    new Vector3f(0f, -5f, 0f), 0f, 1, foam);
        }
    }

    /** One-shot when the lid lifts on the ferment: the gas escapes. */
    void opened(StationView view, ToScene to, KegBehavior.Shape shape, boolean curing, int foam) {
        RandomSource r = view.level().random;
        // Above the middle of the seam: x 8 and halfway between the rim's z bounds.
        Vector3f top = to.at(8f, shape.seam() + 0.5f, (shape.rimZ0() + shape.rimZ1()) / 2f);
        // A dry keg lets out its mist; a fermenting one its gas and a burst of bubbles.
        view.spawnParticles(DiegesisParticles.STEAM, top, new Vector3f(0f, 3f, 0f), 2f, 4,
                curing ? CURING : GAS);
        if (!curing) {
            for (int i = 0; i < 6; i++) {
                view.spawnParticles(DiegesisParticles.BUBBLE_POP, seam(to, shape, r),
                        new Vector3f(0f, 0.6f, 0f), 0.3f, 1, foam);
            }
            view.playSound(PotSounds.BURST, "lid", 0.3f, 0.9f + r.nextFloat() * 0.1f);
        }
        // No instant occurrence right after opening.
        rest = Math.max(rest, REST);
    }

    /** The lid knock's current height: a sine bump over its span. */
    float bump() {
        // Half-way through the knock, t 0.5 gives the full 0.35; outside 0 to 1 the height is
        // zero.
        float t = (time - bumpAt) / BUMP_TIME;
        return t >= 0f && t < 1f ? BUMP * Mth.sin(Mth.PI * t) : 0f;
    }

    /** A random spot on the seam rim, world-mapped. */
    private static Vector3f seam(ToScene to, KegBehavior.Shape shape, RandomSource r) {
        float w = shape.rimX1() - shape.rimX0();
        float d = shape.rimZ1() - shape.rimZ0();
        // A uniform point along the rim's perimeter, walked side by side: with w 10 and d 6, s 20
        // lands on the far z side at rimX1 - 4.
        float s = r.nextFloat() * 2f * (w + d);
        float x, z;
        if (s < w) {
            x = shape.rimX0() + s;
            z = shape.rimZ0();
        } else if (s < w + d) {
            x = shape.rimX1();
            z = shape.rimZ0() + s - w;
        } else if (s < 2f * w + d) {
            x = shape.rimX1() - (s - w - d);
            z = shape.rimZ1();
        } else {
            x = shape.rimX0();
            z = shape.rimZ1() - (s - 2f * w - d);
        }
        return to.at(x, shape.seam(), z);
    }
}
