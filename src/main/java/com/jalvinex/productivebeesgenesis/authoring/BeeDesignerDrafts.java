/*
 * Keeps bee designer drafts as JSON files under the workspace root, one per bee identity, at
 * drafts/<namespace>/<path>.json, with a recycle area of UUID-named files in drafts-archive. Saves
 * write a uniquely named .pending sibling and atomically move it over the target, so the target
 * file is only ever replaced by a completely written one. Listing builds Entry records for drafts
 * and Archived records for recycled files, turning per-file failures into entries that carry a
 * problem text. Every path is checked against the root and against symbolic links or special files
 * before use, and counts are capped at MAX_DRAFTS live drafts and 1024 archived ones.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Atomic local working-state store keyed by the stable bee identity. */
public final class BeeDesignerDrafts {
    /**
     * Upper bound on live draft files; paths() throws once it finds more than this, and save and
     * restoreArchive refuse to add a new file when the count has reached it.
     */
    public static final int MAX_DRAFTS = 4096;

    private BeeDesignerDrafts() {}

    public static void save(Path root, JsonObject draft) throws IOException {
        // Validation runs before any file is touched, so a rejected draft leaves the store
        // unchanged.
        BeeDesignerCompiler.validateStructure(draft);
        String id = draft.get("id").getAsString();
        Path destination = path(root, id);
        // Overwriting an existing id does not grow the count, so the limit is only checked for new
        // files; read throws if the stored file is unreadable or mismatched, which aborts the
        // save.
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            JsonObject existing = read(root, id);
            // When the incoming draft is marked deleted and the stored one is not, the stored copy
            // is moved to the recycle area first, so that transition keeps a recoverable version.
            if (BeeDesignerLifecycle.deleted(draft) && !BeeDesignerLifecycle.deleted(existing)) archive(root, id);
        } else if (paths(root).size() >= MAX_DRAFTS) {
            throw new IOException("designer.error.draft_limit");
        }
        Files.createDirectories(destination.getParent());
        // The random UUID keeps concurrent saves from sharing a temporary name, and the .pending
        // suffix keeps the file out of paths(), which only accepts names ending in .json.
        Path temporary = destination.resolveSibling(destination.getFileName() + "." + UUID.randomUUID() + ".pending");
        Files.writeString(temporary, draft.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        // REPLACE_EXISTING with ATOMIC_MOVE swaps the finished file in one step; CREATE_NEW above
        // fails rather than overwriting if the temporary name already exists.
        Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
    public static JsonObject read(Path root, String id) throws IOException {
        JsonObject draft = readFile(path(root, id));
        // The stored id must match the requested one; for example drafts/mymod/ruby.json holding
        // id "mymod:amber" is rejected and left on disk.
        if (!draft.get("id").getAsString().equals(id)) throw new IOException("Draft identity differs from its file; original data is retained");
        return draft;
    }
    /**
     * Returns null when there is no stored draft or it equals the imported one; otherwise it
     * archives the stored file and returns its archive path, including when the stored file cannot
     * be read or validated.
     */
    public static Path preserveBeforeImport(Path root, JsonObject importedWorking) throws IOException {
        BeeDesignerCompiler.validateStructure(importedWorking);
        String id = importedWorking.get("id").getAsString();
        if (!Files.exists(path(root, id), LinkOption.NOFOLLOW_LINKS)) return null;
        try { if (read(root, id).equals(importedWorking)) return null; }
        catch (IOException | RuntimeException ignored) { /* Recover by retaining the invalid previous file. */ }
        return archive(root, id);
    }
    /**
     * Reads the newest listed draft; only when no draft files exist does it fall back to
     * root/draft.json.
     */
    public static JsonObject latest(Path root) throws IOException {
        var entries = list(root);
        if (!entries.isEmpty()) return read(root, entries.getFirst().id());
        Path legacy = root.resolve("draft.json");
        checkPath(root, legacy);
        return readFile(legacy);
    }
    public static List<Entry> list(Path root) throws IOException {
        List<Entry> entries = new ArrayList<>();
        for (Path file : paths(root)) {
            // The identity is rebuilt from the layout: the first folder below drafts is the
            // namespace and the file name without .json is the path, so drafts/mymod/ruby.json
            // gives "mymod:ruby".
            String id = root.resolve("drafts").relativize(file).getName(0) + ":"
                    + file.getFileName().toString().replaceFirst("\\.json$", "");
            // Stays 0 when the timestamp cannot be read, which sorts such an entry after every
            // dated one.
            long modified = 0L;
            try {
                checkPath(root, file);
                modified = Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis();
                JsonObject draft = read(root, id);
                Map<String, String> names = new LinkedHashMap<>();
                draft.getAsJsonObject("names").entrySet().forEach(entry -> names.put(entry.getKey(), entry.getValue().getAsString()));
                // Marks the draft pending when it carries recovery data or its fingerprint differs
                // from the stored "baseline" text, which defaults to "new".
                boolean recovered = draft.has("_editor_recovery") || !BeeDesignerDocument.fingerprint(draft)
                        .equals(BeeDesignerDocument.text(draft, "baseline", "new"));
                entries.add(new Entry(id, Map.copyOf(names), modified, "", recovered, BeeDesignerLifecycle.deleted(draft), BeeDesignerLifecycle.purged(draft)));
            } catch (IOException | RuntimeException exception) {
                String error = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
                entries.add(new Entry(id, Map.of(), modified, error, false));
            }
        }
        // Newest first, ties broken by id ascending; the returned list is unmodifiable.
        entries.sort(Comparator.comparingLong(Entry::modified).reversed().thenComparing(Entry::id));
        return List.copyOf(entries);
    }

    /** Moves a single authoring draft to the recycle area. */
    public static Path archive(Path root, String id) throws IOException {
        Path source = path(root, id);
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Draft is not a regular file");
        // archives() itself throws at the cap, so this check and the listing agree on the 1024
        // limit.
        if (archives(root).size() >= 1024) throw new IOException("designer.error.recycle_limit");
        // The random UUID name matches the token pattern that archives() and archivePath() accept,
        // so the moved file stays reachable by token.
        Path destination = root.resolve("drafts-archive").resolve(UUID.randomUUID() + ".json");
        checkPath(root, destination);
        Files.createDirectories(destination.getParent());
        // Without REPLACE_EXISTING the move fails instead of overwriting if the UUID name already
        // exists.
        Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        return destination;
    }
    public static List<Archived> archives(Path root) throws IOException {
        Path archiveRoot = root.resolve("drafts-archive");
        checkPath(root, archiveRoot);
        if (!Files.exists(archiveRoot, LinkOption.NOFOLLOW_LINKS)) return List.of();
        List<Archived> result = new ArrayList<>();
        try (var stream = Files.list(archiveRoot)) {
            // Only names of 36 characters from [a-f0-9-] plus .json are listed; taking up to 1025
            // lets one extra file trigger the limit error below.
            for (Path file : stream.filter(candidate -> candidate.getFileName().toString().matches("[a-f0-9-]{36}\\.json"))
                    .limit(1025).toList()) {
                if (result.size() >= 1024) throw new IOException("designer.error.recycle_limit");
                checkPath(root, file);
                long modified = Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis();
                String token = file.getFileName().toString();
                try {
                    JsonObject draft = archived(root, token);
                    Map<String, String> names = new LinkedHashMap<>();
                    draft.getAsJsonObject("names").entrySet().forEach(entry -> names.put(entry.getKey(), entry.getValue().getAsString()));
                    // Successfully read archives are always flagged pending and keyed by the
                    // draft's own id, while failed ones use the token as their id.
                    Entry entry = new Entry(draft.get("id").getAsString(), Map.copyOf(names), modified, "", true,
                            BeeDesignerLifecycle.deleted(draft), BeeDesignerLifecycle.purged(draft));
                    result.add(new Archived(token, entry));
                } catch (IOException | RuntimeException exception) {
                    String error = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
                    result.add(new Archived(token, new Entry(token, Map.of(), modified, error, false)));
                }
            }
        }
        result.sort(Comparator.comparingLong((Archived archived) -> archived.entry().modified()).reversed().thenComparing(Archived::token));
        return List.copyOf(result);
    }
    public static JsonObject archived(Path root, String token) throws IOException { return readFile(archivePath(root, token)); }
    /**
     * expectedModified must equal the file's current modification time in milliseconds, normally
     * Entry.modified from a listing; a changed or missing file raises recycle_changed instead of
     * deleting.
     */
    public static void deleteArchive(Path root, String token, long expectedModified) throws IOException {
        deleteFile(archivePath(root, token), expectedModified);
    }
    public static void discard(Path root, String id, long expectedModified) throws IOException {
        deleteFile(path(root, id), expectedModified);
    }
    private static void deleteFile(Path file, long expectedModified) throws IOException {
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis() != expectedModified) {
            throw new IOException("designer.error.recycle_changed");
        }
        Files.delete(file);
    }
    /**
     * The archive is parsed first, so an invalid file is never restored; restoring fails if a live
     * draft with the same id exists or the draft limit is reached.
     */
    public static JsonObject restoreArchive(Path root, String token) throws IOException {
        Path archive = archivePath(root, token);
        JsonObject draft = archived(root, token);
        Path destination = path(root, draft.get("id").getAsString());
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) throw new IOException("designer.error.draft_restore_conflict");
        if (paths(root).size() >= MAX_DRAFTS) throw new IOException("designer.error.draft_limit");
        Files.createDirectories(destination.getParent());
        Files.move(archive, destination);
        return draft;
    }
    private static Path archivePath(Path root, String token) throws IOException {
        if (!token.matches("[a-f0-9-]{36}\\.json")) throw new IOException("designer.error.recycle_identity");
        // The regex accepts any dash layout, so UUID.fromString adds the structural check and
        // throws an unchecked IllegalArgumentException for a malformed token.
        UUID.fromString(token.substring(0, 36));
        Path path = root.resolve("drafts-archive").resolve(token);
        checkPath(root, path);
        return path;
    }
    private static List<Path> paths(Path root) throws IOException {
        Path sharded = root.resolve("drafts");
        checkPath(root, sharded);
        if (!Files.exists(sharded, LinkOption.NOFOLLOW_LINKS)) return List.of();
        try (var stream = Files.walk(sharded, 2)) {
            // Walking to depth 2 and keeping only entries exactly two segments below drafts
            // matches the namespace/file layout built by path().
            List<Path> files = stream.filter(candidate -> sharded.relativize(candidate).getNameCount() == 2
                    && candidate.getFileName().toString().endsWith(".json")).limit(MAX_DRAFTS + 1L).toList();
            if (files.size() > MAX_DRAFTS) throw new IOException("designer.error.draft_limit");
            return files;
        }
    }

    private static JsonObject readFile(Path file) throws IOException {
        // NOFOLLOW_LINKS makes a symbolic link fail the regular-file test; the 28000-byte cap is
        // checked before the contents are read.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 28000L)
            throw new IOException("Draft is missing, linked or exceeds its size budget");
        JsonObject draft = BeeDesignerProtocol.parse(Files.readString(file, StandardCharsets.UTF_8));
        BeeDesignerCompiler.validateStructure(draft);
        return draft;
    }

    private static Path path(Path root, String id) throws IOException {
        // ResourceLocation.parse throws on invalid characters and uses the minecraft namespace
        // when none is given, so "bee" maps to drafts/minecraft/bee.json.
        ResourceLocation identity = ResourceLocation.parse(id);
        // The path part allows no slash, which keeps each draft directly inside its namespace
        // folder, as paths() expects.
        if (!identity.getPath().matches("[a-z0-9_.-]{1,96}")) throw new IOException("Invalid draft identity");
        Path candidate = root.resolve("drafts").resolve(identity.getNamespace()).resolve(identity.getPath() + ".json");
        checkPath(root, candidate);
        return candidate;
    }
    private static void checkPath(Path root, Path candidate) throws IOException {
        // Compares normalized absolute paths, so ".." segments cannot leave the root.
        if (!candidate.toAbsolutePath().normalize().startsWith(root.toAbsolutePath().normalize()))
            throw new IOException("Draft path escapes its workspace");
        // Every ancestor up to the filesystem root is checked, including those above the
        // workspace, and a symbolic link or special file anywhere on that chain rejects the path.
        for (Path current = candidate.toAbsolutePath().normalize(); current != null; current = current.getParent()) {
            if (Files.isSymbolicLink(current) || (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
                    && Files.readAttributes(current, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther()))
                throw new IOException("Linked draft path is not writable");
        }
    }
    /**
     * problem is empty for a readable draft, and pending reports recovery state or archived
     * origin.
     */
    public record Entry(String id, Map<String, String> names, long modified, String problem, boolean pending,
                        boolean deleted, boolean purged) {
        /**
         * The shorter constructors default the missing deleted and purged flags to false.
         */
        public Entry(String id, Map<String, String> names, long modified, String problem, boolean pending) {
            this(id, names, modified, problem, pending, false, false);
        }

        public Entry(String id, Map<String, String> names, long modified, String problem, boolean pending, boolean deleted) {
            this(id, names, modified, problem, pending, deleted, false);
        }
    }
    /**
     * token is the archive file name passed back to archived, deleteArchive and restoreArchive.
     */
    public record Archived(String token, Entry entry) {}
}
