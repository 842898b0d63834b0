// Stand-in for Minecraft's net.minecraft.server.packs.repository.FolderRepositorySource: the packs in a folder
// (sub-folders and zip files with a pack.mcmeta), named "file/<name>".
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;

public class FolderRepositorySource implements RepositorySource {
    private final Path folder;
    private final PackType packType;
    private final PackSource packSource;

    public FolderRepositorySource(Path folder, PackType packType, PackSource packSource) {
        this.folder = folder;
        this.packType = packType;
        this.packSource = packSource;
    }

    @Override
    public void loadPacks(Consumer<Pack> consumer) {
        // A missing folder just yields no packs here, while Minecraft's version creates the folder
        // first and then lists it.
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> children = Files.list(folder)) {
            children.sorted().forEach(child -> {
                String name = child.getFileName().toString();
                Pack.ResourcesSupplier supplier = Files.isDirectory(child) ? new PathPackResources.PathResourcesSupplier(child)
                        : name.endsWith(".zip") ? new FilePackResources.FileResourcesSupplier(child.toFile()) : null;
                if (supplier == null) return;
                PackLocationInfo location = new PackLocationInfo("file/" + name, Component.literal(name), packSource, Optional.empty());
                Pack pack = Pack.readMetaAndCreate(location, supplier, packType, new PackSelectionConfig(false, Pack.Position.TOP, false));
                if (pack != null) consumer.accept(pack);
            });
        } catch (IOException e) {
            System.err.println("Failed to list packs in " + folder + ": " + e);
        }
    }
}
