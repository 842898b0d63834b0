/*
 * A searchable, paged chooser that lists machines from a remote catalog and, on submit, adds a new
 * machine recipe to the bee document or moves an existing recipe to another machine.
 * DesignerRemoteCatalog holds the fetched entries, and filterCatalog cuts them by host tab and
 * search query into a 24-entry page stored in catalog, which init renders. Responses and failures
 * arrive through receive and failed, and tick applies debounced searches and remote updates, each
 * ending in a rebuild. createOrReplace works on a deep copy of the document and writes recipes and
 * machine_sources back only after every check passes.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerProtocol;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class DesignerMachinePicker extends DesignerFormScreen {
    private final Screen parent;
    private final JsonObject document;
    /**
     * Holds the current host tab under "host".
     */
    private final JsonObject options = new JsonObject();
    /**
     * The filtered page view: the remote metadata plus "entries", "pages" and "page"; null while
     * loading or without metadata.
     */
    private JsonObject catalog;
    private String query = "";
    private String selected = "";
    private final DesignerRemoteCatalog remote = new DesignerRemoteCatalog("machine");
    /**
     * Time at which a pending search rebuild fires; 0 means none is pending.
     */
    private long searchAt;
    private int catalogPage;
    private boolean loading;
    /**
     * Empty means create a new recipe; otherwise the id of the recipe to migrate.
     */
    private final String replacementId;

    DesignerMachinePicker(Screen parent, JsonObject document) {
        this(parent, document, "");
    }

    DesignerMachinePicker(Screen parent, JsonObject document, String replacementId) {
        super(tr("machine_choose"));
        this.parent = parent;
        editorParent = parent;
        this.document = document;
        this.replacementId = replacementId;
        options.addProperty("host", "all_hosts");
    }

    @Override protected void init() {
        begin();
        // Typing resets to the first page and schedules a rebuild 200 ms later; tick fires it, so
        // a burst of keystrokes filters once after the last.
        searchField(frameTop + 32, query, value -> {
            query = value;
            catalogPage = 0;
            searchAt = System.currentTimeMillis() + 200;
        });
        contentTop = frameTop + 56;
        // Every tab is enabled, and switching tabs resets to the first page.
        tabs(left, contentTop, contentWidth, options.get("host").getAsString(),
                new String[] {"all_hosts", "MI", "MBD2", "MMR"},
                value -> true, value -> {
                    options.addProperty("host", value);
                    catalogPage = 0;
                    rebuild();
                });
        contentTop += 24;
        // Only the first build starts a request; later rebuilds reuse the running or finished one.
        if (!remote.started()) request();
        // Refiltering on every build applies the current query, host and page.
        filterCatalog();
        if (loading) note("", tr("status.loading_machines"));
        if (catalog != null) {
            for (JsonElement element : catalog.getAsJsonArray("entries")) {
                JsonObject machine = element.getAsJsonObject();
                String id = machine.get("id").getAsString();
                // Rows are disabled while loading or when the remote reports a problem, so a stale
                // list cannot be selected.
                rows.add(new DesignerFormScreen.Row("", (x, y, w) -> addRenderableWidget(new DesignerTheme.Tab(x, y, w,
                        machineName(machine).copy().append(" · " + id), id.equals(selected), () -> {
                            selected = id;
                            rebuild();
                        })).active = !loading && remote.problem().isBlank()));
            }
            if (catalog.getAsJsonArray("entries").isEmpty() && !loading) {
                note("", tr("machine_none"));
            }
            String host = options.get("host").getAsString();
            for (Map.Entry<String, JsonElement> status :
                    catalog.getAsJsonObject("hosts").entrySet()) {
                // A host gets a note only when it is in the current tab and reports a non-empty
                // problem; an empty version means the host is missing.
                if ((host.equals("all_hosts") || host.equals(status.getKey())) &&
                        !status.getValue().getAsJsonObject().get("problem").getAsString()
                                .isEmpty()) {
                    String version = status.getValue().getAsJsonObject()
                            .get("version").getAsString();
                    note("", Component.translatable(version.isEmpty()
                                    ? "designer.machine_host_missing" : "designer.machine_host_version",
                            status.getKey(), version));
                }
            }
        }
        note("", tr("machine_choose_help"));
        finishRows();
        // Without a catalog there is one page, so both page buttons stay inactive.
        int pages = catalog == null ? 1 : catalog.get("pages").getAsInt();
        button(left, footerY(), 20, Component.literal("‹"), () -> changePage(-1))
                .active = !loading && catalogPage > 0;
        button(left + 24, footerY(), 20, Component.literal("›"), () -> changePage(1))
                .active = !loading && catalogPage + 1 < pages;
        button(left + 52, footerY(), 70, tr("refresh"), () -> {
            request();
            rebuild();
        }).active = !loading;
        // Leaves a 6px gap before Cancel: submit starts at 126 and ends at contentWidth-71, so a
        // 300px content width gives a 103px button.
        int submitWidth = Math.max(50, contentWidth - 197);
        primaryButton(left + 126, footerY(), submitWidth,
                tr(replacementId.isEmpty() ? "machine_create" : "machine_replace"), this::create)
                .active = !loading && remote.problem().isBlank() && selected() != null;
        button(left + contentWidth - 65, footerY(), 65, Component.translatable("gui.cancel"),
                this::onClose);
    }

    /**
     * Only the current page is searched, so a selection on another page returns null and disables
     * submit.
     */
    private JsonObject selected() {
        if (catalog == null) return null;
        return catalog.getAsJsonArray("entries").asList().stream()
                .map(JsonElement::getAsJsonObject)
                .filter(object -> object.get("id").getAsString().equals(selected)).findFirst().orElse(null);
    }

    private void create() {
        // The exception message, a translation key with optional "|" arguments, becomes the status
        // line.
        try { createOrReplace(); } catch (RuntimeException exception) {
            status = exception.getMessage();
        }
    }

    /**
     * Prefers a JSON "display_name" component, then "name", then "machine", then an empty string.
     */
    static Component machineName(JsonObject machine) {
        if (machine.has("display_name")) {
            return Component.Serializer.fromJson(machine.get("display_name"),
                    Minecraft.getInstance().level.registryAccess());
        }
        return Component.literal(BeeDesignerDocument.text(machine, "name",
                BeeDesignerDocument.text(machine, "machine", "")));
    }

    private void createOrReplace() {
        if (remote.loading() || !remote.problem().isBlank()) return;
        JsonObject machine = selected();
        if (machine == null) return;
        // All edits go to a copy; any early return or exception before the commit below leaves the
        // document unchanged.
        JsonObject next = document.deepCopy();
        JsonObject recipes = next.getAsJsonObject("recipes");
        // The 64-recipe cap applies only when creating, since a replacement keeps the same count.
        if (replacementId.isEmpty() && recipes.size() >= 64) {
            status = "designer.error.machine_entries";
            return;
        }
        ResourceLocation bee = ResourceLocation.parse(document.get("id").getAsString());
        // For bee "mymod:honey" the prefix is "mymod:bee_designer/honey/machine/", and the loop
        // takes the first unused number, e.g. 1.
        String prefix = bee.getNamespace() + ":bee_designer/" + bee.getPath() + "/machine/";
        int number = 1;
        while (recipes.has(prefix + number)) number++;
        String id = replacementId.isEmpty() ? prefix + number : replacementId;
        // An unknown host name makes valueOf throw, which create reports as status.
        BeeDesignerMachineRecipes.Host host = BeeDesignerMachineRecipes.Host.valueOf(machine.get("host").getAsString());
        JsonObject recipe = replacementId.isEmpty()
                ? BeeDesignerMachineRecipes.create(host, machine.get("serializer").getAsString(),
                machine.get("machine").getAsString(), bee.toString())
                : BeeDesignerMachineRecipes.migrate(recipes.getAsJsonObject(id), host,
                machine.get("serializer").getAsString(), machine.get("machine").getAsString(),
                bee.toString(), minecraft.level.registryAccess());
        // Rejects the result when the catalog marks a used content kind as unsupported; e.g.
        // "fluid_output": false with a fluid output gives
        // "designer.error.machine_migration_field|fluid".
        for (var entry : BeeDesignerMachineRecipes.entries(recipe)) {
            String field = entry.kind() + (entry.input() ? "_input" : "_output");
            if (machine.has(field) && !machine.get(field).getAsBoolean()) {
                throw new IllegalArgumentException("designer.error.machine_migration_field|"
                        + entry.kind());
            }
        }
        BeeDesignerMachineRecipes.recipeIdentity(recipe, id);
        recipes.add(id, recipe);
        // The source record keeps the catalog entry, its version as host_version and a "new" parse
        // status.
        JsonObject source = machine.deepCopy();
        source.addProperty("host_version", source.get("version").getAsString());
        source.addProperty("parse_status", "new");
        BeeDesignerDocument.object(next, "machine_sources").add(id, source);
        // The size check runs on the serialized copy, so an oversized result throws before the
        // original is touched.
        BeeDesignerProtocol.checkSize(next.toString());
        // Commit point: both changed sections are copied from the working copy into the original.
        document.add("recipes", recipes);
        document.add("machine_sources", next.get("machine_sources"));
        // The recipe screen gets this picker's parent, so closing it skips back past the picker.
        minecraft.setScreen(new DesignerMachineRecipeScreen(parent, recipe, id, source));
    }

    private void changePage(int delta) {
        // No bounds check here; filterCatalog clamps the page during the rebuild.
        catalogPage += delta;
        rebuild();
    }

    private void request() {
        // Filtering right after start sets the loading state and status before the next build.
        remote.start();
        filterCatalog();
    }

    void receive(long requestId, JsonObject response) {
        // Ignores responses that the remote does not accept and any that leave it still loading.
        if (!remote.receive(requestId, response) || remote.loading()) return;
        filterCatalog();
        // Keeps the selection if it is on the current page; otherwise selects the first entry, or
        // nothing when the page is empty.
        if (selected() == null) selected = catalog != null && !catalog.getAsJsonArray("entries").isEmpty()
                ? catalog.getAsJsonArray("entries").get(0).getAsJsonObject().get("id").getAsString() : "";
        rebuild();
    }

    private void filterCatalog() {
        loading = remote.loading();
        // A remote problem takes precedence, then the loading key, then an empty status.
        status = remote.problem().isBlank()
                ? loading ? "designer.status.loading_machines" : "" : remote.problem();
        if (remote.loading() || remote.metadata() == null) {
            catalog = null;
            return;
        }
        DesignerSearch.Query search = DesignerSearch.compile(query);
        String host = options.get("host").getAsString();
        // A machine passes when its host matches the tab and the query matches its id namespace
        // plus the indexed id and display name.
        List<JsonObject> filtered = remote.entries().stream().filter(machine ->
                        (host.equals("all_hosts") || host.equals(machine.get("host").getAsString())) &&
                                search.matches(ResourceLocation.parse(machine.get("id").getAsString()).getNamespace(),
                                        DesignerSearch.indexed(machine.get("id").getAsString() +
                                                " " + machineName(machine).getString()), List.of()))
                .toList();
        // Page count is the ceiling of size/24 with a minimum of 1: 50 entries give (50+23)/24 =
        // 3, and 0 entries give 1.
        int pairs = Math.max(1, (filtered.size() + 23) / 24);
        // Keeps the page in range after filtering shrinks the list; page 5 with 3 pages becomes 2.
        catalogPage = Math.max(0, Math.min(catalogPage, pairs - 1));
        catalog = remote.metadata().deepCopy();
        JsonArray page = new JsonArray();
        filtered.stream().skip((long) catalogPage * 24).limit(24).forEach(page::add);
        catalog.add("entries", page);
        catalog.addProperty("pages", pairs);
        catalog.addProperty("page", catalogPage);
    }

    void failed(long requestId, String message) {
        // Ignores failures that the remote does not accept for its current request.
        if (!remote.fail(requestId, message)) return;
        loading = false;
        status = message;
        if (minecraft.screen == this) rebuild();
    }

    @Override public void tick() {
        super.tick();
        if (searchAt != 0 && System.currentTimeMillis() >= searchAt) {
            searchAt = 0;
            rebuild();
        }
        // Rebuilds whenever remote.tick() returns true.
        if (remote.tick()) rebuild();
    }

    @Override public void removed() {
        // Cancels the outstanding request however the screen is left; onClose also cancels before
        // switching.
        remote.cancel();
        super.removed();
    }

    @Override public void onClose() {
        remote.cancel();
        minecraft.setScreen(parent);
    }
}
