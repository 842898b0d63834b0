// Stand-in for Modern Industrialization's aztech.modern_industrialization.compat.rei.machines.ReiMachineRecipes: the
// recipe viewer's machine categories by name, each with its recipe type and the machines (workstation item ids) that
// run it; filled by the stand-in's registrations (MIRegistration).
package aztech.modern_industrialization.compat.rei.machines;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import aztech.modern_industrialization.machines.recipe.MachineRecipeType;

import net.minecraft.resources.ResourceLocation;

public final class ReiMachineRecipes {
    public static final Map<String, MachineCategoryParams> categories = new LinkedHashMap<>();

    private ReiMachineRecipes() {}

    /** Stand-in for Modern Industrialization's MachineCategoryParams: a category's recipe type and workstations. */
    public static final class MachineCategoryParams {
        public final MachineRecipeType recipeType;
        public final List<ResourceLocation> workstations;

        public MachineCategoryParams(MachineRecipeType recipeType, List<ResourceLocation> workstations) {
            this.recipeType = recipeType;
            this.workstations = List.copyOf(workstations);
        }
    }
}
