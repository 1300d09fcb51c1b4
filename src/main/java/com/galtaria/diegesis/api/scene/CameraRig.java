/*
 * A station's full camera setup as an immutable record: the main pose, an optional inventory shot,
 * named glances, per-seat shots, neighbor settings, the keep-width aspect and interactive_at. The
 * canonical constructor copies vectors and collections, so a rig never shares mutable state with
 * its caller. The shorter constructors and of fill the trailing fields with
 * CameraNeighbors.DEFAULT, WIDE and 1. The with methods rebuild through the canonical constructor.
 * In CODEC every field is optional, with DEFAULT's values as fallbacks.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The camera a built station renders from: its {@code position}, {@code target} and
 * {@code fov} ({@code 0} keeps the default), the {@code transition} time between shots,
 * an optional {@code inventory} shot, named {@code glances}, per-seat shots, the
 * {@code neighbors} settings, the {@code keep_width} aspect and {@code interactive_at}.
 */
public record CameraRig(Vector3fc position, Vector3fc target, float fov, float transition,
                        Optional<CameraShot> inventory, List<CameraGlance> glances,
                        Map<String, CameraShot> seats, CameraNeighbors neighbors,
                        float keepWidth, float interactiveAt) {
    /** 16:9, the default keep width. */
    public static final float WIDE = 16.0f / 9.0f;
    /**
     * fov 0 keeps the default field of view. DEFAULT's position, target, fov and transition also
     * serve as the codec's fallbacks.
     */
    public static final CameraRig DEFAULT = new CameraRig(
            new Vector3f(8.0f, 36.0f, -12.0f),
            new Vector3f(8.0f, 16.0f, 7.0f), 0.0f, 0.4f, Optional.empty(), List.of(), Map.of(),
            CameraNeighbors.DEFAULT, WIDE, 1.0f);
    /**
     * The fallback vectors are new copies, so decoding never hands out DEFAULT's own instances.
     * keep_width accepts 0 through 10 and interactive_at accepts 0 through 1.
     */
    public static final Codec<CameraRig> CODEC = StrictCodecs.record(i -> i.group(
            StrictCodecs.optional(StrictCodecs.VEC3, "position", new Vector3f(DEFAULT.position))
                    .forGetter(r -> new Vector3f(r.position)),
            StrictCodecs.optional(StrictCodecs.VEC3, "target", new Vector3f(DEFAULT.target))
                    .forGetter(r -> new Vector3f(r.target)),
            StrictCodecs.optional(Codec.floatRange(0.0f, 170.0f), "fov", DEFAULT.fov)
                    .forGetter(CameraRig::fov),
            StrictCodecs.optional(Codec.floatRange(0.0f, 10.0f), "transition", DEFAULT.transition)
                    .forGetter(CameraRig::transition),
            StrictCodecs.optional(CameraShot.CODEC, "inventory").forGetter(CameraRig::inventory),
            StrictCodecs.optional(CameraGlance.CODEC.listOf(), "glances", List.of())
                    .forGetter(CameraRig::glances),
            StrictCodecs.optional(Codec.unboundedMap(Codec.STRING, CameraShot.CODEC), "seats",
                            Map.<String, CameraShot>of())
                    .forGetter(CameraRig::seats),
            StrictCodecs.optional(CameraNeighbors.CODEC, "neighbors", CameraNeighbors.DEFAULT)
                    .forGetter(CameraRig::neighbors),
            StrictCodecs.optional(Codec.floatRange(0.0f, 10.0f), "keep_width", WIDE)
                    .forGetter(CameraRig::keepWidth),
            StrictCodecs.optional(Codec.floatRange(0.0f, 1.0f), "interactive_at", 1.0f)
                    .forGetter(CameraRig::interactiveAt)
    ).apply(i, CameraRig::new));

    public CameraRig {
        position = new Vector3f(position);
        target = new Vector3f(target);
        // List.copyOf and Map.copyOf return unmodifiable copies and throw on a null element, key
        // or value. A null glance or seat shot therefore fails here.
        glances = List.copyOf(glances);
        seats = Map.copyOf(seats);
    }

    // interactive_at defaults to 1.
    public CameraRig(Vector3fc position, Vector3fc target, float fov, float transition,
                     Optional<CameraShot> inventory, List<CameraGlance> glances,
                     Map<String, CameraShot> seats, CameraNeighbors neighbors, float keepWidth) {
        this(position, target, fov, transition, inventory, glances, seats, neighbors, keepWidth, 1.0f);
    }

    // keep_width defaults to WIDE.
    public CameraRig(Vector3fc position, Vector3fc target, float fov, float transition,
                     Optional<CameraShot> inventory, List<CameraGlance> glances,
                     Map<String, CameraShot> seats, CameraNeighbors neighbors) {
        // Each shorter constructor fills one more trailing field and delegates, so every path ends
        // in the canonical constructor's copies.
        this(position, target, fov, transition, inventory, glances, seats, neighbors, WIDE);
    }

    // Neighbors default to CameraNeighbors.DEFAULT.
    public CameraRig(Vector3fc position, Vector3fc target, float fov, float transition,
                     Optional<CameraShot> inventory, List<CameraGlance> glances,
                     Map<String, CameraShot> seats) {
        // Passes WIDE directly instead of delegating to the keep-width constructor. The result is
        // the same rig as the chain would give.
        this(position, target, fov, transition, inventory, glances, seats, CameraNeighbors.DEFAULT, WIDE);
    }

    /**
     * Takes DEFAULT's transition but fov 0 and no inventory shot, glances or seats. DEFAULT's
     * position and target are not used.
     */
    public static CameraRig of(Vector3fc position, Vector3fc target) {
        return new CameraRig(position, target, 0.0f, DEFAULT.transition, Optional.empty(),
                List.of(), Map.of(), CameraNeighbors.DEFAULT, WIDE, 1.0f);
    }

    /** A copy with the given inventory shot. */
    public CameraRig withInventoryShot(CameraShot shot) {
        return new CameraRig(position, target, fov, transition, Optional.of(shot), glances,
                seats, neighbors, keepWidth, interactiveAt);
    }

    public CameraRig withGlance(CameraGlance glance) {
        // Appends to a mutable copy, which the canonical constructor then freezes again. Duplicate
        // ids are not rejected, and glance(id) returns the first match, so an appended glance with
        // an existing id is never found.
        java.util.List<CameraGlance> next = new java.util.ArrayList<>(glances);
        next.add(glance);
        return new CameraRig(position, target, fov, transition, inventory, next, seats,
                neighbors, keepWidth, interactiveAt);
    }

    /**
     * A copy with the given shot for the named seat.
     */
    public CameraRig withSeat(String id, CameraShot shot) {
        // put replaces any shot already stored for id. This differs from withGlance, which
        // appends.
        java.util.Map<String, CameraShot> next = new java.util.HashMap<>(seats);
        next.put(id, shot);
        return new CameraRig(position, target, fov, transition, inventory, glances, next,
                neighbors, keepWidth, interactiveAt);
    }

    public CameraRig withNeighbors(CameraNeighbors value) {
        return new CameraRig(position, target, fov, transition, inventory, glances, seats, value,
                keepWidth, interactiveAt);
    }

    /**
     * Not range-checked, unlike decoding. This method and withInteractiveAt keep any value given,
     * even one the codec would reject.
     */
    public CameraRig withKeepWidth(float value) {
        return new CameraRig(position, target, fov, transition, inventory, glances, seats, neighbors,
                value, interactiveAt);
    }

    public CameraRig withInteractiveAt(float value) {
        return new CameraRig(position, target, fov, transition, inventory, glances, seats, neighbors,
                keepWidth, value);
    }

    /**
     * Scans in list order and returns the first glance whose id is equal. The result is empty when
     * none matches.
     */
    public Optional<CameraGlance> glance(String id) {
        return glances.stream().filter(g -> g.id().equals(id)).findFirst();
    }

}
