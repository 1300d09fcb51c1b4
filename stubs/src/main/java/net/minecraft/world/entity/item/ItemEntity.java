// Stand-in for Minecraft's ItemEntity: only what this project calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final double x;
    private final double y;
    private final double z;
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        this.x = x;
        this.y = y;
        this.z = z;
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
