// Stand-in for Minecraft's net.minecraft.client.resources.language.LanguageInfo: a language the client offers, by region and name.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public record LanguageInfo(String region, String name, boolean bidirectional) {
    public Component toComponent() {
        return Component.literal(name + " (" + region + ")");
    }
}
