/*
 * Loads the server's filter configuration into entries one page at a time, driven by the owning
 * screen calling tick and receive. tick sends at most one request at a time and gives up after 8
 * seconds without a reply; receive accepts only the reply matching the pending request id, merges
 * its entries and schedules the next page 200 ms later. Loading stops once the reported page count
 * is reached or any problem is recorded, and reset starts it again from page 0.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerProtocol;
import com.jalvinex.productivebeesgenesis.network.FilterConfigResultPayload;
import com.jalvinex.productivebeesgenesis.network.FilterConfigSyncPayload;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.neoforged.neoforge.network.PacketDistributor;

final class DesignerFilterCatalog {
    /**
     * Maps each id to its kind in arrival order across pages; a repeated id keeps the later value.
     */
    final Map<String, String> entries = new LinkedHashMap<>();
    boolean complete;
    boolean enabled = true;
    String problem = "";
    private UUID pending;
    private long deadline;
    private long nextAt;
    /**
     * -1 until the first page arrives; page 0 accepts any generation and fixes it for the rest of
     * the load.
     */
    private long generation = -1L;
    private int page;

    void reset() {
        entries.clear();
        complete = false;
        problem = "";
        pending = null;
        generation = -1L;
        page = 0;
        // Lets the next tick request page 0 at once.
        nextAt = System.currentTimeMillis();
    }

    boolean tick() {
        long now = System.currentTimeMillis();
        // Returns true when state changed so the caller can refresh; a reply arriving after the
        // timeout no longer matches pending and is ignored by receive.
        if (pending != null && now >= deadline) {
            pending = null;
            problem = "designer.filter_load_timeout";
            return true;
        }
        // Any recorded problem stops further requests until reset.
        if (pending == null && !complete && problem.isEmpty() && now >= nextAt) {
            pending = UUID.randomUUID();
            deadline = now + 8_000L;
            PacketDistributor.sendToServer(new FilterConfigSyncPayload(
                "DISABLED", List.of(), pending, "", false, page, generation));
        }
        return false;
    }

    boolean receive(FilterConfigResultPayload payload) {
        if (!payload.request().equals(pending)) return false;
        pending = null;
        if (!payload.success()) {
            problem = payload.message();
            return true;
        }
        JsonObject message = BeeDesignerProtocol.parse(payload.snapshot());
        long receivedGeneration = message.get("generation").getAsLong();
        // A page out of order, or a later page from another generation, means the collection
        // changed mid-load; entries already merged stay, but loading stops.
        if (message.get("page").getAsInt() != page || (page > 0 && receivedGeneration != generation)) {
            problem = "designer.error.collection_changed";
            return true;
        }
        generation = receivedGeneration;
        message.getAsJsonObject("entries").entrySet()
            .forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
        enabled = message.get("enabled").getAsBoolean();
        // page advances before the check; e.g. with 3 pages, receiving page 2 makes page 3 and
        // marks the catalog complete.
        complete = ++page >= message.get("pages").getAsInt();
        nextAt = System.currentTimeMillis() + 200L;
        return true;
    }

    String kind(String id) {
        // Unknown ids read as pending while pages are loading and as missing once every page has
        // arrived.
        return entries.getOrDefault(id, complete ? "missing" : "pending");
    }

    boolean eligible(String id) {
        return List.of("comb", "both").contains(kind(id));
    }
}
