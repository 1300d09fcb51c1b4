// Stand-in for Minecraft's ClientboundOpenScreenPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/** The server opens a menu of a type under a container id. */
public class ClientboundOpenScreenPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final MenuType<?> type;

    public ClientboundOpenScreenPacket(int containerId, MenuType<?> type) {
        this.containerId = containerId;
        this.type = type;
    }

    public int getContainerId() {
        return containerId;
    }

    public MenuType<?> getType() {
        return type;
    }
}
