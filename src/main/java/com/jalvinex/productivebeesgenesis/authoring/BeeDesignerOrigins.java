/*
 * Works out where a bee's data comes from: the pack and on-disk file, or archive entry, behind its
 * definition, compatibility aliases, recipes, language entries, editor document and KubeJS
 * scripts. describe gives a short origin summary for one id. snapshot and remote build lists of
 * Candidate sources, snapshot by querying the server's resource manager and unwrapping composite
 * packs, and languages builds more. locate then takes a Snapshot plus such extra candidates, reads
 * the files, keeps those holding each required key, scans scripts for references and returns
 * deduplicated sources with a notice when a cap was hit.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.mixin.accessor.CompositePackResourcesAccessor;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.ModList;

public final class BeeDesignerOrigins {
    /**
     * MAX_FILES caps each candidate list built by add; the two byte limits are total read budgets,
     * one shared by all JSON documents and one by all scripts, within a single locate call.
     */
    private static final int MAX_FILES = 192; static final int MAX_SCRIPT_FILES = 256; private static final int MAX_SCRIPT_BYTES = 2 * 1024 * 1024; private static final int MAX_JSON_BYTES = 2 * 1024 * 1024;
    private BeeDesignerOrigins() {}

    /**
     * file is null when no readable path is known, and note then names the reason; a non-empty
     * archiveEntry means file is a zip and the entry is the path inside it. line is 0 except for
     * script hits, where it is 1-based.
     */
    public record FileSource(String kind, String resource, String sourcePack, Path file, String archiveEntry, int line, String note) {}
    /**
     * An empty requiredKey makes locate report the source as is; a non-empty one makes locate read
     * the file and keep it only if its top-level object has that key.
     */
    public record Candidate(FileSource source, String requiredKey) {}
    /**
     * limited marks a truncated script listing, which locate turns into a budget notice; remote
     * uses generation -1.
     */
    public record Snapshot(List<Candidate> candidates,
    List<ScriptSource> scripts, Set<String> references, long generation, boolean limited) {}
    public record ScriptSource(Path file, String location) {}

    /**
     * Prefers the _editor_origin object of the bee's managed document; otherwise derives a kind
     * from the source pack: mod/productivebees gives pb, mod/other gives mod, an empty pack gives
     * unknown, any other name gives pack, and a managed document without a stored origin gives
     * editor.
     */
    public static JsonObject describe(ResourceLocation id) {
        String managed = BeeDesignerSources.managed.get(id.toString());
        JsonObject document = managed == null ? null : JsonParser.parseString(managed).getAsJsonObject();
        JsonObject origin;
        if (document != null && document.has("_editor_origin") && document.get("_editor_origin").isJsonObject()) origin = document.getAsJsonObject("_editor_origin").deepCopy();
        else {
            origin = new JsonObject(); String pack = "";
            if (BeeDesignerNativeBees.contains(id)) pack = "mod/" + id.getNamespace();
            else try { pack = BeeDesignerSources.sourcePacks.getOrDefault(BeeDesignerReader.definitionPath(id), ""); } catch (IllegalArgumentException ignored) {}
            origin.addProperty("kind", managed != null ? "editor" : pack.equals("mod/productivebees") ? "pb" : pack.equals("mod/productivebeesgenesis") ? "genesis" : pack.startsWith("mod/") ? "mod" : pack.isBlank() ? "unknown" : "pack");
            origin.addProperty("source_pack", pack);
        }
        origin.addProperty("edited", managed != null);
        origin.addProperty("deleted", BeeDesignerLifecycle.deleted(id));
        // Only a managed document carries the timestamp, so deleted_at is copied only when that
        // document itself is marked deleted.
        if (document != null && BeeDesignerLifecycle.deleted(document)) origin.add("deleted_at", document.getAsJsonObject("_editor_lifecycle").get("deleted_at").deepCopy());
        return origin;
    }

    /**
     * For a migrated bee the old key and old definition path drive the lookups while both keys
     * stay in references. Each addResource call reads references as they stand, so a key must be
     * added before the call whose language candidates should cover it.
     */
    public static Snapshot snapshot(MinecraftServer server, JsonObject bee, List<String> locales) {
        List<Candidate> candidates = new ArrayList<>(); Set<String> references = new LinkedHashSet<>();
        String beeKey = bee.get("id").getAsString(); references.add(beeKey); references.add(BeeDesignerDocument.translationKey(beeKey));
        ResourceLocation definitionId = ResourceLocation.parse(BeeDesignerDocument.text(bee, "definition_path", beeKey));
        if (bee.has("identity_migration")) {
            JsonObject m = bee.getAsJsonObject("identity_migration"); beeKey = m.get("from").getAsString();
            definitionId = ResourceLocation.parse(m.get("definition_path").getAsString());
            references.add(beeKey); references.add(BeeDesignerDocument.translationKey(beeKey));
        }
        var resources = server.getResourceManager();
        addResource(candidates, resources, definitionId.withPath("productivebees/" + definitionId.getPath() + ".json"), "definition", "", locales, references);
        // Each alias key is a legacy definition id and its value another bee key; the value is
        // added before the call so that call's language candidates include it.
        if (bee.has("identity_aliases")) for (var e : bee.getAsJsonObject("identity_aliases").entrySet()) {
            ResourceLocation legacy = ResourceLocation.parse(e.getKey());
            references.add(e.getValue().getAsString()); references.add(BeeDesignerDocument.translationKey(e.getValue().getAsString()));
            addResource(candidates, resources, legacy.withPath("productivebees/" + legacy.getPath() + ".json"), "compatibility", "", locales, references);
        }
        for (var e : bee.getAsJsonObject("recipes").entrySet()) {
            ResourceLocation recipe = ResourceLocation.parse(e.getKey());
            // Recipe ids join references only for the script scan in locate.
            references.add(e.getKey());
            addResource(candidates, resources, recipe.withPath("recipe/" + recipe.getPath() + ".json"), "recipe", "", List.of(), references);
        }
        // The shared index is reported only if locate finds beeKey, the old key for a migrated
        // bee, at its top level.
        if (BeeDesignerSources.managed.containsKey(beeKey)) addResource(candidates, resources, ResourceLocation.parse("productivebeesgenesis:bee_designer/index.json"), "editor_document", beeKey, List.of(), references);
        boolean kubeJs = ModList.get().isLoaded("kubejs");
        var scripts = kubeJs ? BeeDesignerKubeJsOrigins.scripts(server) : new ScriptFiles(List.of(), false);
        if (kubeJs) {
            BeeDesignerKubeJsOrigins.markedScripts(bee, scripts.scripts()).forEach(candidate -> add(candidates, candidate));
        }
        return new Snapshot(List.copyOf(candidates), scripts.scripts(), Set.copyOf(references), BeeDesignerSources.generation, scripts.limited());
    }

    /**
     * One candidate per translation key for every pack supplying lang/<locale>.json in the
     * productivebees, productivebeesgenesis and bee namespaces; the set drops the bee namespace
     * when it repeats one of the first two. Each candidate requires its key, so locate keeps only
     * files that define it.
     */
    public static List<Candidate> languages(ResourceManager resources, JsonObject bee, List<String> locales) {
        List<Candidate> result = new ArrayList<>(); Set<String> packs = new LinkedHashSet<>(List.of("productivebees", "productivebeesgenesis", ResourceLocation.parse(bee.get("id").getAsString()).getNamespace()));
        Set<String> keys = translationKeys(bee);
        for (String pack : packs) for (String locale : locales) {
            ResourceLocation location = ResourceLocation.fromNamespaceAndPath(pack, "lang/" + locale + ".json");
            for (Resource resource : resources.getResourceStack(location)) for (String key : keys) add(result, new Candidate(fileSource(resource.source(), PackType.CLIENT_RESOURCES, location, "language"), key));
        }
        return List.copyOf(result);
    }

    /**
     * Builds a snapshot without any resource lookup: only definition and recipe locations, each
     * fileless and noted origin_remote, with no scripts or references for locate to scan.
     */
    public static Snapshot remote(JsonObject bee) {
        List<Candidate> candidates = new ArrayList<>();
        ResourceLocation definition = ResourceLocation.parse(BeeDesignerDocument.text(bee, "definition_path", bee.get("id").getAsString()));
        candidates.add(new Candidate(new FileSource("definition", definition.withPath("productivebees/" + definition.getPath() + ".json").toString(), "", null, "", 0, "origin_remote"), ""));
        for (String recipe : bee.getAsJsonObject("recipes").keySet()) {
            ResourceLocation id = ResourceLocation.parse(recipe);
            candidates.add(new Candidate(new FileSource("recipe", id.withPath("recipe/" + id.getPath() + ".json").toString(), "", null, "", 0, "origin_remote"), ""));
        }
        return new Snapshot(List.copyOf(candidates), List.of(), Set.of(), -1L, false);
    }

    private static Set<String> translationKeys(JsonObject bee) {
        Set<String> result = new LinkedHashSet<>();
        result.add(BeeDesignerDocument.translationKey(bee.get("id").getAsString()));
        if (bee.has("identity_migration")) result.add(BeeDesignerDocument.translationKey(bee.getAsJsonObject("identity_migration").get("from").getAsString()));
        if (bee.has("identity_aliases")) bee.getAsJsonObject("identity_aliases").entrySet().forEach(entry -> result.add(BeeDesignerDocument.translationKey(entry.getValue().getAsString())));
        return result;
    }

    /**
     * A missing resource still yields a candidate noted origin_resource_missing. Otherwise the
     * innermost pack holding the file is the source, and with locales the productivebees language
     * file of that same pack is proposed for each entity.productivebees. reference, requiring that
     * key.
     */
    private static void addResource(List<Candidate> result, ResourceManager resources, ResourceLocation location, String kind, String requiredKey, List<String> locales, Set<String> references) {
        Optional<Resource> resource = resources.getResource(location);
        if (resource.isEmpty()) { add(result, new Candidate(new FileSource(kind, location.toString(), "", null, "", 0, "origin_resource_missing"), requiredKey)); return; }
        PackResources pack = leaf(resource.get().source(), PackType.SERVER_DATA, location);
        add(result, new Candidate(fileSource(pack, PackType.SERVER_DATA, location, kind), requiredKey));
        if (locales.isEmpty()) return;
        for (String locale : locales) {
            ResourceLocation language = ResourceLocation.fromNamespaceAndPath("productivebees", "lang/" + locale + ".json");
            for (String key : references) if (key.startsWith("entity.productivebees."))
            add(result, new Candidate(fileSource(pack, PackType.CLIENT_RESOURCES, language, "language"), key));
        }
    }

    /**
     * Records compare by value, so exact duplicates are dropped; past MAX_FILES candidates are
     * silently lost, and locate flags a list of exactly that size.
     */
    private static void add(List<Candidate> result, Candidate candidate) {
        if (result.size() < MAX_FILES && !result.contains(candidate)) result.add(candidate);
    }

    /**
     * Recurses into the first inner pack, in stack order, that serves the resource; if none does,
     * the composite itself is returned.
     */
    private static PackResources leaf(PackResources pack, PackType type, ResourceLocation id) {
        if (pack instanceof CompositePackResourcesAccessor composite) for (PackResources inner : composite.productivebeesgenesis$packResourcesStack())
        if (inner.getResource(type, id) != null) return leaf(inner, type, id);
        return pack;
    }

    /**
     * The entry is the in-pack path, e.g. SERVER_DATA with productivebees:recipe/x.json gives
     * data/productivebees/recipe/x.json. Folder packs on the default filesystem yield root plus
     * entry; zip packs yield the archive and the entry under the pack's prefix; KubeJS packs are
     * asked for a file or marked generated; anything else is origin_pack_internal. Private pack
     * fields are read by reflection.
     */
    private static FileSource fileSource(PackResources source, PackType type, ResourceLocation id, String kind) {
        PackResources pack = leaf(source, type, id);
        String entry = type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath();
        try {
            if (pack instanceof PathPackResources) {
                Path root = (Path) field(PathPackResources.class, pack, "root");
                if (!root.getFileSystem().equals(FileSystems.getDefault())) return new FileSource(kind, id.toString(), pack.packId(), null, "", 0, "origin_pack_internal");
                return new FileSource(kind, id.toString(), pack.packId(), root.resolve(entry), "", 0, "");
            }
            if (pack instanceof FilePackResources) {
                Object access = field(FilePackResources.class, pack, "zipFileAccess");
                Path file = ((java.io.File) field(access.getClass(), access, "file")).toPath();
                String prefix = (String) field(FilePackResources.class, pack, "prefix");
                return new FileSource(kind, id.toString(), pack.packId(), file, prefix.isEmpty() ? entry : prefix + "/" + entry, 0, "");
            }
            if (ModList.get().isLoaded("kubejs")) {
                Path file = BeeDesignerKubeJsOrigins.resourceFile(pack, type, id);
                if (file != null) return new FileSource(kind, id.toString(), pack.packId(), file, "", 0, "");
                if (BeeDesignerKubeJsOrigins.generated(pack)) return new FileSource(kind, id.toString(), pack.packId(), null, "", 0, "origin_generated");
            }
            return new FileSource(kind, id.toString(), pack.packId(), null, "", 0, "origin_pack_internal");
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot locate resource pack " + pack.packId(), error);
        }
    }

    /**
     * getDeclaredField searches only the given class, so callers pass the declaring class, or the
     * runtime class of the zip access object.
     */
    private static Object field(Class<?> type, Object target, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name); field.setAccessible(true); return field.get(target);
    }

    /**
     * Snapshot candidates are merged before runtimeCandidates and the first source per merge key
     * wins. Archives and parsed documents are cached per real path and entry for this call only.
     */
    public static List<FileSource> locate(Snapshot snapshot, List<Candidate> runtimeCandidates) throws IOException {
        Map<String, FileSource> merged = new LinkedHashMap<>();
        Map<Path, ZipFile> zips = new HashMap<>();
        Map<String, JsonObject> jsons = new HashMap<>();
        int remaining = MAX_JSON_BYTES; Throwable failure = null;
        List<Candidate> all = new ArrayList<>(snapshot.candidates()); all.addAll(runtimeCandidates);
        try {
            for (Candidate candidate : all) {
                FileSource source = candidate.source();
                // A fileless source cannot be checked for a key, so it is reported only when none
                // is required.
                if (source.file() == null) {
                    if (candidate.requiredKey().isEmpty()) put(merged, source);
                    continue;
                }
                Path file = source.file().toAbsolutePath().normalize();
                if (!Files.isRegularFile(file)) { if (candidate.requiredKey().isEmpty()) put(merged, unavailable(source, "origin_file_missing")); continue; }
                // The canonical path keeps the zip cache, document cache and merge key in
                // agreement for files reached by different paths.
                Path real = file.toRealPath();
                InputStream input = null;
                if (!source.archiveEntry().isEmpty()) {
                    ZipFile zip = zips.get(real);
                    if (zip == null) { zip = new ZipFile(real.toFile()); zips.put(real, zip); }
                    ZipEntry entry = zip.getEntry(source.archiveEntry());
                    if (entry == null) { if (candidate.requiredKey().isEmpty()) put(merged, unavailable(source, "origin_file_missing")); continue; }
                    if (!candidate.requiredKey().isEmpty()) {
                        input = zip.getInputStream(entry);
                    }
                } else if (!candidate.requiredKey().isEmpty()) {
                    input = Files.newInputStream(real);
                }
                if (input != null) {
                    String key = real + "!" + source.archiveEntry(); JsonObject json = jsons.get(key);
                    // Cached documents still close the freshly opened stream.
                    try (InputStream stream = input) {
                        if (json == null) {
                            // Reading one byte past the budget detects overflow without loading
                            // the rest: with 100 bytes left, a 101-byte document adds a budget
                            // notice and ends the candidate loop, though scripts are still
                            // scanned.
                            byte[] bytes = stream.readNBytes(remaining + 1); if (bytes.length > remaining) { put(merged, new FileSource("notice", "", "", null, "", 0, "origin_budget")); break; }
                            // Invalid JSON, or JSON that is not an object, throws and fails the
                            // whole call.
                            remaining -= bytes.length; json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject(); jsons.put(key, json);
                        }
                    }
                    if (!json.has(candidate.requiredKey())) continue;
                }
                put(merged, new FileSource(source.kind(), source.resource(), source.sourcePack(), real, source.archiveEntry(), source.line(), source.note()));
            }
            int scriptRemaining = MAX_SCRIPT_BYTES;
            for (ScriptSource source : snapshot.scripts()) {
                if (!Files.isRegularFile(source.file())) continue;
                Path real = source.file().toRealPath(); String[] lines;
                try (InputStream stream = Files.newInputStream(real)) {
                    byte[] bytes = stream.readNBytes(scriptRemaining + 1);
                    if (bytes.length > scriptRemaining) { put(merged, new FileSource("notice", "", "", null, "", 0, "origin_budget")); break; }
                    // The -1 limit keeps trailing empty lines, so indices match the file's lines.
                    scriptRemaining -= bytes.length; lines = new String(bytes, StandardCharsets.UTF_8).split("\\r\\n|\\r|\\n", -1);
                }
                int line = -1;
                for (int i = 0; i < lines.length && line < 0; i++) for (String reference : snapshot.references())
                if (lines[i].contains(reference)) { line = i; break; }
                if (line >= 0) put(merged, new FileSource("kube_script", source.location(), "kubejs", real, "", line + 1, "origin_script_reference"));
            }
            // All notices share one merge key, so at most one budget notice appears however many
            // limits were hit.
            if (snapshot.limited()) put(merged, new FileSource("notice", "", "", null, "", 0, "origin_budget"));
            if (snapshot.candidates().size() == MAX_FILES || runtimeCandidates.size() == MAX_FILES) put(merged, new FileSource("notice", "", "", null, "", 0, "origin_budget"));
            return List.copyOf(merged.values());
        } catch (IOException | RuntimeException error) {
            failure = error; throw error;
        }
        finally {
            // Every archive is closed even after a failed close; the first close error carries the
            // others, and with no primary failure it is thrown, replacing a normal return.
            IOException closeFailure = null;
            for (ZipFile zip : zips.values()) try {
                zip.close();
            } catch (IOException error) {
                if (closeFailure == null) closeFailure = error; else closeFailure.addSuppressed(error);
            }
            if (closeFailure != null) {
                if (failure == null) throw closeFailure; else failure.addSuppressed(closeFailure);
            }
        }
    }

    private static FileSource unavailable(FileSource source, String note) {
        return new FileSource(source.kind(), source.resource(), source.sourcePack(), null, source.archiveEntry(), source.line(), note);
    }

    private static void put(Map<String, FileSource> sources, FileSource source) {
        // A null file appears as null in the key, so fileless sources of the same kind, resource
        // and entry collapse to the first.
        sources.putIfAbsent(source.kind() + "\n" + source.resource() + "\n" + source.file() + "\n" + source.archiveEntry(), source);
    }

    public record ScriptFiles(List<ScriptSource> scripts, boolean limited) {}
}
