// Stand-in for Modular Machinery Reborn's es.degrassi.mmreborn.ModularMachineryReborn: the mod's main class, its
// machines by id and its recipe type and serializer (modular_machinery_reborn:machine_recipe). When the mod counts as
// installed (host.mods names modular_machinery_reborn) at a version this stand-in stands for, it registers them and one
// machine, the bee assembler (modular_machinery_reborn:bee_assembler). Initialised by the host loader
// (META-INF/host-libraries).
package es.degrassi.mmreborn;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import es.degrassi.mmreborn.common.crafting.MachineRecipe;
import es.degrassi.mmreborn.common.crafting.MachineRecipeSerializer;
import es.degrassi.mmreborn.common.machine.DynamicMachine;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModularMachineryReborn {
    public static final String MODID = "modular_machinery_reborn";
    public static final Set<String> VERSIONS = Set.of("3.0.20", "3.0.22");
    public static final Map<ResourceLocation, DynamicMachine> MACHINES = new LinkedHashMap<>();
    public static final MachineRecipeSerializer MACHINE_RECIPE_SERIALIZER = new MachineRecipeSerializer();
    public static final RecipeType<MachineRecipe> MACHINE_RECIPE_TYPE = RecipeType.simple(id("machine_recipe"));

    static {
        ModLoader.libraryBus().addListener(ModularMachineryReborn::registerEntries);
    }

    private ModularMachineryReborn() {}

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    private static void registerEntries(RegisterEvent event) {
        if (!ModList.get().getModContainerById(MODID)
                .filter(mod -> VERSIONS.contains(mod.getModInfo().getVersion().toString())).isPresent()) return;
        event.register(Registries.RECIPE_TYPE, id("machine_recipe"), () -> MACHINE_RECIPE_TYPE);
        event.register(Registries.RECIPE_SERIALIZER, helper -> {
            helper.register(id("machine_recipe"), MACHINE_RECIPE_SERIALIZER);
            MACHINES.put(id("bee_assembler"), new DynamicMachine(Component.literal("Bee Assembler")));
        });
    }
}
