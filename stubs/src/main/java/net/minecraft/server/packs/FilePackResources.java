// Stand-in for Minecraft's net.minecraft.server.packs.FilePackResources: a pack that is a zip file (its files may sit
// under a prefix folder inside the archive).
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a pack from one zip archive, opened lazily through a shared synchronized handle, and maps
 * resource ids to entry names under an optional prefix folder, skipping directory entries.
 * openFull here ignores the metadata and returns only the primary pack, unlike Minecraft, which
 * stacks the overlay folders named in the metadata on top of it in a composite pack. In this stub
 * an archive that cannot be opened throws UncheckedIOException, while Minecraft logs the failure
 * and its lookups then find nothing.
 */
public class FilePackResources extends AbstractPackResources {
    private final SharedZipFileAccess zipFileAccess;
    private final String prefix;

    FilePackResources(PackLocationInfo location, SharedZipFileAccess zipFileAccess, String prefix) {
        super(location);
        this.zipFileAccess = zipFileAccess;
        this.prefix = prefix;
    }

    private String entry(String path) {
        return prefix.isEmpty() ? path : prefix + "/" + path;
    }

    private @Nullable IoSupplier<InputStream> open(String path) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        ZipEntry entry = zip.getEntry(entry(path));
        return entry == null || entry.isDirectory() ? null : () -> zip.getInputStream(entry);
    }

    @Override
    public @Nullable IoSupplier<InputStream> getRootResource(String... path) {
        return open(String.join("/", path));
    }

    @Override
    public @Nullable IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        return open(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        String namespaceRoot = entry(type.getDirectory() + "/" + namespace + "/");
        String start = namespaceRoot + path + "/";
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory() || !entry.getName().startsWith(start)) continue;
            ResourceLocation id = ResourceLocation.tryParse(namespace + ":" + entry.getName().substring(namespaceRoot.length()));
            if (id != null) output.accept(id, () -> zip.getInputStream(entry));
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        String root = entry(type.getDirectory() + "/");
        Enumeration<? extends ZipEntry> entries = zipFileAccess.getOrCreateZipFile().entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            if (!name.startsWith(root)) continue;
            String rest = name.substring(root.length());
            int slash = rest.indexOf('/');
            if (slash > 0 && ResourceLocation.isValidNamespace(rest.substring(0, slash))) namespaces.add(rest.substring(0, slash));
        }
        return namespaces;
    }

    @Override
    public void close() {
        zipFileAccess.close();
    }

    /** The zip file of a pack, opened on first use. */
    static class SharedZipFileAccess implements AutoCloseable {
        final File file;
        private @Nullable ZipFile zipFile;

        SharedZipFileAccess(File file) {
            this.file = file;
        }

        synchronized ZipFile getOrCreateZipFile() {
            if (zipFile == null) {
                try {
                    zipFile = new ZipFile(file);
                } catch (IOException e) {
                    throw new UncheckedIOException("Can't open pack file " + file, e);
                }
            }
            return zipFile;
        }

        @Override
        public synchronized void close() {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                    // closing a read-only archive
                }
                zipFile = null;
            }
        }
    }

    /** Opens a zip file as a pack. */
    public static class FileResourcesSupplier implements Pack.ResourcesSupplier {
        private final File content;

        public FileResourcesSupplier(File content) {
            this.content = content;
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new FilePackResources(location, new SharedZipFileAccess(content), "");
        }

        @Override
        public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
            return openPrimary(location);
        }
    }
}
