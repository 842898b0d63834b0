// Stand-in for Mojang Brigadier's LiteralCommandNode: a node matching one exact word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }

    @Override
    public String getName() { return literal; }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        // Brigadier also records the matched node and its text range in the context builder, while
        // this stub only moves the cursor.
        int start = reader.getCursor();
        String text = reader.getString();
        int end = start + literal.length();
        if (text.startsWith(literal, start) && (end == text.length() || text.charAt(end) == ' ')) {
            reader.setCursor(end);
            return;
        }
        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.literalIncorrect().createWithContext(reader, literal);
    }
}
