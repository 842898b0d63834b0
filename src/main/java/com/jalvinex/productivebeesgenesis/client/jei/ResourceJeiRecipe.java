/*
 * Wraps a recipe view with a block flag; block views count 4 portions, others 1.
 */
package com.jalvinex.productivebeesgenesis.client.jei;

import com.jalvinex.productivebeesgenesis.resource.ResourceRecipeView;

public record ResourceJeiRecipe(ResourceRecipeView recipe, boolean block) {
    public int portions() {
        return block ? 4 : 1;
    }
}
