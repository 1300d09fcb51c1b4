// Stand-in for Mojang brigadier's LiteralArgumentBuilder: only what this project calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A literal command word, its sub-commands and what it runs. */
public class LiteralArgumentBuilder<S> {
    private final String literal;
    private final List<LiteralArgumentBuilder<S>> children = new ArrayList<>();
    private Command<S> command;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    /**
     * A repeated literal is kept twice here, and only the first is reached; brigadier merges it
     * into the existing child of that name.
     */
    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public String getLiteral() {
        return literal;
    }

    /** The sub-commands. */
    public Collection<LiteralArgumentBuilder<S>> getArguments() {
        return children;
    }

    public Command<S> getCommand() {
        return command;
    }
}
