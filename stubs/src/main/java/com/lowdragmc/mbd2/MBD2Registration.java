// Stand-in for MBD2's registrations: the recipe capabilities item, fluid, forge_energy and (with Mekanism) mek_chemical,
// and one machine, the honey press (item mbd2:honey_press), with its recipe type and serializer mbd2:honey_press;
// registered only when MBD2 counts as installed (host.mods names mbd2) at a version this stand-in stands for.
// Initialised by the host loader (META-INF/host-libraries).
package com.lowdragmc.mbd2;

import java.util.Set;

import com.lowdragmc.mbd2.api.capability.recipe.RecipeCapability;
import com.lowdragmc.mbd2.api.recipe.MBDRecipeType;
import com.lowdragmc.mbd2.api.registry.MBDRegistries;
import com.lowdragmc.mbd2.common.machine.definition.MBDMachineDefinition;
import com.mojang.serialization.Codec;

import mekanism.api.recipes.ingredients.ChemicalStackIngredient;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class MBD2Registration {
    public static final String MOD_ID = "mbd2";
    public static final Set<String> VERSIONS = Set.of("21.1.1.a", "21.1.2");
    public static final ResourceLocation HONEY_PRESS = ResourceLocation.fromNamespaceAndPath(MOD_ID, "honey_press");
    public static final MBDRecipeType HONEY_PRESS_TYPE = new MBDRecipeType(HONEY_PRESS);

    static {
        ModLoader.libraryBus().addListener(MBD2Registration::registerEntries);
    }

    private MBD2Registration() {}

    private static void registerEntries(RegisterEvent event) {
        if (!ModList.get().getModContainerById(MOD_ID)
                .filter(mod -> VERSIONS.contains(mod.getModInfo().getVersion().toString())).isPresent()) return;
        event.register(Registries.ITEM, HONEY_PRESS, () -> new Item(new Item.Properties()));
        event.register(Registries.RECIPE_TYPE, HONEY_PRESS, () -> HONEY_PRESS_TYPE);
        event.register(Registries.RECIPE_SERIALIZER, helper -> {
            helper.register(HONEY_PRESS, HONEY_PRESS_TYPE);
            MBDRegistries.RECIPE_CAPABILITIES.register("item", new RecipeCapability<>("item", SizedIngredient.FLAT_CODEC));
            MBDRegistries.RECIPE_CAPABILITIES.register("fluid", new RecipeCapability<>("fluid", SizedFluidIngredient.FLAT_CODEC));
            MBDRegistries.RECIPE_CAPABILITIES.register("forge_energy", new RecipeCapability<>("forge_energy", Codec.intRange(1, Integer.MAX_VALUE)));
            if (ModList.get().isLoaded("mekanism")) {
                MBDRegistries.RECIPE_CAPABILITIES.register("mek_chemical", new RecipeCapability<>("mek_chemical", ChemicalStackIngredient.CODEC));
            }
            MBDRegistries.MACHINE_DEFINITIONS.register(HONEY_PRESS.toString(),
                    new MBDMachineDefinition(HONEY_PRESS, new MBDMachineDefinition.RecipeLogicSettings(HONEY_PRESS)));
        });
    }
}
