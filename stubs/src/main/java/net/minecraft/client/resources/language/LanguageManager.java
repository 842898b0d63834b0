// Stand-in for Minecraft's net.minecraft.client.resources.language.LanguageManager: the languages the client offers and the selected one. The headless client knows only the default language.
package net.minecraft.client.resources.language;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.minecraft.locale.Language;

public class LanguageManager {
    private final SortedMap<String, LanguageInfo> languages = new TreeMap<>(
            Map.of(Language.DEFAULT, new LanguageInfo("US", "English", false)));
    private final String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }

    public SortedMap<String, LanguageInfo> getLanguages() {
        return languages;
    }
}
