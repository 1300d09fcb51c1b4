// Stand-in for Minecraft's ItemEntity: only what this project calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A stack lying or flying in the level. */
public class ItemEntity extends Entity {
    private final ItemStack item;
    private final Vec3 motion;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(level, x, y, z, item, 0, 0, 0);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item, double dx, double dy, double dz) {
        super(level);
        setPos(x, y, z);
        this.item = item;
        this.motion = new Vec3(dx, dy, dz);
    }

    public ItemStack getItem() {
        return item;
    }

    public Vec3 getDeltaMovement() {
        return motion;
    }

    private int pickupDelay;

    /** Half a second before a player can pick it up. */
    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }
}
