// Stand-in for JDTE's com.jdte.common.recipes.BioFactoryRecipe: a recipe of JDTE's bio factory (a specimen bee's cycle
// and what it yields); the host has no JDTE recipes, so only the type, which this mod names.
package com.jdte.common.recipes;

public class BioFactoryRecipe {
}
