// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** One slot of the menu under a container id; container id -1 names the carried stack. */
public class ClientboundContainerSetSlotPacket implements Packet<ClientGamePacketListener> {
    public static final int CARRIED_ID = -1;

    private final int containerId;
    private final int slot;
    private final ItemStack itemStack;

    public ClientboundContainerSetSlotPacket(int containerId, int slot, ItemStack itemStack) {
        this.containerId = containerId;
        this.slot = slot;
        this.itemStack = itemStack;
    }

    public int getContainerId() {
        return containerId;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return itemStack;
    }
}
