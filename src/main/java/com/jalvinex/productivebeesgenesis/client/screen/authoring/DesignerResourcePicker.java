/*
 * Shows a searchable, paged list of entries of one kind, fetched through a DesignerRemoteCatalog,
 * and hands the chosen entry back as a JSON selection. open sends fluid, chemical, block and three
 * tag kinds to BeeDesignerItemPicker instead. Each init rebuilds the rows from the remote state.
 * While loading, or before metadata arrives, no entries are listed; after a problem, entries are
 * shown but disabled. Typing delays the refilter by 300 ms through tick, and remote responses come
 * in through receive or failed. Leaving or closing the screen cancels the remote request.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.ChemicalStack;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidStack;

final class DesignerResourcePicker extends DesignerFormScreen {
    private final Screen parent;
    private final String kind;
    private final Consumer<JsonObject> selected;
    private String query = "";
    /**
     * The visible page: a copy of the remote metadata plus entries, pages and page. It is null
     * while nothing can be listed.
     */
    private JsonObject catalog;
    /**
     * Zero-based catalog page, kept apart from the form's own page of rows.
     */
    private int catalogPage;
    private final DesignerRemoteCatalog remote;
    /**
     * Time in ms at which a pending search rebuilds the list; 0 means none is pending.
     */
    private long searchAt;

    static Screen open(Screen parent, String kind, Consumer<JsonObject> selected) {
        // For these kinds the item picker's result is passed on as is when it is already a
        // JsonObject, and otherwise converted with selection.
        if (Set.of("fluid", "chemical", "block", "block_tag", "item_tag", "entity_tag").contains(kind)) {
            return new BeeDesignerItemPicker(parent, new String[]{kind},
                value -> selected.accept(value instanceof JsonObject json ? json : selection(value)));
        }
        return new DesignerResourcePicker(parent, kind, selected);
    }

    DesignerResourcePicker(Screen parent, String kind, Consumer<JsonObject> selected) {
        super(tr("pick_" + kind));
        this.parent = parent;
        this.editorParent = parent;
        this.kind = kind;
        this.remote = new DesignerRemoteCatalog(kind);
        this.selected = selected;
    }

    @Override
    protected void init() {
        begin();
        // Each keystroke returns to the first page and pushes the rebuild 300 ms out, so the list
        // is refiltered once typing pauses.
        searchField(frameTop + 32, query, value -> {
            query = value;
            catalogPage = 0;
            searchAt = System.currentTimeMillis() + 300L;
        });
        contentTop = frameTop + 56;
        // Only the first init starts the fetch; later rebuilds reuse its state.
        if (!remote.started()) {
            remote.start();
        }
        filterCatalog();
        if (catalog != null) {
            for (JsonElement value : catalog.getAsJsonArray("entries")) {
                JsonObject entry = value.getAsJsonObject();
                String id = entry.get("id").getAsString();
                // An entry is enabled only when the catalog is ready and the entry is not marked
                // unavailable; a missing available flag counts as available.
                rows.add(new Row("", (x, y, width) -> button(x, y, width, entryName(entry).copy().append("  ·  " + id), () -> {
                    if (remote.loading() || !remote.problem().isBlank()) {
                        return;
                    }
                    // If converting the entry throws, the message goes to the status line and the
                    // picker stays open.
                    try {
                        selected.accept(toSelection(entry));
                        minecraft.setScreen(parent);
                    } catch (RuntimeException exception) {
                        status = exception.getMessage();
                    }
                }).active = !remote.loading() && remote.problem().isBlank() && (!entry.has("available") || entry.get("available").getAsBoolean())));
            }
        }
        finishRows();
        // Before a catalog exists, the footer reads 1/1.
        int pages = catalog == null ? 1 : catalog.get("pages").getAsInt();
        // Paging resets the form's row page to 0 and rebuilds; filterCatalog then clamps
        // catalogPage into range.
        button(left, footerY(), 24, Component.literal("‹"), () -> {
            catalogPage--;
            page = 0;
            rebuild();
        }).active = !remote.loading() && catalogPage > 0;
        button(left + 28, footerY(), 60, Component.literal((catalogPage + 1) + "/" + pages), () -> {
        }).active = false;
        button(left + 92, footerY(), 24, Component.literal("›"), () -> {
            catalogPage++;
            page = 0;
            rebuild();
        }).active = !remote.loading() && catalogPage + 1 < pages;
        button(left + 124, footerY(), 64, tr("refresh"), () -> {
            remote.start();
            rebuild();
        }).active = !remote.loading();
        button(left + contentWidth - 80, footerY(), 80, Component.translatable("gui.cancel"), this::onClose);
    }

    /**
     * Fluid and chemical ids become one-unit stacks passed to selection; every other kind returns
     * a copy of the entry tagged with the kind.
     */
    private JsonObject toSelection(JsonObject entry) {
        ResourceLocation id = ResourceLocation.parse(entry.get("id").getAsString());
        if (kind.equals("fluid")) {
            return selection(new FluidStack(BuiltInRegistries.FLUID.get(id), 1));
        }
        if (kind.equals("chemical")) {
            return selection(new ChemicalStack(
                MekanismAPI.CHEMICAL_REGISTRY.wrapAsHolder(MekanismAPI.CHEMICAL_REGISTRY.get(id)), 1L));
        }
        if (kind.equals("block")) {
            JsonObject result = entry.deepCopy();
            result.addProperty("kind", "block");
            return result;
        }
        JsonObject result = entry.deepCopy();
        result.addProperty("kind", kind);
        return result;
    }

    private Component entryName(JsonObject entry) {
        // Biomes use the translation key biome.<namespace>.<path>, resource ids use an option
        // label built from their path, and other kinds use the entry's name field.
        if (kind.equals("biome")) {
            ResourceLocation id = ResourceLocation.parse(entry.get("id").getAsString());
            return Component.translatable("biome." + id.getNamespace() + "." + id.getPath());
        }
        return kind.equals("resource")
            ? option(ResourceLocation.parse(entry.get("id").getAsString()).getPath())
            : Component.literal(entry.get("name").getAsString());
    }

    private void filterCatalog() {
        // Status is the remote problem if there is one, else a loading key while loading, else
        // empty.
        status = remote.problem().isBlank() ? remote.loading() ? "designer.status.loading" : "" : remote.problem();
        if (remote.loading() || remote.metadata() == null) {
            catalog = null;
            return;
        }
        DesignerSearch.Query search = DesignerSearch.compile(query);
        // Each entry is matched on its id namespace and an index of its id plus display name; tag
        // kinds also pass the id in the third argument.
        List<JsonObject> entries = remote.entries().stream().filter(entry -> search.matches(
            ResourceLocation.parse(entry.get("id").getAsString()).getNamespace(),
            DesignerSearch.indexed(entry.get("id").getAsString() + " " + entryName(entry).getString()),
            kind.endsWith("_tag") ? List.of(entry.get("id").getAsString()) : List.of())).toList();
        // 24 entries per catalog page
        int pages = Math.max(1, (entries.size() + 23) / 24);
        // The page count rounds up and is at least 1: 50 entries give (50 + 23) / 24 = 3 pages.
        // Clamping keeps catalogPage in range when the results shrink.
        catalogPage = Math.max(0, Math.min(catalogPage, pages - 1));
        catalog = remote.metadata().deepCopy();
        JsonArray page = new JsonArray();
        // With catalogPage 2, entries 48 to 71 are taken.
        entries.stream().skip(catalogPage * 24L).limit(24).forEach(page::add);
        catalog.add("entries", page);
        catalog.addProperty("pages", pages);
        catalog.addProperty("page", catalogPage);
    }

    void receive(long request, JsonObject response) {
        // Rebuilds only when the remote catalog accepts this request's response and has finished
        // loading.
        if (remote.receive(request, response) && !remote.loading()) {
            rebuild();
        }
    }

    void failed(long request, String message) {
        if (remote.fail(request, message)) {
            rebuild();
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Runs the delayed search once its time has passed, then clears it so it fires only once.
        if (searchAt != 0L && System.currentTimeMillis() >= searchAt) {
            searchAt = 0L;
            rebuild();
        }
        // The remote catalog can also ask for a rebuild from its own tick.
        if (remote.tick()) {
            rebuild();
        }
    }

    @Override
    public void removed() {
        // Cancelling here stops the fetch however the screen gets replaced.
        remote.cancel();
        super.removed();
    }

    @Override
    public void onClose() {
        // Cancels the fetch, then returns to the parent screen rather than closing outright.
        remote.cancel();
        minecraft.setScreen(parent);
    }
}
