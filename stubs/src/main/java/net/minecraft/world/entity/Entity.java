// Stand-in for Minecraft's Entity: only what this project calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Something in a level with a position and a facing. */
public class Entity {
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    public float yHeadRot;
    private boolean removed;
    private Entity vehicle;

    public Entity(Level level) {
        this.level = level;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
        stopRiding();
    }

    public boolean shouldBeSaved() {
        return true;
    }

    /**
     * Always succeeds and ignores force here; Minecraft can refuse a mount.
     */
    public boolean startRiding(Entity vehicle, boolean force) {
        stopRiding();
        this.vehicle = vehicle;
        return true;
    }

    public void stopRiding() {
        vehicle = null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    /**
     * Fixed here; in Minecraft it comes from the entity's size and pose.
     */
    public float getEyeHeight() {
        return 1.62f;
    }

    public Vec3 getEyePosition() {
        return position.add(0, getEyeHeight(), 0);
    }

    /**
     * A fixed 0.6 by 1.8 box here, whatever the entity; Minecraft sizes it from the entity type.
     */
    public AABB getBoundingBox() {
        return new AABB(position.x - 0.3, position.y, position.z - 0.3, position.x + 0.3, position.y + 1.8,
                position.z + 0.3);
    }

    public double distanceToSqr(Vec3 at) {
        return position.distanceToSqr(at);
    }

    public double distanceToSqr(double x, double y, double z) {
        return distanceToSqr(new Vec3(x, y, z));
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** The horizontal direction the entity looks along. */
    public Direction getDirection() {
        double radians = Math.toRadians(yRot);
        return Direction.getNearest(-Math.sin(radians), 0, Math.cos(radians));
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isSpectator() {
        return false;
    }
}
