/*
 * Serves paged, searchable JSON catalogs to the bee designer: registry contents, resource types
 * and machine recipes through page, and bee ids with their origins through bees. page builds the
 * full entry list for a kind via entries and entry, keeps it in a Snapshot keyed by kind and
 * BeeDesignerSources.generation, then filters by search text and host, sorts by id and cuts out
 * one page. bees merges preferred ids with the bees known to BeeDesignerEggs, filters them by
 * deletion state and search, and puts preferred ids first. When the request carries an explicit
 * entries list, bees answers through visibleBees instead, without paging.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.resource.ResourceRuntime;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mekanism.api.MekanismAPI;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

public final class BeeDesignerCatalog {
    /**
     * Entries per page for page.
     */
    private static final int PAGE_SIZE = 24;
    /**
     * Ids per page for bees, and the most ids visibleBees accepts in one request.
     */
    private static final int BEE_PAGE_SIZE = 32;

    private BeeDesignerCatalog() {
    }

    public static JsonObject page(MinecraftServer server, JsonObject request) {
        // A new Snapshot holds nothing, so every call through this overload rebuilds the list from
        // the registries.
        return page(server, request, new Snapshot());
    }

    static JsonObject page(MinecraftServer server, JsonObject request, Snapshot snapshot) {
        var kind = BeeDesignerDocument.text(request, "kind", "item");
        var search = BeeDesignerDocument.text(request, "search", "").toLowerCase(Locale.ROOT);
        // The length check runs after lowercasing, so it counts characters of the lowered text.
        if (search.length() > 128) throw new IllegalArgumentException("Search exceeds 128 characters");
        var requestedPage = request.has("page") ? request.get("page").getAsInt() : 0;
        // The list is rebuilt when nothing is cached, the kind changed, the source generation
        // moved, or the request is page 0 with no search. That last case refreshes the list
        // whenever a catalog is opened fresh, while later pages and searches reuse it.
        if (snapshot.entries == null || !kind.equals(snapshot.kind)
            || snapshot.generation != BeeDesignerSources.generation || requestedPage == 0 && search.isEmpty()) {
            snapshot.entries = entries(server, kind);
            snapshot.kind = kind;
            snapshot.generation = BeeDesignerSources.generation;
        }
        // The id is matched as stored and the name is lowercased, both against the lowercased
        // search. The host filter applies only to machine catalogs and is skipped when no host is
        // given or the host is "all_hosts".
        var entries = snapshot.entries.stream()
            .filter(entry -> entry.get("id").getAsString().contains(search)
                || entry.get("name").getAsString().toLowerCase(Locale.ROOT).contains(search))
            .filter(entry -> !kind.equals("machine") || !request.has("host")
                || request.get("host").getAsString().equals("all_hosts")
                || entry.get("host").getAsString().equals(request.get("host").getAsString()))
            .sorted(Comparator.comparing(entry -> entry.get("id").getAsString()))
            .toList();
        // Ceiling division with a floor of one page: 49 entries give (49 + 23) / 24 = 3 pages, and
        // 0 entries give 1 page.
        var pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps the requested page into range: page 7 with 3 pages becomes 2, and -1 becomes 0.
        var page = Math.max(0, Math.min(requestedPage, pages - 1));
        var selected = new JsonArray();
        // The cast makes the offset a long, matching what skip takes.
        entries.stream().skip(page * (long) PAGE_SIZE).limit(PAGE_SIZE).forEach(selected::add);
        var result = new JsonObject();
        result.addProperty("kind", kind);
        result.addProperty("page", page);
        result.addProperty("pages", pages);
        result.addProperty("total", entries.size());
        result.addProperty("generation", BeeDesignerSources.generation);
        result.add("entries", selected);
        // Machine responses also report each host's runtime version and problem, so the client can
        // show each host's state next to the entries.
        if (kind.equals("machine")) {
            var hosts = new JsonObject();
            for (var host : BeeDesignerMachineRecipes.Host.values()) {
                var state = new JsonObject();
                state.addProperty("version", BeeDesignerMachineRuntime.version(host));
                state.addProperty("problem", BeeDesignerMachineRuntime.problem(host));
                hosts.add(host.name(), state);
            }
            result.add("hosts", hosts);
        }
        return result;
    }

    public static JsonObject bees(JsonObject request) {
        var search = BeeDesignerDocument.text(request, "search", "").toLowerCase(Locale.ROOT);
        // Both the search text and the names list are capped at 128.
        if (search.length() > 128 || request.has("names") && request.getAsJsonArray("names").size() > 128)
            throw new IllegalArgumentException("Search exceeds the catalog budget");
        var selected = new HashSet<String>();
        var priority = new LinkedHashMap<String, Integer>();
        // Preferred ids are normalized through ResourceLocation, and each id's first position
        // becomes its priority: ["a:x", "b:y", "a:x"] gives a:x=0 and b:y=1.
        if (request.has("preferred")) {
            if (request.getAsJsonArray("preferred").size() > 256)
                throw new IllegalArgumentException("designer.error.draft_limit");
            for (var value : request.getAsJsonArray("preferred"))
                priority.putIfAbsent(ResourceLocation.parse(value.getAsString()).toString(), priority.size());
        }
        // An entries request returns here, before names, trash or paging are read.
        if (request.has("entries")) return visibleBees(request, priority);
        if (request.has("names")) request.getAsJsonArray("names").forEach(value -> selected.add(value.getAsString()));
        // Preferred ids become candidates even when BeeDesignerEggs does not list them.
        var candidates = new HashSet<String>(priority.keySet());
        candidates.addAll(BeeDesignerEggs.bees());
        var trash = request.has("trash") && request.get("trash").getAsBoolean();
        // Without trash, this keeps bees that are not deleted, plus preferred ids even if deleted.
        // With trash, it keeps deleted bees that are not purged. An id passes the search by
        // containing the search text, or by being named in names.
        var entries = candidates.stream()
            .filter(id -> BeeDesignerLifecycle.deleted(ResourceLocation.parse(id)) == trash
                || !trash && priority.containsKey(id))
            .filter(id -> !trash || !BeeDesignerLifecycle.purged(ResourceLocation.parse(id)))
            .filter(id -> id.contains(search) || selected.contains(id))
            .sorted(Comparator.comparingInt((String id) -> priority.getOrDefault(id, Integer.MAX_VALUE))
                .thenComparing(id -> id))
            .toList();
        // Same ceiling paging as page: 65 ids give 3 pages of 32.
        var pages = Math.max(1, (entries.size() + BEE_PAGE_SIZE - 1) / BEE_PAGE_SIZE);
        var page = Math.max(0, Math.min(pages - 1, request.has("page") ? request.get("page").getAsInt() : 0));
        var compactIds = new JsonArray();
        entries.stream().skip(page * (long) BEE_PAGE_SIZE).limit(BEE_PAGE_SIZE).forEach(compactIds::add);
        var response = new JsonObject();
        response.add("ids", compactIds);
        var compactOrigins = new JsonObject();
        // Origins are described only for the ids on the chosen page, not for every match.
        entries.stream().skip(page * (long) BEE_PAGE_SIZE).limit(BEE_PAGE_SIZE).forEach(id ->
            compactOrigins.add(id, BeeDesignerOrigins.describe(ResourceLocation.parse(id))));
        response.add("origins", compactOrigins);
        response.addProperty("page", page);
        response.addProperty("pages", pages);
        response.addProperty("total", entries.size());
        response.addProperty("generation", BeeDesignerSources.generation);
        return response;
    }

    /**
     * Resolves a given list of ids directly, without paging. An id is kept when Productive Bees'
     * reload data or the native bees know it and it is not deleted, or when it is preferred.
     * origins.has drops repeats, and the response is flagged as metadata.
     */
    private static JsonObject visibleBees(JsonObject request, Map<String, Integer> priority) {
        var identifiers = request.getAsJsonArray("entries");
        if (identifiers.size() > BEE_PAGE_SIZE) throw new IllegalArgumentException("Search exceeds the catalog budget");
        var ids = new JsonArray();
        var origins = new JsonObject();
        for (var value : identifiers) {
            var location = ResourceLocation.parse(value.getAsString());
            var id = location.toString();
            var exists = BeeReloadListener.INSTANCE.getData(location) != null
                || BeeDesignerNativeBees.contains(location);
            if ((exists && !BeeDesignerLifecycle.deleted(location) || priority.containsKey(id))
                && !origins.has(id)) {
                ids.add(id);
                origins.add(id, BeeDesignerOrigins.describe(location));
            }
        }
        var response = new JsonObject();
        response.addProperty("metadata", true);
        response.add("ids", ids);
        response.add("origins", origins);
        response.addProperty("generation", BeeDesignerSources.generation);
        return response;
    }

    /**
     * Builds the unsorted full list for one kind; page does the sorting and filtering. An unknown
     * kind throws.
     */
    private static List<JsonObject> entries(MinecraftServer server, String kind) {
        var entries = new ArrayList<JsonObject>();
        switch (kind) {
            // Items whose default stack is empty are skipped. "block" tells the client whether the
            // item places a block.
            case "item" -> BuiltInRegistries.ITEM.forEach(item -> {
                var stack = item.getDefaultInstance();
                if (!stack.isEmpty()) {
                    var entry = entry(BuiltInRegistries.ITEM.getKey(item), stack.getHoverName());
                    entry.addProperty("block", item instanceof BlockItem);
                    entries.add(entry);
                }
            });
            case "block" -> BuiltInRegistries.BLOCK.forEach(block ->
                entries.add(entry(BuiltInRegistries.BLOCK.getKey(block), block.getName())));
            case "fluid" -> BuiltInRegistries.FLUID.forEach(fluid -> {
                // Only source fluids are listed, so a fluid does not also appear as its flowing
                // form.
                if (fluid != Fluids.EMPTY && fluid.isSource(fluid.defaultFluidState()))
                    entries.add(entry(BuiltInRegistries.FLUID.getKey(fluid), new FluidStack(fluid, 1).getHoverName()));
            });
            case "chemical" -> MekanismAPI.CHEMICAL_REGISTRY.forEach(chemical -> {
                var id = MekanismAPI.CHEMICAL_REGISTRY.getKey(chemical);
                // The empty chemical is left out. Each chemical carries its tint as "color".
                if (!id.toString().equals("mekanism:empty")) {
                    var entry = entry(id, chemical.getTextComponent());
                    entry.addProperty("color", chemical.getTint());
                    entries.add(entry);
                }
            });
            // A fixed set of eight resource types. "available" is checked against this server, and
            // "tier" is added only when lightningTier returns a value.
            case "resource" -> {
                var resources = List.of(ResourceTypes.FE, ResourceTypes.SOURCE, ResourceTypes.SOUL,
                    ResourceTypes.AIR, ResourceTypes.EMC, ResourceTypes.EXPERIENCE,
                    ResourceTypes.HIGH_VOLTAGE, ResourceTypes.EXTREME_HIGH_VOLTAGE);
                for (var resource : resources) {
                    var entry = entry(resource.kind(), Component.translatable("designer.option." + resource.kind().getPath()));
                    entry.addProperty("available", ResourceRuntime.available(server, resource));
                    if (ResourceTypes.lightningTier(resource) != null)
                        entry.addProperty("tier", ResourceTypes.lightningTier(resource));
                    entries.add(entry);
                }
            }
            // Biomes come from the server's registry access rather than the built-in registries,
            // and their names from biome translation keys.
            case "biome" -> server.registryAccess().registryOrThrow(Registries.BIOME).keySet().forEach(id ->
                entries.add(entry(id, Component.translatable("biome." + id.getNamespace() + "." + id.getPath()))));
            // A tag entry's name is its id prefixed with "#". The same applies to item and biome
            // tags below.
            case "block_tag" -> BuiltInRegistries.BLOCK.getTags()
                .forEach(tag -> entries.add(entry(tag.getFirst().location(),
                    Component.literal("#" + tag.getFirst().location()))));
            case "item_tag" -> BuiltInRegistries.ITEM.getTags()
                .forEach(tag -> entries.add(entry(tag.getFirst().location(),
                    Component.literal("#" + tag.getFirst().location()))));
            case "biome_tag" -> server.registryAccess().registryOrThrow(Registries.BIOME).getTags()
                .forEach(tag -> entries.add(entry(tag.getFirst().location(),
                    Component.literal("#" + tag.getFirst().location()))));
            case "machine" -> entries.addAll(BeeDesignerMachineRuntime.catalog());
            default -> throw new IllegalArgumentException("Unsupported catalog kind: " + kind);
        }
        // Unmodifiable copy, so the list cached in a Snapshot cannot be added to or removed from.
        return List.copyOf(entries);
    }

    private static JsonObject entry(ResourceLocation id, Component name) {
        var json = new JsonObject();
        json.addProperty("id", id.toString());
        var text = name.getString();
        // Display names are cut to 128 characters.
        json.addProperty("name", text.length() > 128 ? text.substring(0, 128) : text);
        return json;
    }

    /**
     * Holds the last list page built, with its kind and generation. Reuse lasts as long as the
     * caller keeps the instance.
     */
    static final class Snapshot {
        private String kind;
        private long generation;
        private List<JsonObject> entries;
    }
}
