// Stand-in for Minecraft's ChatComponent: a mixin target only; it draws nothing here.
package net.minecraft.client.gui.components;

public class ChatComponent {
}
