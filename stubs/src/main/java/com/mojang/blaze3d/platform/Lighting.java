// Stand-in for Minecraft's Lighting: only what this project calls.
package com.mojang.blaze3d.platform;

/** Shader light directions; here they change nothing. */
public final class Lighting {
    private Lighting() {}

    public static void setupLevel() {
    }

    public static void setupFor3DItems() {
    }
}
