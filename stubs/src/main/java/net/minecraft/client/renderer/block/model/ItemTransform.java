// Stand-in for Minecraft's ItemTransform: only what this project calls.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ItemTransform {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1, 1, 1));
    public final Vector3f rotation;
    public final Vector3f translation;
    public final Vector3f scale;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.rotation = rotation;
        this.translation = translation;
        this.scale = scale;
    }

    /** Moves, turns (degrees about x, y, z) and sizes the pose; the left hand mirrors it across x. */
    public void apply(boolean leftHand, PoseStack pose) {
        float mirror = leftHand ? -1 : 1;
        pose.translate(mirror * translation.x, translation.y, translation.z);
        pose.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x),
                (float) Math.toRadians(mirror * rotation.y), (float) Math.toRadians(mirror * rotation.z)));
        pose.scale(scale.x, scale.y, scale.z);
    }
}
