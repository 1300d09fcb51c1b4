// Stand-in for Fabric API's PacketSender: the project only receives it.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
