/*
 * Formats an EMC amount as text. It prefers an optional external formatter found by reflection and
 * otherwise falls back to ResourceVisuals.compactAmount.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import java.lang.reflect.Method;
import java.math.BigInteger;

import net.neoforged.fml.ModList;

final class ResourceEmcFormat {
    private static Method formatter;
    private static boolean resolved;

    private ResourceEmcFormat() {}

    static String format(BigInteger amount) {
        // The lookup is tried only once per run. resolved stays true even when the mod is absent
        // or the lookup fails, in which case formatter stays null and every call takes the
        // fallback.
        if (!resolved) {
            resolved = true;
            if (ModList.get().isLoaded("projectexpansion")) {
                try {
                    formatter = Class.forName("cool.furry.mc.neoforge.projectexpansion.util.EMCFormat")
                            .getMethod("formatForceShort", BigInteger.class);
                } catch (ReflectiveOperationException | LinkageError exception) {
                    ProductiveBeesGenesis.LOGGER.warn("Project Expansion EMC formatter unavailable", exception);
                }
            }
        }
        if (formatter != null) {
            try {
                return (String) formatter.invoke(null, amount);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                // A failed call disables the formatter for the rest of the run, so the warning is
                // logged once and later calls go straight to compactAmount.
                formatter = null;
                ProductiveBeesGenesis.LOGGER.warn("Project Expansion EMC formatting failed", exception);
            }
        }
        return ResourceVisuals.compactAmount(amount);
    }
}
