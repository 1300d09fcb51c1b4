// Stand-in for Minecraft's CommandSourceStack: the project only passes it on.
package net.minecraft.commands;

public class CommandSourceStack {
}
