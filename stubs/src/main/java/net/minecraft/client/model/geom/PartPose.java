// Stand-in for Minecraft's PartPose: only what this project calls.
package net.minecraft.client.model.geom;

/** Where a model part sits relative to its parent. */
public record PartPose(float x, float y, float z) {
    public static PartPose offset(float x, float y, float z) {
        return new PartPose(x, y, z);
    }
}
