/*
 * Client-side hub for the bee designer: it installs the protocol receiver, routes each server
 * response to whichever designer screen should take it, and sends queued requests to the server
 * one at a time from the client tick. All of its state is static and shared: the current session
 * id, its sequence counter, the outgoing queue, the set of cancelled sequences, and the registered
 * bee-name snapshot. The name snapshot is assembled from names_reset, names and names_complete
 * batches and is then overlaid on the game's Language so bee translation keys show those names. An
 * "open" response starts a fresh session and shows a new designer screen, while logout clears
 * every cache, drops the session and restores the base language.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerEggs;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerProtocol;
import com.jalvinex.productivebeesgenesis.mixin.client.DesignerLanguageAccess;
import com.jalvinex.productivebeesgenesis.network.FilterConfigResultPayload;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client state and rendering hooks for the in-game bee designer. */
@EventBusSubscriber(modid = "productivebeesgenesis", value = Dist.CLIENT)
public final class BeeDesignerClient {
    /** Registered bee names by bee id, as received from the server. */
    private static Map<String, JsonObject> NAMES = Map.of();

    /** Bee ids the server reported as retired. */
    private static Set<String> RETIRED = Set.of();

    /**
     * Batch being assembled between a names_reset and its names_complete; null when none is in
     * progress or after a batch was rejected.
     */
    private static DesignerNameBatch nameBatch;
    /**
     * Connection the current name state belongs to; a name response arriving on a different
     * connection wipes all name state before it is handled.
     */
    private static Connection namesConnection;
    /**
     * Sequence of the last completed name batch, or -1 when none has completed; batches older than
     * this are ignored.
     */
    private static long namesGeneration = -1;

    /**
     * Main designer screen created by the "open" response; it receives every response that no more
     * specific screen claimed.
     */
    private static BeeDesignerScreen screen;
    /**
     * Session from the last "open" response; while null, request returns -1 and every non-name
     * response is dropped.
     */
    private static UUID session;
    /**
     * Last sequence handed out; "open" resets it to 0 and request pre-increments it, so the first
     * request of a session is 1.
     */
    private static long sequence;
    /**
     * Outgoing requests, oldest first, capped at 32 entries by request and drained one at a time
     * by tick.
     */
    private static final ArrayDeque<BeeDesignerProtocol.Request> REQUESTS = new ArrayDeque<>();
    /**
     * nanoTime of the last send; tick compares against it to space sends at least 160 ms apart.
     */
    private static long lastSent;
    /**
     * Sequences whose responses must be dropped; insertion order lets the oldest entry be evicted
     * once more than 128 are held.
     */
    private static final Set<Long> CANCELLED = new LinkedHashSet<>();
    /**
     * Set whenever the name snapshot changes so the next tick rebuilds the language overlay.
     */
    private static boolean namesDirty;
    private static Supplier<Iterator<?>> externalIngredients = Collections::emptyIterator;
    static long ingredientVersion;
    /**
     * Until a viewer is installed, every lookup ignores its arguments and returns the
     * "designer.jei_unavailable" key.
     */
    private static BiFunction<String, ItemStack, String> recipeViewer =
            (bee, product) -> "designer.jei_unavailable";

    public static void recipeViewer(BiFunction<String, ItemStack, String> viewer) {
        recipeViewer = viewer;
    }

    static String viewRecipes(String id, ItemStack preferredProduct) {
        // The viewer gets a copy, so it cannot alter the stack the caller still holds.
        return recipeViewer.apply(id, preferredProduct.copy());
    }

    /** Supplies external ingredient iterators, e.g. from a recipe viewer integration. */
    public static void externalIngredients(Supplier<Iterator<?>> ingredients) {
        externalIngredients = ingredients;
        // Bumped on every replacement so readers can tell that the ingredient source changed.
        ingredientVersion++;
    }

    static Iterator<?> externalIngredients() {
        return externalIngredients.get();
    }

    /** Persists a local draft and reports the status through the callback. */
    public static void saveDraft(JsonObject document, Consumer<String> callback) {
        // Same as the three-argument form with a no-op follow-up.
        saveDraft(document, callback, () -> {});
    }

    /**
     * Checks the size first, then writes asynchronously through DesignerProjectFiles; write
     * failures go to the same callback as status text.
     */
    static void saveDraft(
            JsonObject document, Consumer<String> callback, Runnable afterSuccess) {
        String encoded = document.toString();
        // Captured before the write so the success path can tell whether the draft index lifecycle
        // changed while the file was being written.
        long epoch = DesignerDraftIndex.lifecycle();
        try {
            // Reject oversized drafts before writing them to a local project file.
            BeeDesignerProtocol.checkSize(encoded);
            DesignerProjectFiles.saveDraft(encoded, () -> {
                // If the lifecycle moved on, the draft is still reported as saved but is not added
                // to the index.
                if (epoch == DesignerDraftIndex.lifecycle()) {
                    // Re-parsed from the exact string that was written, so the index matches the
                    // saved file even if the caller mutates the document afterwards.
                    JsonObject indexed = JsonParser.parseString(encoded).getAsJsonObject();
                    DesignerDraftIndex.saved(indexed);
                }
                callback.accept("designer.status.draft_saved");
                afterSuccess.run();
            }, callback);
        } catch (RuntimeException exception) {
            // Covers failures thrown synchronously; a null message falls back to the simple class
            // name, for example "IllegalStateException".
            callback.accept(exception.getMessage() == null
                    ? exception.getClass().getSimpleName() : exception.getMessage());
        }
    }
    public static void loadDraft(Consumer<JsonObject> callback, Consumer<String> failure) {
        DesignerProjectFiles.latestDraft(callback, failure);
    }
    private BeeDesignerClient() {
    }

    /**
     * Checks the last completed snapshot only, so it is false for every bee before any batch
     * completes.
     */
    public static boolean retired(String bee) {
        return RETIRED.contains(bee);
    }

    /**
     * -1 until the first name batch completes on this connection.
     */
    public static long registeredNamesGeneration() {
        return namesGeneration;
    }

    public static long resourceNamesGeneration() {
        return DesignerEnglishNames.generation();
    }

    /** Search terms for a bee: its id plus its English name, if one is known. */
    public static List<String> registeredSearchNames(String id) {
        // Lookup order: the server's en_us name, then the English resource name for the bee's
        // translation key; an id with neither yields just List.of(id).
        JsonObject names = NAMES.get(id);
        String english = names == null ? "" : BeeDesignerDocument.text(names, "en_us", "");
        if (english.isBlank()) {
            english = DesignerEnglishNames.name(BeeDesignerDocument.translationKey(id));
        }
        return english.isBlank() ? List.of(id) : List.of(id, english);
    }

    /** Resolves a designer egg name to the bee's registered or edited name in the current language or English. */
    static Component itemName(ItemStack stack) {
        // Custom names must never be replaced by the species name carried by a designer egg.
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            return stack.getHoverName();
        }
        // Stacks without a designer bee id keep their normal hover name.
        ResourceLocation bee = BeeDesignerEggs.bee(stack);
        if (bee == null) {
            return stack.getHoverName();
        }
        JsonObject names = NAMES.get(bee.toString());
        // When the designer is editing this same bee, its unsaved names replace the server ones so
        // renames show at once; a document without "names" falls back to the hover name.
        JsonObject document = screen == null ? null : screen.editingDocument();
        if (document != null && bee.toString().equals(BeeDesignerDocument.text(document, "id", ""))) {
            names = document.getAsJsonObject("names");
        }
        if (names == null) {
            return stack.getHoverName();
        }
        String language = net.minecraft.client.Minecraft.getInstance().options.languageCode;
        // Fallback chain: current language, then en_us, then the bee id; with de_de missing and
        // en_us set to "Iron Bee", the display is "Iron Bee".
        String display = BeeDesignerDocument.text(names, language,
                BeeDesignerDocument.text(names, "en_us", bee.toString()));
        return Component.translatable("designer.named_bee_egg",
                display.isBlank() ? bee.toString() : display);
    }

    /**
     * Same live-document override as itemName, but it returns the plain name and falls back to
     * BeeDesignerScreen.beeName when both language lookups are blank.
     */
    static Component beeName(String id) {
        JsonObject names = NAMES.get(id); JsonObject live = screen == null ? null : screen.editingDocument();
        if (live != null && id.equals(BeeDesignerDocument.text(live, "id", ""))) names = live.getAsJsonObject("names");
        if (names != null) {
            String language = net.minecraft.client.Minecraft.getInstance().options.languageCode;
            String display = BeeDesignerDocument.text(names, language, BeeDesignerDocument.text(names, "en_us", ""));
            if (!display.isBlank()) return Component.literal(display);
        }
        return BeeDesignerScreen.beeName(id);
    }

    /**
     * Must run before any designer or filter response arrives, since it installs the static
     * receivers those payloads call.
     */
    public static void initialize() {
        BeeDesignerProtocol.clientReceiver = BeeDesignerClient::receive;
        FilterConfigResultPayload.receiver = DesignerFilterScreen::receive;
    }

    /**
     * Closes the designer screen if one exists, otherwise whatever screen is currently open.
     */
    static void closeEditorWindow() {
        if (screen != null) screen.onClose();
        else if (net.minecraft.client.Minecraft.getInstance().screen != null) {
            net.minecraft.client.Minecraft.getInstance().screen.onClose();
        }
    }

    /** Queues a request; tick sends queued requests to the server at a throttled rate. */
    public static long request(String action, JsonObject json) {
        // -1 signals that nothing was queued; passing it to cancelRequest removes nothing and
        // records nothing because of its positive-sequence guard.
        if (session == null) return -1;
        // Fail before queuing a request whose body exceeds the protocol size cap.
        String body = json.toString();
        // The size check runs before the queue-full check, and the sequence is only incremented
        // once both pass, so rejected requests consume no number.
        BeeDesignerProtocol.checkSize(body);
        if (REQUESTS.size() >= 32) throw new IllegalStateException("designer.error.queue");
        REQUESTS.addLast(new BeeDesignerProtocol.Request(session, ++sequence, action, body));
        return sequence;
    }

    static void cancelRequest(long requestSequence) {
        // Drops the request if it has not been sent yet.
        REQUESTS.removeIf(request -> request.sequence() == requestSequence);
        // A positive sequence is also remembered so a response already in flight gets discarded;
        // past 128 entries the oldest one is evicted.
        if (requestSequence > 0) {
            CANCELLED.add(requestSequence);
            if (CANCELLED.size() > 128) CANCELLED.remove(CANCELLED.iterator().next());
        }
    }

    /**
     * Responses from any connection other than the game's current one are ignored; name actions
     * skip the session and cancellation checks entirely.
     */
    private static void receive(BeeDesignerProtocol.Response response, Connection connection) {
        ClientPacketListener login =
                net.minecraft.client.Minecraft.getInstance().getConnection();
        if (login == null || login.getConnection() != connection) return;
        if (response.action().equals("names_reset") || response.action().equals("names")
                || response.action().equals("names_complete")) {
            receiveNames(response, connection);
            return;
        }
        // remove both tests and consumes the entry, so only the first response carrying a
        // cancelled sequence is dropped.
        if (session != null && session.equals(response.session()) && CANCELLED.remove(response.sequence())) return;
        JsonObject json = BeeDesignerProtocol.parse(response.json());
        // Starts a new session: any old screen is told it disconnected, the counter and queues
        // reset, and the JSON must carry can_publish and publication.
        if (response.action().equals("open")) {
            if (screen != null) screen.disconnected();
            session = response.session();
            sequence = 0;
            REQUESTS.clear();
            CANCELLED.clear();
            DesignerBatchImportScreen.connected();
            screen = new BeeDesignerScreen(json.get("can_publish").getAsBoolean());
            screen.initialPublication(json.getAsJsonObject("publication"));
            net.minecraft.client.Minecraft.getInstance().setScreen(screen);
            DesignerDraftIndex.ensureLoaded();
            return;
        }
        // Every other action needs the active session, which also drops responses from an earlier
        // session.
        if (session == null || !session.equals(response.session())) return;
        DesignerFormScreen publicationForm =
                net.minecraft.client.Minecraft.getInstance().screen instanceof DesignerFormScreen current
                ? current : null;
        // The loop body is empty on purpose: the update clause walks up the editorParent chain
        // from the current screen and stops at a recent-application screen, at a non-form parent,
        // or after 16 steps.
        for (int depth = 0; publicationForm != null
                && !(publicationForm instanceof DesignerRecentApplicationScreen) && depth < 16;
                publicationForm = publicationForm.editorParent instanceof DesignerFormScreen ancestor
                ? ancestor : null, depth++) {
        }
        // That screen gets first refusal; if its receive returns false, routing continues below.
        if (publicationForm instanceof DesignerRecentApplicationScreen recentScreen
                && recentScreen.receive(response.sequence(), response.action(), json)) {
            return;
        }
        DesignerFormScreen importForm =
                net.minecraft.client.Minecraft.getInstance().screen instanceof DesignerFormScreen current
                ? current : null;
        // Same parent walk, this time looking for the batch import screen.
        for (int depth = 0; importForm != null
                && !(importForm instanceof DesignerBatchImportScreen) && depth < 16;
                importForm = importForm.editorParent instanceof DesignerFormScreen ancestor
                ? ancestor : null, depth++) {
        }
        if (importForm instanceof DesignerBatchImportScreen importScreen
                && importScreen.receive(response.sequence(), response.action(), json)) {
            return;
        }
        DesignerFormScreen snapshotForm =
                net.minecraft.client.Minecraft.getInstance().screen instanceof DesignerFormScreen current
                ? current : null;
        // Same parent walk for the collection screen; an export_snapshot is always consumed there,
        // while a failed result is consumed only if failed returns true.
        for (int depth = 0; snapshotForm != null
                && !(snapshotForm instanceof DesignerCollectionScreen) && depth < 16;
                snapshotForm = snapshotForm.editorParent instanceof DesignerFormScreen ancestor
                ? ancestor : null, depth++) {
        }
        if (snapshotForm instanceof DesignerCollectionScreen collection) {
            if (response.action().equals("export_snapshot")) {
                collection.receive(response.sequence(), json);
                return;
            }
            if (response.action().equals("result") && !json.get("success").getAsBoolean()
                    && collection.failed(response.sequence(), json.get("message").getAsString())) return;
        }
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof NewBeeScreen newBee) {
            if (response.action().equals("result")
                    && !json.get("success").getAsBoolean()
                    && newBee.failed(response.sequence(), json.get("message").getAsString())) {
                return;
            }
        }
        // Publication state is always recorded for batch import and forwarded to the main screen,
        // whichever screen is on top.
        if (response.action().equals("publication_state")) {
            DesignerBatchImportScreen.recordPublicationState(json);
            if (screen != null) screen.receive(response.sequence(), response.action(), json);
            return;
        }
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof NewBeeScreen newBee
                && response.action().equals("copy_id")) {
            newBee.receive(response.sequence(), json);
            return;
        }
        // The delete screen takes its two staging actions and every result while it is on top.
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof DesignerDeleteScreen delete
                && java.util.Set.of("delete_review", "delete_staged", "result")
                .contains(response.action())) {
            delete.receive(response.sequence(), response.action(), json);
            return;
        }
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof DesignerRecycleScreen recycle
                && response.action().equals("catalog")) {
            recycle.receive(response.sequence(), json);
            return;
        }
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof DesignerMachinePicker picker) {
            if (response.action().equals("materials")) {
                picker.receive(response.sequence(), json);
                return;
            }
            // A failure reported to the machine picker is not returned from, so the response still
            // continues to the later handlers.
            if (response.action().equals("result") && !json.get("success").getAsBoolean()) {
                picker.failed(response.sequence(), json.get("message").getAsString());
            }
        }
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof DesignerResourcePicker picker) {
            if (response.action().equals("materials")) {
                picker.receive(response.sequence(), json);
                return;
            }
            if (response.action().equals("result") && !json.get("success").getAsBoolean()) {
                picker.failed(response.sequence(), json.get("message").getAsString());
                return;
            }
        }
        if (response.action().equals("history")
                && net.minecraft.client.Minecraft.getInstance().screen instanceof DesignerHistoryScreen history) {
            history.receive(response.sequence(), json);
            return;
        }
        if (response.action().equals("result") && !json.get("success").getAsBoolean()
                && net.minecraft.client.Minecraft.getInstance().screen instanceof DesignerHistoryScreen history) {
            history.failed(response.sequence(), json.get("message").getAsString());
            return;
        }
        if ((response.action().equals("revision") || response.action().equals("revision_bee"))
                && net.minecraft.client.Minecraft.getInstance().screen instanceof DesignerRevisionScreen revision) {
            revision.receive(response.sequence(), response.action(), json); return;
        }
        // Fallback: on a failed result a form on top shows the message as its status, and the main
        // screen receives the response in every case.
        if (screen != null) {
            if (response.action().equals("result") && !json.get("success").getAsBoolean()
                    && Minecraft.getInstance().screen instanceof DesignerFormScreen form) {
                form.status = json.get("message").getAsString();
            }
            screen.receive(response.sequence(), response.action(), json);
        }
    }

    private static void receiveNames(BeeDesignerProtocol.Response response, Connection connection) {
        // A new connection resets all name state and marks it dirty, which clears the overlay
        // names on the next tick.
        if (namesConnection != connection) {
            namesConnection = connection; nameBatch = null;
            namesGeneration = -1; NAMES = Map.of(); RETIRED = Set.of(); namesDirty = true;
        }
        boolean reset = response.action().equals("names_reset");
        // Accepts a reset unless it is older than the completed generation or the batch in
        // progress; names and names_complete must match the open batch. Example: completed 5,
        // reset 4 dropped, reset 6 starts a batch, names 6 added, names_complete 6 publishes and
        // sets the generation to 6.
        if (response.sequence() < namesGeneration
                || reset && nameBatch != null && response.sequence() < nameBatch.generation()
                || !reset && (nameBatch == null || !nameBatch.matches(response.session(), response.sequence()))) {
            return;
        }
        try {
            JsonObject parsed = BeeDesignerProtocol.parse(response.json());
            if (reset) nameBatch = new DesignerNameBatch(response.session(), response.sequence(), parsed);
            else if (response.action().equals("names")) nameBatch.add(parsed);
            else {
                DesignerNameBatch.Snapshot snapshot = nameBatch.finish(parsed);
                NAMES = snapshot.names(); RETIRED = snapshot.retired();
                namesGeneration = response.sequence(); nameBatch = null; namesDirty = true;
            }
        } catch (RuntimeException exception) {
            // Any parse or assembly failure discards only the pending batch; the last completed
            // snapshot stays in use.
            nameBatch = null;
            ProductiveBeesGenesis.LOGGER.warn("Rejected bee name batch {}", response.session(), exception);
        }
    }

    // Rebuilds the language overlay with the bee names for the current locale.
    private static void refreshLanguage() {
        Language current = Language.getInstance();
        // Unwraps an existing overlay so that repeated refreshes never stack one overlay on top of
        // another.
        Language base = current instanceof NamesLanguage names ? names.base : current;
        String locale = Minecraft.getInstance().options.languageCode;
        Map<String, String> merged = new HashMap<>();
        NAMES.forEach((id, value) -> {
            // Uses the current locale when present, otherwise en_us; blank names are skipped so
            // the base translation remains.
            String language = value.has(locale) ? locale : "en_us";
            if (value.has(language) && !value.get(language).getAsString().isBlank()) {
                merged.put(BeeDesignerDocument.translationKey(id), value.get(language).getAsString());
            }
        });
        injectLanguage(new NamesLanguage(base, Map.copyOf(merged), locale));
    }

    private static void injectLanguage(Language language) {
        Language.inject(language);
        // Installs the language both through Language.inject and through the mixin accessor
        // setter.
        DesignerLanguageAccess.productivebeesgenesis$setLanguage(language);
    }

    /**
     * Wraps a base language with bee-name entries that take priority over the base for lookups,
     * has and the merged language data.
     */
    private static final class NamesLanguage extends Language {
        private final Language base; private final Map<String,String> names;
        private final String locale; private final Map<String,String> languageData;

        private NamesLanguage(Language base, Map<String,String> names, String locale) {
            this.base = base; this.names = names; this.locale = locale;
            Map<String, String> data = new HashMap<>(base.getLanguageData());
            data.putAll(names); languageData = Map.copyOf(data);
        }
        @Override public String getOrDefault(String key, String fallback) {
            // The bee name wins; otherwise the base language decides, using the caller's fallback.
            return names.getOrDefault(key, base.getOrDefault(key, fallback));
        }
        @Override public boolean has(String key) { return names.containsKey(key) || base.has(key); }
        @Override public boolean isDefaultRightToLeft() { return base.isDefaultRightToLeft(); }
        @Override public FormattedCharSequence getVisualOrder(FormattedText text) {
            return base.getVisualOrder(text);
        } @Override public Map<String,String> getLanguageData() { return languageData; }
    }

    @SubscribeEvent
    public static void opening(ScreenEvent.Opening event) { DesignerFormScreen.opening(event); }

    /**
     * Runs after each rendered frame; ingredient warmup only happens while a designer form is on
     * top.
     */
    @SubscribeEvent
    public static void frameFinished(RenderFrameEvent.Post event) {
        DesignerFonts.betweenFrames();
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof DesignerFormScreen) {
            DesignerIngredientCatalog.warmup();
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Only while a designer form is open: advances its transition and lets the main screen
        // tick its draft.
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof DesignerFormScreen form) {
            form.advanceTransition();
            if (screen != null) screen.tickDraft();
        }
        // Sends at most one queued request per tick and only while connected, keeping sends at
        // least 160 ms apart, which at 50 ms ticks means roughly every fourth tick.
        if (!REQUESTS.isEmpty() && Minecraft.getInstance().getConnection() != null
                && System.nanoTime() - lastSent > 160_000_000) {
            PacketDistributor.sendToServer(REQUESTS.removeFirst());
            lastSent = System.nanoTime();
        }
        // Rebuilds when names changed, or when names exist and the installed language is not the
        // overlay or uses a different locale than the current setting.
        if (namesDirty || !NAMES.isEmpty() && (!(Language.getInstance() instanceof NamesLanguage current)
                || !current.locale.equals(Minecraft.getInstance().options.languageCode))) {
            namesDirty = false; refreshLanguage();
        }
    }

    /**
     * Clears every cache and all session and name state; the AE2 key picker is cleared only when
     * that mod is loaded, and the base language is restored.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        DesignerSearch.clear();
        DesignerIngredientCatalog.clear();
        DesignerBeeCatalog.clear();
        if (ModList.get().isLoaded("ae2")) DesignerAeKeyPicker.clear();
        NAMES = Map.of(); RETIRED = Set.of(); nameBatch = null; namesConnection = null;
        namesGeneration = -1; namesDirty = false; DesignerCatalogMetrics.clear();
        DesignerDraftIndex.clear(); REQUESTS.clear(); CANCELLED.clear();
        if (screen != null) screen.disconnected(); screen = null; session = null;
        if (Language.getInstance() instanceof NamesLanguage current) injectLanguage(current.base);
    }

    @SubscribeEvent
    public static void tagsUpdated(TagsUpdatedEvent event) {
        // Deferred to the client thread via execute, where it clears the search and catalog
        // caches.
        Minecraft.getInstance().execute(() -> {
        DesignerSearch.clear();
        DesignerIngredientCatalog.clear();
        DesignerBeeCatalog.clear();
        if (ModList.get().isLoaded("ae2")) DesignerAeKeyPicker.clear();
    });
    }
}
