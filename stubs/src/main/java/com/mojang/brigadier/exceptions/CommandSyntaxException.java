// Stand-in for Mojang's brigadier CommandSyntaxException: only what this project calls.
package com.mojang.brigadier.exceptions;

/** Bad command text. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
