/*
 * Manages the list of source and credit records stored on a designer document under an editor-only
 * field. validate checks one record's keys, lengths, characters and https URL, and
 * validateDocument applies it to the stored list within a limit of eight records. attach validates
 * both sides, then appends a padded copy of the new record unless it is all blank or already
 * present. readManifest builds a record from a CurseForge or Modrinth modpack manifest, and
 * namespaces lists the resource namespaces used in an artifact's definition and recipes.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Validates, reads and attaches source and credit metadata for designer documents. */
public final class BeeDesignerCredits {
    /**
     * Holds a JSON array of credit objects on the document.
     */
    public static final String FIELD = "_editor_credits";
    public static final List<String> FIELDS = List.of("pack", "version", "author", "url",
            "permission", "notes", "manifest");
    private static final int MAX_SOURCES = 8;

    /**
     * A record with every known field set to "", in FIELDS order; padded() builds on it.
     */
    public static JsonObject empty() {
        JsonObject credits = new JsonObject();
        FIELDS.forEach(field -> credits.addProperty(field, ""));
        return credits;
    }

    public static void validate(JsonObject credits) {
        for (Map.Entry<String, JsonElement> entry : credits.entrySet()) {
            // Notes and permission allow 1024 characters; every other field allows 256.
            int maximum = Set.of("notes", "permission").contains(entry.getKey()) ? 1024 : 256;
            // Unknown keys, non-strings, values that are too long and control characters other
            // than newline and tab all fail, with the key appended after "|" in the message.
            if (!FIELDS.contains(entry.getKey()) || !entry.getValue().isJsonPrimitive()
                    || !entry.getValue().getAsJsonPrimitive().isString()
                    || entry.getValue().getAsString().length() > maximum
                    || entry.getValue().getAsString().codePoints().anyMatch(
                            c -> c < 32 && c != '\n' && c != '\t'))
                throw new IllegalArgumentException(
                        "designer.error.credits_field|" + entry.getKey());
        }
        String url = BeeDesignerDocument.text(credits, "url", "");
        if (!url.isBlank()) {
            // URI.create syntax errors and the scheme, host and user-info checks all end as the
            // same credits_url error.
            try {
                URI uri = URI.create(url);
                if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                        || uri.getUserInfo() != null)
                    throw new IllegalArgumentException("designer.error.credits_url");
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("designer.error.credits_url", e);
            }
        }
    }

    public static void validateDocument(JsonObject document) {
        // A missing field is valid; a present one must be an array of at most MAX_SOURCES objects.
        if (!document.has(FIELD)) return;
        if (!document.get(FIELD).isJsonArray()
                || document.getAsJsonArray(FIELD).size() > MAX_SOURCES)
            throw new IllegalArgumentException("designer.error.credits_limit");
        for (JsonElement element : document.getAsJsonArray(FIELD)) {
            if (!element.isJsonObject()) throw new IllegalArgumentException("designer.error.credits_limit");
            validate(element.getAsJsonObject());
        }
    }

    public static JsonObject attach(JsonObject document, JsonObject credits) {
        validateDocument(document);
        validate(credits);
        // Works on a deep copy so the caller's document is left unchanged, even when an exception
        // is thrown later.
        JsonObject result = document.deepCopy();
        JsonArray array = result.has(FIELD) ? result.getAsJsonArray(FIELD) : new JsonArray();
        // Padding fills the omitted fields with "", so records that differ only in leaving blank
        // fields out count as duplicates.
        JsonObject clean = padded(credits);
        boolean present = FIELDS.stream()
                .anyMatch(field -> !clean.get(field).getAsString().isBlank());
        boolean duplicate = array.asList().stream()
                .anyMatch(stored -> clean.equals(padded(stored.getAsJsonObject())));
        // An all-blank record and an exact duplicate are both skipped without error; only a new
        // record beyond the eighth throws.
        if (present && !duplicate) {
            if (array.size() >= MAX_SOURCES)
                throw new IllegalArgumentException("designer.error.credits_limit");
            array.add(clean);
            result.add(FIELD, array);
        }
        // The size check runs even when nothing was added.
        BeeDesignerProtocol.checkSize(result.toString());
        return result;
    }

    public static JsonObject readManifest(Path path) throws IOException {
        // Symbolic links, non-regular files and files over 1 MiB are rejected before anything is
        // read.
        if (Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                || Files.size(path) > 1024L * 1024L)
            throw new IOException("designer.error.credits_manifest");
        String text = Files.readString(path, StandardCharsets.UTF_8);
        // The nesting depth is checked on the raw text before it is parsed.
        BeeDesignerProtocol.checkDepth(text);
        JsonObject source = JsonParser.parseString(text).getAsJsonObject();
        boolean curseForge = BeeDesignerDocument.text(source, "manifestType", "")
                .equals("minecraftModpack");
        boolean modrinth = source.has("formatVersion") && source.has("game")
                && BeeDesignerDocument.text(source, "game", "").equals("minecraft");
        // CurseForge manifests are recognised by manifestType "minecraftModpack", and Modrinth
        // ones by having formatVersion and game "minecraft".
        if (!curseForge && !modrinth) throw new IOException("designer.error.credits_manifest");
        JsonObject credits = empty();
        credits.addProperty("pack", BeeDesignerDocument.text(source, "name", ""));
        credits.addProperty("version", BeeDesignerDocument.text(source,
                curseForge ? "version" : "versionId", ""));
        credits.addProperty("author", BeeDesignerDocument.text(source, "author", ""));
        // Prefers "website" and falls back to "url".
        credits.addProperty("url", BeeDesignerDocument.text(source, "website",
                BeeDesignerDocument.text(source, "url", "")));
        credits.addProperty("manifest", path.getFileName().toString());
        // Can throw IllegalArgumentException rather than IOException, e.g. when the manifest's
        // website is not https or a value is too long.
        validate(credits);
        return credits;
    }

    public static Set<String> namespaces(JsonObject artifact) {
        TreeSet<String> result = new TreeSet<>();
        collect(artifact.get("definition"), result);
        collect(artifact.get("recipes"), result);
        // Returns an unmodifiable set; a missing definition or recipes section adds nothing.
        return Set.copyOf(result);
    }

    private static void collect(JsonElement value, Set<String> result) {
        if (value == null) return;
        if (value.isJsonObject())
            value.getAsJsonObject().entrySet().forEach(entry -> collect(entry.getValue(), result));
        else if (value.isJsonArray())
            value.getAsJsonArray().forEach(child -> collect(child, result));
        else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            String text = value.getAsString();
            // Only whole strings of the form namespace:path count, with an optional "!" prefix;
            // e.g. "!minecraft:stone" adds "minecraft", while "#c:ingots" and text with uppercase
            // letters do not match.
            if (text.matches("!?[a-z0-9_.-]+:[a-z0-9_./-]+"))
                result.add(text.substring(text.startsWith("!") ? 1 : 0, text.indexOf(':')));
        }
    }

    /**
     * Starts from the blank record and overwrites it with the given values, so every known field
     * is present.
     */
    private static JsonObject padded(JsonObject credits) {
        JsonObject result = empty();
        credits.entrySet().forEach(entry -> result.add(entry.getKey(), entry.getValue().deepCopy()));
        return result;
    }

    private BeeDesignerCredits() {}
}
