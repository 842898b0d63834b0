package com.jalvinex.productivebeesgenesis.util;

import com.jalvinex.productivebeesgenesis.config.ModConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** The Myriad Creations bee type filter (mode plus listed ids) in a form that is quick to test. */
public final class CompiledBeeTypeFilter {
    private final ModConfig.FilterMode mode;
    private final Set<String> entries;

    private CompiledBeeTypeFilter(ModConfig.FilterMode mode, Set<String> entries) {
        this.mode = mode;
        this.entries = entries;
    }

    /** An unknown mode counts as DISABLED; invalid entries are skipped. */
    public static CompiledBeeTypeFilter compile(String mode, List<? extends String> entries) {
        ModConfig.FilterMode parsed = ModConfig.FilterMode.DISABLED;
        for (ModConfig.FilterMode value : ModConfig.FilterMode.values()) if (value.name().equals(mode)) parsed = value;
        Set<String> ids = new HashSet<>();
        for (String entry : entries) {
            String id = entry == null ? null : entry.strip();
            if (ModConfig.isValidBeeTypeEntry(id)) ids.add(id);
        }
        return new CompiledBeeTypeFilter(parsed, Set.copyOf(ids));
    }

    /** DISABLED lets every type through, BLACKLIST all but the listed ones, WHITELIST only those. */
    public boolean allows(String beeType) {
        return switch (mode) {
            case DISABLED -> true;
            case BLACKLIST -> !entries.contains(beeType);
            case WHITELIST -> entries.contains(beeType);
        };
    }

    public boolean allows(ResourceLocation beeType) {
        return allows(beeType.toString());
    }
}
