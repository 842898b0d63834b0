/*
 * Registers two data-reload listeners on each reload. One reads the "productivebees" JSON
 * directory into definitions and records which pack supplied each file, and the other reads the
 * "bee_designer" index into managed and deleted. Results are published as immutable maps assigned
 * in one step to volatile static fields, so a reader sees either the old or the new map for each
 * field. The generation counter rises once per definitions load.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.mixin.accessor.CompositePackResourcesAccessor;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

@EventBusSubscriber(modid = "productivebeesgenesis")
public final class BeeDesignerSources extends SimpleJsonResourceReloadListener {
    /**
     * Values are the raw JSON text of each entry and are re-parsed where needed.
     */
    public static volatile Map<ResourceLocation, String> definitions = Map.of();
    public static volatile Map<String, String> managed = Map.of();
    public static volatile Map<ResourceLocation, String> sourcePacks = Map.of();
    public static volatile Set<ResourceLocation> deleted = Set.of();
    public static volatile long generation;
    /**
     * Chooses both the directory read by the superclass and the branch taken in apply.
     */
    private final boolean index;

    // The index listener reads the designer index; the other reads the bee definitions
    private BeeDesignerSources(boolean index) {
        super(new Gson(), index ? "bee_designer" : "productivebees");
        this.index = index;
    }

    @Override
    protected void apply(
            Map<ResourceLocation, JsonElement> loaded,
            ResourceManager resources,
            ProfilerFiller profiler) {
        if (index) {
            // Only the single productivebeesgenesis:index file is used; when it is absent, managed
            // and deleted both become empty.
            var root = loaded.get(ResourceLocation.parse("productivebeesgenesis:index"));
            managed = root == null ? Map.of()
                    : root.getAsJsonObject().entrySet().stream()
                            .collect(Collectors.toUnmodifiableMap(
                                    Map.Entry::getKey, entry -> entry.getValue().toString()));
            // Each index entry is parsed again, and the key of every entry that
            // BeeDesignerLifecycle reports as deleted is turned into a ResourceLocation.
            deleted = managed.entrySet().stream()
                    .filter(entry -> BeeDesignerLifecycle.deleted(JsonParser.parseString(entry.getValue())
                            .getAsJsonObject()))
                    .map(entry -> ResourceLocation.parse(entry.getKey()))
                    .collect(Collectors.toUnmodifiableSet());
        } else {
            definitions = loaded.entrySet().stream()
                    .collect(Collectors.toUnmodifiableMap(
                            Map.Entry::getKey, entry -> entry.getValue().toString()));
            // The file path is rebuilt as productivebees/<path>.json in the same namespace; ids
            // whose resource cannot be found map to an empty string.
            sourcePacks = loaded.keySet().stream()
                    .collect(Collectors.toUnmodifiableMap(id -> id, id ->
                            resources
                                    .getResource(id.withPath("productivebees/" + id.getPath() + ".json"))
                                    .map(resource -> sourcePack(resource.source(), id.withPath(
                                            "productivebees/" + id.getPath() + ".json")))
                                    .orElse("")));
            generation++;
        }
    }

    // Resolves the innermost pack that actually provides the file
    static String sourcePack(PackResources pack, ResourceLocation file) {
        // Descends through composite packs and follows the first child that holds the file; a
        // plain pack, or a composite where no child holds it, reports its own id.
        if (pack instanceof CompositePackResourcesAccessor composite) {
            for (var child : composite.productivebeesgenesis$packResourcesStack()) {
                if (child.getResource(PackType.SERVER_DATA, file) != null)
                    return sourcePack(child, file);
            }
        }
        return pack.packId();
    }

    @SubscribeEvent
    public static void addListeners(AddReloadListenerEvent event) {
        event.addListener(new BeeDesignerSources(false));
        event.addListener(new BeeDesignerSources(true));
    }
}
