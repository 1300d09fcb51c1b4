// Stand-in for Minecraft's Player: only what this project calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private boolean sneaking;

    protected Player(Level level) {
        super(level);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : inventory.offhand.get(0);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items.set(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    public void setShiftKeyDown(boolean down) {
        sneaking = down;
    }

    public boolean isSecondaryUseActive() {
        return sneaking;
    }

    public ItemEntity drop(ItemStack stack, boolean thrown) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), 0, 0, 0, stack);
        level().addFreshEntity(entity);
        return entity;
    }
}
