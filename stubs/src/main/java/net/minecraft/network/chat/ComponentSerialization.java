// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization: the text-component codec (a plain
// string for unstyled literal text, else {"text"|"translate","with","fallback", style fields, "extra"}).
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.LinkedHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(write(input, ops));
        }

        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(component -> Pair.of(component, ops.empty()));
        }

        @Override
        public String toString() {
            return "Component";
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC = ByteBufCodecs.optional(STREAM_CODEC);

    private ComponentSerialization() {}

    private static <T> T write(Component component, DynamicOps<T> ops) {
        ComponentContents contents = component.getContents();
        if (contents instanceof PlainTextContents plain && component.getStyle().isEmpty() && component.getSiblings().isEmpty()) {
            return ops.createString(plain.text());
        }
        Map<T, T> fields = new LinkedHashMap<>();
        if (contents instanceof TranslatableContents translatable) {
            fields.put(ops.createString("translate"), ops.createString(translatable.getKey()));
            if (translatable.getFallback() != null) fields.put(ops.createString("fallback"), ops.createString(translatable.getFallback()));
            if (translatable.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : translatable.getArgs()) {
                    args.add(switch (arg) {
                        case Component c -> write(c, ops);
                        case Boolean b -> ops.createBoolean(b);
                        case Integer i -> ops.createInt(i);
                        case Long l -> ops.createLong(l);
                        case Number n -> ops.createDouble(n.doubleValue());
                        default -> ops.createString(String.valueOf(arg));
                    });
                }
                fields.put(ops.createString("with"), ops.createList(args.stream()));
            }
        } else {
            // Contents other than plain text and translations are written here as empty text,
            // while Minecraft's codec writes keybind, score, selector and NBT contents under their
            // own fields.
            fields.put(ops.createString("text"), ops.createString(contents instanceof PlainTextContents plain ? plain.text() : ""));
        }
        // Only the colour, the five format flags, the insertion and the font are written, because
        // this stub's Style has no click or hover event, which Minecraft's codec also writes.
        Style style = component.getStyle();
        if (style.getColor() != null) fields.put(ops.createString("color"), ops.createString(style.getColor().serialize()));
        flag(fields, ops, "bold", style.isBold());
        flag(fields, ops, "italic", style.isItalic());
        flag(fields, ops, "underlined", style.isUnderlined());
        flag(fields, ops, "strikethrough", style.isStrikethrough());
        flag(fields, ops, "obfuscated", style.isObfuscated());
        if (style.getInsertion() != null) fields.put(ops.createString("insertion"), ops.createString(style.getInsertion()));
        if (!style.getFont().equals(Style.DEFAULT_FONT)) fields.put(ops.createString("font"), ops.createString(style.getFont().toString()));
        if (!component.getSiblings().isEmpty()) {
            fields.put(ops.createString("extra"), ops.createList(component.getSiblings().stream().map(sibling -> write(sibling, ops))));
        }
        return ops.createMap(fields);
    }

    private static <T> void flag(Map<T, T> fields, DynamicOps<T> ops, String name, boolean value) {
        if (value) fields.put(ops.createString(name), ops.createBoolean(true));
    }

    private static <T> DataResult<Component> read(DynamicOps<T> ops, T input) {
        Optional<String> text = ops.getStringValue(input).result();
        if (text.isPresent()) return DataResult.success(Component.literal(text.get()));
        Optional<MapLike<T>> map = ops.getMap(input).result();
        if (map.isEmpty()) {
            Optional<List<T>> list = ops.getStream(input).result().map(s -> s.toList());
            if (list.isEmpty() || list.get().isEmpty()) return DataResult.error(() -> "Not a text component: " + input);
            DataResult<Component> first = read(ops, list.get().getFirst());
            for (T next : list.get().subList(1, list.get().size())) {
                first = first.flatMap(head -> read(ops, next).map(tail -> head.copy().append(tail)));
            }
            return first;
        }
        MapLike<T> fields = map.get();
        MutableComponent component;
        // Only translate and text maps are recognised, so a map holding keybind, score, selector
        // or nbt contents reads as empty literal text here, where Minecraft builds those contents.
        T key = fields.get("translate");
        if (key != null) {
            Optional<String> translate = ops.getStringValue(key).result();
            if (translate.isEmpty()) return DataResult.error(() -> "translate is not a string: " + key);
            String fallback = string(ops, fields.get("fallback"));
            List<Object> args = new ArrayList<>();
            T with = fields.get("with");
            if (with != null) {
                for (T arg : ops.getStream(with).result().map(s -> s.toList()).orElse(List.of())) {
                    Optional<Number> number = ops.getMap(arg).result().isPresent() ? Optional.empty() : ops.getNumberValue(arg).result();
                    if (number.isPresent()) {
                        args.add(number.get());
                    } else {
                        DataResult<Component> parsed = read(ops, arg);
                        if (parsed.isError()) return parsed;
                        Component c = parsed.getOrThrow();
                        args.add(c.getContents() instanceof PlainTextContents plain && c.getStyle().isEmpty() && c.getSiblings().isEmpty() ? plain.text() : c);
                    }
                }
            }
            component = Component.translatableWithFallback(translate.get(), fallback, args.toArray());
        } else {
            String literal = string(ops, fields.get("text"));
            component = Component.literal(literal == null ? "" : literal);
        }
        Style style = Style.EMPTY;
        String color = string(ops, fields.get("color"));
        if (color != null) {
            TextColor parsed = TextColor.parseColor(color);
            if (parsed == null) return DataResult.error(() -> "Invalid color " + color);
            style = style.withColor(parsed);
        }
        style = style.withBold(bool(ops, fields.get("bold"))).withItalic(bool(ops, fields.get("italic")))
                .withUnderlined(bool(ops, fields.get("underlined"))).withStrikethrough(bool(ops, fields.get("strikethrough")))
                .withObfuscated(bool(ops, fields.get("obfuscated"))).withInsertion(string(ops, fields.get("insertion")));
        String font = string(ops, fields.get("font"));
        if (font != null) style = style.withFont(ResourceLocation.parse(font));
        component.setStyle(style);
        T extra = fields.get("extra");
        if (extra != null) {
            for (T sibling : ops.getStream(extra).result().map(s -> s.toList()).orElse(List.of())) {
                DataResult<Component> parsed = read(ops, sibling);
                if (parsed.isError()) return parsed;
                component.append(parsed.getOrThrow());
            }
        }
        return DataResult.success(component);
    }

    private static <T> String string(DynamicOps<T> ops, T value) {
        return value == null ? null : ops.getStringValue(value).result().orElse(null);
    }

    private static <T> Boolean bool(DynamicOps<T> ops, T value) {
        return value == null ? null : ops.getBooleanValue(value).result().orElse(null);
    }
}
