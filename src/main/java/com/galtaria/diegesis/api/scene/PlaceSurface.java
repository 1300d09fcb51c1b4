/*
 * Describes a rectangle on x and z at a fixed height, with vertical clearance above it, an aim
 * height, an optional wall value, open sides and optional headroom. The shorter constructors fill
 * open and headroom with empty values. The canonical constructor sorts the corners and copies the
 * open set, so holds can treat from as the minimum and to as the maximum. holds tests a point
 * against the footprint and vertical room with a small tolerance, and liftRoom picks headroom over
 * clearance.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.util.StringRepresentable;

import org.joml.Vector2f;
import org.joml.Vector2fc;

/**
 * A horizontal surface in part-local coordinates, spanning {@code from} to {@code to} on x and z.
 *
 * @param height the height of the surface
 * @param clearance how far above {@link #height} the surface holds points
 */
public record PlaceSurface(
        Vector2fc from,
        Vector2fc to,
        float height,
        float clearance,
        float aimHeight,
        Optional<Float> wall,
        Set<PlaceSurface.Side> open,
        Optional<Float> headroom
) {
    /** The sides of a surface. */
    public enum Side implements StringRepresentable {
        FRONT, BACK, LEFT, RIGHT;

        /**
         * Sides are written and read as their lower case names, such as "front".
         */
        public static final Codec<PlaceSurface.Side> CODEC = StringRepresentable.fromEnum(PlaceSurface.Side::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Accepts exactly two floats, [x, z]. z is kept in the vector's y component, so from.y() and
     * to.y() are z coordinates throughout; a list of three fails with the list in the message.
     */
    private static final Codec<Vector2fc> XZ = Codec.FLOAT.listOf()
            .comapFlatMap(list -> list.size() == 2
                            ? DataResult.success(new Vector2f(list.get(0), list.get(1)))
                            : DataResult.error(() -> "Expected [x, z], got " + list),
                    vector -> List.<Float>of(vector.x(), vector.y()));

    /**
     * clearance must lie within 0.5 to 256 and defaults to 64; aim_height and headroom must lie
     * within 0 to 256. height and wall are unbounded. "open" is read as a list and turned into a
     * set, so repeated sides collapse to one.
     */
    public static final Codec<PlaceSurface> CODEC = StrictCodecs.record(instance -> instance.group(
            XZ.fieldOf("from").forGetter(PlaceSurface::from),
            XZ.fieldOf("to").forGetter(PlaceSurface::to),
            Codec.FLOAT.fieldOf("height").forGetter(PlaceSurface::height),
            StrictCodecs.optional(Codec.floatRange(0.5f, 256f), "clearance", 64f)
                    .forGetter(PlaceSurface::clearance),
            StrictCodecs.optional(Codec.floatRange(0f, 256f), "aim_height", 0f)
                    .forGetter(PlaceSurface::aimHeight),
            StrictCodecs.optional(Codec.FLOAT, "wall").forGetter(PlaceSurface::wall),
            StrictCodecs.optional(PlaceSurface.Side.CODEC.listOf().xmap(Set::copyOf, List::copyOf), "open", Set.<Side>of())
                    .forGetter(PlaceSurface::open),
            StrictCodecs.optional(Codec.floatRange(0f, 256f), "headroom").forGetter(PlaceSurface::headroom))
            .apply(instance, PlaceSurface::new));

    /** A surface with no open sides and no headroom. */
    public PlaceSurface(
            Vector2fc from, Vector2fc to, float height, float clearance, float aimHeight, Optional<Float> wall
    ) {
        this(from, to, height, clearance, aimHeight, wall, Set.of());
    }

    /** A surface with no headroom. */
    public PlaceSurface(
            Vector2fc from, Vector2fc to, float height, float clearance, float aimHeight, Optional<Float> wall,
            Set<PlaceSurface.Side> open
    ) {
        this(from, to, height, clearance, aimHeight, wall, open, Optional.empty());
    }

    public PlaceSurface {
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so empty
        // input takes Set.of() instead; the EnumSet copy keeps declaration order, FRONT to RIGHT.
        open = open.isEmpty() ? Set.of() : Collections.unmodifiableSet(EnumSet.copyOf(open));

        // Corners in either order describe the same area; store them as minimum and maximum.
        Vector2fc a = from;
        Vector2fc b = to;

        // Example: from [4, -2] and to [1, 3] are stored as from (1, -2) and to (4, 3).
        from = new Vector2f(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()));
        to = new Vector2f(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()));
    }

    /** The headroom if given, otherwise the clearance. */
    public float liftRoom() {
        // Example: with no headroom and clearance 64 this returns 64; with headroom 0 it returns
        // 0.
        return headroom.orElse(clearance);
    }

    /**
     * @return whether a point is on this surface, footprint and room above
     */
    public boolean holds(float x, float y, float z) {
        // The tolerance widens the footprint on all four sides and lets y sit slightly below
        // height, but the top bound height + clearance has none. Example: height 2, clearance 64:
        // y 1.995 holds, y 66.005 does not.
        float epsilon = 0.01f;

        return x >= from.x() - epsilon
                && x <= to.x() + epsilon
                && z >= from.y() - epsilon
                && z <= to.y() + epsilon
                && y >= height - epsilon
                && y <= height + clearance;
    }
}
