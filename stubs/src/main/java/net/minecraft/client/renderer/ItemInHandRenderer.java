// Stand-in for Minecraft's ItemInHandRenderer: a mixin target only; it draws nothing here.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
