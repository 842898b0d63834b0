/*
 * Numeric bound for a designer number field, with an inclusive max and a min that is inclusive
 * unless exclusiveMin is set. Factory methods take bounds from explicit values, from a machine
 * entry's maximum amount, or from a fixed table keyed by field name and scope. valid checks typed
 * text against the bound, clamp pulls a value into it, and description renders it for display.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes;

import java.math.BigDecimal;
import java.util.Locale;

import net.minecraft.network.chat.Component;

record DesignerNumberRange(BigDecimal min, BigDecimal max, boolean integer, boolean exclusiveMin) {
    static DesignerNumberRange of(double min, double max, boolean integer) {
        return new DesignerNumberRange(BigDecimal.valueOf(min), BigDecimal.valueOf(max), integer, false);
    }

    static DesignerNumberRange forMachine(BeeDesignerMachineRecipes.Entry entry) {
        return new DesignerNumberRange(BigDecimal.ONE, BigDecimal.valueOf(entry.maximumAmount()), true, false);
    }

    /**
     * First match wins, so the order of checks matters. spawnChance lands in 0 to 1 through the
     * lowercase chance test, processingTime gets 1 to 536,870,911, and any unlisted key falls back
     * to integers from 1 to Integer.MAX_VALUE.
     */
    static DesignerNumberRange forField(String scope, String key) {
        if (key.equals("size") || key.equals("pollinatedSize") || key.equals("speed"))
            return new DesignerNumberRange(BigDecimal.ZERO, BigDecimal.valueOf(100), false, true);
        if (key.equals("attack")) return of(0, Integer.MAX_VALUE, false);
        if (key.equals("eu")) return of(0, Integer.MAX_VALUE, true);
        if (key.equals("breedingItemCount") || scope.equals("egg_count")) return of(1, 64, true);
        if (key.toLowerCase(Locale.ROOT).contains("chance") || key.equals("probability")) return of(0, 1, false);
        if (key.equals("min") || key.equals("max") || key.equals("processingTime") || key.equals("processing_time")
                || scope.equals("processing_time") || scope.equals("fluid_amount"))
            return of(1, 536_870_911, true);
        if (key.equals("priority")) return of(Integer.MIN_VALUE, Integer.MAX_VALUE, true);
        if (key.equals("x") || key.equals("y")) return of(0, Integer.MAX_VALUE - 1, true);
        return of(1, Integer.MAX_VALUE, true);
    }

    /**
     * Text must parse as a BigDecimal and lie within the bound; for integer ranges it must also
     * have no nonzero fraction after stripping zeros, so 2.0 passes and 1.50 fails.
     */
    boolean valid(String text) {
        try {
            BigDecimal value = new BigDecimal(text);
            int order = value.compareTo(min);
            if ((exclusiveMin ? order <= 0 : order < 0) || value.compareTo(max) > 0) return false;
            return !integer || value.stripTrailingZeros().scale() <= 0;
        } catch (NumberFormatException | ArithmeticException exception) {
            return false;
        }
    }

    /**
     * With an exclusive min the lowest result is min plus 0.1, so for size -5 becomes 0.1 and 250
     * becomes 100; integer ranges are not rounded here.
     */
    BigDecimal clamp(BigDecimal value) {
        BigDecimal lowest = exclusiveMin ? min.add(new BigDecimal("0.1")) : min;
        return value.max(lowest).min(max);
    }

    /**
     * Prefixes min with > when it is exclusive and prints both ends without trailing zeros, giving
     * > 0 and 100 for size.
     */
    Component description() {
        return Component.translatable(integer ? "designer.range_integer" : "designer.range_decimal",
                (exclusiveMin ? "> " : "") + min.stripTrailingZeros().toPlainString(), max.stripTrailingZeros().toPlainString());
    }
}
