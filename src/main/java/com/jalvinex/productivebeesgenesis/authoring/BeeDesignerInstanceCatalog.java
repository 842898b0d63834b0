/*
 * Scans one game instance for Productive Bees bee definitions, matching recipes and
 * `entity.productivebees.` lang entries, taken from mod jars, KubeJS data and five datapack
 * folders, and builds one editor document per bee. `readZip` and `readTree` both pass each
 * matching file to `add`, which fills the shared `resources` and `origins` maps and charges every
 * byte to a `long[]` budget that lasts the whole `read` call. `read` then turns definitions into
 * documents, attaches recipes and names, and validates each one. A registered snapshot written
 * earlier by `saveRuntime` then overrides the scanned documents. Any path with a symbolic link in
 * it is refused, and passing a count or size limit ends the read with an `IOException` key.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;

/** Reads mergeable authored bee definitions from external mods, packs and KubeJS data. */
public final class BeeDesignerInstanceCatalog {
    /**
     * Total bytes one `read` may scan across all sources, counted in `budget[0]`; 64 MiB is
     * 67,108,864 bytes.
     */
    private static final long MAX_SCAN_BYTES = 64L * 1024 * 1024;
    /**
     * Caps both the regular files listed in one walked tree and the number of resources `add` will
     * store.
     */
    private static final int MAX_RESOURCES = 32768;
    /**
     * Path relative to the instance folder; `saveRuntime` writes this file and `read` treats it as
     * the registered snapshot.
     */
    private static final String CACHE = "bee-designer/registered-projects.json";

    private BeeDesignerInstanceCatalog() {
    }

    /** Returns direct child directories that contain a mods or kubejs folder, failing when there are more than 128. */
    public static List<Path> instances(Path attachments) throws IOException {
        var root = attachments.toAbsolutePath().normalize();
        check(root);
        try (var children = Files.list(root)) {
            var result = children.filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> Files.isDirectory(path.resolve("mods"), LinkOption.NOFOLLOW_LINKS)
                            || Files.isDirectory(path.resolve("kubejs"), LinkOption.NOFOLLOW_LINKS))
                    .sorted().limit(129).toList();
            // Taking up to 129 entries and then testing for more than 128 finds an oversized
            // folder without listing all of it.
            if (result.size() > 128)
                throw new IOException("designer.error.instance_budget");
            return result;
        }
    }

    /**
     * Builds the `Catalog` for one instance. Jars in sorted order come first, then `kubejs/data`,
     * then the datapack folders in list order; `resources.put` replaces an earlier entry, so for
     * the same resource path the later source wins. Each definition key has the form
     * `data/<ns>/productivebees/<path>.json`.
     */
    public static Catalog read(Path instance) throws IOException {
        var path = instance.toAbsolutePath().normalize();
        check(path);
        var resources = new LinkedHashMap<String, String>();
        var origins = new LinkedHashMap<String, String>();
        var problems = new ArrayList<String>();
        // A one-element array lets `readZip`, `readTree` and `add` share and raise a single
        // running byte count.
        var budget = new long[]{0};
        var mods = path.resolve("mods");
        if (Files.isDirectory(mods, LinkOption.NOFOLLOW_LINKS)) {
            check(mods);
            try (var children = Files.list(mods)) {
                var files = children.filter(file -> file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                        .sorted().limit(1025).toList();
                if (files.size() > 1024) throw new IOException("designer.error.instance_budget");
                // The owner becomes for example `mod/productivebees`, which `origin` later maps to
                // the kind `pb`.
                for (var jar : files) readZip(jar, "mod/" + modId(jar), resources, origins, budget);
            }
        }
        readTree(path.resolve("kubejs/data"), "kubejs", resources, origins, budget);
        for (var directory : List.of("datapacks", "moonlight-global-datapacks", "global_packs/required_data",
                "openloader/data", "paxi/datapacks")) {
            var root = path.resolve(directory);
            if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) continue;
            check(root);
            try (var children = Files.list(root)) {
                var files = children.sorted().limit(129).toList();
                if (files.size() > 128) throw new IOException("designer.error.instance_budget");
                for (var entry : files) {
                    // An example owner is `file/datapacks/mypack.zip`. Folder packs are read from
                    // their `data` subfolder, and `readTree` also reads the sibling `assets`.
                    var owner = "file/" + directory + "/" + entry.getFileName();
                    if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                        readTree(entry.resolve("data"), owner, resources, origins, budget);
                    } else if (entry.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                        readZip(entry, owner, resources, origins, budget);
                    }
                }
            }
        }

        // Source files that add could not decode or parse are moved from origins to problems.
        origins.entrySet().removeIf(entry -> entry.getKey().startsWith("problem/")
                && problems.add(entry.getKey().substring(8) + ": " + entry.getValue()));
        var catalog = new LinkedHashMap<String, JsonObject>();
        var ambiguous = new HashSet<String>();
        var editorOrigins = new LinkedHashMap<String, String>();
        for (var entry : resources.entrySet()) {
            // A limit of 4 keeps the rest of the path whole:
            // `data/ns/productivebees/bees/foo.json` splits into `data`, `ns`, `productivebees`,
            // `bees/foo.json`.
            var parts = entry.getKey().split("/", 4);
            if (parts.length != 4 || !parts[0].equals("data") || !parts[2].equals("productivebees")) continue;
            // Removes the 5-character `.json` suffix.
            var file = parts[3].substring(0, parts[3].length() - 5);
            // The id keeps only the last path segment, so `bees/foo.json` gives id `ns:foo` and
            // definition_path `ns:bees/foo`. Two files with the same final name in one namespace
            // therefore share an id.
            var id = parts[1] + ":" + file.substring(file.lastIndexOf('/') + 1);
            try {
                var document = BeeDesignerDocument.create(id);
                document.addProperty("definition_path", parts[1] + ":" + file);
                document.add("definition", JsonParser.parseString(entry.getValue()).getAsJsonObject());
                var origin = origin(origins.get(entry.getKey()));
                document.add("_editor_origin", origin);
                // `putIfAbsent` keeps the first document. A second one with the same id is
                // reported and its id marked for removal.
                if (catalog.putIfAbsent(id, document) != null) {
                    problems.add("designer.error.definition_ambiguous|" + id);
                    ambiguous.add(id);
                }
                editorOrigins.put(id, origin.toString());
            } catch (RuntimeException e) {
                problems.add(entry.getKey() + ": " + e.getMessage());
            }
            // Checked after each definition, so the read ends as soon as the 4097th distinct id is
            // stored.
            if (catalog.size() > 4096)
                throw new IOException("designer.error.collection_count");
        }
        // Every copy of an ambiguous id is dropped, including the first one kept, so no source
        // silently wins.
        ambiguous.forEach(catalog::remove);
        // This second pass runs only after `catalog` is final, so a recipe is attached only to
        // bees that survived the ambiguity check.
        for (var entry : resources.entrySet()) {
            var parts = entry.getKey().split("/", 4);
            if (parts.length != 4 || !parts[0].equals("data") || !parts[2].equals("recipe")) continue;
            try {
                var recipe = JsonParser.parseString(entry.getValue()).getAsJsonObject();
                if (!recipe.has("type") || (!BeeDesignerCompiler.RECIPE_TYPES.contains(recipe.get("type").getAsString())
                        && BeeDesignerMachineRecipes.host(recipe) == null)) continue;
                // Unlike bee ids, a recipe id keeps its full path without `.json`.
                var id = parts[1] + ":" + parts[3].substring(0, parts[3].length() - 5);
                // One recipe can belong to several bees. Each bee gets its own deep copy, so later
                // edits to one document do not reach the others.
                for (var document : catalog.entrySet())
                    if (BeeDesignerReader.belongs(recipe, document.getKey()))
                        document.getValue().getAsJsonObject("recipes").add(id, recipe.deepCopy());
            } catch (RuntimeException e) {
                problems.add(entry.getKey() + ": " + e.getMessage());
            }
        }
        addNames(resources, catalog);
        var documents = new LinkedHashMap<String, String>();
        for (var entry : catalog.entrySet()) {
            try {
                // A document that fails structure or size checks is left out of `documents` and
                // reported in `problems` rather than failing the read.
                BeeDesignerCompiler.validateImportedStructure(entry.getValue());
                BeeDesignerProtocol.checkSize(entry.getValue().toString());
                documents.put(entry.getKey(), entry.getValue().toString());
            } catch (RuntimeException e) {
                problems.add(entry.getKey() + ": " + e.getMessage());
            }
        }

        // Snapshot stage. Nothing here catches exceptions, so a bad snapshot ends the whole read
        // instead of adding to `problems`.
        var registered = new ArrayList<String>();
        var snapshot = false;
        var capturedAt = "";
        var cacheFile = path.resolve(CACHE);
        if (Files.isRegularFile(cacheFile, LinkOption.NOFOLLOW_LINKS)) {
            check(cacheFile);
            // `8L << 20` is 8,388,608 bytes, the same limit `saveRuntime` applies when writing.
            var cache = readJson(cacheFile, 8L << 20);
            if (!cache.has("format") || !cache.get("format").getAsString()
                    .equals("productivebeesgenesis:registered_catalog"))
                throw new IOException("designer.error.instance_snapshot");
            capturedAt = BeeDesignerDocument.text(cache, "captured_at", "");
            var array = cache.getAsJsonArray("registered");
            var projects = cache.getAsJsonObject("projects");
            if (array.size() > 4096
                    || projects.size() > 4096)
                throw new IOException("designer.error.instance_budget");
            // Ids are parsed and printed again, so malformed entries throw and valid ones are
            // normalised to `ResourceLocation` text.
            for (var item : array) registered.add(ResourceLocation.parse(item.getAsString()).toString());
            for (var entry : projects.entrySet()) {
                var project = entry.getValue().getAsJsonObject();
                BeeDesignerCompiler.validateImportedStructure(project);
                BeeDesignerProtocol.checkSize(project.toString());
                // Each project key must equal the project's own id and appear in the registered
                // list.
                if (!entry.getKey().equals(project.get("id").getAsString()) || !registered.contains(entry.getKey()))
                    throw new IOException("designer.error.instance_snapshot");
                var merged = project.deepCopy();
                var previous = documents.get(entry.getKey());
                // Names found in source resources fill in locales missing from the snapshot
                if (previous != null) JsonParser.parseString(previous).getAsJsonObject().getAsJsonObject("names")
                        .entrySet().forEach(name -> {
                            if (!merged.getAsJsonObject("names").has(name.getKey()))
                                merged.getAsJsonObject("names").add(name.getKey(), name.getValue().deepCopy());
                        });
                // The snapshot version replaces any scanned document with the same id. Ids present
                // only in the snapshot are added.
                documents.put(entry.getKey(), merged.toString());
                if (project.has("_editor_origin"))
                    editorOrigins.put(entry.getKey(), project.get("_editor_origin").toString());
            }
            snapshot = true;
        }
        // Duplicate registered ids are rejected here even if no snapshot held any.
        if (documents.size() > 4096
                || new HashSet<>(registered).size() != registered.size())
            throw new IOException("designer.error.instance_budget");
        return new Catalog(path, documents, editorOrigins, registered, problems, snapshot, capturedAt);
    }

    /**
     * Maps an owner to a kind: `mod/productivebees` gives `pb`, `mod/productivebeesgenesis` gives
     * `genesis`, any other `mod/` gives `mod`, and `kubejs` or `file/...` gives `pack`. `edited`
     * always starts false.
     */
    private static JsonObject origin(String pack) {
        var result = new JsonObject();
        result.addProperty("kind", pack.equals("mod/productivebees") ? "pb"
                : pack.equals("mod/productivebeesgenesis") ? "genesis" : pack.startsWith("mod/") ? "mod" : "pack");
        result.addProperty("source_pack", pack);
        result.addProperty("edited", false);
        return result;
    }

    /**
     * The locale comes from the file name, for example `assets/ns/lang/en_us.json` gives `en_us`.
     * A later lang file for the same locale overwrites an earlier name, and only string values are
     * taken.
     */
    private static void addNames(Map<String, String> resources, Map<String, JsonObject> catalog) {
        for (var entry : resources.entrySet()) {
            var parts = entry.getKey().split("/", 4);
            if (parts.length != 4 || !parts[0].equals("assets") || !parts[2].equals("lang")) continue;
            var root = JsonParser.parseString(entry.getValue()).getAsJsonObject();
            var locale = parts[3].substring(0, parts[3].length() - 5);
            catalog.forEach((id, document) -> {
                var key = BeeDesignerDocument.translationKey(id);
                if (root.has(key) && root.get(key).isJsonPrimitive() && root.getAsJsonPrimitive(key).isString())
                    document.getAsJsonObject("names").add(locale, root.get(key).deepCopy());
            });
        }
    }

    /**
     * Matches `data/ns/productivebees/...json`, `data/ns/recipe/...json` and
     * `assets/ns/lang/en_us.json`. Namespaces must be lowercase, and locales must have 2–3
     * letters, an underscore and 2–8 more characters.
     */
    private static boolean relevant(String path) {
        return path.matches("data/[a-z0-9_.-]+/(productivebees|recipe)/.+\\.json")
                || path.matches("assets/[a-z0-9_.-]+/lang/[a-z]{2,3}_[a-z0-9]{2,8}\\.json");
    }

    /**
     * `root` is a data folder. Names are built relative to it with a `data/` prefix, so
     * `root/ns/recipe/x.json` becomes `data/ns/recipe/x.json`, with Windows separators turned into
     * `/`.
     */
    private static void readTree(Path root, String packId, Map<String, String> resources,
                                 Map<String, String> origins, long[] budget) throws IOException {
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return;
        check(root);
        try (var files = Files.walk(root)) {
            var matches = files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .limit(MAX_RESOURCES + 1L).sorted().toList();
            if (matches.size() > MAX_RESOURCES) throw new IOException("designer.error.instance_budget");
            for (var file : matches) {
                var name = "data/" + root.relativize(file).toString().replace('\\', '/');
                if (!relevant(name)) continue;
                check(file);
                add(name, readResource(file), packId, resources, origins, budget);
            }
        }
        var assets = root.resolveSibling("assets");
        if (Files.isDirectory(assets, LinkOption.NOFOLLOW_LINKS)) {
            check(assets);
            try (var files = Files.walk(assets, 3)) {
                var matches = files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                        .limit(MAX_RESOURCES + 1L).sorted().toList();
                if (matches.size() > MAX_RESOURCES) throw new IOException("designer.error.instance_budget");
                for (var file : matches) {
                    var name = "assets/" + assets.relativize(file).toString().replace('\\', '/');
                    if (!relevant(name)) continue;
                    check(file);
                    add(name, readResource(file), packId, resources, origins, budget);
                }
            }
        }
    }

    private static byte[] readResource(Path file) throws IOException {
        // Per-file limit of 2 MiB (2,097,152 bytes), checked before the bytes are loaded.
        if (Files.size(file) > 2097152L)
            throw new IOException("designer.error.instance_budget");
        return Files.readAllBytes(file);
    }

    private static void readZip(Path jar, String packId, Map<String, String> resources,
                                Map<String, String> origins, long[] budget) throws IOException {
        check(jar);
        try (var zip = new ZipFile(jar.toFile())) {
            for (var entries = zip.entries(); entries.hasMoreElements(); ) {
                var entry = entries.nextElement();
                if (entry.isDirectory() || !relevant(entry.getName())) continue;
                try (var in = zip.getInputStream(entry)) {
                    // Reading at most one byte past 2 MiB lets `add` detect an oversized entry
                    // from the bytes actually read.
                    add(entry.getName(), in.readNBytes(2097153),
                            packId, resources, origins, budget);
                }
            }
        }
    }

    private static void add(String name, byte[] bytes, String packId, Map<String, String> resources,
                            Map<String, String> origins, long[] budget) throws IOException {
        // Bytes are counted before any filtering, so files that `add` later drops still use up the
        // scan budget.
        budget[0] += bytes.length;
        // The `>=` test means a new resource is refused once 32,768 are stored.
        if (bytes.length > 2097152 || budget[0] > MAX_SCAN_BYTES
                || resources.size() >= MAX_RESOURCES)
            throw new IOException("designer.error.instance_budget");
        // A file that cannot be decoded or parsed is recorded under a problem/ key in origins and
        // leaves no resource.
        try {
            // The decoder from `newDecoder` reports malformed input, so invalid UTF-8 throws
            // `CharacterCodingException` instead of being replaced.
            var text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            // Lang files are reduced to `entity.productivebees.` keys. A file with none is dropped
            // without being recorded.
            if (name.contains("/lang/")) {
                var source = JsonParser.parseString(text).getAsJsonObject();
                var filtered = new JsonObject();
                source.entrySet().stream().filter(entry -> entry.getKey().startsWith("entity.productivebees."))
                        .forEach(entry -> filtered.add(entry.getKey(), entry.getValue()));
                if (filtered.isEmpty()) return;
                text = filtered.toString();
            } else if (name.contains("/recipe/")) {
                var recipe = JsonParser.parseString(text).getAsJsonObject();
                var type = BeeDesignerDocument.text(recipe, "type", "");
                if (!BeeDesignerCompiler.RECIPE_TYPES.contains(type)
                        && BeeDesignerMachineRecipes.host(recipe) == null) return;
                // A kept recipe must also have a `productivebees` type or mention
                // `productivebees:` or `minecraft:bee` somewhere in its text.
                if (!type.startsWith("productivebees") && !text.contains("productivebees:") && !text.contains("minecraft:bee"))
                    return;
            }
            resources.put(name, text);
            origins.put(name, packId);
        } catch (CharacterCodingException | RuntimeException e) {
            origins.put("problem/" + name + " (" + packId + ")", e.getMessage());
        }
    }

    /**
     * Looks in `neoforge.mods.toml` first, then `mods.toml`, reading at most 65,537 bytes. The
     * first quoted `modId` line wins. Jars without a match all share the owner `mod/unknown`.
     */
    private static String modId(Path jar) throws IOException {
        check(jar);
        try (var zip = new ZipFile(jar.toFile())) {
            var entry = zip.getEntry("META-INF/neoforge.mods.toml");
            if (entry == null) entry = zip.getEntry("META-INF/mods.toml");
            if (entry != null) try (var in = zip.getInputStream(entry)) {
                var text = new String(in.readNBytes((64 << 10) + 1), StandardCharsets.UTF_8);
                var matcher = Pattern.compile("(?m)^\\s*modId\\s*=\\s*[\"']([a-z0-9_.-]+)[\"']").matcher(text);
                if (matcher.find()) return matcher.group(1);
            }
            return "unknown";
        }
    }

    /** Writes the registered catalog snapshot to the instance cache, replacing it atomically. */
    public static void saveRuntime(Path instance, Map<String, String> emitted, List<String> registered, long generation)
            throws IOException {
        // The target is checked for symbolic links before anything is built or written.
        var target = instance.toAbsolutePath().normalize().resolve(CACHE);
        check(target);
        var root = new JsonObject();
        root.addProperty("format", "productivebeesgenesis:registered_catalog");
        root.addProperty("generation", generation);
        root.addProperty("captured_at", Instant.now().toString());
        var order = new JsonArray();
        registered.forEach(order::add);
        root.add("registered", order);
        var projects = new JsonObject();
        for (var entry : emitted.entrySet()) {
            // Each emitted value must parse and carry an `id` equal to its map key.
            var value = BeeDesignerProtocol.parse(entry.getValue());
            if (!entry.getKey().equals(value.get("id").getAsString()))
                throw new IOException("designer.error.instance_snapshot");
            projects.add(entry.getKey(), value);
        }
        root.add("projects", projects);
        var text = root.toString();
        // These limits mirror what `read` accepts: at most 8 MiB of UTF-8, 4096 entries, unique
        // registered ids, and every project registered.
        if (text.getBytes(StandardCharsets.UTF_8).length > (8 << 20) || registered.size() > 4096
                || emitted.size() > 4096
                || new HashSet<>(registered).size() != registered.size()
                || !new HashSet<>(registered).containsAll(emitted.keySet()))
            throw new IOException("designer.error.instance_budget");
        Files.createDirectories(target.getParent());
        // A unique `.pending` name, created with `CREATE_NEW`, is moved over the target with
        // `ATOMIC_MOVE`. Readers therefore see either the whole old file or the whole new one.
        var temp = target.resolveSibling(target.getFileName() + "." + UUID.randomUUID() + ".pending");
        Files.writeString(temp, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    private static JsonObject readJson(Path path, long limit) throws IOException {
        // The size check runs before the whole file is read into memory.
        if (Files.size(path) > limit) throw new IOException("designer.error.instance_budget");
        return JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Walks from the path up to the filesystem root. A link anywhere along the way fails, and a
     * path that does not exist counts as no link.
     */
    private static void check(Path path) throws IOException {
        for (var current = path; current != null; current = current.getParent())
            if (Files.isSymbolicLink(current)) throw new IOException("designer.error.file_folder");
    }

    /**
     * Read result. `runtimeSnapshot` is true only when the cache file was present and loaded.
     */
    public record Catalog(Path instance, Map<String, String> documents, Map<String, String> origins,
                          List<String> registered, List<String> problems,
                          boolean runtimeSnapshot, String capturedAt) {
        /**
         * The copies are immutable and reject null entries. `Map.copyOf` does not keep the
         * insertion order of the `LinkedHashMap`s passed in.
         */
        public Catalog {
            documents = Map.copyOf(documents);
            origins = Map.copyOf(origins);
            registered = List.copyOf(registered);
            problems = List.copyOf(problems);
        }
    }
}
