/*
 * Serves the bee types known to the server to a designer in pages of 64, each labelled with a kind
 * string. page keeps one Snapshot per server, holding a sorted, fixed bee list with lazily filled
 * kinds, and rebuilds it whenever the recipe version moves. The snapshot's version is sent as
 * generation and must come back with later page requests. clear drops the cached snapshot so the
 * next request rebuilds it.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.MyriadBeeTypeCache;
import com.jalvinex.productivebeesgenesis.MyriadCreationsEventHandler;
import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.resource.ResourceInputAdmission;
import com.jalvinex.productivebeesgenesis.resource.ResourceRuntime;
import com.jalvinex.productivebeesgenesis.util.BeeInfoHelper;
import com.jalvinex.productivebeesgenesis.util.PBConstants;
import com.google.gson.JsonObject;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/** Bounded server-side pages of bee filter entries. Snapshots are per server and rebuilt when the recipe version changes. */
public final class BeeDesignerFilterCatalog {
    private static final Map<MinecraftServer, Snapshot> SERVERS = new HashMap<>();
    private static final int PAGE_SIZE = 64;

    private BeeDesignerFilterCatalog() {}

    public static JsonObject page(MinecraftServer server, int page, long generation) {
        if (!server.isSameThread() || ResourceRuntime.reloadBlocked(server)) throw new IllegalStateException("designer.error.reload_incomplete");
        Snapshot snapshot = SERVERS.get(server);
        if (snapshot == null || snapshot.version != ProductiveBeesGenesis.RECIPE_VERSION.get()) {
            snapshot = new Snapshot(server);
            SERVERS.put(server, snapshot);
        }
        // Ceiling division with a floor of one page: 130 bees give (130 + 63) / 64 = 3 pages, the
        // last holding indexes 128 and 129. An empty list still yields page 0 with no entries.
        int pages = Math.max(1, (snapshot.bees.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Page 0 is accepted with any generation. Later pages must echo the generation from an
        // earlier reply, so a rebuild between requests is reported instead of mixing two lists.
        if (page < 0 || page >= pages || (page > 0 && generation != snapshot.version)) throw new IllegalArgumentException("designer.error.collection_changed");
        JsonObject root = new JsonObject();
        root.addProperty("generation", snapshot.version);
        root.addProperty("page", page);
        root.addProperty("pages", pages);
        root.addProperty("enabled", MyriadCreationsEventHandler.isMyriadCreationsEnabled());
        JsonObject entries = new JsonObject();
        for (int index = page * PAGE_SIZE; index < Math.min(snapshot.bees.size(), (page + 1) * PAGE_SIZE); index++) {
            ResourceLocation bee = snapshot.bees.get(index);
            String kind = snapshot.kinds.get(bee);
            if (kind == null) {
                kind = kind(server, bee);
                snapshot.kinds.put(bee, kind);
            }
            entries.addProperty(bee.toString(), kind);
        }
        // Checked after the loop, so kinds computed while produce data was still incomplete are
        // dropped with the snapshot rather than reused for later pages.
        if (!BeeInfoHelper.isProduceIndexComplete()) {
            SERVERS.remove(server);
            throw new IllegalStateException("designer.filter_catalog_wait");
        }
        root.add("entries", entries);
        BeeDesignerProtocol.checkSize(root.toString());
        return root;
    }

    /**
     * Checks run in priority order: the MyriadCreations type is always "self", and a deleted bee
     * is "retired" even if admission would refuse it. Only after those do admission and the
     * available forms decide.
     */
    private static String kind(MinecraftServer server, ResourceLocation bee) {
        if (PBConstants.MYRIADCREATIONS_TYPE.equals(bee)) return "self";
        if (BeeDesignerLifecycle.deleted(bee)) return "retired";
        if (!ResourceInputAdmission.allowsBee(server, bee)) return "unavailable";
        // availableForms returns a bit mask: 1 = comb only, 3 = comb and another form
        return switch (MyriadBeeTypeCache.availableForms(server.overworld(), bee)) {
            case 1 -> "comb";
            case 3 -> "both";
            default -> "no_comb";
        };
    }

    public static void clear(MinecraftServer server) { SERVERS.remove(server); }

    private static final class Snapshot {
        final long version;
        final List<ResourceLocation> bees;
        final Map<ResourceLocation, String> kinds = new HashMap<>();
        Snapshot(MinecraftServer server) {
            version = ProductiveBeesGenesis.RECIPE_VERSION.get();
            // The TreeSet sorts and dedupes the union of reload data and produce-bearing bees, and
            // the immutable copy keeps indexes stable across every page of this version.
            TreeSet<ResourceLocation> sorted = new TreeSet<>(BeeReloadListener.INSTANCE.getData().keySet());
            sorted.addAll(BeeInfoHelper.getBeeTypesWithProduce(server.overworld()));
            bees = List.copyOf(sorted);
        }
    }
}
