// Stand-in for Minecraft's VertexSorting: only what this project calls.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {};
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {};
}
