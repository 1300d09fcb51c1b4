// Stand-in for Minecraft's Gui: a mixin target only; it draws nothing here.
package net.minecraft.client.gui;

public class Gui {
}
