// Stand-in for Minecraft's net.minecraft.commands.arguments.UuidArgument: a UUID command argument
// ("xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx").
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;

/**
 * Unlike the game's class, this stub does not override getExamples, so Brigadier's default empty
 * example list is reported instead of a sample UUID.
 */
public class UuidArgument implements ArgumentType<UUID> {
    public static final SimpleCommandExceptionType ERROR_INVALID_UUID = new SimpleCommandExceptionType(Component.translatable("argument.uuid.invalid"));
    private static final Pattern ALLOWED_CHARACTERS = Pattern.compile("^([-A-Fa-f0-9]+)");

    public static UuidArgument uuid() {
        return new UuidArgument();
    }

    public static UUID getUuid(CommandContext<?> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        Matcher matcher = ALLOWED_CHARACTERS.matcher(reader.getRemaining());
        if (matcher.find()) {
            String text = matcher.group(1);
            try {
                UUID uuid = UUID.fromString(text);
                reader.setCursor(reader.getCursor() + text.length());
                return uuid;
            } catch (IllegalArgumentException ignored) {
                // falls through to the error below
            }
        }
        throw ERROR_INVALID_UUID.createWithContext(reader);
    }
}
