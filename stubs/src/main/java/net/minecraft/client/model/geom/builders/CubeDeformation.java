// Stand-in for Minecraft's CubeDeformation: only what this project calls.
package net.minecraft.client.model.geom.builders;

/** How far a cube is grown on every side. */
public record CubeDeformation(float grow) {
}
