// Stand-in for Minecraft's Camera: only what this project calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Where the view is and which way it looks. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);
    private boolean detached;

    /** Puts the camera at the entity's eyes, looking its way. */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        // The level, thirdPersonReverse and partialTick are ignored, so the view always sits at
        // the entity's eyes. Minecraft's Camera interpolates the position by partialTick, and when
        // detached it pulls the view back from the entity and stops it at blocks.
        this.detached = detached;
        setRotation(entity.getYRot(), entity.getXRot());
        setPosition(entity.getEyePosition());
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0);
        forwards.set(0, 0, 1).rotate(rotation);
        up.set(0, 1, 0).rotate(rotation);
        left.set(1, 0, 0).rotate(rotation);
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }
}
