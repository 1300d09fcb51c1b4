// Stand-in for Mojang brigadier's CommandContext: the project only receives it.
package com.mojang.brigadier.context;

public class CommandContext<S> {
}
