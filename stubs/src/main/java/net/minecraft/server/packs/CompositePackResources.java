// Stand-in for Minecraft's net.minecraft.server.packs.CompositePackResources: a primary pack with overlays on top; a
// file comes from the topmost pack that has it.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;
import org.jetbrains.annotations.Nullable;

/**
 * Searches the overlays for a resource in reverse of the order given, so the last overlay wins,
 * then falls back to the primary. Root files and the location come only from the primary. Listing
 * fills a map from the bottom of the stack up, so an upper pack's file replaces a lower one's with
 * the same id.
 */
public class CompositePackResources implements PackResources {
    private final PackResources primaryPackResources;
    /** Topmost first. */
    private final List<PackResources> packResourcesStack;

    public CompositePackResources(PackResources primary, List<PackResources> overlays) {
        this.primaryPackResources = primary;
        List<PackResources> stack = new ArrayList<>(overlays.size() + 1);
        stack.addAll(overlays.reversed());
        stack.add(primary);
        this.packResourcesStack = List.copyOf(stack);
    }

    @Override
    public @Nullable IoSupplier<InputStream> getRootResource(String... path) {
        return primaryPackResources.getRootResource(path);
    }

    @Override
    public @Nullable IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        for (PackResources pack : packResourcesStack) {
            IoSupplier<InputStream> resource = pack.getResource(type, id);
            if (resource != null) return resource;
        }
        return null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Map<ResourceLocation, IoSupplier<InputStream>> found = new LinkedHashMap<>();
        for (PackResources pack : packResourcesStack.reversed()) pack.listResources(type, namespace, path, found::put);
        found.forEach(output);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new HashSet<>();
        for (PackResources pack : packResourcesStack) namespaces.addAll(pack.getNamespaces(type));
        return namespaces;
    }

    @Override
    public PackLocationInfo location() {
        return primaryPackResources.location();
    }

    @Override
    public void close() {
        packResourcesStack.forEach(PackResources::close);
    }
}
