// Stand-in for AE2 Lightning Tech's main class (com.moakiee.ae2lt.AE2LightningTech): registers, only when AE2 Lightning
// Tech counts as installed (host.mods names ae2lt), the item this mod looks up by id: the lightning collapse matrix
// (ae2lt:lightning_collapse_matrix). Initialised by the host loader (META-INF/host-libraries).
package com.moakiee.ae2lt;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class AE2LightningTech {
    private static final String MODID = "ae2lt";

    static {
        ModLoader.libraryBus().addListener(AE2LightningTech::registerEntries);
    }

    private AE2LightningTech() {}

    private static void registerEntries(RegisterEvent event) {
        if (!ModList.get().isLoaded(MODID)) return;
        event.register(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(MODID, "lightning_collapse_matrix"), Item::new);
    }
}
