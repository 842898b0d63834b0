// Stand-in for PneumaticCraft's main class (me.desht.pneumaticcraft.PneumaticCraftRepressurized): registers, only when
// PneumaticCraft counts as installed (host.mods names pneumaticcraft), the item this mod looks up by id: the pressure
// gauge (pneumaticcraft:pressure_gauge). Initialised by the host loader (META-INF/host-libraries).
package me.desht.pneumaticcraft;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class PneumaticCraftRepressurized {
    private static final String MODID = "pneumaticcraft";

    static {
        ModLoader.libraryBus().addListener(PneumaticCraftRepressurized::registerEntries);
    }

    private PneumaticCraftRepressurized() {}

    private static void registerEntries(RegisterEvent event) {
        if (!ModList.get().isLoaded(MODID)) return;
        event.register(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(MODID, "pressure_gauge"), Item::new);
    }
}
