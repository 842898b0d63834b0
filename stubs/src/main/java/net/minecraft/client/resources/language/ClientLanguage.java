// Stand-in for Minecraft's net.minecraft.client.resources.language.ClientLanguage: a translation table read from the lang files of the client's resource packs.
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;

public class ClientLanguage extends Language {
    private final Map<String, String> storage;
    private final boolean defaultRightToLeft;

    private ClientLanguage(Map<String, String> storage, boolean defaultRightToLeft) {
        this.storage = storage;
        this.defaultRightToLeft = defaultRightToLeft;
    }

    /**
     * Reads lang/<code>.json of every namespace for each language in order, bottom pack first, so a
     * later language and a higher pack override earlier entries. A broken file is skipped.
     */
    public static ClientLanguage loadFrom(ResourceManager resourceManager, List<String> languages, boolean defaultRightToLeft) {
        Map<String, String> storage = new HashMap<>();
        for (String language : languages) {
            for (String namespace : resourceManager.getNamespaces()) {
                ResourceLocation file = ResourceLocation.fromNamespaceAndPath(namespace, "lang/" + language + ".json");
                for (Resource resource : resourceManager.getResourceStack(file)) {
                    try (InputStream stream = resource.open()) {
                        loadFromJson(stream, storage::put);
                    } catch (IOException | RuntimeException exception) {
                        // The game logs the broken file and goes on with the others.
                    }
                }
            }
        }
        return new ClientLanguage(Map.copyOf(storage), defaultRightToLeft);
    }

    @Override
    public String getOrDefault(String key, String fallback) {
        return storage.getOrDefault(key, fallback);
    }

    @Override
    public boolean has(String key) {
        return storage.containsKey(key);
    }

    @Override
    public boolean isDefaultRightToLeft() {
        return defaultRightToLeft;
    }

    @Override
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return FormattedCharSequence.fromFormattedText(text);
    }

    @Override
    public Map<String, String> getLanguageData() {
        return storage;
    }
}
