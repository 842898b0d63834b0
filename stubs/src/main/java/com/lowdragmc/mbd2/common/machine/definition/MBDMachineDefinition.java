// Stand-in for MBD2's com.lowdragmc.mbd2.common.machine.definition.MBDMachineDefinition: a machine made with MBD2, its
// item (named like the machine) and the recipe type its recipe logic runs.
package com.lowdragmc.mbd2.common.machine.definition;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class MBDMachineDefinition {
    private final ResourceLocation id;
    private final RecipeLogicSettings recipeLogicSettings;

    public MBDMachineDefinition(ResourceLocation id, RecipeLogicSettings recipeLogicSettings) {
        this.id = id;
        this.recipeLogicSettings = recipeLogicSettings;
    }

    public RecipeLogicSettings recipeLogicSettings() {
        return recipeLogicSettings;
    }

    /** One of the machine's item. */
    public ItemStack asStack() {
        return new ItemStack(BuiltInRegistries.ITEM.get(id));
    }

    /** Stand-in for the machine's recipe logic settings: the id of the recipe type it runs. */
    public record RecipeLogicSettings(ResourceLocation recipeType) {
    }
}
