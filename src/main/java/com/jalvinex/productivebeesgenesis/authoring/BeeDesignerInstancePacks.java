/*
 * Registers a repository source on the NeoForge mod bus that offers the game folder
 * `datapacks/bee-designer` as a required, built-in pack placed on top. The folder is looked up
 * again on each pack scan. If it is missing nothing is added, and if it is linked or unreadable as
 * a pack the error is logged.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.AddPackFindersEvent;

@EventBusSubscriber(modid = "productivebeesgenesis", bus = EventBusSubscriber.Bus.MOD)
public final class BeeDesignerInstancePacks {
    private BeeDesignerInstancePacks() {
    }

    @SubscribeEvent
    public static void addPacks(AddPackFindersEvent event) {
        // The path is fixed when the event fires, but it is only checked inside the source each
        // time packs are scanned.
        var directory = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize().resolve("datapacks/bee-designer");
        // The directory is checked on every pack scan, so it may appear or disappear between reloads.
        event.addRepositorySource(consumer -> {
            if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
                return;
            }
            try {
                // `toRealPath` resolves links, so a differing result means some part of the path
                // is linked. If the folder vanished since the existence check, the thrown
                // `IOException` is logged below.
                if (!directory.toRealPath().equals(directory)) {
                    throw new IOException("Linked bee installation directory: " + directory);
                }
                var pack = Pack.readMetaAndCreate(
                        new PackLocationInfo("bee-designer/installed", Component.literal("Bee Designer"),
                                PackSource.BUILT_IN, Optional.empty()),
                        new PathPackResources.PathResourcesSupplier(directory),
                        event.getPackType(),
                        new PackSelectionConfig(true, Pack.Position.TOP, true));
                // A `null` result means the pack metadata could not be read.
                if (pack == null) {
                    throw new IOException("Invalid installed bee pack: " + directory);
                }
                consumer.accept(pack);
            } catch (IOException e) {
                // Failures are logged rather than thrown, so the other pack sources still load.
                ProductiveBeesGenesis.LOGGER.error("Cannot load instance bee packs from {}", directory, e);
            }
        });
    }
}
