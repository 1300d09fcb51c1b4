// Stand-in for Minecraft's BufferUploader: only what this project calls.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    /** Draws nothing: there is no GPU here. */
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
