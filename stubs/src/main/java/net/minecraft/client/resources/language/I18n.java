// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n: the client's current language for formatting translated text.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    private static volatile Language language = Language.getInstance();

    private I18n() {}

    static void setLanguage(Language language) {
        I18n.language = language;
    }
}
