// Stand-in for Minecraft's RegistryFriendlyByteBuf: only what this project calls.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
