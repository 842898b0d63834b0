// Stand-in for Mojang Brigadier's CommandDispatcher: registers command trees, parses input and runs commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Brigadier returns the built node itself; this stub returns whatever node the root holds
        // under that name after addChild.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the parsed command; leftover input or a node without command fails with the parse's error. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        CommandContext<S> context = parse.getContext();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw (context.getNodes().isEmpty()
                    ? CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    : CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()).createWithContext(reader);
        }
        if (context.getCommand() == null) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
        }
        // Unlike Brigadier, this stub follows no redirects, forks or result callbacks; the last
        // node's command runs once and its value is returned.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, new StringReader(command), source, List.of(), Map.of());
    }

    /** Tries each usable relevant child of the node; keeps the result that read all input with fewest errors. */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, S source,
                                       List<CommandNode<S>> nodes, Map<String, Object> arguments) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                // Brigadier catches a RuntimeException from a child's parse and records it as a
                // parse error; here it propagates out of parse.
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            List<CommandNode<S>> childNodes = new ArrayList<>(nodes);
            childNodes.add(child);
            ParseResults<S> result;
            // Brigadier also follows a child's redirect, needing only one more character then;
            // this stub never redirects.
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, source, childNodes, childArguments);
            } else {
                result = new ParseResults<>(context(source, reader, childArguments, childNodes), reader, Map.of());
            }
            if (best == null || better(result, best)) best = result;
        }
        if (best != null) return best;
        StringReader reader = new StringReader(original);
        reader.setCursor(cursor);
        return new ParseResults<>(context(source, reader, arguments, nodes), reader, errors);
    }

    private CommandContext<S> context(S source, StringReader reader, Map<String, Object> arguments, List<CommandNode<S>> nodes) {
        Command<S> command = nodes.isEmpty() ? null : nodes.getLast().getCommand();
        return new CommandContext<>(source, reader.getString(), arguments, nodes, command);
    }

    private static boolean better(ParseResults<?> a, ParseResults<?> b) {
        if (a.getReader().canRead() != b.getReader().canRead()) return !a.getReader().canRead();
        return a.getExceptions().isEmpty() && !b.getExceptions().isEmpty();
    }
}
