// Stand-in for Ars Nouveau's main class (com.hollingsworth.arsnouveau.ArsNouveau): registers, only when Ars Nouveau
// counts as installed (host.mods names ars_nouveau), the item this mod looks up by id: the source jar
// (ars_nouveau:source_jar). Initialised by the host loader (META-INF/host-libraries).
package com.hollingsworth.arsnouveau;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ArsNouveau {
    private static final String MODID = "ars_nouveau";

    static {
        ModLoader.libraryBus().addListener(ArsNouveau::registerEntries);
    }

    private ArsNouveau() {}

    private static void registerEntries(RegisterEvent event) {
        if (!ModList.get().isLoaded(MODID)) return;
        event.register(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(MODID, "source_jar"), Item::new);
    }
}
