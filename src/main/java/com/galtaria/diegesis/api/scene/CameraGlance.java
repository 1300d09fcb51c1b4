/*
 * A named close-up camera shot as an immutable record, with a strict codec. Decoding checks the id
 * against a pattern and each number against a fixed range, and fills absent optional fields from
 * the DEFAULT constants. The factories at and byCode build the same defaults in code, and the with
 * methods return changed copies. Position and target are copied on construction and again by the
 * encoding getters, so a glance never shares a mutable vector with its caller.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.Optional;
import java.util.regex.Pattern;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A named close-up camera shot of a station. {@code id} must match {@code [a-z0-9_]+}.
 *
 * <p>{@code edge} is the screen edge that opens the glance, {@code zone} its size and
 * {@code delay} the time before it opens; {@code back_zone} is the band that returns from
 * it. {@code fov} of {@code 0} keeps the default field of view. {@link #hint}/{@link #hintColor}
 * control the hint shown for it.
 */
public record CameraGlance(String id, Optional<InventoryDrawer.Side> edge, float zone,
                           float delay, Vector3fc position, Vector3fc target, float fov,
                           float time, boolean backOnTake, float backZone,
                           boolean hint, int hintColor) {
    public static final float DEFAULT_ZONE = 0.1f;
    public static final float DEFAULT_DELAY = 0.12f;
    public static final float DEFAULT_TIME = 0.45f;
    public static final float DEFAULT_BACK_ZONE = 0.12f;
    /**
     * This hint color is also reused as CameraNeighbors' default hint color.
     */
    public static final int DEFAULT_HINT_COLOR = 0xD0FFFFFF;
    /**
     * Compiled once and used by checkId. matches() requires the whole id to fit, so "cup_2" passes
     * while "Cup" or "cup-2" fail.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]+");
    /**
     * A value outside its range fails decoding rather than being clamped. For example, a zone of
     * 0.6 or a fov of 180 fails. A missing optional field takes the default shown beside it.
     */
    public static final Codec<CameraGlance> CODEC = StrictCodecs.record(i -> i.group(
            Codec.STRING.comapFlatMap(CameraGlance::checkId, id -> id)
                    .fieldOf("id").forGetter(CameraGlance::id),
            StrictCodecs.optional(InventoryDrawer.Side.CODEC, "edge").forGetter(CameraGlance::edge),
            StrictCodecs.optional(Codec.floatRange(0.01f, 0.5f), "zone", DEFAULT_ZONE)
                    .forGetter(CameraGlance::zone),
            StrictCodecs.optional(Codec.floatRange(0.0f, 2.0f), "delay", DEFAULT_DELAY)
                    .forGetter(CameraGlance::delay),
            StrictCodecs.VEC3.fieldOf("position")
                    .forGetter(g -> new Vector3f(g.position)),
            StrictCodecs.VEC3.fieldOf("target")
                    .forGetter(g -> new Vector3f(g.target)),
            StrictCodecs.optional(Codec.floatRange(0.0f, 170.0f), "fov", 0.0f)
                    .forGetter(CameraGlance::fov),
            StrictCodecs.optional(Codec.floatRange(0.0f, 10.0f), "time", DEFAULT_TIME)
                    .forGetter(CameraGlance::time),
            StrictCodecs.optional(Codec.BOOL, "back_on_take", true)
                    .forGetter(CameraGlance::backOnTake),
            StrictCodecs.optional(Codec.floatRange(0.0f, 0.5f), "back_zone", DEFAULT_BACK_ZONE)
                    .forGetter(CameraGlance::backZone),
            StrictCodecs.optional(Codec.BOOL, "hint", true)
                    .forGetter(CameraGlance::hint),
            StrictCodecs.optional(Visual.COLOR, "hint_color", DEFAULT_HINT_COLOR)
                    .forGetter(CameraGlance::hintColor)
    ).apply(i, CameraGlance::new));

    /**
     * Copies both vectors. Vector3fc is only a read-only view, and without the copy a caller still
     * holding the Vector3f could move the shot later.
     */
    public CameraGlance {
        position = new Vector3f(position);
        target = new Vector3f(target);
    }

    /**
     * Hooked in through comapFlatMap, so a bad id fails decoding of the whole glance with this
     * message. Encoding passes the id through unchecked.
     */
    private static DataResult<String> checkId(String id) {
        return ID.matcher(id).matches()
                ? DataResult.success(id)
                : DataResult.error(() -> "A glance id is [a-z0-9_]+: " + id);
    }

    /**
     * Uses every default: fov 0 keeps the default field of view, back_on_take and hint are true,
     * and zone, delay, time and back zone take their constants.
     */
    public static CameraGlance at(String id, InventoryDrawer.Side edge, Vector3fc position, Vector3fc target) {
        return new CameraGlance(id, Optional.of(edge), DEFAULT_ZONE, DEFAULT_DELAY, position, target, 0.0f,
                DEFAULT_TIME, true, DEFAULT_BACK_ZONE, true, DEFAULT_HINT_COLOR);
    }

    /** A glance with no screen edge and no hint, opened from code. */
    public static CameraGlance byCode(String id, Vector3fc position, Vector3fc target) {
        // Unlike at, this sets backZone to 0 and hint to false, and leaves edge empty.
        return new CameraGlance(id, Optional.empty(), DEFAULT_ZONE, DEFAULT_DELAY, position, target, 0.0f,
                DEFAULT_TIME, true, 0.0f, false, DEFAULT_HINT_COLOR);
    }

    /**
     * Not range-checked, unlike decoding, so a value outside 0–170 is kept as given.
     */
    public CameraGlance withFov(float value) {
        return new CameraGlance(id, edge, zone, delay, position, target, value, time, backOnTake,
                backZone, hint, hintColor);
    }

    public CameraGlance withTime(float value) {
        return new CameraGlance(id, edge, zone, delay, position, target, fov, value, backOnTake,
                backZone, hint, hintColor);
    }

    /**
     * The parameter order (peekZone, backZone, delay) differs from the record's order. peekZone
     * replaces zone.
     */
    public CameraGlance withZones(float peekZone, float backZone, float delay) {
        return new CameraGlance(id, edge, peekZone, delay, position, target, fov, time, backOnTake,
                backZone, hint, hintColor);
    }

    public CameraGlance withBackOnTake(boolean value) {
        return new CameraGlance(id, edge, zone, delay, position, target, fov, time, value,
                backZone, hint, hintColor);
    }

    public CameraGlance withHint(boolean hint, int hintColor) {
        return new CameraGlance(id, edge, zone, delay, position, target, fov, time, backOnTake,
                backZone, hint, hintColor);
    }
}
