/*
 * Describes a rectangle on the XZ plane that scene nodes stand on or are kept away from, and reads
 * and writes it with a codec. The compact constructor sorts the corners, so heightAt and keepOut
 * can treat from as the low corner and to as the high corner. heightAt blends a base height toward
 * the plane's height across a strip around the edges, and keepOut moves a position out of the
 * rectangle grown by that strip. appliesTo decides which nodes are affected.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.Mth;

import org.joml.Vector2f;
import org.joml.Vector2fc;
import org.joml.Vector3f;

/**
 * An axis-aligned rectangle over the XZ plane, given by the corners
 * {@code from} and {@code to}. With a {@code height} it raises or lowers the
 * stand height inside it, easing in over a {@code blend} wide strip around the
 * edges with a smoothstep. A closed plane pushes points out of the rectangle
 * grown by that strip. The plane is allowed to be flat ({@code to == from}).
 */
public record CarryPlane(
    Vector2fc from,
    Vector2fc to,
    Optional<Float> height,
    float blend,
    boolean closed,
    List<String> nodes
) {
    // A corner as [x, z].
    private static final Codec<Vector2fc> XZ = Codec.FLOAT.listOf().comapFlatMap(list -> {
        // Any list length other than two fails decoding, and encoding always writes the corner
        // back as a two-element [x, z] list.
        if (list.size() != 2) return DataResult.error(() -> "Expected [x, z], got " + list);
        return DataResult.success(new Vector2f(list.get(0), list.get(1)));
    }, v -> List.of(v.x(), v.y()));

    // @blend defaults to 4 blocks, and @nodes defaults to "every node".
    public static final Codec<CarryPlane> CODEC = StrictCodecs.record(i -> i.group(
        XZ.fieldOf("from").forGetter(CarryPlane::from),
        XZ.fieldOf("to").forGetter(CarryPlane::to),
        // No height means the plane doesn't change the height.
        StrictCodecs.optional(Codec.FLOAT, "height").forGetter(CarryPlane::height),
        StrictCodecs.optional(Codec.floatRange(0, 64), "blend", 4F).forGetter(CarryPlane::blend),
        StrictCodecs.optional(Codec.BOOL, "closed", false).forGetter(CarryPlane::closed),
        StrictCodecs.optional(NodeDefinition.ID_CODEC.listOf(), "nodes", List.of()).forGetter(CarryPlane::nodes)
    ).apply(i, CarryPlane::new));

    /**
     * Decoded or hand-built planes may name their corners in either order, because the values are
     * reassigned here before the fields are set.
     */
    public CarryPlane {
        // The corners may be given in any order; store them as low and high.
        var lo = new Vector2f(Math.min(from.x(), to.x()), Math.min(from.y(), to.y()));
        var hi = new Vector2f(Math.max(from.x(), to.x()), Math.max(from.y(), to.y()));
        // From here on from.x <= to.x and from.y <= to.y, which the distance and wall checks below
        // depend on.
        from = lo; to = hi;
        // The stored list is an unmodifiable copy, so later changes to the caller's list have no
        // effect on which nodes the plane applies to.
        nodes = List.copyOf(nodes);
    }

    // An empty node list applies to every node.
    public boolean appliesTo(String node) { return nodes.isEmpty() || nodes.contains(node); }

    /**
     * Returns the height to stand on at (@x, @z), blending from @base to
     * @height with a smoothstep across the blend strip.
     *
     * A plane with no @height returns @base unchanged.
     */
    public float heightAt(float x, float z, float base) {
        if (height.isEmpty()) return base;
        // Distance to the rectangle: zero inside, the overhang outside.
        float dx = Math.max(0, Math.max(from.x() - x, x - to.x()));
        float dz = Math.max(0, Math.max(from.y() - z, z - to.y()));
        // Outside a corner, both overhangs are positive and d is the Euclidean distance to that
        // corner, which rounds the blend strip there.
        float d = (float) Math.sqrt(dx * dx + dz * dz);
        // A point outside the rectangle, at or beyond the strip's outer edge, is untouched.
        if (d > 0 && d >= blend) return base;

        float t = blend <= 0 ? 1 : 1 - d / blend;
        // Smoothstep eases t so that the height changes gently at both edges of the strip. For
        // corners (0,0) and (10,10), blend 4 and x=12, z=5, we get d=2, then t=0.5 and still 0.5
        // after easing, so the result lies halfway between base and height.
        t = t * t * (3 - 2 * t);
        return Mth.lerp(t, base, height.get());
    }

    /**
     * A closed plane is a wall, not a ramp.
     *
     * A point inside the rectangle grown by @blend is pushed out
     * through the nearest edge.
     */
    public void keepOut(Vector3f pos) {
        if (!closed) return;
        // The wall is the rectangle widened by blend on all four sides.
        float minX = from.x() - blend, maxX = to.x() + blend;
        float minZ = from.y() - blend, maxZ = to.y() + blend;
        // A point on or outside the widened border is left where it is.
        if (pos.x <= minX || pos.x >= maxX) return;
        if (pos.z <= minZ || pos.z >= maxZ) return;

        // Exit through the edge with the shortest distance.
        float dW = pos.x - minX, dE = maxX - pos.x;
        float dN = pos.z - minZ, dS = maxZ - pos.z;
        float near = Math.min(Math.min(dW, dE), Math.min(dN, dS));
        // On a tie, the west, east, north and south edges are preferred in that order. With
        // corners (0,0) and (10,10), blend 4 and a point at x=1, z=5, we get dW=5, which is the
        // smallest, so x becomes -4.
        if (near == dW) pos.x = minX;
        else if (near == dE) pos.x = maxX;
        else if (near == dN) pos.z = minZ;
        else pos.z = maxZ;
    }
}
