// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: a translation key with its
// fallback and arguments. Its text is the current language's entry for the key (else the fallback, else the key)
// with the arguments put in at its %s and %n$s places.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import org.jetbrains.annotations.Nullable;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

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

    /**
     * The pieces of the translated text: literal runs and the arguments at their places. A text whose format does
     * not fit its arguments (an index past them, an unsupported conversion, a lone %) shows as written, as the game
     * does.
     */
    private List<FormattedText> decompose() {
        // The pieces are worked out again on every visit in this stub, while Minecraft keeps them
        // and decomposes again only when the language instance changes.
        Language language = Language.getInstance();
        String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        try {
            Matcher matcher = FORMAT_PATTERN.matcher(format);
            int implicit = 0;
            int position = 0;
            while (matcher.find(position)) {
                if (matcher.start() > position) parts.add(literal(format.substring(position, matcher.start())));
                String type = matcher.group(2);
                String spec = format.substring(matcher.start(), matcher.end());
                if ("%".equals(type) && "%%".equals(spec)) {
                    parts.add(FormattedText.of("%"));
                } else if ("s".equals(type)) {
                    String index = matcher.group(1);
                    parts.add(argument(index != null ? Integer.parseInt(index) - 1 : implicit++));
                } else {
                    throw new IllegalArgumentException("Unsupported format: '" + spec + "'");
                }
                position = matcher.end();
            }
            if (position < format.length()) parts.add(literal(format.substring(position)));
            return parts;
        } catch (IllegalArgumentException e) {
            return List.of(FormattedText.of(format));
        }
    }

    private static FormattedText literal(String text) {
        if (text.indexOf('%') != -1) throw new IllegalArgumentException("Lone % in '" + text + "'");
        return FormattedText.of(text);
    }

    private FormattedText argument(int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("No argument " + (index + 1) + " for " + key);
        Object arg = args[index];
        return arg instanceof Component component ? component : FormattedText.of(String.valueOf(arg));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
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
