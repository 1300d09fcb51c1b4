// Stand-in for Minecraft's ItemEntity: only what this project calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A stack lying in the level; nothing here moves it, so its motion is not kept. */
public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item, double dx, double dy, double dz) {
        this(level, x, y, z, item);
    }

    public ItemStack getItem() {
        return item;
    }

    /** Nothing here picks items up, so nothing reads the delay. */
    public void setDefaultPickUpDelay() {
    }
}
