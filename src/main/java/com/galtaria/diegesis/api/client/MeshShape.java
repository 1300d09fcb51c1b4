/*
 * Public, immutable wrapper around an internal Mesh built from quads. The Builder collects eight
 * floats per corner (position, UV, normal) into a growing array. build checks that whole
 * four-corner faces were added, then hands a trimmed copy to Mesh.of.
 */
package com.galtaria.diegesis.api.client;

import com.galtaria.diegesis.api.scene.Box;
import com.galtaria.diegesis.impl.client.mesh.Mesh;

import java.util.Arrays;

import org.jetbrains.annotations.ApiStatus;

/**
 * A shape built from quads. Corners carry position, UV, and a normal.
 */
public final class MeshShape {

    private final Mesh mesh;

    private MeshShape(Mesh mesh) {
        this.mesh = mesh;
    }

    /** A new builder; corners append four at a time, in order around each quad. */
    public static Builder builder() {
        return new Builder();
    }

    /** Where the shape spans. */
    public Box bounds() {
        return mesh.bounds();
    }

    @ApiStatus.Internal
    public Mesh mesh() {
        return mesh;
    }

    /** Builds a {@link MeshShape}; every face is four calls to {@link #corner}. */
    public static final class Builder {
        /**
         * Starts with 2048 floats, room for 64 faces of 32 floats each (four corners of eight
         * floats).
         */
        private float[] vertices = new float[64 * 32];
        private int size;

        private Builder() {}

        public Builder corner(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
            // Grows by doubling whenever the next eight floats would not fit, so appends stay
            // cheap as faces accumulate.
            if (size + 8 > vertices.length) {
                vertices = Arrays.copyOf(vertices, vertices.length * 2);
            }
            vertices[size++] = x;
            vertices[size++] = y;
            vertices[size++] = z;
            vertices[size++] = u;
            vertices[size++] = v;
            vertices[size++] = nx;
            vertices[size++] = ny;
            vertices[size++] = nz;
            return this;
        }

        public MeshShape build() {
            // Each face is four corners of eight floats.
            if (size % 32 != 0) {
                throw new IllegalStateException("A face has four corners");
            }
            // Copies only the written floats, so the mesh holds no unused tail and later corner
            // calls on this builder leave it untouched.
            return new MeshShape(Mesh.of(Arrays.copyOf(vertices, size)));
        }
    }
}
