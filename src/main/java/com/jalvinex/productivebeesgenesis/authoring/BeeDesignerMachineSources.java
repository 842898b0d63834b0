/*
 * Imports a machine recipe source (.js or .json), keeps an exact copy in the project's local
 * "machine-sources" directory named by its SHA-256, and turns it into recipe candidates. read
 * archives the text and builds the candidates. verifyUnchanged and fragment later recheck the hash
 * before the recorded text is trusted again. merge adds one chosen candidate and its provenance to
 * a project document, and export writes a project with its generated script. All file access goes
 * through readOriginal and localDirectory, which refuse symbolic links, files over 8,388,608 bytes
 * and directories that resolve outside the project root.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Immutable local archive and import of machine recipe sources. */
public final class BeeDesignerMachineSources {
    private BeeDesignerMachineSources() {
    }

    /**
     * Result of read: the absolute normalized source path, the file name as given, the hash of the
     * decoded text and the candidates found; the candidate list is copied, so later changes to the
     * caller's list do not reach the record.
     */
    public record Import(Path original, String name, String sha256, List<BeeDesignerMachineScripts.Candidate> candidates) {
        public Import { candidates = List.copyOf(candidates); }
    }

    public static Import read(Path source, Path projectRoot) throws IOException {
        String inputName = source.getFileName().toString();
        String normalized = inputName.toLowerCase(Locale.ROOT);
        // The extension check ignores case, so "Recipes.JSON" is accepted and is archived and
        // parsed as JSON.
        if (!normalized.endsWith(".js") && !normalized.endsWith(".json")) {
            throw new IOException("designer.error.machine_source_type");
        }
        String original = readOriginal(source);
        String sha = BeeDesignerMachineScripts.hash(original);
        // The archive name is the hash plus the extension, so importing the same text twice reuses
        // one file.
        Path archive = localDirectory(projectRoot, "machine-sources")
                .resolve(sha + (normalized.endsWith(".js") ? ".js" : ".json"));
        // If a file with that name already exists but holds different text, the import fails
        // rather than overwriting it; CREATE_NEW also makes a write that races another import fail
        // instead of replacing its file.
        if (Files.exists(archive, LinkOption.NOFOLLOW_LINKS)) {
            if (!readOriginal(archive).equals(original)) throw new IOException("designer.error.machine_archive_changed");
        } else {
            Files.writeString(archive, original, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        }
        List<BeeDesignerMachineScripts.Candidate> candidates;
        if (normalized.endsWith(".js")) {
            candidates = BeeDesignerMachineScripts.parse(original);
        } else {
            // The nesting depth is checked on the raw text before Gson parses it.
            BeeDesignerProtocol.checkDepth(original);
            JsonObject document = JsonParser.parseString(original).getAsJsonObject();
            // A document may wrap the recipe in a "recipe" member; otherwise the whole object is
            // treated as the recipe.
            JsonObject recipe = document.has("recipe") ? document.getAsJsonObject("recipe") : document;
            if (BeeDesignerMachineRecipes.host(recipe) == null) throw new IllegalArgumentException("designer.error.machine_type");
            // A top-level "recipe_id" wins; failing that, an MBD2 recipe uses its own "id", and
            // both fall back to "bee_designer:imported/" plus the first 24 hex digits of the hash.
            String id = BeeDesignerDocument.text(document, "recipe_id", BeeDesignerMachineRecipes.host(recipe) == BeeDesignerMachineRecipes.Host.MBD2
                    ? BeeDesignerDocument.text(recipe, "id", "bee_designer:imported/" + sha.substring(0, 24))
                    : "bee_designer:imported/" + sha.substring(0, 24));
            // The id must parse as a resource location before recipeIdentity is applied to the
            // recipe with it.
            ResourceLocation.parse(id);
            BeeDesignerMachineRecipes.recipeIdentity(recipe, id);
            candidates = List.of(new BeeDesignerMachineScripts.Candidate(id, recipe.deepCopy(), "", 1, 0, original.length()));
        }
        return new Import(source.toAbsolutePath().normalize(), inputName, sha, candidates);
    }

    /**
     * Rereads the source through the same size and link checks and compares hashes, so an import
     * fails if the file was edited after read.
     */
    public static void verifyUnchanged(Import imported) throws IOException {
        if (!BeeDesignerMachineScripts.hash(readOriginal(imported.original())).equals(imported.sha256())) {
            throw new IOException("designer.error.machine_source_changed");
        }
    }

    public static String fragment(Path projectRoot, Import imported, BeeDesignerMachineScripts.Candidate candidate)
            throws IOException {
        // Checking the stored hash as 64 lowercase hex digits keeps path separators or ".." out of
        // the archive name passed to resolve.
        if (!imported.sha256().matches("[0-9a-f]{64}")) throw new IOException("designer.error.machine_archive_changed");
        String archive = readOriginal(localDirectory(projectRoot, "machine-sources").resolve(imported.sha256()
                + (imported.name().toLowerCase(Locale.ROOT).endsWith(".js") ? ".js" : ".json")));
        // The archive is rehashed, and the candidate's range must lie within it. For example,
        // start 10 and end 40 on a 30-character archive fails here instead of throwing from
        // substring.
        if (!BeeDesignerMachineScripts.hash(archive).equals(imported.sha256())
                || candidate.start() < 0 || candidate.end() > archive.length() || candidate.end() < candidate.start()) {
            throw new IOException("designer.error.machine_archive_changed");
        }
        return archive.substring(candidate.start(), candidate.end());
    }

    private static String readOriginal(Path path) throws IOException {
        // The size limit is enforced twice: once from the file size before opening, and once by
        // reading at most one byte past the limit, so a file that grows between the two checks is
        // still refused.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)
                || Files.size(path) > 8_388_608L) throw new IOException("designer.error.machine_source_budget");
        byte[] bytes;
        try (var stream = Files.newInputStream(path)) { bytes = stream.readNBytes(8_388_609); }
        if (bytes.length > 8_388_608) throw new IOException("designer.error.machine_source_budget");
        // A fresh decoder reports malformed UTF-8 as a CharacterCodingException, which is an
        // IOException, rather than silently replacing bytes.
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
    }

    public static void merge(JsonObject project, Import imported, BeeDesignerMachineScripts.Candidate candidate,
                             String hostVersion) {
        if (!candidate.parsed()) throw new IllegalArgumentException("designer.error.machine_source_bee");
        String target = project.get("id").getAsString();
        if (!BeeDesignerMachineRecipes.belongs(candidate.recipe(), target)) {
            throw new IllegalArgumentException("designer.error.machine_source_bee");
        }
        // Every change is made to a deep copy, and only after all checks, including the size
        // check, pass are "recipes" and "machine_sources" copied back, so a failed merge leaves
        // the project as it was.
        JsonObject copy = project.deepCopy();
        JsonObject recipes = copy.getAsJsonObject("recipes");
        if (recipes.has(candidate.id())) throw new IllegalArgumentException("designer.error.machine_duplicate");
        // With 64 entries already present, the merge is refused, so a project holds at most 64
        // recipes after a merge.
        if (recipes.size() >= 64) {
            throw new IllegalArgumentException("designer.error.machine_entries");
        }
        recipes.add(candidate.id(), candidate.recipe().deepCopy());
        JsonObject source = new JsonObject();
        source.addProperty("host", BeeDesignerMachineRecipes.host(candidate.recipe()).name());
        source.addProperty("host_version", hostVersion);
        source.addProperty("source_file", imported.name());
        source.addProperty("source_sha256", imported.sha256());
        // Records the hash and the character range, for example "sha256:<hash>#0:120"; this is the
        // same range fragment reads back from the archive.
        source.addProperty("raw_source", "sha256:" + imported.sha256()
                + '#' + candidate.start() + ':' + candidate.end());
        source.addProperty("line", candidate.line());
        source.addProperty("parse_status", "parsed");
        // Fingerprint of the recipe JSON as serialized at import time.
        source.addProperty("imported_recipe_sha256", BeeDesignerMachineScripts.hash(candidate.recipe().toString()));
        BeeDesignerDocument.object(copy, "machine_sources").add(candidate.id(), source);
        BeeDesignerProtocol.checkSize(copy.toString());
        project.add("recipes", copy.get("recipes"));
        project.add("machine_sources", copy.get("machine_sources"));
    }

    /** Writes the project state and its recipe script as two new files in the local export directory. */
    public static Path export(Path projectRoot, JsonObject project) throws IOException {
        // At least one recipe must have a recognized machine host; an empty "recipes" object fails
        // here as well.
        if (project.getAsJsonObject("recipes").asMap().values().stream()
                .noneMatch(recipe -> BeeDesignerMachineRecipes.host(recipe.getAsJsonObject()) != null)) {
            throw new IllegalArgumentException("designer.error.machine_no_recipes");
        }
        Path directory = localDirectory(projectRoot, "machine-exports");
        // A random UUID name combined with CREATE_NEW means an export never overwrites an earlier
        // one. The project state is written before the script, and only the script's path is
        // returned.
        String id = UUID.randomUUID().toString();
        Path recipeFile = directory.resolve(id + ".js");
        Files.writeString(directory.resolve(id + ".project.json"), project.toString(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW);
        Files.writeString(recipeFile, BeeDesignerMachineScripts.export(project), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW);
        return recipeFile;
    }

    private static Path localDirectory(Path projectRoot, String name) throws IOException {
        // Creates the root and the named subdirectory as needed and refuses either one if it is a
        // symbolic link. It then compares real paths so that the returned directory lies under the
        // root's real location.
        Path root = projectRoot.toAbsolutePath().normalize();
        Files.createDirectories(root);
        Path directory = root.resolve(name);
        if (Files.isSymbolicLink(root) || Files.isSymbolicLink(directory)) {
            throw new IOException("designer.error.machine_archive_changed");
        }
        Files.createDirectories(directory);
        if (!directory.toRealPath().startsWith(root.toRealPath())) throw new IOException("designer.error.machine_archive_changed");
        return directory;
    }
}
