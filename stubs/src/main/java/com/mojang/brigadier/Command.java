// Stand-in for Mojang brigadier's Command: only what this project calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    /** Runs the command; the result is its success count. */
    int run(CommandContext<S> context);
}
