// Stand-in for Minecraft's net.minecraft.network.chat.Component: chat text, either literal or a translation key with args.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The text as the host prints it: literal text, or the translation key followed by its args. */
    String getString();

    List<Component> getSiblings();
}
