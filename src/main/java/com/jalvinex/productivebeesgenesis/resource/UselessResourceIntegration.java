/*
 * Registers alloy-furnace recipes from another mod through reflection, so none of its classes are
 * linked unless it and AE2 are both loaded. install first confirms that the public register method
 * exists. It then invokes register on the bridge recipe class, passing a flag that says whether
 * the paid-output recovery API is usable. A missing API is logged at info level; other reflective
 * or linkage failures are logged as errors and not rethrown.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import java.lang.reflect.Array;
import java.util.UUID;

import net.neoforged.fml.ModList;

/** Registers Useless Mod's alloy-furnace resource recipes when both
 * Useless Mod and AE2 are loaded. */
public final class UselessResourceIntegration {
    private UselessResourceIntegration() {}

    public static void install() {
        if (!ModList.get().isLoaded("useless_mod") || !ModList.get().isLoaded("ae2")) return;
        try {
            // A zero-length array is created only to get the adapter array class needed to look up
            // the varargs register signature.
            var adapterArray = Array.newInstance(
                    Class.forName("com.sorrowmist.useless.api.recipe.IRecipeAdapter"), 0).getClass();
            Class.forName("com.sorrowmist.useless.api.recipe.AlloyFurnaceCompatApi")
                    .getMethod("register", String.class, adapterArray);
            // The recipe class is loaded only once the public registration
            // method is known to exist.
            Class.forName("com.jalvinex.productivebeesgenesis.mek.ae2.UselessResourceRecipes")
                    .getMethod("register", Boolean.TYPE)
                    .invoke(null, supportsLegacyRecovery());
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            ProductiveBeesGenesis.LOGGER.info("Useless resource recipes require the public alloy-furnace recipe API");
        } catch (ReflectiveOperationException | LinkageError e) {
            ProductiveBeesGenesis.LOGGER.error("Useless resource recipe integration is unavailable", e);
        }
    }

    /** Checks that the paid-output recovery API is present at version 1. */
    private static boolean supportsLegacyRecovery() {
        try {
            var outputs = Class.forName("com.sorrowmist.useless.content.machines.advanced_alloy_furnace.io.FurnacePaidOutputs");
            // Any API_VERSION other than 1 disables recovery. Each later lookup throws if its
            // member is absent, which also ends in false.
            if (outputs.getField("API_VERSION").getInt(null) != 1) return false;
            outputs.getMethod("resolve", Long.TYPE, Long.TYPE);
            var furnace = Class.forName("com.sorrowmist.useless.content.blockentities.AdvancedAlloyFurnaceBlockEntity");
            furnace.getMethod("paidOutputStatus", Integer.TYPE);
            furnace.getMethod("resolvePaidOutput", Integer.TYPE, UUID.class,
                    Long.TYPE, Long.TYPE);
            return true;
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }
}
