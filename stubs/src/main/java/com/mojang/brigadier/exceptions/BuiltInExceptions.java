// Stand-in for Mojang Brigadier's BuiltInExceptions: the reader, argument and dispatcher error kinds.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/**
 * Unlike Brigadier's BuiltInExceptions, this stub does not implement BuiltInExceptionProvider and
 * has no double, float, boolean, symbol or dispatcher parse error kinds.
 */
public class BuiltInExceptions {
    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(String format) {
        return new DynamicCommandExceptionType(a -> new LiteralMessage(String.format(format, a)));
    }

    private static Dynamic2CommandExceptionType tooFar(String what, String bound) {
        return new Dynamic2CommandExceptionType((found, limit) ->
                new LiteralMessage(what + " must not be " + bound + " than " + limit + ", found " + found));
    }

    private static final Dynamic2CommandExceptionType INTEGER_TOO_LOW = tooFar("Integer", "less");
    private static final Dynamic2CommandExceptionType INTEGER_TOO_HIGH = tooFar("Integer", "more");
    private static final Dynamic2CommandExceptionType LONG_TOO_LOW = tooFar("Long", "less");
    private static final Dynamic2CommandExceptionType LONG_TOO_HIGH = tooFar("Long", "more");
    private static final DynamicCommandExceptionType LITERAL_INCORRECT = dynamic("Expected literal %s");
    private static final SimpleCommandExceptionType EXPECTED_START_OF_QUOTE = simple("Expected quote to start a string");
    private static final SimpleCommandExceptionType EXPECTED_END_OF_QUOTE = simple("Unclosed quoted string");
    private static final DynamicCommandExceptionType INVALID_ESCAPE = dynamic("Invalid escape sequence '%s' in quoted string");
    private static final DynamicCommandExceptionType INVALID_INT = dynamic("Invalid integer '%s'");
    private static final SimpleCommandExceptionType EXPECTED_INT = simple("Expected integer");
    private static final DynamicCommandExceptionType INVALID_LONG = dynamic("Invalid long '%s'");
    private static final SimpleCommandExceptionType EXPECTED_LONG = simple("Expected long");
    /**
     * Brigadier's own message for this kind is "Unknown command", not the text used here.
     */
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = simple("Unknown or incomplete command");
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            simple("Expected whitespace to end one argument, but found trailing data");

    public Dynamic2CommandExceptionType integerTooLow() { return INTEGER_TOO_LOW; }
    public Dynamic2CommandExceptionType integerTooHigh() { return INTEGER_TOO_HIGH; }
    public Dynamic2CommandExceptionType longTooLow() { return LONG_TOO_LOW; }
    public Dynamic2CommandExceptionType longTooHigh() { return LONG_TOO_HIGH; }
    public DynamicCommandExceptionType literalIncorrect() { return LITERAL_INCORRECT; }
    public SimpleCommandExceptionType readerExpectedStartOfQuote() { return EXPECTED_START_OF_QUOTE; }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return EXPECTED_END_OF_QUOTE; }
    public DynamicCommandExceptionType readerInvalidEscape() { return INVALID_ESCAPE; }
    public DynamicCommandExceptionType readerInvalidInt() { return INVALID_INT; }
    public SimpleCommandExceptionType readerExpectedInt() { return EXPECTED_INT; }
    public DynamicCommandExceptionType readerInvalidLong() { return INVALID_LONG; }
    public SimpleCommandExceptionType readerExpectedLong() { return EXPECTED_LONG; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return UNKNOWN_COMMAND; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return UNKNOWN_ARGUMENT; }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return EXPECTED_SEPARATOR; }
}
