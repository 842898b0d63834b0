/*
 * Drives the designer's server side over its registered payloads, the way a client does. open()
 * joins a player in creative mode with the designer in hand, links that player's client, uses the
 * item to get a session and ticks until the publication status reports ready. Each Client then
 * sends Requests that carry the session id and a rising sequence, spaced more than 100 ms apart.
 * reply() ticks the server until a Response with the wanted action turns up, taking it out of the
 * list that the shared clientReceiver fills; the receiver routes each response by its connection.
 * Filter payloads go through FilterConfigResultPayload.receiver into filterResults. stop() resets
 * both static receivers.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvinex.productivebeesgenesis.MyriadCreationsEventHandler;
import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.init.ModItems;
import com.jalvinex.productivebeesgenesis.network.FilterConfigResultPayload;
import com.jalvinex.productivebeesgenesis.network.FilterConfigSyncPayload;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The designer's server side as a client drives it: a creative player uses the designer item, and
 * its linked client sends {@link BeeDesignerProtocol.Request}s through the registered payload and
 * reads the {@link BeeDesignerProtocol.Response}s its receiver gets.
 */
class BeeDesignerServerTest {
    private static final String RUBY = "productivebeesgenesis:ruby_bee";
    /**
     * The ids addRecipe gives the ruby bee's first and second recipes, in the order rubyBee adds
     * them; rubyBee asserts both.
     */
    private static final String COMB_RECIPE = "productivebeesgenesis:bee_designer/ruby_bee/1";
    private static final String EGG_RECIPE = "productivebeesgenesis:bee_designer/ruby_bee/2";

    @TempDir
    Path world;
    private TestHost host;
    /**
     * Every Client opened in the current test; the shared receiver searches it to route each
     * response.
     */
    private final List<Client> clients = new ArrayList<>();
    /**
     * Filled by the filter receiver and cleared before each filter send, so it holds only the
     * latest answers.
     */
    private final List<FilterConfigResultPayload> filterResults = new ArrayList<>();

    @AfterEach
    void stop() {
        // The receivers are static and outlive this test instance, so they are reset to no-ops
        // before the host closes, and no later response reaches this test's lists.
        BeeDesignerProtocol.clientReceiver = (response, connection) -> {};
        FilterConfigResultPayload.receiver = payload -> {};
        if (host != null) host.close();
    }

    /** One player's designer client: the session the server opened and the replies received. */
    private final class Client {
        final ServerPlayer player;
        final List<BeeDesignerProtocol.Response> replies = new ArrayList<>();
        /**
         * Taken from the open reply; a request that carries any other id gets no reply at all.
         */
        UUID session;
        /**
         * Pre-incremented on each send, so the first request of a session carries 1; tests
         * decrement it to resend a sequence or to send one that does not rise.
         */
        long sequence;

        Client(ServerPlayer player) {
            this.player = player;
        }

        /** Makes this the client whose requests go out next (the stand-in links one local client at a time). */
        void link() {
            // The Runnable::run executor runs the player's payload handling at once on the calling
            // thread, which is why replies can already be in the list right after a send.
            NetworkRegistry.connect(player, player, Runnable::run);
        }

        /** Sends a request the way the client paces them, more than 100 ms after the previous one. */
        void send(String action, JsonObject json) {
            // 110 ms keeps a 10 ms margin over the server's 100 ms window; sendNow skips this
            // pause, and the server refuses it with designer.error.rate.
            pause(110);
            sendNow(action, json);
        }

        void sendNow(String action, JsonObject json) {
            link();
            PacketDistributor.sendToServer(new BeeDesignerProtocol.Request(session, ++sequence, action, json.toString()));
        }

        /** Ticks the server until a reply with this action arrives and returns its JSON. */
        JsonObject reply(String action) {
            // Up to 2000 rounds of one tick plus a 2 ms sleep, which gives work on other threads
            // at least 4 seconds of wall time; replies already received are checked before each
            // tick.
            for (int i = 0; i < 2000; i++) {
                for (BeeDesignerProtocol.Response response : replies) {
                    if (response.action().equals(action)) {
                        // Only the first match is taken, so later replies with the same action
                        // stay for the next call; returning at once stops the loop from going on
                        // over the list it just changed.
                        replies.remove(response);
                        return JsonParser.parseString(response.json()).getAsJsonObject();
                    }
                }
                host.tick(1);
                pause(2);
            }
            // fail throws, so its generic return value only satisfies the method's return type.
            return fail("no " + action + " reply among " + replies);
        }

        /** The message of the next failed result. */
        String refusal() {
            JsonObject result = reply("result");
            assertFalse(result.get("success").getAsBoolean(), result.toString());
            return result.get("message").getAsString();
        }

        /** Ticks a little and checks that nothing was answered. */
        void assertNoReply() {
            host.tick(5);
            // Only replies carrying the current session count, so replies left over under an
            // earlier session id do not trip the check.
            assertTrue(replies.stream().noneMatch(r -> r.session().equals(session)), replies.toString());
        }

        JsonObject request(String action, JsonObject json) {
            send(action, json);
            return reply(action);
        }

        /** Applies a document as the client's apply button does and waits for the publication's end. */
        JsonObject apply(JsonObject document, UUID token) {
            // The token is added to a copy, so the caller's document can be sent again without
            // carrying this token.
            JsonObject request = document.deepCopy();
            request.addProperty("_publication_token", token.toString());
            send("apply", request);
            // Only the applied reply is consumed; the result and publication_state replies that
            // follow stay queued for later reply calls.
            return reply("applied");
        }
    }

    /**
     * A player joins with the op level, in creative mode with the designer in hand, and uses it as
     * the server does on a right click; the session is ready once the startup reconcile reports.
     */
    private Client open(String name, int opLevel) {
        // The first open of a test builds the host and installs both receivers; later opens reuse
        // them, so all clients of a test share one server.
        if (host == null) {
            host = new TestHost(world);
            // A response is routed by comparing each client's current link connection, with ==,
            // against the one it arrived on.
            BeeDesignerProtocol.clientReceiver = (response, connection) -> clients.stream()
                .filter(client -> NetworkRegistry.link(client.player).connection() == connection)
                .forEach(client -> client.replies.add(response));
            FilterConfigResultPayload.receiver = filterResults::add;
        }
        ServerPlayer player = host.join(name, opLevel);
        player.setGameMode(GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BEE_DESIGNER.get()));
        Client client = new Client(player);
        clients.add(client);
        client.link();
        use(player);
        // The open reply is already first in the list when use returns, because the link handles
        // payloads inline.
        BeeDesignerProtocol.Response open = client.replies.getFirst();
        assertEquals("open", open.action());
        client.session = open.session();
        // A new server's session waits for the startup reconcile to report ready.
        JsonObject status = json(open.json()).getAsJsonObject("publication");
        // Up to 2000 ticks; each round rescans every reply, so the last status received replaces
        // the open reply's publication object.
        for (int i = 0; i < 2000 && !status.get("ready").getAsBoolean(); i++) {
            host.tick(1);
            pause(2);
            for (BeeDesignerProtocol.Response response : client.replies) {
                if (response.action().equals("status")) status = json(response.json());
            }
        }
        assertTrue(status.get("ready").getAsBoolean(), status.toString());
        // Dropping the open and status replies leaves each test's reply calls only the answers to
        // its own requests.
        client.replies.clear();
        return client;
    }

    private InteractionResult use(ServerPlayer player) {
        // Calls the server's item-use path directly, as a right click would; the result is CONSUME
        // when a session opens and FAIL when it is refused.
        return player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    /** A new bee with a display name, a hive production recipe and a crafting recipe for its egg. */
    private static JsonObject rubyBee() {
        JsonObject document = BeeDesignerDocument.create(RUBY);
        document.getAsJsonObject("names").addProperty("en_us", "Ruby Bee");
        assertEquals(COMB_RECIPE, BeeDesignerDocument.addRecipe(document, "productivebees:advanced_beehive"));
        assertEquals(EGG_RECIPE, BeeDesignerDocument.addRecipe(document, "minecraft:crafting_shaped"));
        return document;
    }

    private FilterConfigResultPayload filter(Client client, FilterConfigSyncPayload payload) {
        // Cleared first so the size check below counts only the answer to this send.
        filterResults.clear();
        pause(110);
        client.link();
        PacketDistributor.sendToServer(payload);
        // Ticks at most 500 times, stopping as soon as a result arrives.
        for (int i = 0; i < 500 && filterResults.isEmpty(); i++) {
            host.tick(1);
            pause(2);
        }
        // Exactly one result must arrive; a second would mean the payload was answered twice.
        assertEquals(1, filterResults.size(), filterResults.toString());
        return filterResults.getFirst();
    }

    private String gameplayConfig() throws IOException {
        // Saved settings are written to this file under the world's serverconfig folder, so
        // reading it shows that a save reached disk.
        return Files.readString(world.resolve("serverconfig").resolve(ModConfig.GAMEPLAY_FILE));
    }

    private static ResourceLocation id(String id) {
        return ResourceLocation.parse(id);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared before rethrowing, as an unchecked
            // exception, since pause declares none.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    // ---- one test per job ----

    @Test
    void usingTheDesignerOpensASession() {
        // Builds the host by hand instead of calling open(), to see the raw open reply and the
        // state before the session is ready.
        host = new TestHost(world);
        ServerPlayer player = host.join("Alex", 2);
        player.setGameMode(GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BEE_DESIGNER.get()));
        // Only responses on this link's connection are kept, since no Client exists to route them.
        NetworkRegistry.ClientLink link = NetworkRegistry.connect(player, player, Runnable::run);
        List<BeeDesignerProtocol.Response> replies = new ArrayList<>();
        BeeDesignerProtocol.clientReceiver = (response, connection) -> {
            if (connection == link.connection()) replies.add(response);
        };

        assertEquals(InteractionResult.CONSUME, use(player));

        BeeDesignerProtocol.Response open = replies.getFirst();
        assertEquals("open", open.action());
        // can_publish is true for this creative player at op level 2; the guest at level 0 gets
        // false in publishingNeedsCreativeOperatorRights.
        assertTrue(json(open.json()).get("can_publish").getAsBoolean());
        // The startup reconcile of the new world ends idle; a session opened before it ends gets
        // the ready status when it does.
        JsonObject ready = json(open.json()).getAsJsonObject("publication");
        // While the startup reconcile still runs, the second reply is taken as the status it sends
        // when it ends.
        if (ready.get("initializing").getAsBoolean()) {
            for (int i = 0; i < 2000 && replies.size() < 2; i++) {
                host.tick(1);
                pause(2);
            }
            ready = json(replies.get(1).json());
        }
        assertEquals("idle", ready.get("phase").getAsString());
        assertTrue(ready.get("ready").getAsBoolean());
        // before marks where the answer will land; checking it straight after the send, with no
        // tick, shows that status is answered inline.
        int before = replies.size();
        PacketDistributor.sendToServer(new BeeDesignerProtocol.Request(open.session(), 1, "status", "{}"));
        assertEquals("status", replies.get(before).action());
        assertEquals(open.session(), replies.get(before).session());
        // The response echoes the request's session and sequence, here 1 as the session's first
        // request.
        assertEquals(1, replies.get(before).sequence());
    }

    @Test
    void checkReportsDiagnosticsOfANewBeeAndTheIssuesOfABadOne() {
        Client alex = open("Alex", 2);
        JsonObject plain = BeeDesignerDocument.create(RUBY);

        alex.send("check", plain);
        JsonObject report = alex.reply("diagnostics");
        assertTrue(report.get("valid").getAsBoolean());
        // The report carries the document's fingerprint, computed here the same way, which ties
        // the report to the exact document checked.
        assertEquals(BeeDesignerDocument.fingerprint(plain), report.get("fingerprint").getAsString());
        // A bare new bee is valid but gets two warnings, in this order: no way to obtain it and
        // nothing it produces.
        assertEquals(List.of("designer.diagnostic.no_acquisition", "designer.diagnostic.no_production"),
            report.getAsJsonArray("issues").asList().stream().map(i -> i.getAsJsonObject().get("message").getAsString()).toList());
        // The report lists the pack files the document would generate, with the bee definition
        // under data/productivebeesgenesis/productivebees.
        assertTrue(report.getAsJsonArray("files").asList().stream().anyMatch(file ->
            file.getAsJsonObject().get("path").getAsString().equals("data/productivebeesgenesis/productivebees/ruby_bee.json")));

        JsonObject badColour = rubyBee();
        // A colour name is not accepted; the hex form (such as #E8BC39, which the apply test reads
        // back) is.
        badColour.getAsJsonObject("definition").addProperty("primaryColor", "red");
        alex.send("check", badColour);
        JsonObject colourReport = alex.reply("diagnostics");
        assertFalse(colourReport.get("valid").getAsBoolean());
        JsonObject colourIssue = colourReport.getAsJsonArray("issues").get(0).getAsJsonObject();
        assertEquals("error", colourIssue.get("severity").getAsString());
        assertEquals("definition/primaryColor", colourIssue.get("path").getAsString());
        // The message joins the translation key and its argument with a |.
        assertEquals("designer.error.field_color|primaryColor", colourIssue.get("message").getAsString());
        // An invalid report lists no files.
        assertEquals(0, colourReport.getAsJsonArray("files").size());

        JsonObject badRecipe = rubyBee();
        // Points ingredient A of the egg recipe at an item that is not registered.
        badRecipe.getAsJsonObject("recipes").getAsJsonObject(EGG_RECIPE).getAsJsonObject("key")
            .getAsJsonObject("A").addProperty("item", "minecraft:no_such_item");
        alex.send("check", badRecipe);
        JsonArray recipeIssues = alex.reply("diagnostics").getAsJsonArray("issues");
        // The unknown item yields exactly one issue, and its path names the recipe by id under
        // recipes/.
        assertEquals(1, recipeIssues.size(), recipeIssues.toString());
        assertEquals("recipes/" + EGG_RECIPE, recipeIssues.get(0).getAsJsonObject().get("path").getAsString());

        // A recipe without a type is an issue of the report, not a check that gives no report.
        JsonObject untyped = rubyBee();
        untyped.getAsJsonObject("recipes").getAsJsonObject(EGG_RECIPE).remove("type");
        alex.send("check", untyped);
        JsonObject untypedReport = alex.reply("diagnostics");
        assertFalse(untypedReport.get("valid").getAsBoolean());
        assertEquals("recipes/" + EGG_RECIPE, untypedReport.getAsJsonArray("issues").get(0).getAsJsonObject().get("path").getAsString());
    }

    @Test
    void applyPublishesTheBeeIntoTheWorldDatapacksAndMakesItLive() {
        Client alex = open("Alex", 2);
        UUID token = UUID.randomUUID();
        JsonObject ruby = rubyBee();
        // The "+ Bee conversion" template converts the game's bee, a hive inhabitor by the game's own tag.
        String conversion = BeeDesignerDocument.addRecipe(ruby, "productivebees:bee_conversion");

        // apply returns on the applied reply; the result and publication_state replies read below
        // are still queued.
        JsonObject applied = alex.apply(ruby, token);

        assertEquals(RUBY, applied.get("id").getAsString());
        assertEquals("designer.status.applying", alex.reply("result").get("message").getAsString());
        // The first state report comes while the pack is still in progress; how far it got depends on the file thread.
        String phase = alex.reply("publication_state").get("phase").getAsString();
        assertTrue(phase.equals("writing") || phase.equals("installing"), phase);
        // apply_status with the same token asks again for that publication's state, which by now
        // must be committed.
        JsonObject status = new JsonObject();
        status.addProperty("token", token.toString());
        alex.send("apply_status", status);
        JsonObject state = alex.reply("publication_state");
        assertEquals("committed", state.get("phase").getAsString(), state.toString());
        // Each publication gets its own zip, named after its token, in the world's datapacks
        // folder, selected as file/<name>.
        String pack = "pbg-bee-designer-" + token + ".zip";
        assertTrue(Files.isRegularFile(world.resolve("datapacks").resolve(pack)));
        assertTrue(host.server.getPackRepository().getSelectedIds().contains("file/" + pack));
        // rubyBee never sets a colour, so this value is what BeeDesignerDocument.create put in the
        // definition.
        assertEquals("#E8BC39", BeeReloadListener.INSTANCE.getData(id(RUBY)).getString("primaryColor"));
        assertTrue(host.server.getRecipeManager().byKey(id(COMB_RECIPE)).isPresent());
        assertTrue(host.server.getRecipeManager().byKey(id(EGG_RECIPE)).isPresent());
        assertTrue(host.server.getRecipeManager().byKey(id(conversion)).isPresent());
        assertTrue(BeeDesignerSources.managed.containsKey(RUBY));
    }

    @Test
    void historyListsThePublishedRevision() {
        Client alex = open("Alex", 2);
        UUID token = UUID.randomUUID();
        alex.apply(rubyBee(), token);

        JsonObject history = alex.request("history", new JsonObject());

        // One publish makes one revision, named after its zip and marked active.
        assertEquals(1, history.get("total").getAsInt());
        JsonObject entry = history.getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals("pbg-bee-designer-" + token + ".zip", entry.get("revision").getAsString());
        assertEquals("active", entry.get("state").getAsString());
        JsonObject query = new JsonObject();
        query.addProperty("revision", entry.get("revision").getAsString());
        // Querying a revision lists the bees inside it, with their names.
        JsonObject revision = alex.request("revision", query);
        JsonObject row = revision.getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals(RUBY, row.get("id").getAsString());
        assertEquals("Ruby Bee", row.getAsJsonObject("names").get("en_us").getAsString());
    }

    @Test
    void deleteConfirmedThenAppliedRetiresTheBee() {
        Client alex = open("Alex", 2);
        alex.apply(rubyBee(), UUID.randomUUID());
        JsonObject prepare = new JsonObject();
        prepare.addProperty("id", RUBY);
        prepare.addProperty("purging", false);
        alex.send("delete_prepare", prepare);
        // The review starts at step 0 and counts the recipes that deletion retires: 1, the egg
        // recipe, since the hive production stays (see below).
        JsonObject review = alex.reply("delete_review");
        assertEquals(0, review.get("step").getAsInt());
        assertEquals(1, review.get("retired_recipes").getAsInt());

        JsonObject staged = null;
        // Each confirm sends back the latest review with the next step; only step 3 carries the
        // typed full id, and its answer is delete_staged, the document to publish.
        for (int step = 1; step <= 3; step++) {
            JsonObject confirm = review.deepCopy();
            confirm.addProperty("step", step);
            confirm.addProperty("phrase", step == 3 ? RUBY : "");
            alex.send("delete_confirm", confirm);
            if (step < 3) review = alex.reply("delete_review");
            else staged = alex.reply("delete_staged");
        }
        JsonObject applied = alex.apply(staged, UUID.randomUUID());

        assertTrue(BeeDesignerLifecycle.deleted(applied));
        assertTrue(BeeDesignerLifecycle.deleted(id(RUBY)));
        // The bee stays defined for bees already in the world; its egg recipe is written inactive
        // while its hive production (a settlement recipe) stays.
        assertNotNull(BeeReloadListener.INSTANCE.getData(id(RUBY)));
        assertTrue(host.server.getRecipeManager().byKey(id(EGG_RECIPE)).isEmpty());
        assertTrue(host.server.getRecipeManager().byKey(id(COMB_RECIPE)).isPresent());
    }

    @Test
    void myriadSaveChangesTheMyriadConfig() throws IOException {
        Client alex = open("Alex", 2);
        JsonObject myriad = alex.request("myriad", new JsonObject());
        // The reply carries the current Myriad values, here the default primaryColor.
        assertEquals("#c49bf2", myriad.getAsJsonObject("values").get("primaryColor").getAsString());

        myriad.getAsJsonObject("values").addProperty("primaryColor", "#112233");
        myriad.getAsJsonObject("values").addProperty("breedingItemCount", 3);
        // The whole returned object goes back, with the baseline it carried, after two values are
        // edited.
        alex.send("myriad_save", myriad);

        // reply finds replies by action, so the myriad reply and the result may arrive in either
        // order.
        JsonObject saved = alex.reply("myriad");
        assertEquals("#112233", saved.getAsJsonObject("values").get("primaryColor").getAsString());
        JsonObject result = alex.reply("result");
        assertTrue(result.get("success").getAsBoolean());
        assertEquals("designer.status.myriad_saved", result.get("message").getAsString());
        // The saved values are live in the server config and, as the file check shows, on disk.
        assertEquals("#112233", ModConfig.SERVER.primaryColor.get());
        assertEquals(3, ModConfig.SERVER.breedingItemCount.get());
        assertTrue(gameplayConfig().contains("#112233"));
    }

    @Test
    void filterPayloadSavesTheFilter() throws IOException {
        Client alex = open("Alex", 2);
        alex.apply(rubyBee(), UUID.randomUUID());
        host.tick(1);
        // With the ruby bee published, the seeded query (4 draws, seed 1) finds combs before any
        // filter applies.
        assertFalse(MyriadCreationsEventHandler.getAggregatedRandomHoneycombs(4, RandomSource.create(1)).isEmpty());
        // An empty mode with the save flag false only reads the filter; the snapshot gives the
        // baseline to send back with a save.
        FilterConfigResultPayload read = filter(alex, new FilterConfigSyncPayload("", List.of(), UUID.randomUUID(), "", false));
        assertTrue(read.success());
        JsonObject current = json(read.snapshot());
        assertEquals("DISABLED", current.get("mode").getAsString());
        String baseline = current.get("baseline").getAsString();
        // A list with an entry that is no bee id is refused.
        assertEquals("designer.filter_invalid", filter(alex, new FilterConfigSyncPayload("BLACKLIST",
            List.of(RUBY, "stone"), UUID.randomUUID(), baseline, true)).message());

        UUID request = UUID.randomUUID();
        // A blacklist with a known bee and the ruby bee, sent with the baseline just read and the
        // save flag true.
        FilterConfigResultPayload saved = filter(alex, new FilterConfigSyncPayload("BLACKLIST",
            List.of("productivebees:iron", RUBY), request, baseline, true));

        // The result echoes the request UUID, so an answer can be matched to its save.
        assertEquals(request, saved.request());
        assertTrue(saved.success(), saved.message());
        assertEquals("designer.filter_saved", saved.message());
        assertEquals(ModConfig.FilterMode.BLACKLIST, ModConfig.SERVER.myriadCreationsFilterMode.get());
        // The list is stored in the order it was sent.
        assertEquals(List.of("productivebees:iron", RUBY), ModConfig.SERVER.myriadCreationsFilteredBeeTypes.get());
        assertEquals("BLACKLIST", json(saved.snapshot()).get("mode").getAsString());
        assertTrue(gameplayConfig().contains(RUBY));
        // The Myriad bee no longer hands out the ruby bee's combs.
        host.tick(1);
        // After another tick the same seeded query finds nothing once both bees are blacklisted.
        assertTrue(MyriadCreationsEventHandler.getAggregatedRandomHoneycombs(4, RandomSource.create(1)).isEmpty());
    }

    @Test
    void filterCatalogPageLabelsEachBee() {
        Client alex = open("Alex", 2);
        alex.apply(rubyBee(), UUID.randomUUID());
        alex.apply(BeeDesignerDocument.create("productivebeesgenesis:opal_bee"), UUID.randomUUID());

        // Asks for catalog page 0 with generation -1, which the server accepts for a first page.
        FilterConfigResultPayload page = filter(alex, new FilterConfigSyncPayload("", List.of(), UUID.randomUUID(), "", false, 0, -1L));

        assertTrue(page.success(), page.message());
        JsonObject catalog = json(page.snapshot());
        assertEquals(1, catalog.get("pages").getAsInt());
        // The ruby bee, which has a hive production recipe, is labelled both; the bare opal bee is
        // labelled no_comb.
        assertEquals("both", catalog.getAsJsonObject("entries").get(RUBY).getAsString());
        assertEquals("no_comb", catalog.getAsJsonObject("entries").get("productivebeesgenesis:opal_bee").getAsString());
        // Paging past the end, or on from another generation, is refused.
        FilterConfigResultPayload beyond = filter(alex, new FilterConfigSyncPayload("", List.of(), UUID.randomUUID(), "", false,
            1, catalog.get("generation").getAsLong()));
        // The catalog has one page, so asking for page 1 of the same generation is refused as
        // collection_changed.
        assertEquals("designer.error.collection_changed", beyond.message());
    }

    @Test
    void importPublishesACollectionAsOneRevision() {
        Client alex = open("Alex", 2);
        UUID token = UUID.randomUUID();
        JsonObject begin = new JsonObject();
        begin.addProperty("token", token.toString());
        // count announces how many entries will follow; import_ready echoes it as expected.
        begin.addProperty("count", 2);
        alex.send("import_begin", begin);
        assertEquals(2, alex.reply("import_ready").get("expected").getAsInt());
        String digest = "";
        // Every entry carries the same token; the digest from the last import_staged reply is the
        // one the commit must quote.
        for (JsonObject document : List.of(rubyBee(), BeeDesignerDocument.create("productivebeesgenesis:opal_bee"))) {
            JsonObject entry = new JsonObject();
            entry.addProperty("token", token.toString());
            entry.add("document", document);
            alex.send("import_entry", entry);
            digest = alex.reply("import_staged").get("request_digest").getAsString();
        }
        JsonObject commit = new JsonObject();
        commit.addProperty("token", token.toString());
        commit.addProperty("request_digest", digest);
        alex.send("import_commit", commit);

        // The two bees go live together from one pack named after the import token.
        JsonObject applied = alex.reply("import_applied");
        assertEquals("committed", applied.get("phase").getAsString());
        assertEquals(2, applied.get("count").getAsInt());
        assertNotNull(BeeReloadListener.INSTANCE.getData(id(RUBY)));
        assertNotNull(BeeReloadListener.INSTANCE.getData(id("productivebeesgenesis:opal_bee")));
        assertTrue(host.server.getPackRepository().getSelectedIds().contains("file/pbg-bee-designer-" + token + ".zip"));
    }

    @Test
    void publishedBeeStaysLiveAfterARestart() {
        UUID token = UUID.randomUUID();
        open("Alex", 2).apply(rubyBee(), token);
        // Setting host to null and clearing clients makes the next open() build a new server on
        // the same world folder.
        host.close();
        host = null;
        clients.clear();

        Client alex = open("Alex", 2);

        // Right after the restart the publication phase is committed without any new publish.
        assertEquals("committed", alex.request("status", new JsonObject()).get("phase").getAsString());
        // The player got the managed bees' names when joining, before its designer client linked.
        assertTrue(NetworkRegistry.takeSent(alex.player).stream().anyMatch(payload ->
            payload instanceof BeeDesignerProtocol.Response names && names.action().equals("names")
                && json(names.json()).get("id").getAsString().equals(RUBY)));
        // The pack stays selected after the restart, and the bee and its egg recipe load again
        // from it.
        assertTrue(host.server.getPackRepository().getSelectedIds().contains("file/pbg-bee-designer-" + token + ".zip"));
        assertNotNull(BeeReloadListener.INSTANCE.getData(id(RUBY)));
        assertTrue(host.server.getRecipeManager().byKey(id(EGG_RECIPE)).isPresent());
        JsonObject status = new JsonObject();
        status.addProperty("token", token.toString());
        // The token of the publish before the restart still reports committed.
        alex.send("apply_status", status);
        JsonObject state = alex.reply("publication_state");
        assertEquals("committed", state.get("phase").getAsString(), state.toString());
    }

    // ---- rules and error paths ----

    @Test
    void sessionRulesDropStaleRequestsAndThrottleBursts() {
        Client alex = open("Alex", 2);
        // Sam is never switched to creative, so using the designer returns FAIL and opens no
        // session.
        ServerPlayer survivor = host.join("Sam", 2);
        survivor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BEE_DESIGNER.get()));
        assertEquals(InteractionResult.FAIL, use(survivor));

        // A wrong token gets no reply at all.
        UUID real = alex.session;
        // The sequence still rises on this send, so the next request under the real session is
        // ahead of the last accepted one.
        alex.session = UUID.randomUUID();
        alex.send("status", new JsonObject());
        alex.session = real;
        alex.assertNoReply();
        // A burst inside 100 ms is refused, and the same sequence may then be sent again.
        alex.request("status", new JsonObject());
        // sendNow skips the pause, so this request lands within 100 ms of the previous one.
        alex.sendNow("status", new JsonObject());
        assertEquals("designer.error.rate", alex.refusal());
        // The rate refusal did not use up the sequence, so it is sent again and answered.
        alex.sequence--;
        alex.request("status", new JsonObject());
        // Nor does a sequence that does not increase.
        alex.sequence--;
        alex.send("status", new JsonObject());
        alex.assertNoReply();
        alex.send("no_such_action", new JsonObject());
        assertEquals("designer.error.operation_detail|Unknown designer action", alex.refusal());

        // Putting the designer away ends the session; holding it again does not bring it back.
        ItemStack designer = alex.player.getMainHandItem();
        // Emptying the hand between the two sends ends the session; holding the designer again
        // afterwards leaves it ended.
        alex.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        alex.send("status", new JsonObject());
        alex.player.setItemInHand(InteractionHand.MAIN_HAND, designer);
        alex.send("status", new JsonObject());
        alex.assertNoReply();

        // Closing ends a fresh session too.
        use(alex.player);
        // Using the item again opens a new session whose open reply heads the list; the sequence
        // starts over at 0, so the next request carries 1.
        alex.session = alex.replies.removeFirst().session();
        alex.sequence = 0;
        alex.request("status", new JsonObject());
        // close ends this session, so the status request after it gets no reply.
        alex.send("close", new JsonObject());
        alex.send("status", new JsonObject());
        alex.assertNoReply();
    }

    @Test
    void oversizedAndTooDeeplyNestedRequestsAreRefused() {
        Client alex = open("Alex", 2);
        JsonObject large = new JsonObject();
        // € takes three bytes in UTF-8, so the padding alone is about 30,000 bytes; the send
        // itself throws and nothing reaches the server.
        large.addProperty("padding", "€".repeat(10_000));
        assertThrows(IllegalArgumentException.class, () -> alex.send("status", large));
        alex.assertNoReply();

        // MAX_DEPTH wrapping objects around the inner {} make one level more than MAX_DEPTH.
        String deep = "{\"a\":".repeat(BeeDesignerProtocol.MAX_DEPTH) + "{}" + "}".repeat(BeeDesignerProtocol.MAX_DEPTH);
        // Paced and linked as send does, but the raw string goes out as the payload.
        pause(110);
        alex.link();
        PacketDistributor.sendToServer(new BeeDesignerProtocol.Request(alex.session, ++alex.sequence, "status", deep));
        assertEquals("designer.error.operation_detail|Designer JSON nesting exceeds 32 levels", alex.refusal());
        // Brackets inside strings do not count as nesting.
        JsonObject quoted = new JsonObject();
        quoted.addProperty("text", "[".repeat(40));
        // 40 brackets inside a string value would pass the limit if counted, yet this request is
        // answered.
        alex.request("status", quoted);
    }

    @Test
    void publishingRefusesStaleBaselinesAndExistingBees() throws IOException {
        Client alex = open("Alex", 2);
        Client sam = open("Sam", 2);
        alex.apply(rubyBee(), UUID.randomUUID());
        alex.replies.clear();

        // A second new bee with the same id.
        alex.send("apply", withToken(rubyBee()));
        // A fresh document for an id that is already published is refused as exists before
        // anything is written.
        assertEquals("designer.error.exists", rejection(alex));

        // Both read the published bee; Alex's edit lands first, so Sam's edit of the same
        // baseline is a conflict.
        JsonObject query = new JsonObject();
        query.addProperty("id", RUBY);
        // Both copies carry the same baseline, read from the same published state.
        JsonObject alexCopy = alex.request("detail", query);
        JsonObject samCopy = sam.request("detail", query);
        alexCopy.getAsJsonObject("definition").addProperty("primaryColor", "#010203");
        // Alex's publish moves the bee on, so Sam's copy now rests on a stale baseline.
        alex.apply(alexCopy, UUID.randomUUID());
        assertEquals("#010203", BeeReloadListener.INSTANCE.getData(id(RUBY)).getString("primaryColor"));
        samCopy.getAsJsonObject("definition").addProperty("primaryColor", "#040506");
        sam.send("apply", withToken(samCopy));
        assertEquals("designer.error.conflict", rejection(sam));
        // An edit whose baseline was never read in the session is a conflict as well.
        alexCopy.addProperty("baseline", "0".repeat(64));
        // Cleared so that rejection reads the publication_state of this apply and not one left
        // over.
        alex.replies.clear();
        alex.send("apply", withToken(alexCopy));
        assertEquals("designer.error.conflict", rejection(alex));
        // The refused applies leave the colour Alex published live.
        assertEquals("#010203", BeeReloadListener.INSTANCE.getData(id(RUBY)).getString("primaryColor"));

        // Myriad settings and the filter check their baseline the same way.
        JsonObject myriad = alex.request("myriad", new JsonObject());
        // A Myriad save with a baseline the session never read is refused as a result with
        // conflict.
        myriad.addProperty("baseline", "0".repeat(64));
        alex.send("myriad_save", myriad);
        assertEquals("designer.error.conflict", alex.refusal());
        FilterConfigResultPayload filter = filter(alex, new FilterConfigSyncPayload("BLACKLIST", List.of(RUBY),
            UUID.randomUUID(), "0".repeat(64), true));
        assertFalse(filter.success());
        assertEquals("designer.filter_conflict", filter.message());
        // A refused filter save still returns a snapshot, which shows the mode unchanged.
        assertEquals("DISABLED", json(filter.snapshot()).get("mode").getAsString());
        assertEquals(ModConfig.FilterMode.DISABLED, ModConfig.SERVER.myriadCreationsFilterMode.get());
    }

    @Test
    void deletionNeedsItsThreeConfirmationsAndTheTypedId() {
        Client alex = open("Alex", 2);
        JsonObject applied = alex.apply(rubyBee(), UUID.randomUUID());
        alex.replies.clear();

        // A deletion staged by hand, without delete_prepare/delete_confirm, is refused.
        JsonObject handmade = BeeDesignerLifecycle.retire(applied, System.currentTimeMillis(), alex.player.getUUID());
        // retire builds the deleted document directly; publishing it without going through prepare
        // and confirm is refused.
        alex.send("apply", withToken(handmade));
        assertEquals("designer.error.delete_confirmation", rejection(alex));

        JsonObject prepare = new JsonObject();
        prepare.addProperty("id", RUBY);
        alex.send("delete_prepare", prepare);
        JsonObject review = alex.reply("delete_review");
        JsonObject skip = review.deepCopy();
        // Skipping ahead to step 2 from the first review is refused.
        skip.addProperty("step", 2);
        alex.send("delete_confirm", skip);
        assertEquals("designer.error.delete_confirmation", alex.refusal());
        for (int step = 1; step <= 2; step++) {
            JsonObject confirm = review.deepCopy();
            confirm.addProperty("step", step);
            alex.send("delete_confirm", confirm);
            review = alex.reply("delete_review");
        }
        JsonObject wrongPhrase = review.deepCopy();
        wrongPhrase.addProperty("step", 3);
        // The phrase must be the full namespaced id; the bare path is refused and the bee stays
        // undeleted.
        wrongPhrase.addProperty("phrase", "ruby_bee");
        alex.send("delete_confirm", wrongPhrase);
        assertEquals("designer.error.delete_confirmation", alex.refusal());
        assertFalse(BeeDesignerLifecycle.deleted(id(RUBY)));
    }

    @Test
    void publishingNeedsCreativeOperatorRights() {
        Client guest = open("Guest", 0);
        // Op level 0 cannot publish even in creative mode.
        assertFalse(BeeDesignerServer.canPublish(guest.player));

        // Checking is open to every designer user; publishing and its records are not.
        guest.send("check", rubyBee());
        assertTrue(guest.reply("diagnostics").get("valid").getAsBoolean());
        guest.send("apply", withToken(rubyBee()));
        assertEquals("designer.error.permission", guest.refusal());
        guest.send("history", new JsonObject());
        // history, myriad_save and delete_prepare answer permission_or_busy, while apply answers
        // permission.
        assertEquals("designer.error.permission_or_busy", guest.refusal());
        JsonObject myriad = guest.request("myriad", new JsonObject());
        guest.send("myriad_save", myriad);
        assertEquals("designer.error.permission_or_busy", guest.refusal());
        JsonObject prepare = new JsonObject();
        prepare.addProperty("id", RUBY);
        guest.send("delete_prepare", prepare);
        assertEquals("designer.error.permission_or_busy", guest.refusal());
        JsonObject begin = new JsonObject();
        begin.addProperty("token", UUID.randomUUID().toString());
        begin.addProperty("count", 1);
        guest.send("import_begin", begin);
        // An import refusal arrives as import_rejected rather than as a result.
        assertEquals("designer.error.permission", guest.reply("import_rejected").get("message").getAsString());
        // Reading the filter with the save flag false works for the guest; saving it does not.
        assertTrue(filter(guest, new FilterConfigSyncPayload("", List.of(), UUID.randomUUID(), "", false)).success());
        FilterConfigResultPayload save = filter(guest, new FilterConfigSyncPayload("WHITELIST", List.of(RUBY),
            UUID.randomUUID(), "", true));
        assertEquals("designer.error.permission", save.message());
        // None of the guest's attempts published the bee.
        assertNull(BeeReloadListener.INSTANCE.getData(id(RUBY)));

        // An operator outside creative may not even read the filter.
        ServerPlayer survivor = host.join("Sam", 2);
        // Sam gets a Client built by hand, without open(), since a filter payload needs only a
        // linked player.
        clients.add(new Client(survivor));
        FilterConfigResultPayload read = filter(clients.getLast(), new FilterConfigSyncPayload("", List.of(), UUID.randomUUID(), "", false));
        assertEquals("designer.error.permission", read.message());
    }

    private static JsonObject withToken(JsonObject document) {
        JsonObject request = document.deepCopy();
        request.addProperty("_publication_token", UUID.randomUUID().toString());
        return request;
    }

    /** The message of an apply the server refused before publishing. */
    private static String rejection(Client client) {
        // A refused apply answers with a publication_state in the rejected phase, carrying the
        // reason in message.
        JsonObject state = client.reply("publication_state");
        assertEquals("rejected", state.get("phase").getAsString(), state.toString());
        return state.get("message").getAsString();
    }
}
