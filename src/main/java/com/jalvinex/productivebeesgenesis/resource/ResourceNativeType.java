/*
 * Classifies resource keys into native delivery kinds, each tied to a mod id checked through
 * ModList and an optional display key.
 */
package com.jalvinex.productivebeesgenesis.resource;

import net.neoforged.fml.ModList;

public enum ResourceNativeType {
    /**
     * CHEMICAL has no display key, since chemical keys are matched by their id rather than one
     * fixed key.
     */
    CHEMICAL("chemical", "mekanism", null),
    ENERGY("energy", "mekanism", ResourceTypes.FE),
    SOURCE("source", "ars_nouveau", ResourceTypes.SOURCE),
    SOUL("soul", "industrialforegoingsouls", ResourceTypes.SOUL),
    AIR("air", "pneumaticcraft", ResourceTypes.AIR),
    EXPERIENCE("experience", "experiencelib", ResourceTypes.EXPERIENCE),
    LIGHTNING("lightning", "ae2lt", ResourceTypes.HIGH_VOLTAGE);

    private final String id;
    private final String mod;
    private final ResourceKey key;

    ResourceNativeType(String id, String mod, ResourceKey key) {
        this.id = id;
        this.mod = mod;
        this.key = key;
    }

    public String id() {
        return id;
    }

    public boolean available() {
        return ModList.get().isLoaded(mod);
    }

    public ResourceKey displayKey() {
        return key;
    }

    public static ResourceNativeType of(ResourceKey key) {
        // Checks run in this order: a key with a chemical id is CHEMICAL first, lightning tiers
        // come last, and anything else gives null.
        if (ResourceTypes.chemicalId(key) != null) return CHEMICAL;
        if (ResourceTypes.FE.equals(key)) return ENERGY;
        if (ResourceTypes.SOURCE.equals(key)) return SOURCE;
        if (ResourceTypes.SOUL.equals(key)) return SOUL;
        if (ResourceTypes.AIR.equals(key)) return AIR;
        if (ResourceTypes.EXPERIENCE.equals(key)) return EXPERIENCE;
        if (ResourceTypes.lightningTier(key) != null) return LIGHTNING;
        return null;
    }
}
