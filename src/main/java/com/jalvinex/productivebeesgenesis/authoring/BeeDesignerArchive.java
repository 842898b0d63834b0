/*
 * Imports and exports Bee Designer projects as JSON strings keyed by bee ID. The read method
 * accepts a single project JSON, an index object of projects, or a ZIP holding that index, applies
 * byte, entry and nesting-depth limits, and validates each project before collecting it. The
 * export methods turn a source map plus a credits object into a map from path to text in one of
 * several formats: a portable collection, a datapack with or without the authoring index, an
 * installed datapack with per-bee credits, or KubeJS scripts. That map goes to BeeDesignerStore or
 * is written as a new ZIP under the workspace. Non-authoring outputs drop each bee's
 * original_resource from the credits manifest.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraft.resources.ResourceLocation;

public final class BeeDesignerArchive {
    /**
     * Shared limits of 8 MiB of decoded bytes and 8192 entries, applied to imported JSON, ZIP
     * contents and KubeJS exports.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024, MAX_ENTRIES = 8192;

    private BeeDesignerArchive() {}

    /**
     * Returns an unmodifiable map from bee ID to project JSON text. It throws IOException in these
     * cases: the path is not a regular file or is a link, the extension is neither .zip nor .json
     * (checked case-insensitively), a JSON file exceeds MAX_BYTES, an index has more than 4096
     * members or a key that differs from its id, or no project is found. A duplicate ID throws
     * IllegalArgumentException from add.
     */
    public static Map<String, String> read(Path source) throws IOException {
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(source)) throw new IOException("Project must be a regular file");
        String name = source.getFileName().toString().toLowerCase(Locale.ROOT);
        JsonObject indices;
        if (name.endsWith(".zip")) indices = readZip(source);
        else {
            if (!name.endsWith(".json")) throw new IOException("Choose an exported data ZIP or project JSON");
            if (Files.size(source) > MAX_BYTES) throw new IOException("Project exceeds the import budget");
            indices = parseIndex(Files.readString(source, StandardCharsets.UTF_8));
        }
        Map<String, String> projects = new LinkedHashMap<>();
        // An object carrying schema_version is taken as one project; otherwise every member is a
        // project stored under its ID.
        if (indices.has("schema_version")) add(projects, indices);
        else {
            if (indices.size() > 4096) throw new IOException("designer.error.collection_count");
            for (Map.Entry<String, JsonElement> entry : indices.entrySet()) {
                JsonObject project = entry.getValue().getAsJsonObject();
                // The key must equal the project's own id, so {"a:b": {"id": "a:c"}} is rejected.
                if (!entry.getKey().equals(project.get("id").getAsString())) throw new IOException("Project index identity mismatch");
                add(projects, project);
            }
        }
        if (projects.isEmpty()) throw new IOException("No editable bee projects were found");
        return Map.copyOf(projects);
    }

    /**
     * Reads every entry, not just the index, so the count, name and expanded-size checks cover the
     * whole archive. If both index paths are present, the one met later in iteration wins.
     */
    private static JsonObject readZip(Path source) throws IOException {
        JsonObject index = null;
        long total = 0;
        int entries = 0;
        HashSet<String> names = new HashSet<>();
        try (ZipFile zip = new ZipFile(source.toFile(), StandardCharsets.UTF_8)) {
            for (var found = zip.entries(); found.hasMoreElements();) {
                var entry = found.nextElement();
                String name = entry.getName();
                // Rejects absolute names, any name containing "..", ":" or a backslash, repeated
                // names, and more than MAX_ENTRIES entries.
                if (++entries > MAX_ENTRIES || name.startsWith("/") || name.contains("..") || name.contains(":")
                        || name.contains("\\") || !names.add(name)) throw new IOException("Unsafe or excessive ZIP entries");
                try (var input = zip.getInputStream(entry)) {
                    // Reads at most one byte past the remaining budget, so an oversized entry is
                    // caught without reading all of it. Example: with 10 bytes of budget left, up
                    // to 11 bytes are read, and an 11th byte pushes the total past MAX_BYTES.
                    byte[] bytes = input.readNBytes((int)(MAX_BYTES - total) + 1);
                    if ((total += bytes.length) > MAX_BYTES) throw new IOException("ZIP exceeds the expanded import budget");
                    // The index goes through a fresh UTF-8 decoder, which throws
                    // CharacterCodingException on malformed bytes rather than substituting
                    // characters.
                    if (name.equals("data/productivebeesgenesis/bee_designer/index.json")
                            || name.equals("kubejs/data/productivebeesgenesis/bee_designer/index.json"))
                        index = parseIndex(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString());
                }
            }
        }
        if (index == null) throw new IOException("The ZIP does not contain Bee Designer project sources");
        return index;
    }

    private static JsonObject parseIndex(String text) {
        // Passes a depth limit of 33 to checkDepth before Gson parses the text; any input that is
        // not a JSON object fails at getAsJsonObject.
        BeeDesignerProtocol.checkDepth(text, 33);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Validates the structure and passes the project to BeeDesignerLegacyOutputs.capture before
     * storing it. A repeated ID throws instead of overwriting the earlier entry.
     */
    private static void add(Map<String, String> projects, JsonObject source) {
        BeeDesignerCompiler.validateImportedStructure(source);
        BeeDesignerLegacyOutputs.capture(source);
        String id = source.get("id").getAsString();
        if (projects.putIfAbsent(id, source.toString()) != null) throw new IllegalArgumentException("Duplicate imported bee ID: " + id);
    }

    /**
     * Works on a deep copy, so the caller's object is unchanged, and fills definition_path from id
     * when it is absent. It then compiles that one project and writes it with
     * BeeDesignerStore.write, returning the source path of the result.
     */
    public static Path export(Path workspace, JsonObject project) throws IOException {
        Files.createDirectories(workspace);
        JsonObject canonical = project.deepCopy();
        if (!canonical.has("definition_path")) canonical.add("definition_path", canonical.get("id"));
        return BeeDesignerStore.write(workspace, BeeDesignerCompiler.files(Map.of(canonical.get("id").getAsString(), canonical.toString())), true).source();
    }

    /**
     * Same canonical copy as the method above, but the result is written as a named export through
     * writeExport, and the workspace directories are not created here.
     */
    public static Path export(Path workspace, JsonObject project, String name) throws IOException {
        JsonObject canonical = project.deepCopy();
        if (!canonical.has("definition_path")) canonical.add("definition_path", canonical.get("id"));
        return BeeDesignerStore.writeExport(workspace, BeeDesignerCompiler.files(Map.of(canonical.get("id").getAsString(), canonical.toString())), name).source();
    }

    public static Path export(Path workspace, Map<String, String> sources, JsonObject credits) throws IOException {
        return export(workspace, sources, credits, true);
    }

    /**
     * Authoring output keeps the designer index and original_resource and is written with
     * BeeDesignerStore.write; otherwise writeRelease is used.
     */
    public static Path export(Path workspace, Map<String, String> sources, JsonObject credits, boolean authoring) throws IOException {
        Map<String, String> files = dataFiles(sources, credits, authoring);
        return (authoring ? BeeDesignerStore.write(workspace, files, true) : BeeDesignerStore.writeRelease(workspace, files)).source();
    }

    /**
     * Compiles the collection into data files, removes the designer index for non-authoring
     * output, and adds credits.json at a fixed path. A compiled file already at that path is
     * overwritten.
     */
    public static Map<String, String> dataFiles(Map<String, String> sources, JsonObject credits, boolean authoring) {
        Map<String, String> files = new LinkedHashMap<>(BeeDesignerCompiler.files(BeeDesignerCollection.sources(sources, credits)));
        if (!authoring) files.remove("data/productivebeesgenesis/bee_designer/index.json");
        files.put("data/productivebeesgenesis/bee_designer/credits.json", creditsFile(sources, credits, authoring));
        return Map.copyOf(files);
    }

    /**
     * Both datapack formats go to BeeDesignerStore. Every other format string becomes a ZIP,
     * placed under collections for portable and under kubejs-exports for anything else.
     */
    public static Path writeExport(Path workspace, Map<String, String> files, String format, String name) throws IOException {
        if (format.equals("datapack") || format.equals("runtime_datapack")) return BeeDesignerStore.writeExport(workspace, files, name).source();
        Path base = workspace.toAbsolutePath().normalize();
        return writeArchive(base.resolve(format.equals("portable") ? "collections" : "kubejs-exports"), files, name);
    }

    public static Map<String, String> exportFiles(Map<String, String> sources, JsonObject credits, String format) {
        // install_datapack and install_world_datapack produce the same file map here, as do
        // runtime_kubejs and install_kubejs.
        Map<String, String> files = switch (format) {
            case "portable" -> BeeDesignerCollection.files(sources, credits);
            case "datapack" -> dataFiles(sources, credits, true);
            case "runtime_datapack" -> dataFiles(sources, credits, false);
            case "install_datapack", "install_world_datapack" -> installedDataFiles(sources, credits);
            case "kubejs" -> kubeJsFiles(sources, credits, true);
            case "runtime_kubejs", "install_kubejs" -> kubeJsFiles(sources, credits, false);
            default -> throw new IllegalArgumentException("designer.error.collection_format");
        };
        // Every format ending in datapack, including both install variants, is checked by
        // BeeDesignerStore.validateFiles.
        if (format.endsWith("datapack")) BeeDesignerStore.validateFiles(files);
        return Map.copyOf(files);
    }

    /**
     * Starts from the runtime datapack and adds one credits file per bee. Example: bee example:red
     * gets data/productivebeesgenesis/bee_designer/credits/example/red.json, holding a manifest
     * built from that bee alone.
     */
    private static Map<String, String> installedDataFiles(Map<String, String> sources, JsonObject credits) {
        Map<String, String> files = new LinkedHashMap<>(dataFiles(sources, credits, false));
        for (Map.Entry<String, String> source : sources.entrySet()) {
            var id = ResourceLocation.parse(source.getKey());
            files.put("data/productivebeesgenesis/bee_designer/credits/" + id.getNamespace() + "/" + id.getPath() + ".json",
                    creditsFile(Map.of(source.getKey(), source.getValue()), credits, false));
        }
        return Map.copyOf(files);
    }

    /**
     * True only when the recipe has a neoforge:conditions array containing an object whose type is
     * neoforge:false. A missing or non-array conditions value counts as enabled.
     */
    private static boolean disabledRecipe(String recipe) {
        var conditions = BeeDesignerProtocol.parse(recipe).get("neoforge:conditions");
        if (conditions == null || !conditions.isJsonArray()) return false;
        for (var condition : conditions.getAsJsonArray())
            if (condition.isJsonObject() && "neoforge:false".equals(BeeDesignerDocument.text(condition.getAsJsonObject(), "type", "")))
                return true;
        return false;
    }

    /**
     * Uses the bee-collection.json manifest from the portable collection as the credits text.
     */
    private static String creditsFile(Map<String, String> sources, JsonObject credits) {
        return BeeDesignerCollection.files(sources, credits).get("bee-collection.json");
    }

    /**
     * Authoring output returns the manifest unchanged; otherwise it is reparsed and
     * original_resource is removed from every entry of its bees array.
     */
    private static String creditsFile(Map<String, String> sources, JsonObject credits, boolean authoring) {
        String manifest = creditsFile(sources, credits);
        if (authoring) return manifest;
        JsonObject exported = JsonParser.parseString(manifest).getAsJsonObject();
        exported.getAsJsonArray("bees").forEach(entry -> entry.getAsJsonObject().remove("original_resource"));
        return exported.toString();
    }

    /**
     * Builds an authoring KubeJS bundle with empty credits from a canonical copy of the project,
     * made the same way as in export.
     */
    public static Map<String, String> kubeJsFiles(JsonObject project) {
        JsonObject canonical = project.deepCopy();
        if (!canonical.has("definition_path")) canonical.add("definition_path", canonical.get("id"));
        return kubeJsFiles(Map.of(canonical.get("id").getAsString(), canonical.toString()), BeeDesignerCredits.empty());
    }

    public static Map<String, String> kubeJsFiles(Map<String, String> sources, JsonObject credits) {
        return kubeJsFiles(sources, credits, true);
    }

    /**
     * Compiles the collection, then turns each data/<namespace>/recipe/<path>.json into a KubeJS
     * remove call. A recreate script follows when the recipe is declared by a project and not
     * disabled. Authoring mode gathers all recipes into one script and keeps the index; runtime
     * mode writes one script per recipe plus per-bee credits. Other data and assets files are
     * copied under kubejs/, and output beyond MAX_BYTES or MAX_ENTRIES throws.
     */
    public static Map<String, String> kubeJsFiles(Map<String, String> sources, JsonObject credits, boolean authoring) {
        Map<String, String> datapack = BeeDesignerCollection.sources(sources, credits);
        Map<String, String> datapackFiles = BeeDesignerCompiler.files(datapack);
        HashSet<String> recipeIds = new HashSet<>();
        // Recipe IDs declared by the projects themselves; other compiled recipes are only removed,
        // never recreated.
        for (String project : datapack.values()) recipeIds.addAll(BeeDesignerProtocol.parse(project).getAsJsonObject("recipes").keySet());
        Map<String, String> files = new LinkedHashMap<>();
        StringBuilder script = new StringBuilder("""
                // Generated by Bee Designer. Install this bundle instead of the exported datapack.
                ServerEvents.recipes(event => {
                """);
        // Sorting by path makes the script order the same whatever the map's iteration order.
        datapackFiles.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            String path = entry.getKey();
            if (!authoring && path.equals("data/productivebeesgenesis/bee_designer/index.json")) return;
            String[] segments = path.split("/", 3);
            if (path.startsWith("data/") && segments.length == 3 && segments[2].startsWith("recipe/")) {
                // Example: data/example/recipe/bees/red.json splits into data, example and
                // recipe/bees/red.json. Cutting off "recipe/" and the five-character ".json" gives
                // example:bees/red.
                String id = segments[1] + ":" + segments[2].substring("recipe/".length(), segments[2].length() - 5);
                // Serialising through JsonPrimitive gives a quoted and escaped string literal for
                // the script.
                String literal = new JsonPrimitive(id).toString();
                // In authoring mode recipe refers to the shared script; otherwise it starts a
                // separate script for this recipe.
                StringBuilder recipe = authoring ? script : new StringBuilder("""
                        // Generated by Bee Designer.
                        ServerEvents.recipes(event => {
                        """);
                recipe.append("  event.remove({id: ").append(literal).append("});\n");
                if (recipeIds.contains(id) && !disabledRecipe(entry.getValue()))
                    recipe.append(BeeDesignerCraftingExport.script(BeeDesignerProtocol.parse(entry.getValue()), id));
                if (!authoring) {
                    recipe.append("});\n");
                    String file = segments[2].substring("recipe/".length(), segments[2].length() - 5);
                    // Example: example:bees/red is written as
                    // kubejs/server_scripts/bee_designer/recipes/example/bees/red.js.
                    files.put("kubejs/server_scripts/bee_designer/recipes/" + segments[1] + "/" + file + ".js", recipe.toString());
                }
            }
            else if (path.startsWith("data/") || path.startsWith("assets/")) files.put("kubejs/" + path, entry.getValue());
        });
        script.append("});\n");
        // Several bees are named by a name-based UUID of the sorted IDs joined with newlines, so
        // the same set always yields the same name. A single bee uses namespace/path instead.
        String scriptName = "collection-" + UUID.nameUUIDFromBytes(String.join("\n",
                datapack.keySet().stream().sorted().toList()).getBytes(StandardCharsets.UTF_8));
        if (datapack.size() == 1) {
            var id = ResourceLocation.parse(datapack.keySet().iterator().next());
            scriptName = id.getNamespace() + "/" + id.getPath();
        }
        if (authoring) files.put("kubejs/server_scripts/bee_designer/" + scriptName + ".js", script.toString());
        files.put("kubejs/data/productivebeesgenesis/bee_designer/credits.json", creditsFile(sources, credits, authoring));
        if (!authoring) for (Map.Entry<String, String> source : sources.entrySet()) {
            var id = ResourceLocation.parse(source.getKey());
            files.put("kubejs/data/productivebeesgenesis/bee_designer/credits/" + id.getNamespace() + "/" + id.getPath() + ".json",
                    creditsFile(Map.of(source.getKey(), source.getValue()), credits, false));
        }
        // The budget counts the UTF-8 bytes of file contents only, not paths or ZIP overhead.
        long bytes = files.values().stream().mapToLong(value -> value.getBytes(StandardCharsets.UTF_8).length).sum();
        if (bytes > MAX_BYTES || files.size() > MAX_ENTRIES)
            throw new IllegalArgumentException("designer.error.export_budget");
        return Map.copyOf(files);
    }

    /**
     * Unlike kubeJsFiles(JsonObject), the project is used as given, without filling in
     * definition_path.
     */
    public static Path exportKubeJs(Path workspace, JsonObject project) throws IOException {
        return exportKubeJs(workspace, Map.of(project.get("id").getAsString(), project.toString()), BeeDesignerCredits.empty());
    }

    public static Path exportKubeJs(Path workspace, Map<String, String> sources, JsonObject credits) throws IOException {
        return exportKubeJs(workspace, sources, credits, true);
    }

    public static Path exportKubeJs(Path workspace, Map<String, String> sources, JsonObject credits, boolean authoring) throws IOException {
        Map<String, String> files = kubeJsFiles(sources, credits, authoring);
        Path base = workspace.toAbsolutePath().normalize().resolve("kubejs-exports");
        // The archive name comes from BeeDesignerExportName.suggest, using kubejs or
        // runtime_kubejs as the format.
        return writeArchive(base, files, BeeDesignerExportName.suggest(sources.keySet(), authoring ? "kubejs" : "runtime_kubejs"));
    }

    /**
     * Throws if the base directory or any ancestor is a symbolic link, or if the archive already
     * exists. CREATE_NEW also fails if the file appears between that check and the open. Entries
     * are written as UTF-8 text in the map's iteration order.
     */
    private static Path writeArchive(Path base, Map<String, String> files, String name) throws IOException {
        BeeDesignerExportName.validate(name);
        for (Path checked = base; checked != null; checked = checked.getParent())
            if (Files.isSymbolicLink(checked)) throw new IOException("Linked export directory");
        Files.createDirectories(base);
        Path archive = base.resolve(name + ".zip");
        if (Files.exists(archive, LinkOption.NOFOLLOW_LINKS)) throw new IOException("designer.error.export_exists");
        try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(archive, StandardOpenOption.CREATE_NEW))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                output.putNextEntry(new ZipEntry(file.getKey()));
                output.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                output.closeEntry();
            }
        }
        return archive;
    }
}
