// Stand-in for Minecraft's Entity: only what this project calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Something in a level with a position and a facing. */
public class Entity {
    private final EntityType<?> type;
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private boolean removed;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    public float yHeadRot;

    public Entity(Level level) {
        this(null, level);
    }

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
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

    public float getEyeHeight() {
        return 1.62f;
    }

    public Vec3 getEyePosition() {
        return position.add(0, getEyeHeight(), 0);
    }

    public AABB getBoundingBox() {
        return new AABB(position.x - 0.3, position.y, position.z - 0.3, position.x + 0.3, position.y + 1.8,
                position.z + 0.3);
    }

    public double distanceToSqr(Vec3 at) {
        return position.distanceToSqr(at);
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
        return true;
    }

    public boolean isSpectator() {
        return false;
    }

    public EntityType<?> getType() {
        return type;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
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

    public boolean startRiding(Entity vehicle, boolean force) {
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public boolean shouldBeSaved() {
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return passengers;
    }
}
