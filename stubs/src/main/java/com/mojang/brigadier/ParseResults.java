// Stand-in for Mojang Brigadier's ParseResults: context, leftover reader and node errors of a parse.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;

public class ParseResults<S> {
    /**
     * Brigadier's ParseResults holds a CommandContextBuilder here, while this stub holds a
     * finished CommandContext.
     */
    private final CommandContext<S> context;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(CommandContext<S> context, StringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    public CommandContext<S> getContext() { return context; }

    public StringReader getReader() { return reader; }

    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }
}
