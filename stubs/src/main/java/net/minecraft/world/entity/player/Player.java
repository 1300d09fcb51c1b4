// Stand-in for Minecraft's Player: only what this project calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A player, with an inventory and the menu over it. */
public abstract class Player extends Entity {
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private boolean shiftKeyDown;

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    public ItemStack getOffhandItem() {
        return inventory.getItem(40);
    }

    public Vec3 getEyePosition() {
        return position().add(0, 1.62, 0);
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    public boolean isSecondaryUseActive() {
        return shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    /** Throws the stack into the world in front of the player. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        Vec3 eye = getEyePosition();
        ItemEntity entity = new ItemEntity(level(), eye.x, eye.y - 0.3, eye.z, stack);
        level().addFreshEntity(entity);
        return entity;
    }
}
