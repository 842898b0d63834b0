/*
 * Keeps generated data packs for a world as SHA-256-checked zip revisions and moves them into and
 * out of the world's datapacks folder, with a JSON journal tracking each publication. write
 * validates a file map and zips it into revisions, or into exports with a second assets-only zip.
 * install copies a verified revision into datapacks through a .pending file. complete then
 * archives the other managed packs and commits, while reject quarantines the pack instead. Each
 * step records its phase in operation.json and, for token-bearing publications, in a record beside
 * the zip, so audit can recheck journal, digests and enabled packs and reconcile can finish or
 * reject an interrupted publication. Most paths pass checkParents before use, and the expected
 * order is write, install, then complete or reject.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers over one layout: world/productivebeesgenesis/bee_designer holds revisions,
 * exports, archive and quarantine folders and an operation.json journal, while installed revisions
 * live in the world's datapacks folder under their revision file name.
 */
final class BeeDesignerStore {
    /**
     * Prefix shared by managed revision zips and their per-token records; it is followed by a
     * 36-character UUID so that the names satisfy managedPack.
     */
    static final String PREFIX = "pbg-bee-designer-";
    /**
     * 8,388,608 bytes, applied to the summed UTF-8 size of generated files and to journal file
     * sizes; readRevision allows twice this for a retained zip.
     */
    static final int MAX_PACK_BYTES = 8 * 1024 * 1024;
    static final int MAX_FILES = 8192;

    private BeeDesignerStore() {
    }

    /**
     * Accepts only file/ + prefix + 36 lowercase hex or hyphen characters + .zip, which is exactly
     * what Revision.packId yields for a UUID-named revision; uppercase letters or a nested path
     * fail the full-string match.
     */
    static boolean managedPack(String id) {
        return id.matches("file/pbg-bee-designer-[a-f0-9-]{36}\\.zip");
    }

    /**
     * Each key must be pack.mcmeta or a .json file under data/ or assets/ with a lowercase
     * namespace, and must not contain .. or //; the map must include pack.mcmeta and hold at most
     * 8192 entries.
     */
    static void validateFiles(Map<String, String> files) {
        if (files.size() > MAX_FILES || !files.containsKey("pack.mcmeta")) {
            throw new IllegalArgumentException("Invalid managed pack file count or missing metadata");
        }
        long total = 0L;
        for (var entry : files.entrySet()) {
            String path = entry.getKey();
            // && binds tighter than ||, so pack.mcmeta skips only the pattern test, while the ..
            // and // checks apply to every key.
            if (!path.equals("pack.mcmeta") && !path.matches("(?:data|assets)/[a-z0-9_.-]+/[a-z0-9_./-]+\\.json")
                    || path.contains("..") || path.contains("//")) {
                throw new IllegalArgumentException("Unsafe generated path: " + path);
            }
            // Sizes are summed in map order and checked after each entry, so an oversized map
            // fails at the first file that pushes the total past 8 MiB.
            total += entry.getValue().getBytes(StandardCharsets.UTF_8).length;
            if (total > MAX_PACK_BYTES) throw new IllegalArgumentException("Managed data pack exceeds its size budget");
        }
    }

    /**
     * Unjournalled revision write; the revision gets a random UUID name.
     */
    static Revision write(Path world, Map<String, String> files, boolean export) throws IOException {
        return write(world, files, export, null);
    }

    static Revision write(Path world, Map<String, String> files, boolean export,
                          BeeDesignerOperation journalId) throws IOException {
        return write(world, files, export, journalId, null);
    }

    /**
     * Release exports take their name from the files, with runtime_datapack as the default;
     * writeExport validates a caller-chosen name instead.
     */
    static Revision writeRelease(Path world, Map<String, String> files) throws IOException {
        return writeExport(world, files, BeeDesignerExportName.fromFiles(files, "runtime_datapack"));
    }

    static Revision writeExport(Path world, Map<String, String> files, String name) throws IOException {
        return write(world, files, true, null, BeeDesignerExportName.validate(name));
    }

    /**
     * Produces either a revision zip under revisions, named by the journal token or a random UUID,
     * or an export zip under exports with a sibling -names.zip. With a journal id, the records are
     * marked writing with an empty digest before the zip exists and prepared with its SHA-256
     * afterwards, so an interruption between them leaves an empty digest that audit treats as
     * incomplete.
     */
    static Revision write(Path world, Map<String, String> files, boolean export,
                          BeeDesignerOperation journalId, String exportName) throws IOException {
        validateFiles(files);
        Path root = world.toAbsolutePath().normalize();
        String base = export
                ? exportName == null ? BeeDesignerExportName.fromFiles(files, "datapack") : exportName
                : PREFIX + (journalId == null ? UUID.randomUUID() : journalId.token());
        var directory = root(root).resolve(export ? "exports" : "revisions");
        checkParents(root, directory);
        Files.createDirectories(directory);
        var source = directory.resolve(base + ".zip");
        // Checking both names up front avoids writing the main zip and then failing on an existing
        // -names.zip, which writeZip's CREATE_NEW would reject.
        if (export && (Files.exists(source, LinkOption.NOFOLLOW_LINKS)
                || Files.exists(directory.resolve(base + "-names.zip"), LinkOption.NOFOLLOW_LINKS))) {
            throw new IOException("designer.error.export_exists");
        }
        if (journalId != null) {
            // A journalled publication may not be an export and may not reuse a token whose record
            // or zip already exists, because the token fixes both file names.
            if (export || Files.exists(operationPath(root, journalId.token()), LinkOption.NOFOLLOW_LINKS)
                    || Files.exists(source, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Publication token already has a retained revision");
            }
            // This first record carries the incoming operation and an empty digest.
            record(new Revision(root, source, "", false, journalId),
                    "writing", "Revision snapshot is being written");
        }
        writeZip(source, files);
        if (export) {
            // Exports also get a separate resource-only pack carrying the name assets
            var names = new LinkedHashMap<String, String>();
            // Every data/ entry is dropped and the original pack.mcmeta is replaced below, so the
            // second zip carries only assets plus its own metadata.
            files.forEach((path, value) -> {
                if (path.startsWith("assets/")) names.put(path, value);
            });
            names.put("pack.mcmeta", "{\"pack\":{\"pack_format\":34,\"description\":\"Bee Designer names\"}}");
            writeZip(directory.resolve(base + "-names.zip"), names);
        }
        // The digest is taken from the zip bytes on disk rather than from the map, so every later
        // verify compares against exactly what was written.
        var revision = new Revision(root, source, digest(source), export, journalId);
        if (journalId != null) {
            record(revision, "prepared", "Revision snapshot retained before installation");
        }
        return revision;
    }

    /**
     * Checks the source, marks the journal pending, copies the bytes to a .pending sibling, checks
     * them again and moves them into place atomically, so datapacks never holds a partial copy
     * under the managed name.
     */
    static void install(Revision revision) throws IOException {
        if (revision.export) throw new IOException("An export cannot be installed as a revision");
        verify(revision.world, revision.source, revision.digest);
        var active = revision.installed();
        checkParents(revision.world, active);
        Files.createDirectories(active.getParent());
        record(revision, "pending", "Installation started; activation has not been confirmed");
        var pending = active.resolveSibling(active.getFileName() + ".pending");
        // A .pending file left by an interrupted install is reused rather than copied again; if
        // its contents differ, the next verify throws instead of installing it.
        if (!Files.exists(pending, LinkOption.NOFOLLOW_LINKS)) Files.copy(revision.source, pending);
        verify(revision.world, pending, revision.digest);
        Files.move(pending, active, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * The installed copy must still match; each other managed pack in enabled that is present in
     * datapacks is moved to archive once its bytes equal its retained revision. A missing retained
     * zip or a changed installed pack throws before committed is recorded.
     */
    static void complete(Revision revision, List<String> enabled) throws IOException {
        verify(revision.world, revision.installed(), revision.digest);
        var quarantine = root(revision.world).resolve("archive");
        checkParents(revision.world, quarantine);
        Files.createDirectories(quarantine);
        for (String id : enabled) {
            // Unmanaged ids and this revision's own id are skipped; with enabled holding
            // file/other.zip plus managed packs A and B while completing B, only A is archived.
            if (!managedPack(id) || id.equals(revision.packId())) continue;
            var old = revision.installed().resolveSibling(id.substring("file/".length()));
            if (!Files.exists(old, LinkOption.NOFOLLOW_LINKS)) continue;
            var original = root(revision.world).resolve("revisions").resolve(old.getFileName());
            verify(revision.world, original, digestChecked(revision.world, old));
            var target = quarantine.resolve(old.getFileName());
            checkParents(revision.world, target);
            Files.move(old, target, StandardCopyOption.ATOMIC_MOVE);
        }
        record(revision, "committed", "Activation and archive completed");
    }

    /**
     * The journal is set to uncertain first, and with keepListed the pack stays in datapacks and
     * the journal stays uncertain. Otherwise an installed copy that matches the digest moves to
     * quarantine and the journal ends at rejected; a copy with other contents makes verify throw,
     * leaving uncertain.
     */
    static void reject(Revision revision, boolean keepListed, String reason) throws IOException {
        record(revision, "uncertain", reason);
        if (keepListed) return;
        var active = revision.installed();
        if (Files.exists(active, LinkOption.NOFOLLOW_LINKS)) {
            verify(revision.world, active, revision.digest);
            var quarantine = root(revision.world).resolve("quarantine");
            checkParents(revision.world, quarantine);
            Files.createDirectories(quarantine);
            Files.move(active, quarantine.resolve(active.getFileName()), StandardCopyOption.ATOMIC_MOVE);
        }
        record(revision, "rejected", reason);
    }

    /**
     * Returns the global journal, or a bare idle object when none exists; a link, a non-regular
     * file or a file over 8 MiB is refused, and the nesting depth is checked before parsing.
     */
    static JsonObject inspect(Path world) throws IOException {
        var file = root(world).resolve("operation.json");
        checkParents(world, file);
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            var idle = new JsonObject();
            idle.addProperty("phase", "idle");
            return idle;
        }
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > MAX_PACK_BYTES) {
            throw new IOException("Invalid authoring operation journal");
        }
        String text = Files.readString(file, StandardCharsets.UTF_8);
        BeeDesignerProtocol.checkDepth(text);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Uses the global journal when it carries this token, otherwise the retained per-token record,
     * or returns null when neither exists. It then requires matching token and revision name, the
     * viewer as owner, and, unless sourceDigest is empty, a matching request digest, each with its
     * own error.
     */
    static JsonObject operation(Path world, UUID token, UUID viewer, String sourceDigest)
            throws IOException {
        var retained = operationPath(world, token);
        var active = inspect(world);
        var operation = token.toString().equals(BeeDesignerDocument.text(active, "token", ""))
                ? active : readOperation(world, retained);
        if (operation == null) return null;
        if (!token.toString().equals(BeeDesignerDocument.text(operation, "token", ""))
                || !(PREFIX + token + ".zip").equals(
                        BeeDesignerDocument.text(operation, "revision", ""))) {
            throw new IOException("Publication identity does not match its retained revision");
        }
        if (!viewer.toString().equals(BeeDesignerDocument.text(operation, "owner", ""))) {
            throw new IllegalArgumentException("designer.error.permission");
        }
        if (!sourceDigest.isEmpty()
                && !sourceDigest.equals(BeeDesignerDocument.text(operation, "request_digest", ""))) {
            throw new IllegalArgumentException("designer.error.collection_changed");
        }
        return operation;
    }

    /**
     * A matching record that already exists is returned unchanged. Otherwise a rejected record
     * with an empty digest goes to the per-token file only, leaving operation.json untouched, and
     * an existing zip under the token's revision name makes it throw instead.
     */
    static JsonObject rejectPreparation(Path world, BeeDesignerOperation operation,
                                        String message) throws IOException {
        var existing = operation(world, operation.token(), operation.owner(), operation.requestDigest());
        if (existing != null) return existing;
        var path = operationPath(world, operation.token());
        var name = PREFIX + operation.token() + ".zip";
        var revision = path.resolveSibling(name);
        checkParents(world, revision);
        if (Files.exists(revision, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Cancelled preparation already has a retained revision");
        }
        Files.createDirectories(path.getParent());
        var result = operation.json();
        result.addProperty("revision", name);
        result.addProperty("sha256", "");
        result.addProperty("phase", "rejected");
        result.addProperty("message", message);
        writeRecord(world, path, result);
        return result;
    }

    /**
     * The revision name must be managed, the zip must hash to the record's sha256, and the key
     * must exist among its files before BeeDesignerOperation.documentChunk cuts the chunk at
     * index.
     */
    static JsonObject operationDocument(Path world, JsonObject operation, String key, int index)
            throws IOException {
        var revisionName = BeeDesignerDocument.text(operation, "revision", "");
        if (!managedPack("file/" + revisionName)) {
            throw new IOException("Invalid retained publication revision");
        }
        verify(world, root(world).resolve("revisions").resolve(revisionName),
                BeeDesignerDocument.text(operation, "sha256", ""));
        var document = readRevision(world, revisionName).get(key);
        if (document == null) throw new IllegalArgumentException("designer.error.collection_changed");
        return BeeDesignerOperation.documentChunk(operation, key, document, index);
    }

    /**
     * Sits beside its zip with .json in place of .zip, the same path record derives from a
     * revision file name.
     */
    private static Path operationPath(Path world, UUID token) {
        return root(world).resolve("revisions").resolve(PREFIX + token + ".json");
    }

    /**
     * Unlike inspect, this demands token, owner, baselines, fingerprints and a 64-digit lowercase
     * hex request_digest, and returns null only when the file is absent.
     */
    private static JsonObject readOperation(Path world, Path file) throws IOException {
        checkParents(world, file);
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return null;
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || Files.size(file) > MAX_PACK_BYTES)
            throw new IOException("Invalid retained publication record");
        var operation = JsonParser.parseString(
                Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!operation.has("token") || !operation.has("owner") || !operation.has("baselines")
                || !operation.has("fingerprints")
                || !BeeDesignerDocument.text(operation, "request_digest", "").matches("[a-f0-9]{64}")) {
            throw new IOException("Retained publication record has no complete identity");
        }
        return operation;
    }

    /**
     * Pages hold 16 entries sorted by file name, which for UUID names is not write order. There is
     * always at least one page and the request is clamped: for 33 revisions, pages is (33 + 15) /
     * 16 = 3, a request for 7 returns page 2 holding only the 33rd entry, and a negative request
     * returns page 0.
     */
    static JsonObject history(Path world, int requestedPage) throws IOException {
        var directory = root(world).resolve("revisions");
        checkParents(world, directory);
        List<Path> revisions;
        if (Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            try (var stream = Files.list(directory)) {
                revisions = stream.filter(path -> managedPack("file/" + path.getFileName()))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                        .toList();
            }
        } else {
            revisions = List.of();
        }
        int pageSize = 16;
        int pages = Math.max(1, (revisions.size() + pageSize - 1) / pageSize);
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        var entries = new JsonArray();
        for (var path : revisions.subList(Math.min(page * pageSize, revisions.size()),
                Math.min((page + 1) * pageSize, revisions.size()))) {
            checkParents(world, path);
            var attributes = Files.readAttributes(path, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            if (!attributes.isRegularFile())
                throw new IOException("Revision history contains a linked or non-file entry");
            var entry = new JsonObject();
            entry.addProperty("revision", path.getFileName().toString());
            entry.addProperty("modified", attributes.lastModifiedTime().toString());
            entry.addProperty("bytes", attributes.size());
            String state = "retained";
            // A pack in datapacks counts as active, otherwise one in quarantine counts as
            // quarantined; revisions that complete moved to archive show as retained because
            // archive is not checked.
            if (Files.exists(world.resolve("datapacks").resolve(path.getFileName()),
                    LinkOption.NOFOLLOW_LINKS)) {
                state = "active";
            } else if (Files.exists(root(world).resolve("quarantine").resolve(path.getFileName()),
                    LinkOption.NOFOLLOW_LINKS)) {
                state = "quarantine";
            }
            entry.addProperty("state", state);
            entries.add(entry);
        }
        var result = new JsonObject();
        result.addProperty("page", page);
        result.addProperty("pages", pages);
        result.addProperty("total", revisions.size());
        result.add("entries", entries);
        return result;
    }

    /**
     * The name must be managed and the zip at most 16 MiB, twice the content budget, before
     * BeeDesignerArchive.read decodes it.
     */
    static Map<String, String> readRevision(Path world, String revisionName) throws IOException {
        if (!managedPack("file/" + revisionName))
            throw new IOException("Invalid revision identity");
        var source = root(world).resolve("revisions").resolve(revisionName);
        checkParents(world, source);
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)
                || Files.size(source) > MAX_PACK_BYTES * 2L)
            throw new IOException("Revision source is missing or exceeds its budget");
        return BeeDesignerArchive.read(source);
    }

    /**
     * Reads without writing anything. A journalled revision with a digest must hash to it; one
     * with an empty digest and a token passes only if it is neither enabled nor installed and its
     * phase is writing, uncertain or rejected. At most one managed pack may be enabled, and its
     * retained zip sets the digest that its installed copy must match.
     */
    static Audit audit(Path world, List<String> enabled) throws IOException {
        var operation = inspect(world);
        Revision pending = null;
        if (operation.has("revision")) {
            var revisionName = operation.get("revision").getAsString();
            var digest = operation.get("sha256").getAsString();
            if (!managedPack("file/" + revisionName)) {
                throw new IOException("Invalid revision journal identity");
            }
            pending = new Revision(world, root(world).resolve("revisions").resolve(revisionName), digest, false);
            // An empty digest without a token falls to the else branch and fails the 64-digit
            // check.
            if (digest.isEmpty() && operation.has("token")) {
                if (enabled.contains(pending.packId()) || Files.exists(pending.installed(),
                        LinkOption.NOFOLLOW_LINKS) || !List.of("writing", "uncertain", "rejected")
                        .contains(BeeDesignerDocument.text(operation, "phase", ""))) {
                    throw new IOException("An incomplete revision cannot be treated as installed");
                }
            } else {
                if (!digest.matches("[a-f0-9]{64}")) {
                    throw new IOException("Invalid revision journal digest");
                }
                verify(world, pending.source, digest);
            }
        }
        var managed = enabled.stream().filter(BeeDesignerStore::managedPack).toList();
        if (managed.size() > 1) {
            throw new IOException("More than one managed pack is selected; keep the journal for inspection");
        }
        Revision active = null;
        Map<String, String> previous = Map.of();
        if (!managed.isEmpty()) {
            var name = managed.getFirst().substring("file/".length());
            var activeSource = root(world).resolve("revisions").resolve(name);
            active = new Revision(world, activeSource,
                    digestChecked(world, activeSource), false);
            var installed = active.installed();
            if (!Files.exists(installed, LinkOption.NOFOLLOW_LINKS)) {
                if (pending == null || !active.packId().equals(pending.packId())) {
                    throw new IOException("Selected revision is missing from datapacks");
                }
                // A selected pack missing from datapacks is tolerated only if it is the journalled
                // revision whose quarantined copy matches, since reject is what moves packs there;
                // reconcile can then reinstall it from the retained zip.
                verify(world, root(world).resolve("quarantine").resolve(name), active.digest);
            } else {
                verify(world, installed, active.digest);
            }
            // previous holds the active revision's files and stays empty when no managed pack is
            // enabled.
            previous = readRevision(world, name);
        }
        // Collects every managed pack in datapacks that has a retained zip, the active one
        // included, once its bytes equal that zip; packs without a retained zip are skipped rather
        // than refused.
        var extras = new ArrayList<String>();
        var datapacks = world.resolve("datapacks");
        checkParents(world, datapacks);
        if (Files.isDirectory(datapacks, LinkOption.NOFOLLOW_LINKS)) {
            try (var stream = Files.list(datapacks)) {
                for (var file : stream.filter(path -> managedPack("file/" + path.getFileName())).toList()) {
                    var revision = root(world).resolve("revisions").resolve(file.getFileName());
                    if (!Files.isRegularFile(revision, LinkOption.NOFOLLOW_LINKS)) continue;
                    verify(world, revision, digestChecked(world, file));
                    extras.add("file/" + file.getFileName());
                }
            }
        }
        return new Audit(operation.toString(), pending, active, previous, List.copyOf(extras));
    }

    /**
     * The journal must serialize to the same text audit saw, so a publication that moved on in
     * between is not undone. A pending revision other than the active one is rejected and
     * quarantined, and the active one is reinstalled if missing and completed, archiving every
     * other managed pack the audit found.
     */
    static void reconcile(Path world, Audit audit) throws IOException {
        if (!inspect(world).toString().equals(audit.journal))
            throw new IOException("Publication journal changed during verification");
        if (audit.pending != null && (audit.active == null
                || !audit.pending.packId().equals(audit.active.packId()))) {
            reject(audit.pending, false, "Verified current resources use another revision");
        }
        if (audit.active != null) {
            if (!Files.exists(audit.active.installed(), LinkOption.NOFOLLOW_LINKS)) {
                install(audit.active);
            }
            complete(audit.active, audit.installed);
        }
        if (audit.pending != null && (audit.active == null
                || !audit.pending.packId().equals(audit.active.packId()))) {
            // complete has by now written committed for the active revision into operation.json,
            // so the rejection is recorded again to leave the journal on the pending revision's
            // outcome.
            record(audit.pending, "rejected", "Verified current resources use another revision");
        }
    }

    /**
     * The base object is the Revision's own operation, else the retained record beside the zip,
     * else the global journal if it names this zip and has a token, else an empty object.
     * operation.json is always rewritten, but the per-revision record only when a token is
     * present, so unjournalled revisions leave no .json.
     */
    private static void record(Revision revision, String phase, String message) throws IOException {
        // pbg-bee-designer-<uuid>.zip becomes pbg-bee-designer-<uuid>.json, the same path
        // operationPath builds from the token.
        var journalFile = revision.source.resolveSibling(
                revision.source.getFileName().toString().replace(".zip", ".json"));
        var operation = revision.operation == null
                ? readOperation(revision.world, journalFile) : revision.operation.json();
        if (operation == null) {
            var global = inspect(revision.world);
            operation = revision.source.getFileName().toString()
                    .equals(BeeDesignerDocument.text(global, "revision", ""))
                    && global.has("token") ? global : new JsonObject();
        }
        operation.addProperty("revision", revision.source.getFileName().toString());
        operation.addProperty("sha256", revision.digest);
        operation.addProperty("phase", phase);
        operation.addProperty("message", message);
        writeRecord(revision.world, root(revision.world).resolve("operation.json"), operation);
        if (operation.has("token")) {
            writeRecord(revision.world, journalFile, operation);
        }
    }

    /**
     * The random temporary name plus CREATE_NEW keeps two writers out of one temporary file, and
     * placing it in the record's own directory keeps the atomic move within a single directory.
     */
    private static void writeRecord(Path world, Path file, JsonObject record) throws IOException {
        checkParents(world, file);
        // Write to a fresh temporary file, then atomically replace the record
        var temporary = file.resolveSibling(file.getFileName() + "-"
                + UUID.randomUUID() + ".pending");
        Files.writeString(temporary, record.toString(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW);
        Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    private static void writeZip(Path target, Map<String, String> files) throws IOException {
        // CREATE_NEW makes an existing zip an error, so no retained revision or export is
        // overwritten; entries follow the map's iteration order and are encoded as UTF-8.
        try (var zip = new ZipOutputStream(Files.newOutputStream(target, StandardOpenOption.CREATE_NEW))) {
            for (var entry : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    private static Path root(Path world) {
        return world.resolve("productivebeesgenesis/bee_designer");
    }

    /**
     * Only a regular file, judged without following links, is hashed, so a symbolic link put in
     * place of a pack throws instead of being hashed through.
     */
    private static String digestChecked(Path world, Path source) throws IOException {
        checkParents(world, source);
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Revision is not a regular file: " + source);
        }
        return digest(source);
    }

    /**
     * Digests are lowercase hex from HexFormat, so expected values from journals must be lowercase
     * as well.
     */
    private static void verify(Path world, Path source, String expected) throws IOException {
        if (!digestChecked(world, source).equals(expected))
            throw new IOException("Revision digest mismatch: " + source);
    }

    /**
     * Reads in 8 KiB chunks, so a pack is hashed without loading it whole; SHA-256 is required on
     * every Java platform, so the catch is not expected to run.
     */
    private static String digest(Path source) throws IOException {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            try (var stream = Files.newInputStream(source)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = stream.read(buffer)) != -1; ) digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Rejects targets outside the world and any symbolic link or special file along the path
    private static void checkParents(Path world, Path target) throws IOException {
        // Normalizing removes .. segments, and startsWith compares whole components, so a world at
        // /saves/a does not admit /saves/ab.
        var normalizedWorld = world.toAbsolutePath().normalize();
        var normalizedTarget = target.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(normalizedWorld))
            throw new IOException("Path outside current world");
        // Every ancestor up to the filesystem root is examined, not only those inside the world;
        // components that do not exist yet pass, so this can run before createDirectories. isOther
        // covers entries that are neither regular file, directory nor link, such as devices or
        // pipes.
        for (var directory = normalizedTarget; directory != null; directory = directory.getParent()) {
            if (Files.isSymbolicLink(directory)
                    || Files.exists(directory, LinkOption.NOFOLLOW_LINKS)
                    && Files.readAttributes(directory, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS).isOther())
                throw new IOException("Linked authoring directory is not writable: " + directory);
        }
    }

    /**
     * A zip plus its expected digest; operation is the journalled publication it belongs to, and
     * the four-argument form audit uses leaves it null, so record falls back to the retained or
     * global journal.
     */
    record Revision(Path world, Path source, String digest, boolean export,
                    BeeDesignerOperation operation) {
        Revision(Path world, Path source, String digest, boolean export) {
            this(world, source, digest, export, null);
        }

        /**
         * Installed packs keep the revision file name, so packId and managedPack recognise them in
         * the enabled list.
         */
        Path installed() {
            return world.resolve("datapacks").resolve(source.getFileName());
        }

        String packId() {
            return "file/" + source.getFileName();
        }
    }

    /**
     * journal is the operation.json text audit saw, for reconcile to compare; documents are the
     * active revision's files; installed lists the managed packs in datapacks that matched their
     * retained zips, and reconcile passes it to complete as the packs to archive.
     */
    record Audit(String journal, Revision pending, Revision active, Map<String, String> documents,
                 List<String> installed) {
    }
}
