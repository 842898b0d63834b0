// Stand-in for Minecraft's net.minecraft.locale.Language: the translation table in use (the game's own en_us from
// the classpath until another language is injected).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    public static final String DEFAULT = "en_us";
    private static volatile Language instance = loadDefault();

    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        try (InputStream in = Language.class.getResourceAsStream("/assets/minecraft/lang/" + DEFAULT + ".json")) {
            if (in != null) loadFromJson(in, table::put);
        } catch (IOException | RuntimeException e) {
            System.err.println("Couldn't read strings from /assets/minecraft/lang/" + DEFAULT + ".json: " + e);
        }
        Map<String, String> data = Map.copyOf(table);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return data.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return data.containsKey(key);
            }

            @Override
            public boolean isDefaultRightToLeft() {
                return false;
            }

            @Override
            public FormattedCharSequence getVisualOrder(FormattedText text) {
                return FormattedCharSequence.fromFormattedText(text);
            }

            @Override
            public Map<String, String> getLanguageData() {
                return data;
            }
        };
    }

    /** Reads a flat JSON object of key to text. */
    public static void loadFromJson(InputStream stream, BiConsumer<String, String> output) {
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) output.accept(entry.getKey(), entry.getValue().getAsString());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public abstract boolean isDefaultRightToLeft();

    public abstract FormattedCharSequence getVisualOrder(FormattedText text);

    /** Every key and text of this language. */
    public Map<String, String> getLanguageData() {
        return Map.of();
    }
}
