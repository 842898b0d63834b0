// Stand-in for Modern Industrialization's registrations: one machine, the electric centrifuge (item
// modern_industrialization:electric_centrifuge), with its recipe type and serializer modern_industrialization:centrifuge
// (item and fluid inputs and outputs) and its recipe viewer category; registered only when Modern Industrialization
// counts as installed (host.mods names modern_industrialization) at a version this stand-in stands for. Initialised by
// the host loader (META-INF/host-libraries).
package aztech.modern_industrialization;

import java.util.List;
import java.util.Set;

import aztech.modern_industrialization.compat.rei.machines.ReiMachineRecipes;
import aztech.modern_industrialization.machines.recipe.MachineRecipeType;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class MIRegistration {
    public static final String MOD_ID = "modern_industrialization";
    public static final Set<String> VERSIONS = Set.of("2.5.8", "2.5.10");
    public static final ResourceLocation CENTRIFUGE = ResourceLocation.fromNamespaceAndPath(MOD_ID, "centrifuge");
    public static final ResourceLocation ELECTRIC_CENTRIFUGE = ResourceLocation.fromNamespaceAndPath(MOD_ID, "electric_centrifuge");
    public static final MachineRecipeType CENTRIFUGE_TYPE =
            new MachineRecipeType(CENTRIFUGE).withItemInputs().withFluidInputs().withItemOutputs().withFluidOutputs();

    static {
        ModLoader.libraryBus().addListener(MIRegistration::registerEntries);
    }

    private MIRegistration() {}

    private static void registerEntries(RegisterEvent event) {
        if (!ModList.get().getModContainerById(MOD_ID)
                .filter(mod -> VERSIONS.contains(mod.getModInfo().getVersion().toString())).isPresent()) return;
        event.register(Registries.ITEM, ELECTRIC_CENTRIFUGE, () -> new Item(new Item.Properties()));
        event.register(Registries.RECIPE_SERIALIZER, CENTRIFUGE, () -> CENTRIFUGE_TYPE);
        event.register(Registries.RECIPE_TYPE, helper -> {
            helper.register(CENTRIFUGE, CENTRIFUGE_TYPE);
            ReiMachineRecipes.categories.put(CENTRIFUGE.getPath(), new ReiMachineRecipes.MachineCategoryParams(CENTRIFUGE_TYPE,
                    List.of(ELECTRIC_CENTRIFUGE)));
        });
    }
}
