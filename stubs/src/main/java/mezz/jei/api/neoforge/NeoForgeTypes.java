// Stand-in for JEI's mezz.jei.api.neoforge.NeoForgeTypes: the ingredient types JEI adds on NeoForge, only the members this mod calls.
package mezz.jei.api.neoforge;

import mezz.jei.api.ingredients.IIngredientType;

import net.neoforged.neoforge.fluids.FluidStack;

public final class NeoForgeTypes {
    public static final IIngredientType<FluidStack> FLUID_STACK = () -> FluidStack.class;

    private NeoForgeTypes() {}
}
