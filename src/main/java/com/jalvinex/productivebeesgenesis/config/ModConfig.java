package com.jalvinex.productivebeesgenesis.config;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The mod's three server specs: gameplay (Myriad Creations and its bee), machines (centrifuge,
 * apiary, AE2, logistics, factory tiers) and balance. Each has its own file in the world's
 * serverconfig folder.
 */
public final class ModConfig {
    public static final String GAMEPLAY_FILE = "productivebeesgenesis-gameplay-server.toml";
    public static final String MACHINES_FILE = "productivebeesgenesis-machines-server.toml";
    public static final String BALANCE_FILE = "productivebeesgenesis-balance-server.toml";

    public static final ModConfigSpec GAMEPLAY_SERVER_SPEC;
    public static final ModConfigSpec MACHINES_SERVER_SPEC;
    public static final ModConfigSpec BALANCE_SERVER_SPEC = BalanceConfig.SPEC;
    public static final ServerConfig SERVER;

    static {
        ModConfigSpec.Builder gameplay = new ModConfigSpec.Builder();
        ModConfigSpec.Builder machines = new ModConfigSpec.Builder();
        SERVER = new ServerConfig(gameplay, machines);
        GAMEPLAY_SERVER_SPEC = gameplay.build();
        MACHINES_SERVER_SPEC = machines.build();
    }

    private ModConfig() {}

    /** How myriadCreationsFilteredBeeTypes applies: not at all, as a deny list or as an allow list. */
    public enum FilterMode { DISABLED, BLACKLIST, WHITELIST }

    /** Registers the three specs as server configs of the mod. */
    public static void register(ModContainer container) {
        container.registerConfig(net.neoforged.fml.config.ModConfig.Type.SERVER, GAMEPLAY_SERVER_SPEC, GAMEPLAY_FILE);
        container.registerConfig(net.neoforged.fml.config.ModConfig.Type.SERVER, MACHINES_SERVER_SPEC, MACHINES_FILE);
        container.registerConfig(net.neoforged.fml.config.ModConfig.Type.SERVER, BALANCE_SERVER_SPEC, BALANCE_FILE);
    }

    public static List<String> serverFileNames() {
        return List.of(GAMEPLAY_FILE, MACHINES_FILE, BALANCE_FILE);
    }

    public static boolean isServerSpec(IConfigSpec spec) {
        return spec == GAMEPLAY_SERVER_SPEC || spec == MACHINES_SERVER_SPEC || spec == BALANCE_SERVER_SPEC;
    }

    public static boolean areServerSpecsLoaded() {
        return GAMEPLAY_SERVER_SPEC.isLoaded() && MACHINES_SERVER_SPEC.isLoaded() && BALANCE_SERVER_SPEC.isLoaded();
    }

    /**
     * Mends values that are valid alone but not together: a produceOutputMin above
     * produceOutputMax swaps the two. Returns true if anything changed; the caller saves.
     */
    public static synchronized boolean validateAndFixCrossFields() {
        int min = SERVER.produceOutputMin.get();
        int max = SERVER.produceOutputMax.get();
        if (min <= max) return false;
        SERVER.produceOutputMin.set(max);
        SERVER.produceOutputMax.set(min);
        return true;
    }

    /** Saves each loaded server spec; unloaded ones are skipped. */
    public static void saveServerSpecs() {
        for (ModConfigSpec spec : List.of(GAMEPLAY_SERVER_SPEC, MACHINES_SERVER_SPEC, BALANCE_SERVER_SPEC))
            if (spec.isLoaded()) spec.save();
    }

    /** Saves the gameplay spec; safe on any thread (writes are serialised per spec). */
    public static void saveGameplayServerSpec() {
        GAMEPLAY_SERVER_SPEC.save();
    }

    /** A filter entry is a bee type id with an explicit namespace, such as productivebees:iron. */
    public static boolean isValidBeeTypeEntry(String id) {
        return id != null && id.indexOf(':') > 0 && ResourceLocation.tryParse(id) != null;
    }
}
