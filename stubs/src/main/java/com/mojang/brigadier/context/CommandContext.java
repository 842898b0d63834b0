// Stand-in for Mojang Brigadier's CommandContext: source, input, parsed arguments and matched nodes of a command.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    /**
     * Brigadier maps names to ParsedArgument objects that hold a value and its text range; this
     * stub stores the bare parsed values.
     */
    private final Map<String, Object> arguments;
    /**
     * Brigadier keeps ParsedCommandNode entries with ranges here, while this stub keeps the plain
     * nodes.
     */
    private final List<CommandNode<S>> nodes;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, Object> arguments, List<CommandNode<S>> nodes, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = Map.copyOf(arguments);
        this.nodes = List.copyOf(nodes);
        this.command = command;
    }

    public S getSource() { return source; }

    public String getInput() { return input; }

    public List<CommandNode<S>> getNodes() { return nodes; }

    public Command<S> getCommand() { return command; }

    /** The parsed value of the named argument; primitive classes match their boxed values. */
    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Class<?> boxed = clazz.isPrimitive() ? MethodType.methodType(clazz).wrap().returnType() : clazz;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + clazz);
        }
        return (V) value;
    }
}
