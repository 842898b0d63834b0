// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources: a pack that is a folder on disk.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a pack from a folder, resolving ids as paths under the type's directory. openFull in this
 * stub ignores the metadata, unlike Minecraft, which adds the overlay subfolders it names as a
 * composite pack. This stub also throws UncheckedIOException on listing errors, where Minecraft
 * logs them.
 */
public class PathPackResources extends AbstractPackResources {
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        super(location);
        this.root = root;
    }

    @Override
    public @Nullable IoSupplier<InputStream> getRootResource(String... path) {
        Path file = root.resolve(String.join("/", path));
        return Files.isRegularFile(file) ? IoSupplier.create(file) : null;
    }

    @Override
    public @Nullable IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        Path file = root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath());
        return Files.isRegularFile(file) ? IoSupplier.create(file) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path namespaceRoot = root.resolve(type.getDirectory()).resolve(namespace);
        Path start = namespaceRoot.resolve(path);
        if (!Files.isDirectory(start)) return;
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                String relative = namespaceRoot.relativize(file).toString().replace('\\', '/');
                ResourceLocation id = ResourceLocation.tryParse(namespace + ":" + relative);
                if (id != null) output.accept(id, IoSupplier.create(file));
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        Path directory = root.resolve(type.getDirectory());
        if (!Files.isDirectory(directory)) return namespaces;
        try (Stream<Path> children = Files.list(directory)) {
            children.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                    .filter(ResourceLocation::isValidNamespace).forEach(namespaces::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return namespaces;
    }

    @Override
    public void close() {
    }

    /** Opens a folder as a pack. */
    public static class PathResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path content;

        public PathResourcesSupplier(Path content) {
            this.content = content;
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new PathPackResources(location, content);
        }

        @Override
        public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
            return openPrimary(location);
        }
    }
}
