// Stand-in for Industrial Foregoing Souls' main class (com.buuz135.industrialforegoingsouls.IndustrialForegoingSouls):
// registers, only when Industrial Foregoing Souls counts as installed (host.mods names industrialforegoingsouls), the
// item this mod looks up by id: the soul surge (industrialforegoingsouls:soul_surge). Initialised by the host loader
// (META-INF/host-libraries).
package com.buuz135.industrialforegoingsouls;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class IndustrialForegoingSouls {
    private static final String MODID = "industrialforegoingsouls";

    static {
        ModLoader.libraryBus().addListener(IndustrialForegoingSouls::registerEntries);
    }

    private IndustrialForegoingSouls() {}

    private static void registerEntries(RegisterEvent event) {
        if (!ModList.get().isLoaded(MODID)) return;
        event.register(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(MODID, "soul_surge"), Item::new);
    }
}
