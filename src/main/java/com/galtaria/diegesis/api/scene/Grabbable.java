/*
 * Describes how an element can be grabbed: its lift and sway amounts, whether it stays when
 * released, an optional grip point, plane and contact box, and a hold mode. The codec fills
 * missing fields from DEFAULT, and the constructor copies the grip so it cannot be changed from
 * outside.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.Optional;

import net.minecraft.util.StringRepresentable;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * How an element can be grabbed: its lift and sway, whether it stays where
 * it is let go, an optional grip point, plane and contact box, and how it
 * is held.
 */
public record Grabbable(
    float lift,
    float sway,
    boolean stay,
    Optional<Vector3fc> grip,
    Optional<GrabPlane> plane,
    Optional<Box> contact,
    Hold hold
) {
    /**
     * Lift is 4, sway is 1, the element does not stay, it has no grip, plane or contact box, and
     * the hold mode is AUTO.
     */
    public static final Grabbable DEFAULT = new Grabbable(4, 1, false, Optional.empty(), Optional.empty(), Optional.empty(), Hold.AUTO);

    /**
     * The grip is copied into a fresh Vector3f whenever one is present.
     */
    public Grabbable { grip = grip.map(Vector3f::new); }

    /**
     * These are the hold modes, written in data as their lower-case names.
     */
    public enum Hold implements StringRepresentable {
        AUTO("auto"),
        DRAG("drag"),
        CLICK("click");

        public static final Codec<Hold> CODEC = StringRepresentable.fromEnum(Hold::values);
        private final String name;
        Hold(String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }
    }

    /**
     * Lift is limited to 0..64 and sway to 0..4. The grip getter hands out a copy, so encoding
     * never exposes the stored vector.
     */
    public static final Codec<Grabbable> CODEC = StrictCodecs.record(i -> i.group(
        StrictCodecs.optional(Codec.floatRange(0, 64), "lift", DEFAULT.lift).forGetter(Grabbable::lift),
        StrictCodecs.optional(Codec.floatRange(0, 4), "sway", DEFAULT.sway).forGetter(Grabbable::sway),
        StrictCodecs.optional(Codec.BOOL, "stay", DEFAULT.stay).forGetter(Grabbable::stay),
        StrictCodecs.optional(StrictCodecs.VEC3, "grip").forGetter(g -> g.grip.map(Vector3f::new)),
        StrictCodecs.optional(GrabPlane.CODEC, "plane").forGetter(Grabbable::plane),
        StrictCodecs.optional(Box.CODEC, "contact").forGetter(Grabbable::contact),
        StrictCodecs.optional(Hold.CODEC, "hold", DEFAULT.hold).forGetter(Grabbable::hold)
    ).apply(i, (lift, sway, stay, grip, plane, contact, hold) ->
        new Grabbable(lift, sway, stay, grip.map(v -> v), plane, contact, hold)));
}
