package com.jalvinex.productivebeesgenesis.client.jei;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

/**
 * References into Productive Bees' own JEI plugin, looked up through reflection so that this
 * plugin keeps working when Productive Bees' JEI integration is absent or its shape changes.
 */
final class PbCompatRefs {
    private static Object beeIngredientType;
    private static boolean resolved;

    private PbCompatRefs() {}

    /**
     * Productive Bees' bee ingredient type (an IIngredientType of BeeIngredient), or null when it
     * cannot be found. The lookup runs once; a failure is logged and not retried.
     */
    static Object getBeeIngredientType() {
        if (!resolved) {
            resolved = true;
            try {
                beeIngredientType = Class.forName("cy.jdkdigital.productivebees.compat.jei.ProductiveBeesJeiPlugin")
                        .getField("BEE_INGREDIENT").get(null);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                ProductiveBeesGenesis.LOGGER.warn("Productive Bees JEI bee ingredient type unavailable", exception);
            }
        }
        return beeIngredientType;
    }
}
