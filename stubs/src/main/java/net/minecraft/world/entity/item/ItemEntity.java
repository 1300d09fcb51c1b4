// Stand-in for Minecraft's ItemEntity: only what this project calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An item lying in the world. */
public class ItemEntity extends Entity {
    private final ItemStack item;
    private Vec3 motion = Vec3.ZERO;
    private int pickupDelay;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        this.item = item;
        setPos(x, y, z);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item, double dx, double dy, double dz) {
        this(level, x, y, z, item);
        motion = new Vec3(dx, dy, dz);
    }

    /** Half a second before a player can pick it up. */
    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public ItemStack getItem() {
        return item;
    }

    public Vec3 getDeltaMovement() {
        return motion;
    }
}
