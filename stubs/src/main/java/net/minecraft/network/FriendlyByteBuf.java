// Stand-in for Minecraft's FriendlyByteBuf: only what this project calls.
package net.minecraft.network;

public class FriendlyByteBuf {
}
