// Stand-in for Minecraft's ClientboundContainerSetContentPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** Every slot of the menu under a container id, and the carried stack. */
public class ClientboundContainerSetContentPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final List<ItemStack> items;
    private final ItemStack carriedItem;

    public ClientboundContainerSetContentPacket(int containerId, List<ItemStack> items, ItemStack carriedItem) {
        this.containerId = containerId;
        this.items = items;
        this.carriedItem = carriedItem;
    }

    public int getContainerId() {
        return containerId;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    public ItemStack getCarriedItem() {
        return carriedItem;
    }
}
