// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: what a component itself says (literal text
// or a translation), without its style or siblings.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer);

    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
