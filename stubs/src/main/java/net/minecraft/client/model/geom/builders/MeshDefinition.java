// Stand-in for Minecraft's MeshDefinition: only what this project calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

/** The root of a model's parts before baking. */
public final class MeshDefinition {
    private final PartDefinition root = new PartDefinition(PartPose.offset(0, 0, 0));

    public PartDefinition getRoot() {
        return root;
    }
}
