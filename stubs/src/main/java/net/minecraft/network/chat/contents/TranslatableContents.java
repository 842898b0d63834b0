// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: a translation key with its
// fallback and arguments. Its text is the key and arguments (the host does not translate).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import org.jetbrains.annotations.Nullable;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final @Nullable String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public @Nullable String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /** "key" followed by " [arg, arg]" when there are args; component args give their own text. */
    public String text() {
        StringBuilder out = new StringBuilder(key);
        for (int i = 0; i < args.length; i++) {
            out.append(i == 0 ? " [" : ", ");
            out.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
            if (i == args.length - 1) out.append(']');
        }
        return out.toString();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return consumer.accept(text());
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, text());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents other && key.equals(other.key) && Objects.equals(fallback, other.fallback)
                && Arrays.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
