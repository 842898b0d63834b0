/*
 * Tests that drive the designer's read actions and its export through a creative player's designer
 * session. open builds one TestHost on the first call of a test and shares it among every session
 * that test opens, recording each session so stop can close them all before the host. apply
 * publishes a ruby bee under a fresh random token; later checks find that token in the bee's
 * source pack name and use it to name the revision. query turns alternating key and value strings
 * into a request object, and ids pulls the entry ids out of a catalog page.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvinex.productivebeesgenesis.TestHost;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The designer actions that read the catalog, a bee, a revision or a copy id, and the export of a
 * bee, driven as {@link BeeDesignerServerTest} drives the server: through the registered payloads
 * of a creative player's designer session.
 */
class BeeDesignerActionsTest {
    private static final String RUBY = "productivebeesgenesis:ruby_bee";

    /**
     * JUnit gives each test a fresh directory; it serves as the world folder for the host and as
     * the base of the expected export path.
     */
    @TempDir
    Path world;
    private TestHost host;
    /**
     * Holds every session opened in the current test, so stop closes them even when an assertion
     * fails partway through.
     */
    private final List<DesignerSession> sessions = new ArrayList<>();

    @AfterEach
    void stop() {
        // Sessions are closed first, while the host they were opened on is still running.
        sessions.forEach(DesignerSession::close);
        if (host != null) host.close();
    }

    /** A player with the op level uses the designer in creative mode; the session is ready once the startup reconcile reports. */
    private DesignerSession open(String name, int opLevel) {
        // The host is only made on the first open of a test, so a second player, like the guest in
        // the export test, joins the same world.
        if (host == null) host = new TestHost(world);
        DesignerSession session = new DesignerSession(host, name, opLevel);
        sessions.add(session);
        return session;
    }

    /** Publishes a new ruby bee with an egg crafting recipe and returns the publication token. */
    private static UUID apply(DesignerSession client) {
        JsonObject document = BeeDesignerDocument.create(RUBY);
        document.getAsJsonObject("names").addProperty("en_us", "Ruby Bee");
        BeeDesignerDocument.addRecipe(document, "minecraft:crafting_shaped");
        UUID token = UUID.randomUUID();
        document.addProperty("_publication_token", token.toString());
        client.apply(document);
        return token;
    }

    /**
     * Expects an even number of arguments read as key, value, key, value: query("kind", "item")
     * gives {"kind":"item"}.
     */
    private static JsonObject query(String... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) json.addProperty(pairs[i], pairs[i + 1]);
        return json;
    }

    /**
     * Keeps the ids in the order the page lists its entries.
     */
    private static List<String> ids(JsonObject page) {
        return page.getAsJsonArray("entries").asList().stream().map(JsonElement::getAsJsonObject)
            .map(entry -> entry.get("id").getAsString()).toList();
    }

    @Test
    void materialsPagesTheRegistryOfTheKindAsked() {
        DesignerSession alex = open("Alex", 2);

        JsonObject items = alex.request("materials", query("kind", "item", "search", "honey"));
        assertEquals("item", items.get("kind").getAsString());
        assertTrue(ids(items).containsAll(List.of("minecraft:honeycomb", "minecraft:honey_bottle")), items.toString());
        assertFalse(ids(items).contains("minecraft:stone"), items.toString());
        // Resources say whether their mod is installed: FE always, source only with Ars Nouveau.
        JsonObject resources = alex.request("materials", query("kind", "resource"));
        for (JsonElement entry : resources.getAsJsonArray("entries")) {
            String id = entry.getAsJsonObject().get("id").getAsString();
            if (id.equals("productivebeesgenesis:energy")) assertTrue(entry.getAsJsonObject().get("available").getAsBoolean());
            if (id.equals("productivebeesgenesis:source")) assertFalse(entry.getAsJsonObject().get("available").getAsBoolean());
        }
        assertEquals(8, resources.get("total").getAsInt());
        // Without Modern Industrialization, MBD2 or Modular Machinery Reborn no machine is offered, and each is missing.
        JsonObject machines = alex.request("materials", query("kind", "machine"));
        assertEquals(List.of(), ids(machines));
        for (BeeDesignerMachineRecipes.Host host : BeeDesignerMachineRecipes.Host.values())
            assertEquals("Missing mod: " + host.mod, machines.getAsJsonObject("hosts").getAsJsonObject(host.name()).get("problem").getAsString());
        // A refusal arrives as a translation key and its argument joined by "|", here the rejected
        // kind.
        assertEquals("designer.error.operation_detail|Unsupported catalog kind: gem", alex.refusal("materials", query("kind", "gem")));
    }

    @Test
    void beeDataCopyIdAndRevisionBeeReadThePublishedBee() {
        DesignerSession alex = open("Alex", 2);
        UUID token = apply(alex);

        JsonObject data = alex.request("bee_data", query("id", RUBY));
        assertTrue(data.get("managed").getAsBoolean());
        assertEquals("#E8BC39", data.getAsJsonObject("definition").get("primaryColor").getAsString());
        assertEquals("#E8BC39", data.getAsJsonObject("runtime").get("primaryColor").getAsString());
        // The source pack's file name carries the token apply returned, tying the bee to that
        // publication.
        assertEquals("file/pbg-bee-designer-" + token + ".zip", data.get("source_pack").getAsString());
        assertEquals("designer.error.bee_missing|productivebeesgenesis:opal_bee",
            alex.refusal("bee_data", query("id", "productivebeesgenesis:opal_bee")));

        // The copy's id is the first free one; a retry asks for the next.
        JsonObject copy = alex.request("copy_id", query("id", RUBY));
        assertEquals(RUBY + "_copy", copy.get("id").getAsString());
        // With no retry number sent, the reply reports attempt 0 and the plain _copy suffix.
        assertEquals(0, copy.get("attempt").getAsInt());
        JsonObject retry = query("id", RUBY);
        retry.addProperty("_copy_attempt", 1);
        // Attempt 1 skips to the _copy_2 suffix.
        assertEquals(RUBY + "_copy_2", alex.request("copy_id", retry).get("id").getAsString());

        // The revision is named by the pack file alone, without the "file/" prefix that bee_data
        // reports.
        String revision = "pbg-bee-designer-" + token + ".zip";
        JsonObject stored = alex.request("revision_bee", query("revision", revision, "id", RUBY));
        assertEquals(RUBY, stored.get("id").getAsString());
        assertEquals("Ruby Bee", stored.getAsJsonObject("names").get("en_us").getAsString());
        // For a bee the revision does not hold, the refusal is the bare key with no argument.
        assertEquals("designer.error.revision_bee",
            alex.refusal("revision_bee", query("revision", revision, "id", "productivebeesgenesis:opal_bee")));
    }

    @Test
    void exportWritesTheBeeAsADatapackWithoutInstallingIt() throws IOException {
        DesignerSession alex = open("Alex", 2);
        JsonObject document = BeeDesignerDocument.create(RUBY);
        document.addProperty("export_name", "ruby");
        alex.send("export", document);

        // The first reply only says the export has started; the written paths come in a separate
        // "exported" reply.
        assertEquals("designer.status.exporting", alex.reply("result").get("message").getAsString());
        JsonObject exported = alex.reply("exported");
        Path pack = Path.of(exported.get("path").getAsString());
        // Both sides are made absolute and normalized so differing path spellings of the same file
        // still compare equal.
        assertEquals(world.resolve("productivebeesgenesis/bee_designer/exports/ruby.zip").toAbsolutePath().normalize(),
            pack.toAbsolutePath().normalize());
        try (ZipFile zip = new ZipFile(pack.toFile())) {
            assertNotNull(zip.getEntry("data/productivebeesgenesis/productivebees/ruby_bee.json"));
        }
        assertTrue(Files.isRegularFile(Path.of(exported.get("names_path").getAsString())));
        // The exported bee is not loaded into Productive Bees' bee data, and no datapacks folder
        // appears in the world.
        assertNull(BeeReloadListener.INSTANCE.getData(ResourceLocation.parse(RUBY)));
        assertFalse(Files.exists(world.resolve("datapacks")));

        // A bad file name, or a player who may not publish, is refused.
        JsonObject badName = BeeDesignerDocument.create(RUBY);
        badName.addProperty("export_name", "a/b");
        // A name containing a slash is refused before anything is written.
        assertEquals("designer.error.export_name", alex.refusal("export", badName));
        DesignerSession guest = open("Guest", 0);
        // The guest joins at op level 0 and is refused on permission, with the same document that
        // works for a creative op.
        assertEquals("designer.error.permission", guest.refusal("export", BeeDesignerDocument.create(RUBY)));
    }
}
