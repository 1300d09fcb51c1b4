// Stand-in for Minecraft's CustomPacketPayload: only what this project calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** A mod's own packet body. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id a payload is sent under. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {}
}
