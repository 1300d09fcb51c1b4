// Stand-in for Minecraft's Container: only what this project calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    void setChanged();

    default ItemStack removeItem(int slot, int amount) {
        ItemStack taken = getItem(slot).split(amount);
        setChanged();
        return taken;
    }

    default int getMaxStackSize() {
        return 99;
    }

    /** Whether the player may still use the container: always, unless it is a block entity's. */
    default boolean stillValid(Player player) {
        return true;
    }

    /** A block entity's container stays valid while the block entity is in its level and the player within 8 blocks of it. */
    static boolean stillValidBlockEntity(BlockEntity entity, Player player) {
        return entity.getLevel().getBlockEntity(entity.getBlockPos()) == entity
                && player.distanceToSqr(Vec3.atCenterOf(entity.getBlockPos())) <= 64;
    }
}
