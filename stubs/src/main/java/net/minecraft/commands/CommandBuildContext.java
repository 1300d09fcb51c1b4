// Stand-in for Minecraft's CommandBuildContext: the project only receives it.
package net.minecraft.commands;

public interface CommandBuildContext {
}
