/*
 * Lets the user start a new bee draft, either from a template or as a copy of an existing bee, and
 * hands the finished JSON to the parent designer screen. Form rows are given the options object,
 * and create validates those values and turns them into a document. For a copy, init sends one id
 * request to the designer session. receive and failed handle the reply, asking again from a later
 * attempt while the suggested id is taken, and the create button stays disabled until an id is
 * accepted.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerProduction;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class NewBeeScreen extends DesignerFormScreen {
    private final BeeDesignerScreen parent;

    /**
     * Form model with keys id, name, english, template and acquisition; the rows are given this
     * object and its keys, and create reads the values back from it.
     */
    private final JsonObject options = new JsonObject();

    /**
     * Deep copy of the bee being duplicated, or null for a new bee; this null check selects every
     * copy-specific branch.
     */
    private final JsonObject source;

    /**
     * Id of the pending session request, or -1 when there is none; replies carrying any other id
     * are ignored.
     */
    private long identityRequest = -1;

    private boolean identityReady;

    private boolean identityStarted;

    /**
     * Lowest copy-suffix attempt still worth trying; receive rejects replies below it, so it only
     * moves forward.
     */
    private int identityAttempt;

    /**
     * Counts the id requests sent; requestIdentity gives up once 16 have gone out.
     */
    private int identityRounds;

    /**
     * Value of the id field when the last request went out; a reply overwrites the id only if the
     * field still holds this value, so a user's edit is kept.
     */
    private String requestedIdentity = "";

    NewBeeScreen(BeeDesignerScreen parent) {
        this(parent, null);
    }

    NewBeeScreen(BeeDesignerScreen parent, JsonObject source) {
        super(tr(source == null ? "new" : "copy"));
        this.parent = parent;
        this.editorParent = parent;
        this.source = source == null ? null : source.deepCopy();
        // Starts from a locally computed free copy id; for a new bee, the fixed default id is used
        // instead when no loaded bee or draft shares its translation key.
        String initialId = BeeDesignerDocument.nextCopyId(
                source == null ? BeeDesignerDocument.create("custombees:resource_bee") : source,
                DesignerDraftIndex.allIds(),
                Set.of());
        if (source == null && !nameExists("custombees:resource_bee")) {
            initialId = "custombees:resource_bee";
        }
        String name = source == null ? "" : BeeDesignerDocument.text(source.getAsJsonObject("names"), "zh_cn", BeeDesignerClient.beeName(source.get("id").getAsString()).getString());
        String english = source == null ? "" : BeeDesignerDocument.text(source.getAsJsonObject("names"), "en_us", "");
        options.addProperty("id", initialId);
        // Copies keep the source names with a copy suffix in each language; an empty name stays
        // empty, and create then leaves that language unset.
        options.addProperty("name", name.isBlank() ? "" : name + "（副本）");
        options.addProperty("english", english.isBlank() ? "" : english + " (Copy)");
        options.addProperty("template", "pb_comb");
        options.addProperty("acquisition", "none");
    }

    @Override
    protected void init() {
        begin();
        // identityStarted limits the id request to the first init, even if the form is initialised
        // again.
        if (source != null && !identityStarted) {
            identityStarted = true;
            requestIdentity();
        }
        section("identity");
        field("id", options, "id", "");
        field("name_zh", options, "name", "");
        field("name_en", options, "english", "");
        note("id_help", tr("identity_help"));
        if (source == null) {
            section("template");
            choice("template", options, "template", "pb_comb", "pb_comb", "pb_direct", "resource_direct", "resource_comb", "mixed_comb", "blank");
            choice("acquisition", options, "acquisition", "none", "none", "productivebees:bee_breeding", "productivebees:bee_conversion", "productivebees:bee_spawning", "productivebees:bee_fishing", "minecraft:crafting_shapeless", "minecraft:crafting_shaped");
            note("template_help", tr("template_help_text"));
        } else {
            note("source", Component.literal(source.get("id").getAsString()));
            note("copy_help", tr("copy_help_text"));
            if (!identityReady) note("", tr("status.loading"));
        }
        finishRows();
        // A copy cannot be created until the session has supplied a free id.
        primaryButton(left, footerY(), 110, tr("create"), this::create).active = source == null || identityReady;
        button(left + contentWidth - 80, footerY(), 80, Component.translatable("gui.cancel"), this::onClose);
    }

    /**
     * Failures end up in status: messages starting with designer. are stored as they are, any
     * other message is also logged, and a null message falls back to designer.error.create.
     */
    private void create() {
        try {
            String id = options.get("id").getAsString();
            ResourceLocation location = ResourceLocation.tryParse(id);
            // The path must be 1 to 96 characters from lowercase letters, digits, underscore, dot
            // or dash; e.g. custombees:iron_bee passes and custombees:Iron fails.
            if (location == null || !location.getPath().matches("[a-z0-9_.-]{1,96}")) {
                throw new IllegalArgumentException("designer.error.id");
            }
            if (nameExists(id)) {
                throw new IllegalArgumentException("designer.error.name_collision");
            }
            JsonObject bee = source == null
                    ? BeeDesignerDocument.create(id)
                    : BeeDesignerDocument.copyAs(source, id);
            // zh_cn reads the name field and en_us reads the english field; blank entries add
            // nothing.
            for (String language : new String[]{"zh_cn", "en_us"}) {
                String name = options.get(language.equals("zh_cn") ? "name" : "english").getAsString();
                if (!name.isBlank()) bee.getAsJsonObject("names").addProperty(language, name);
            }
            // Only a new bee gets a template and an acquisition recipe; copies skip this whole
            // block.
            if (source == null) {
                String template = options.get("template").getAsString();
                if (!template.equals("blank")) {
                    // The template name encodes the output: a comb suffix makes the production
                    // comb-based, pb_ adds a copper ingot item, resource_ adds 1000 FE of energy
                    // at chance 1, mixed_comb adds both, and blank adds no production.
                    boolean comb = template.endsWith("comb");
                    JsonArray items = new JsonArray();
                    JsonArray resources = new JsonArray();
                    if (template.startsWith("pb_") || template.equals("mixed_comb")) {
                        JsonObject item = new JsonObject();
                        item.addProperty("item", "minecraft:copper_ingot");
                        items.add(BeeDesignerDocument.itemOutput(item));
                    }
                    if (template.startsWith("resource_") || template.equals("mixed_comb")) {
                        JsonObject resource = new JsonObject();
                        resource.addProperty("kind", "energy");
                        resource.addProperty("energy_type", "FE");
                        resource.addProperty("amount", "1000");
                        resource.addProperty("chance", 1);
                        resources.add(resource);
                    }
                    BeeDesignerProduction.replace(bee, "main", comb, items, null, resources, 200);
                }
                String acquisition = options.get("acquisition").getAsString();
                if (!acquisition.equals("none")) BeeDesignerDocument.addRecipe(bee, acquisition);
            }
            parent.setDocument(bee);
        } catch (RuntimeException error) {
            status = error.getMessage() == null ? "designer.error.create" : error.getMessage();
            if (!status.startsWith("designer.")) {
                ProductiveBeesGenesis.LOGGER.warn("Cannot create bee draft {}", options.get("id"), error);
            }
        }
    }

    /**
     * Compares translation keys rather than raw ids, so any id whose key equals that of a loaded
     * bee or a draft counts as taken.
     */
    private static boolean nameExists(String id) {
        String key = BeeDesignerDocument.translationKey(id);
        return BeeReloadListener.INSTANCE.getData().keySet().stream()
                .anyMatch(other -> BeeDesignerDocument.translationKey(other.toString()).equals(key))
                || DesignerDraftIndex.allIds().stream()
                .anyMatch(other -> BeeDesignerDocument.translationKey(other).equals(key));
    }

    /**
     * Collects every draft and loaded bee id, finds the first free attempt locally and sends it to
     * the session. Any failure, including the 16-round cap or a negative request id, clears the
     * pending request and sets status, which leaves the create button disabled.
     */
    private void requestIdentity() {
        try {
            if (identityRounds >= 16) {
                throw new IllegalArgumentException("designer.error.copy_limit");
            }
            Set<String> occupied = new HashSet<>(DesignerDraftIndex.allIds());
            BeeReloadListener.INSTANCE.getData().keySet().forEach(id -> occupied.add(id.toString()));
            JsonObject query = copyIdentityQuery(source.get("id").getAsString(), identityAttempt, occupied);
            identityAttempt = query.get("_copy_attempt").getAsInt();
            requestedIdentity = options.get("id").getAsString();
            identityRequest = BeeDesignerClient.request("copy_id", query);
            identityRounds++;
            if (identityRequest < 0) {
                throw new IllegalStateException("designer.error.designer_session");
            }
        } catch (RuntimeException error) {
            identityRequest = -1;
            status = error.getMessage() == null ? "designer.error.copy_limit" : error.getMessage();
        }
    }

    /**
     * Candidate 0 is namespace:path_copy and candidate n is path_copy_(n+1), with the path first
     * cut to 80 characters; the loop skips occupied keys from attempt upward. Example:
     * custombees:iron with custombees:iron_copy taken and attempt 0 returns 1, i.e. iron_copy_2.
     * Results outside 0..4095 throw copy_limit.
     */
    static JsonObject copyIdentityQuery(String sourceId, int attempt, Collection<String> occupiedIds) {
        ResourceLocation source = ResourceLocation.parse(sourceId);
        String base = source.getPath().substring(0, Math.min(80, source.getPath().length())) + "_copy";
        String basePrefix = source.getNamespace() + ":" + base;
        Set<String> occupied = new HashSet<>();
        occupiedIds.forEach(id -> occupied.add(BeeDesignerDocument.translationKey(id)));
        int candidate = attempt;
        while (candidate < 4096 && occupied.contains(BeeDesignerDocument.translationKey(
                candidate == 0 ? basePrefix : basePrefix + "_" + (candidate + 1)))) {
            candidate++;
        }
        if (candidate < 0 || candidate >= 4096) {
            throw new IllegalArgumentException("designer.error.copy_limit");
        }
        JsonObject query = new JsonObject();
        query.addProperty("id", sourceId);
        query.addProperty("_copy_attempt", candidate);
        return query;
    }

    /**
     * Ignores stale replies and replies that arrive after another screen has replaced this one. A
     * reply that goes backwards or past 4095 ends with copy_limit. One naming an id that exists
     * locally triggers another request from the next attempt. Otherwise the id is applied and
     * create is enabled, and the form is rebuilt in every handled case.
     */
    void receive(long request, JsonObject response) {
        if (request != identityRequest || minecraft.screen != this) return;
        identityRequest = -1;
        String candidate = response.get("id").getAsString();
        int nextAttempt = response.get("attempt").getAsInt();
        if (nextAttempt < identityAttempt || nextAttempt >= 4096) {
            status = "designer.error.copy_limit";
        } else if (nameExists(candidate)) {
            identityAttempt = nextAttempt + 1;
            requestIdentity();
        } else {
            if (requestedIdentity.equals(options.get("id").getAsString())) {
                options.addProperty("id", candidate);
            }
            identityReady = true;
        }
        rebuild();
    }

    /**
     * Returns false for any request other than the pending one, leaving it unhandled here; a
     * matching failure clears the request and shows its message.
     */
    boolean failed(long request, String message) {
        if (request != identityRequest) return false;
        identityRequest = -1;
        status = message;
        rebuild();
        return true;
    }

    @Override
    public void onClose() {
        // Cancels any pending id request, then returns to the designer screen without creating
        // anything.
        BeeDesignerClient.cancelRequest(identityRequest);
        identityRequest = -1;
        minecraft.setScreen(parent);
    }
}
