// Stand-in for Minecraft's ClientboundUpdateTagsPacket: only what this project calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

/** The server's tags, sent to every player after a reload; the stand-in server loads no tags, so it carries none. */
public record ClientboundUpdateTagsPacket() implements Packet<ClientGamePacketListener> {
}
