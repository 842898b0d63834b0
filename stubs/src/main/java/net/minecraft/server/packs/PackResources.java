// Stand-in for Minecraft's net.minecraft.server.packs.PackResources: the files of one pack (a folder, a zip or a
// stack of packs), read as resource ids under assets/ or data/.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;
import org.jetbrains.annotations.Nullable;

public interface PackResources extends AutoCloseable {
    String METADATA_EXTENSION = ".mcmeta";
    String PACK_META = "pack" + METADATA_EXTENSION;

    /** A file at the pack root (such as pack.mcmeta), or null. */
    @Nullable IoSupplier<InputStream> getRootResource(String... path);

    @Nullable IoSupplier<InputStream> getResource(PackType type, ResourceLocation id);

    /** Every file under &lt;type&gt;/&lt;namespace&gt;/&lt;path&gt;/ (recursively), by id. */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    PackLocationInfo location();

    default String packId() {
        return location().id();
    }

    @Override
    void close();

    @FunctionalInterface
    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
