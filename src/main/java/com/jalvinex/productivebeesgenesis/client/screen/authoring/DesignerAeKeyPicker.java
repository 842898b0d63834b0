/*
 * Shows a paged, searchable list of AE2 keys and hands the chosen key's JSON to a callback before
 * returning to the parent screen. A static Source builds the catalogue: it lists the key types and
 * a fixed set of resource keys, then takes a little more from the external ingredient iterator on
 * each tick. Every init rebuilds the widgets, but it only re-filters the list when the query, the
 * type or the entry count has changed. tick() calls init again through rebuild() when the source
 * grows, finishes, is replaced, or when the 150 ms search delay has passed. A key can also be
 * chosen by dragging an AE key, a generic stack or a wrapped item stack onto the content area.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.GenericStack;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2ResourceKeyBridge;
import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

final class DesignerAeKeyPicker extends DesignerFormScreen {
    /**
     * Shared by every picker so indexing isn't repeated. init replaces it when the language
     * instance or the ingredient version differs from the one it was built with, and clear() drops
     * it.
     */
    private static Source cached;

    private final Screen parent;
    private final Consumer<JsonObject> chosen;
    private Source source;
    private String query = "";
    private String type = "all_key_types";
    /**
     * Time in milliseconds after which a typed query triggers a rebuild; 0 means no search is
     * waiting.
     */
    private long searchAt;
    /**
     * Entry count and ready flag of the source at the last init; tick compares against them so it
     * only rebuilds when indexing has made progress.
     */
    private int observedSize;
    private boolean observedReady;
    private List<Entry> matches = List.of();
    /**
     * Query and type that matches was computed for; setting filteredQuery to null forces the next
     * init to filter again.
     */
    private String filteredQuery;
    private String filteredType;
    /**
     * Zero-based page of matches, 24 per page. It is separate from the inherited page field, which
     * is reset to 0 whenever this one changes.
     */
    private int itemPage;
    private EditBox pageInput;

    DesignerAeKeyPicker(Screen parent, Consumer<JsonObject> chosen) {
        super(tr("pick_ae_key"));
        this.parent = parent;
        editorParent = parent;
        this.chosen = chosen;
    }

    /**
     * The next init, or the next tick through its source != cached check, then starts from a fresh
     * Source.
     */
    static void clear() {
        cached = null;
    }

    @Override
    protected boolean showsInventory() {
        return true;
    }

    @Override
    protected void init() {
        begin();
        // Labels are translated text and entries come from the ingredient list, so a different
        // language or ingredient version makes the cached index stale.
        if (cached == null || cached.language != Language.getInstance()
                || cached.version != BeeDesignerClient.ingredientVersion) {
            cached = new Source();
        }
        // A new source may hold the same number of entries as the old one, so the size check alone
        // would keep stale matches.
        if (source != cached) {
            filteredQuery = null;
        }
        source = cached;
        searchField(
                frameTop + 32,
                query,
                value -> {
                    query = value;
                    page = 0;
                    itemPage = 0;
                    // Typing only schedules the search; tick calls rebuild once this deadline
                    // passes, so each keystroke does not filter the whole index.
                    searchAt = System.currentTimeMillis() + 150L;
                });
        contentTop = frameTop + 56;
        rows.add(new Row(
                "ae_type",
                (x, y, w) -> dropdown(
                        x,
                        y,
                        w,
                        type,
                        source.types.toArray(String[]::new),
                        value -> {
                            type = value;
                            page = 0;
                            itemPage = 0;
                        }),
                20,
                true));
        note("", tr("ae_key_help"));
        // Filtering runs again on a new query or type, or when the source has grown since the last
        // pass.
        if (!query.equals(filteredQuery)
                || !type.equals(filteredType)
                || observedSize != source.entries.size()) {
            var compiled = DesignerSearch.compile(query);
            matches = source.entries.stream()
                    .filter(entry -> (type.equals("all_key_types") || entry.type.equals(type))
                            && compiled.matches(
                                    entry.namespace, entry.searchable, List.of()))
                    .toList();
            filteredQuery = query;
            filteredType = type;
        }
        // Clamps after filtering, because the list may have shrunk: with 10 matches pages() is 1,
        // so a stored itemPage of 2 becomes 0.
        itemPage = Math.min(itemPage, pages() - 1);
        // Shows the current page's slice. For example, itemPage 1 with 30 matches covers indices
        // 24 to 29.
        for (Entry entry : matches.subList(
                itemPage * 24, Math.min(matches.size(), (itemPage + 1) * 24))) {
            rows.add(new Row(
                    "",
                    (x, y, w) -> button(
                            x,
                            y,
                            w,
                            entry.label,
                            () -> select(entry.data))));
        }
        if (!source.ready) note("", tr("status.indexing"));
        if (matches.isEmpty() && source.ready) note("", tr("ae_key_empty"));
        if (source.unavailable > 0) {
            note("", Component.translatable("designer.ae_key_unavailable", source.unavailable));
        }
        // Recorded after the rows are built, so tick only sees changes that happen after this
        // rebuild.
        observedSize = source.entries.size();
        observedReady = source.ready;
        finishRows();
        button(left, footerY(), 22, Component.literal("‹"), () -> changePage(-1))
                .active = itemPage > 0;
        pageInput = new DesignerTheme.Input(
                font, left + 30, footerY() + 5, 32, 20, tr("page_number"));
        pageInput.setMaxLength(6);
        pageInput.setValue(Integer.toString(itemPage + 1));
        pageInput.setTooltip(Tooltip.create(tr("page_number_help")));
        addRenderableWidget(pageInput);
        button(left + 68, footerY(), 42, Component.literal("/" + pages()), () -> {})
                .active = false;
        button(left + 112, footerY(), 22, Component.literal("›"), () -> changePage(1))
                .active = itemPage + 1 < pages();
        button(left + contentWidth - 80, footerY(), 80, tr("back"), this::onClose);
        ghost(
                left,
                contentTop,
                contentWidth,
                Math.max(20, editorBottom() - contentTop),
                object -> object instanceof AEKey
                        || object instanceof GenericStack
                        || (object instanceof ItemStack stack && GenericStack.isWrapped(stack)),
                object -> {
                    AEKey key =
                            object instanceof AEKey aeKey
                                    ? aeKey
                                    : object instanceof GenericStack stack
                                            ? stack.what()
                                            : unwrapKey((ItemStack) object);
                    // A wrapped stack that can't be unwrapped gives no key, which selectKey rejects.
                    var data = new JsonObject();
                    DesignerAeItemKey.selectKey(data, key);
                    select(data);
                });
    }

    /**
     * Returns null when the stack is marked as wrapped but cannot be unwrapped.
     */
    private static AEKey unwrapKey(ItemStack stack) {
        GenericStack wrapped = GenericStack.unwrapItemStack(stack);
        return wrapped == null ? null : wrapped.what();
    }

    /**
     * Ceiling division by 24 with at least one page: 0 or 24 matches give 1 page, and 25 give 2.
     */
    private int pages() {
        return Math.max(1, (matches.size() + 23) / 24);
    }

    private void changePage(int delta) {
        itemPage = Math.max(0, Math.min(pages() - 1, itemPage + delta));
        page = 0;
        rebuild();
    }

    @Override
    protected boolean keyContent(int key, int scan, int modifiers) {
        if (!hasDropdown()
                && getFocused() == pageInput
                && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
            try {
                itemPage = Math.max(0, Math.min(pages() - 1, Integer.parseInt(pageInput.getValue()) - 1));
                page = 0;
                rebuild();
            } catch (NumberFormatException exception) {
                status = "designer.error.page_number";
            }
            return true;
        }
        return super.keyContent(key, scan, modifiers);
    }

    /**
     * Passes a deep copy, so the receiver cannot change the entry's JSON, which later pickers
     * reuse through the cache.
     */
    private void select(JsonObject data) {
        chosen.accept(data.deepCopy());
        minecraft.setScreen(parent);
    }

    @Override
    public void tick() {
        // Indexes another slice on every tick, even while the filter is unchanged.
        source.advance();
        if (source != cached
                || source.entries.size() != observedSize
                || source.ready != observedReady
                || searchAt != 0L && System.currentTimeMillis() >= searchAt) {
            searchAt = 0L;
            rebuild();
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /**
     * type is the key type's id (matched by the type dropdown), namespace is the key's mod id,
     * searchable is the text indexed by DesignerSearch, and data is the JSON produced by
     * selectKey.
     */
    private record Entry(String type, String namespace, String searchable, Component label, JsonObject data) {
    }

    private static final class Source {
        /**
         * The language and ingredient version at build time; init compares them to decide whether
         * this index is stale.
         */
        private final Language language = Language.getInstance();
        private final long version = BeeDesignerClient.ingredientVersion;
        private final List<String> types = new ArrayList<>();
        private final List<Entry> entries = new ArrayList<>();
        /**
         * JSON text of each added entry's data; an entry whose JSON is already here is dropped as
         * a duplicate.
         */
        private final Set<String> identities = new HashSet<>();
        private final Iterator<?> ingredients = BeeDesignerClient.externalIngredients();
        /**
         * ready turns true once the iterator is exhausted or the entry cap is reached. unavailable
         * counts the keys that could not be resolved or described.
         */
        private boolean ready;
        private int unavailable;

        private Source() {
            types.add("all_key_types");
            // Needs a loaded level for its registries. The types list starts with the
            // all_key_types sentinel, followed by the sorted registry ids.
            RegistryAccess registries = Minecraft.getInstance().level.registryAccess();
            registries.registryOrThrow(AEKeyType.REGISTRY_KEY).keySet().stream()
                    .sorted()
                    .forEach(id -> types.add(id.toString()));
            for (ResourceKey resource : List.of(
                    ResourceTypes.FE,
                    ResourceTypes.SOURCE,
                    ResourceTypes.SOUL,
                    ResourceTypes.AIR,
                    ResourceTypes.EXPERIENCE,
                    ResourceTypes.HIGH_VOLTAGE,
                    ResourceTypes.EXTREME_HIGH_VOLTAGE)) {
                try {
                    // A null result is skipped without counting; only a thrown exception counts as
                    // unavailable.
                    AEKey key = Ae2ResourceKeyBridge.resolve(registries, resource);
                    if (key != null) add(key);
                } catch (RuntimeException exception) {
                    unavailable++;
                    ProductiveBeesGenesis.LOGGER.debug("Designer resource key unavailable: {}", resource, exception);
                }
            }
        }

        /**
         * Takes at most 256 objects per call and stops after about 2 ms (2,000,000 ns) or at
         * 16,384 entries, so a large ingredient list is spread over many ticks. Objects that are
         * not AE keys, generic stacks or wrapped item stacks are skipped.
         */
        private void advance() {
            if (ready) return;
            long started = System.nanoTime();
            int processed = 256;
            while (ingredients.hasNext()
                    && processed-- > 0
                    && System.nanoTime() - started < 2_000_000L
                    && entries.size() < 16_384) {
                Object object = ingredients.next();
                if (object instanceof AEKey key) {
                    add(key);
                } else if (object instanceof GenericStack stack) {
                    add(stack.what());
                } else if (object instanceof ItemStack stack && GenericStack.isWrapped(stack)) {
                    GenericStack wrapped = GenericStack.unwrapItemStack(stack);
                    if (wrapped == null) {
                        unavailable++;
                        continue;
                    }
                    add(wrapped.what());
                }
            }
            // Reaching the cap also counts as ready, so any ingredients beyond 16,384 entries are
            // never indexed.
            ready = !ingredients.hasNext() || entries.size() >= 16_384;
        }

        /**
         * Builds the label as display name, type id and key id joined by " · ", and indexes that
         * label together with the type's description. Only the first key with a given JSON is
         * kept. A null key, or any key whose lookups throw, is counted in unavailable and logged
         * at debug level instead of being added.
         */
        private void add(AEKey key) {
            var data = new JsonObject();
            try {
                DesignerAeItemKey.selectKey(data, key);
                String type = key.getType().getId().toString();
                Component label = key.getDisplayName().copy()
                        .append(" · " + type + " · " + key.getId());
                String namespace = key.getModId();
                String searchable = DesignerSearch.indexed(
                        label.getString() + " " + key.getType().getDescription().getString());
                Entry entry = new Entry(type, namespace, searchable, label, data);
                if (identities.add(data.toString())) entries.add(entry);
            } catch (RuntimeException exception) {
                unavailable++;
                ProductiveBeesGenesis.LOGGER.debug(
                        "Designer AE key unavailable for type {}",
                        key == null ? "null" : key.getClass().getName(),
                        exception);
            }
        }
    }
}
