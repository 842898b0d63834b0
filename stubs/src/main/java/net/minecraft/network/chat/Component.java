// Stand-in for Minecraft's net.minecraft.network.chat.Component: chat text, either literal or a translation key with
// args, with a style and appended siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;
import org.jetbrains.annotations.Nullable;

public interface Component extends Message, FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static Component nullToEmpty(@Nullable String text) {
        return text == null ? empty() : literal(text);
    }

    Style getStyle();

    ComponentContents getContents();

    /** The plain text: literal text, and translations in the current language with their args put in. */
    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    List<Component> getSiblings();

    /** The contents alone, without style or siblings. */
    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    /** The contents, style and siblings (the sibling list is copied, its components are shared). */
    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> result = getContents().visit(consumer);
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> result = getContents().visit(consumer, style);
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /** The styled characters in display order (left to right). */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.fromFormattedText(this);
    }

    /** JSON text form of components (the same form ComponentSerialization.CODEC writes). */
    final class Serializer {
        private Serializer() {}

        public static String toJson(Component component, HolderLookup.Provider registries) {
            return serialize(component, registries).toString();
        }

        public static JsonElement serialize(Component component, HolderLookup.Provider registries) {
            return ComponentSerialization.CODEC.encodeStart(registries.createSerializationContext(JsonOps.INSTANCE), component).getOrThrow();
        }

        public static @Nullable MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            return fromJson(JsonParser.parseString(json), registries);
        }

        public static @Nullable MutableComponent fromJson(@Nullable JsonElement json, HolderLookup.Provider registries) {
            if (json == null) return null;
            // A codec error here throws IllegalArgumentException, while Minecraft's
            // Component.Serializer raises Gson's JsonParseException, so handlers written for the
            // latter will not catch it in this stub.
            return ComponentSerialization.CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), json)
                    .map(Component::copy).getOrThrow(IllegalArgumentException::new);
        }
    }
}
