// Stand-in for Minecraft's CubeListBuilder: only what this project calls.
package net.minecraft.client.model.geom.builders;

/** Collects the boxes of a model part; the stand-in keeps none, since nothing is drawn. */
public final class CubeListBuilder {
    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth,
                                  CubeDeformation grow) {
        return this;
    }
}
