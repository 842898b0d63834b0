/*
 * Sorts resource keys into the kinds this mod handles and decides whether each kind can be used in
 * the running game. Fixed keys cover energy, source, soul, air, EMC, experience and two lightning
 * tiers. Chemical and AE keys are recognised by their kind and by the exact shape of their
 * version-1 payload. declared only checks that a key has a known shape; available and
 * aeKeyAvailable check that the backing mod is loaded.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2GenericResourceBridge;

import java.util.Set;

import mekanism.api.MekanismAPI;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

public final class ResourceTypes {
    public static final ResourceKey FE = ResourceKey.energy(), SOURCE = ResourceKey.source(), SOUL = ResourceKey.soul(),
            AIR = ResourceKey.air(), EMC = ResourceKey.emc(), EXPERIENCE = ResourceKey.experience(),
            HIGH_VOLTAGE = ResourceKey.lightning("high_voltage"),
            EXTREME_HIGH_VOLTAGE = ResourceKey.lightning("extreme_high_voltage");
    private static final ResourceLocation AE_KEY = ResourceLocation.parse("productivebeesgenesis:ae_key"),
            CHEMICAL = ResourceLocation.parse("productivebeesgenesis:chemical");
    private ResourceTypes() {}
    /**
     * A key counts as declared by shape alone, so a chemical key whose id is not registered still
     * passes.
     */
    public static boolean declared(ResourceKey key) { return FE.equals(key) || SOURCE.equals(key) || SOUL.equals(key) || AIR.equals(key) || EMC.equals(key) || EXPERIENCE.equals(key) || lightningTier(key) != null || chemicalId(key) != null || aeKeyType(key) != null; }
    public static String lightningTier(ResourceKey key) { return HIGH_VOLTAGE.equals(key) ? "high_voltage" : EXTREME_HIGH_VOLTAGE.equals(key) ? "extreme_high_voltage" : null; }
    public static ResourceLocation aeKeyType(ResourceKey key) {
        if (key == null || key.version() != 1 || !key.kind().equals(AE_KEY)) return null;
        var tag = key.payload();
        // The payload must hold exactly type, id and data, and any extra or missing entry rejects
        // it. Both strings must be at most 256 characters, and id must parse. Only the parsed type
        // is returned, so a type that does not parse still yields null.
        return tag.getAllKeys().equals(Set.of("type", "id", "data")) && tag.contains("type", Tag.TAG_STRING) && tag.contains("id", Tag.TAG_STRING)
                && tag.contains("data", Tag.TAG_COMPOUND) && tag.getString("type").length() <= 256
                && tag.getString("id").length() <= 256
                && ResourceLocation.tryParse(tag.getString("id")) != null
                ? ResourceLocation.tryParse(tag.getString("type")) : null;
    }
    /** An AE key is available only when AE2 is loaded and the key resolves. */
    static boolean aeKeyAvailable(HolderLookup.Provider lookup, ResourceKey key) {
        var type = aeKeyType(key);
        // Short-circuiting means the bridge is asked to resolve the key only once a type was found
        // and AE2 is loaded.
        return type != null && ModList.get().isLoaded("ae2")
                && Ae2GenericResourceBridge.resolve(lookup, key) != null;
    }
    public static ResourceLocation chemicalId(ResourceKey key) {
        if (key == null || key.version() != 1 || !key.kind().equals(CHEMICAL)) return null;
        var tag = key.payload();
        // Only a single string entry named id is accepted: a payload of {id:"mekanism:hydrogen"}
        // yields mekanism:hydrogen, while any second entry gives null.
        return tag.getAllKeys().equals(Set.of("id")) && tag.contains("id", Tag.TAG_STRING)
                ? ResourceLocation.tryParse(tag.getString("id")) : null;
    }
    /** Soul resources move at most {@code Integer.MAX_VALUE} per transfer. */
    public static long transferLimit(ResourceKey key) {
        // A soul key, or an AE key whose type is soulplied_energistics:soul, is capped at
        // 2147483647; every other key, including null, gets Long.MAX_VALUE.
        return SOUL.equals(key) || ResourceLocation.parse("soulplied_energistics:soul").equals(aeKeyType(key))
                ? Integer.MAX_VALUE : Long.MAX_VALUE;
    }
    public static boolean available(ResourceKey key) {
        if (FE.equals(key)) return true;
        if (SOURCE.equals(key)) return ModList.get().isLoaded("ars_nouveau");
        if (SOUL.equals(key)) return ModList.get().isLoaded("industrialforegoingsouls");
        if (EMC.equals(key)) return ModList.get().isLoaded("projecte");
        if (EXPERIENCE.equals(key)) return ModList.get().isLoaded("experiencelib");
        if (lightningTier(key) != null) return ModList.get().isLoaded("ae2lt");
        if (AIR.equals(key)) return ModList.get().isLoaded("pneumaticcraft");
        // Keys not matched above are available only as a registered Mekanism chemical other than
        // mekanism:empty, so AE keys get false here.
        var chemical = chemicalId(key);
        return chemical != null && MekanismAPI.CHEMICAL_REGISTRY.containsKey(chemical)
                && !chemical.equals(ResourceLocation.parse("mekanism:empty"));
    }
}
