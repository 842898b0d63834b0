// Stand-in for Minecraft's net.minecraft.network.chat.contents.PlainTextContents: literal component text.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public interface PlainTextContents extends ComponentContents {
    /**
     * A LiteralContents here, printing literal{} and giving "" to consumers; Minecraft's EMPTY
     * prints empty and calls none.
     */
    PlainTextContents EMPTY = new LiteralContents("");

    String text();

    static PlainTextContents create(String text) {
        return text.isEmpty() ? EMPTY : new LiteralContents(text);
    }

    record LiteralContents(String text) implements PlainTextContents {
        @Override
        public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
            return consumer.accept(text);
        }

        @Override
        public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
            return consumer.accept(style, text);
        }

        @Override
        public String toString() {
            return "literal{" + text + "}";
        }
    }
}
