/*
 * Validates a set of bee documents and packs them into a portable collection ZIP. sources checks
 * the count, that each map key matches its document's id, the myriad rule and the structure, then
 * attaches credits. files reuses sources and renders three texts: an index of all documents, a
 * pretty-printed manifest with per-bee summaries, and a multilingual CREDITS.txt. export writes
 * those texts into a new, uniquely named ZIP under a collections folder.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.util.PBConstants;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BeeDesignerCollection {
    /**
     * Upper bound on bees per collection, enforced in sources.
     */
    public static final int MAX_BEES = 4096;

    private BeeDesignerCollection() {
    }

    public static Map<String, String> sources(Map<String, String> sources, JsonObject request) {
        // A collection must hold between 1 and MAX_BEES bees.
        if (sources.isEmpty() || sources.size() > MAX_BEES)
            throw new IllegalArgumentException("designer.error.collection_count");
        var copied = new LinkedHashMap<String, String>();
        // Bees are processed in key order, so when several are invalid, the one reported is the
        // first by id.
        for (var entry : sources.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
            var bee = BeeDesignerProtocol.parse(entry.getValue());
            // Map key and document id must name the same bee.
            if (!entry.getKey().equals(BeeDesignerDocument.text(bee, "id", "")))
                throw new IllegalArgumentException("designer.error.collection_identity");
            // The myriad creations bee may be included only as a recipes-only document.
            if (entry.getKey().equals(PBConstants.MYRIADCREATIONS_TYPE_STRING)
                && !BeeDesignerMyriad.recipesOnly(bee))
                throw new IllegalArgumentException("designer.error.collection_myriad");
            if (BeeDesignerMyriad.recipesOnly(bee)) BeeDesignerMyriad.validateRecipes(bee, bee);
            // definition_path defaults to the bee's id when absent.
            if (!bee.has("definition_path")) bee.add("definition_path", bee.get("id").deepCopy());
            BeeDesignerCompiler.validateStructure(bee);
            // The stored value is the credited document as a string, and the returned map is
            // unmodifiable.
            copied.put(entry.getKey(), BeeDesignerCredits.attach(bee, request).toString());
        }
        return Map.copyOf(copied);
    }

    public static Map<String, String> files(Map<String, String> sources, JsonObject request) {
        // Every export revalidates and re-credits its input through sources.
        sources = sources(sources, request);
        var index = new JsonObject();
        var archive = new JsonObject();
        archive.addProperty("format", "productivebeesgenesis:bee_collection");
        archive.addProperty("version", 1);
        // The timestamp makes the manifest differ between calls, even for the same input.
        archive.addProperty("exported_at", Instant.now().toString());
        archive.addProperty("bee_count", sources.size());
        // The whole request is copied into the manifest as export_source.
        archive.add("export_source", request.deepCopy());
        var summaries = new JsonArray();
        // The credits header is written in English, Chinese and French.
        var credits = new StringBuilder("Portable bee collection / 便携蜂种收藏包 / Collection portable d'abeilles\n\n");
        credits.append("Respect the original authors' licenses. Attribution is not permission to redistribute.\n");
        credits.append("请遵守原整合包及模组作者的许可；保留署名不代表已经取得转载授权。\n");
        credits.append("Respectez les licences des auteurs ; une attribution ne vaut pas autorisation de redistribution.\n\n");
        credits.append("Import this ZIP in the bee editor. It is not an installable datapack. Mods, models, textures and scripts are not bundled.\n\n");
        // For each bee in key order, the full document goes into the index, a summary goes into
        // the manifest, and a block of text goes into the credits.
        for (var entry : sources.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
            var parsed = BeeDesignerProtocol.parse(entry.getValue());
            index.add(entry.getKey(), parsed);
            var summary = new JsonObject();
            summary.addProperty("id", entry.getKey());
            summary.add("names", parsed.get("names").deepCopy());
            if (parsed.has("_editor_origin"))
                summary.add("original_resource", parsed.get("_editor_origin").deepCopy());
            if (parsed.has("_editor_credits")) summary.add("credits", parsed.get("_editor_credits").deepCopy());
            var namespaces = new JsonArray();
            BeeDesignerCredits.namespaces(parsed).stream().sorted().forEach(namespaces::add);
            summary.add("content_namespaces", namespaces);
            summaries.add(summary);
            credits.append(entry.getKey()).append('\n');
            if (parsed.has("_editor_origin")) {
                // A missing source_pack is written as "unknown".
                credits.append("Resource source: ").append(BeeDesignerDocument.text(parsed.getAsJsonObject("_editor_origin"), "source_pack", "unknown")).append('\n');
                var copiedFrom = BeeDesignerDocument.text(parsed.getAsJsonObject("_editor_origin"), "copied_source_pack", "");
                if (!copiedFrom.isBlank()) credits.append("Copied from: ").append(copiedFrom).append('\n');
            }
            if (parsed.has("_editor_credits")) {
                for (var itemElement : parsed.getAsJsonArray("_editor_credits")) {
                    var item = itemElement.getAsJsonObject();
                    // Each non-blank field of each credit is written as "field: value".
                    for (var field : BeeDesignerCredits.FIELDS) {
                        var value = BeeDesignerDocument.text(item, field, "");
                        if (!value.isBlank()) credits.append(field).append(": ").append(value).append('\n');
                    }
                }
            }
            // The namespaces are printed in JSON array form, for example ["minecraft","mekanism"].
            credits.append("Content namespaces: ").append(namespaces).append("\n\n");
        }
        archive.add("bees", summaries);
        var output = new LinkedHashMap<String, String>();
        output.put("data/productivebeesgenesis/bee_designer/index.json", index.toString());
        output.put("bee-collection.json", new GsonBuilder().setPrettyPrinting().create().toJson(archive));
        output.put("CREDITS.txt", credits.toString());
        // The three texts together may take at most 8 * 1024 * 1024 = 8,388,608 bytes in UTF-8.
        if (output.values().stream().mapToLong(value -> value.getBytes(StandardCharsets.UTF_8).length).sum() > 8 * 1024 * 1024)
            throw new IllegalArgumentException("designer.error.export_budget");
        return Map.copyOf(output);
    }

    public static Path export(Path directory, Map<String, String> sources, JsonObject request) throws IOException {
        var files = files(sources, request);
        // The ZIP goes into collections under the absolute, normalized directory.
        var root = directory.toAbsolutePath().normalize().resolve("collections");
        // Walks from the collections folder up to the filesystem root, and refuses the export if
        // any existing path on the way is a symbolic link.
        for (var item = root; item != null; item = item.getParent())
            if (Files.isSymbolicLink(item)) throw new IOException("designer.error.file_folder");
        Files.createDirectories(root);
        // A random UUID names the file, and CREATE_NEW makes the write fail rather than overwrite
        // an existing file.
        var output = root.resolve("bee-collection-" + UUID.randomUUID() + ".zip");
        try (var zip = new ZipOutputStream(Files.newOutputStream(output, StandardOpenOption.CREATE_NEW), StandardCharsets.UTF_8)) {
            // ZIP entries are written in key order, each as UTF-8 bytes.
            for (var entry : files.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return output;
    }
}
