/*
 * Plans and applies the installation of generated bee files into a game instance's kubejs folder,
 * an instance-wide datapack, or one world's datapack plus an instance resource pack. The public
 * prepare methods map the caller's files to instance-relative paths and call prepare, which checks
 * every path, reads what already exists and records each file as create, replace or unchanged with
 * its SHA-256. install re-checks that Plan against the disk, stages new contents and originals
 * under a fresh backup directory, moves staged files into place, and keeps a JSON journal there.
 * On any failure it rolls back in reverse order. Errors carry "designer.error.<key>|detail"
 * messages.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Static helpers only; every size and count limit below is the same 8388608 bytes or 8192 files.
 */
public final class BeeDesignerInstallation {
	private BeeDesignerInstallation() {}
	public enum Operation { CREATE, REPLACE, UNCHANGED }
	/**
	 * existingSha256 is null for CREATE; bytes is the encoded size of the content to be installed,
	 * not of the existing file.
	 */
	public record FileChange(String path, Operation operation, String existingSha256, long bytes) {}
	/**
	 * A public record that install does not take on faith: verify re-derives every rule from these
	 * fields before anything is written.
	 */
	public record Plan(Path instance, Path target, Path backupDirectory, Map<String, String> files,
		List<FileChange> changes, int createCount, int replaceCount, int unchangedCount) {
		/**
		 * Copies make the plan immutable; install order comes from changes, which prepare builds
		 * sorted by path, not from files.
		 */
		public Plan { files = Map.copyOf(files); changes = List.copyOf(changes); }
	}
	public static Plan prepareKubeJs(Path instance, Map<String, String> files) throws IOException {
		return prepare(instance, instance.toAbsolutePath().normalize().resolve("kubejs"),
			"kubejs-installations", files);
	}
	/**
	 * Caller paths are relative to the pack, e.g. "data/ns/x.json" becomes
	 * "datapacks/bee-designer/data/ns/x.json"; the pack.mcmeta written afterwards replaces any the
	 * caller supplied.
	 */
	public static Plan prepareDatapack(Path instance, Map<String, String> files) throws IOException {
		String packRoot = "datapacks/bee-designer";
		Map<String, String> pack = new LinkedHashMap<>();
		files.forEach((path, contents) -> pack.put(packRoot + "/" + path, contents));
		pack.put(packRoot + "/pack.mcmeta", "{\"pack\":{\"pack_format\":48,"
			+ "\"supported_formats\":{\"min_inclusive\":34,\"max_inclusive\":48},"
			+ "\"description\":\"Bee Designer installed bees\"}}");
		return prepare(instance, instance.toAbsolutePath().normalize().resolve(packRoot),
			"datapack-installations", pack);
	}
	/**
	 * The world must be a direct child of saves: for instance /mc, world /mc/saves/W passes (name
	 * count root+2), /mc/saves/W/sub does not.
	 */
	public static Plan prepareWorldDatapack(Path instance, Path world, Map<String, String> files)
		throws IOException {
		Path root = instance.toAbsolutePath().normalize();
		Path target = world.toAbsolutePath().normalize();
		if (!target.startsWith(root.resolve("saves")) || target.getNameCount() != root.getNameCount() + 2) {
			throw new IOException("designer.error.kubejs_install_path|" + target);
		}
		// Backslashes are turned into slashes so the result, e.g.
		// "saves/W/datapacks/bee-designer", matches the forward-slash patterns in runtimePath on
		// Windows too.
		String dataRoot = root.relativize(target.resolve("datapacks/bee-designer")).toString()
			.replace('\\', '/');
		String resourceRoot = "resourcepacks/bee-designer";
		Map<String, String> pack = new LinkedHashMap<>();
		// The world datapack pattern only admits data/ files, so assets go to the instance
		// resource pack, which withinTarget allows for world targets.
		files.forEach((path, contents) -> {
			if (path.startsWith("assets/")) pack.put(resourceRoot + "/" + path, contents);
			else pack.put(dataRoot + "/" + path, contents);
		});
		pack.put(resourceRoot + "/pack.mcmeta", "{\"pack\":{\"pack_format\":34,"
			+ "\"description\":\"Bee Designer names\"}}");
		return prepare(root, target.resolve("datapacks/bee-designer"), "world-datapack-installations", pack);
	}
	/**
	 * Read-only pass: nothing is written; current tracks the path being inspected so a wrapped I/O
	 * error names it.
	 */
	private static Plan prepare(Path instance, Path target, String backupFamily,
		Map<String, String> files) throws IOException {
		Path root = instance.toAbsolutePath().normalize();
		Path current = root;
		try {
			checkPath(root, root, true);
			if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)
				|| files.isEmpty() || files.size() > 8192) {
				throw new IOException("designer.error.kubejs_install_path|" + root);
			}
			Map<String, String> contents = new LinkedHashMap<>();
			List<FileChange> changes = new ArrayList<>();
			long existingBytes = 0, installedBytes = 0;
			int created = 0, replaced = 0, unchanged = 0;
			// Sorting makes the change order, and so install and rollback order, independent of
			// the caller's map order.
			for (String path : files.keySet().stream().sorted().toList()) {
				Path file = runtimePath(root, path);
				if (!withinTarget(root, target, file)) {
					throw new IOException("designer.error.kubejs_install_path|" + file);
				}
				// Set only after the path passes the pattern and target checks, so a read error
				// reports this file.
				current = file;
				checkPath(root, file, false);
				String replacement = files.get(path);
				validateText(path, replacement);
				Existing existing = read(file);
				// Existing bytes and installed bytes are capped separately, each summed across all
				// files.
				if (existing != null && (existingBytes += existing.bytes()) > 8388608L) {
					throw new IOException("designer.error.export_budget");
				}
				// Language files are merged with what is on disk instead of overwritten, so keys
				// from other sources survive.
				String stored = path.matches("(?:kubejs|datapacks/bee-designer|resourcepacks/bee-designer)/assets/[a-z0-9_.-]+/lang/[a-z0-9_.-]+\\.json")
					? mergeLanguage(path, replacement, existing) : replacement;
				long installed = encode(stored).length;
				if ((installedBytes += installed) > 8388608L) {
					throw new IOException("designer.error.export_budget");
				}
				Operation operation;
				// A merged language file identical to the existing one comes back as the exact
				// existing text, so it counts as UNCHANGED.
				if (existing == null) { operation = Operation.CREATE; created++; }
				else if (existing.text().equals(stored)) { operation = Operation.UNCHANGED; unchanged++; }
				else { operation = Operation.REPLACE; replaced++; }
				contents.put(path, stored);
				changes.add(new FileChange(path, operation, existing == null ? null : existing.digest(), installed));
			}
			// A random UUID gives each install its own backup directory; install creates it with
			// createDirectory, which fails if it already exists.
			Path backup = root.resolve("bee-designer").resolve(backupFamily).resolve(UUID.randomUUID().toString());
			current = backup;
			checkPath(root, backup, true);
			return new Plan(root, target, backup, contents, changes, created, replaced, unchanged);
		} catch (IOException error) {
			// Errors already carrying a designer key pass through; only raw I/O errors are logged
			// and wrapped as a read failure.
			if (error.getMessage() != null && error.getMessage().startsWith("designer.error.")) throw error;
			ProductiveBeesGenesis.LOGGER.warn("Cannot inspect bee installation file {}", current, error);
			throw new IOException("designer.error.kubejs_install_read|" + current, error);
		}
	}
	/**
	 * Returns the target path; if nothing needs creating or replacing it returns before touching
	 * the disk beyond verify.
	 */
	public static Path install(Plan plan) throws IOException {
		verify(plan);
		if (plan.createCount() == 0 && plan.replaceCount() == 0) return plan.target();
		checkPath(plan.instance(), plan.backupDirectory(), true);
		try {
			Files.createDirectories(plan.backupDirectory().getParent());
			Files.createDirectory(plan.backupDirectory());
		} catch (IOException exception) {
			ProductiveBeesGenesis.LOGGER.warn("Cannot prepare bee installation backup {}",
				plan.backupDirectory(), exception);
			throw new IOException("designer.error.kubejs_install_backup|" + plan.backupDirectory(), exception);
		}
		List<FileChange> installed = new ArrayList<>();
		try {
			// Staging pass: everything is written under the backup directory before any target
			// changes, so a failure here leaves the targets as they were.
			for (FileChange change : plan.changes()) {
				if (change.operation() == Operation.UNCHANGED) continue;
				Path target = runtimePath(plan.instance(), change.path());
				if (change.operation() == Operation.REPLACE) {
					Path original = plan.backupDirectory().resolve("original").resolve(change.path());
					Files.createDirectories(original.getParent());
					Existing now = read(target);
					// The file is re-read right before backing it up; a digest differing from the
					// plan means someone changed it since prepare.
					if (now == null || !now.digest().equals(change.existingSha256())) {
						throw new IOException("designer.error.kubejs_install_changed|" + target);
					}
					Files.write(original, encode(now.text()), StandardOpenOption.CREATE_NEW);
					// Reading the backup back and comparing digests ensures rollback will have a
					// faithful original.
					if (!read(original).digest().equals(change.existingSha256())) {
						throw new IOException("Cannot verify original backup: " + original);
					}
				}
				Path staged = plan.backupDirectory().resolve("staged").resolve(change.path());
				Files.createDirectories(staged.getParent());
				Files.write(staged, encode(plan.files().get(change.path())), StandardOpenOption.CREATE_NEW);
			}
			// First journal entry: every file listed with attempted=false, written before the
			// first move.
			journal(plan, "installing", installed, "");
			for (FileChange change : plan.changes()) {
				if (change.operation() == Operation.UNCHANGED) continue;
				// Re-checked immediately before each move, since files may change between the
				// staging pass and this one.
				verifyFile(plan, change);
				Path target = runtimePath(plan.instance(), change.path());
				Files.createDirectories(target.getParent());
				// Added before the move, so a move that fails part-way is still examined by
				// rollback, which skips it if the target is still in its original state.
				installed.add(change);
				move(plan.backupDirectory().resolve("staged").resolve(change.path()), target,
					change.operation() == Operation.REPLACE);
			}
			journal(plan, "installed", installed, "");
			return plan.target();
		} catch (IOException | RuntimeException failure) {
			// Unresolved paths are those rollback could not return to their original state; the
			// journal and the message both list them.
			List<String> unresolved = rollback(plan, installed, failure);
			String phase = unresolved.isEmpty() ? "rolled_back" : "rollback_incomplete";
			try { journal(plan, phase, installed, failure + "; unresolved=" + unresolved); }
			catch (IOException journalFailure) { failure.addSuppressed(journalFailure); }
			ProductiveBeesGenesis.LOGGER.warn("Bee installation failed; backup={}, unresolved={}",
				plan.backupDirectory(), unresolved, failure);
			// Message form is "<key>|<backup directory>|<unresolved paths>", the key chosen by
			// whether rollback finished.
			throw new IOException((unresolved.isEmpty() ? "designer.error.kubejs_install_failed"
				: "designer.error.kubejs_install_rollback") + "|" + plan.backupDirectory() + "|"
				+ String.join(", ", unresolved), failure);
		}
	}
	/**
	 * The target must be exactly one of the three kinds prepare produces, the backup directory
	 * must sit under the matching family folder, and files and changes must name the same paths.
	 */
	private static void verify(Plan plan) throws IOException {
		checkPath(plan.instance(), plan.instance(), true);
		boolean kubejs = plan.target().equals(plan.instance().resolve("kubejs"));
		boolean datapack = plan.target().equals(plan.instance().resolve("datapacks/bee-designer"));
		boolean world = worldTarget(plan.instance(), plan.target());
		String backupFamily = kubejs ? "kubejs-installations"
			: world ? "world-datapack-installations" : "datapack-installations";
		if ((!kubejs && !datapack && !world)
			|| !plan.backupDirectory().getParent().equals(plan.instance().resolve("bee-designer").resolve(backupFamily))
			|| !plan.files().keySet().equals(plan.changes().stream()
				.map(FileChange::path).collect(Collectors.toSet()))) {
			throw new IOException("designer.error.kubejs_install_path|" + plan.target());
		}
		long budget = 0;
		for (FileChange change : plan.changes()) {
			String text = plan.files().get(change.path());
			validateText(change.path(), text);
			if ((budget += encode(text).length) > 8388608L
				|| plan.changes().size() > 8192) {
				throw new IOException("designer.error.export_budget");
			}
			// Also checks UNCHANGED entries, so install fails if a file planned as untouched has
			// changed since prepare.
			verifyFile(plan, change);
		}
	}
	private static void verifyFile(Plan plan, FileChange change) throws IOException {
		Path target = runtimePath(plan.instance(), change.path());
		if (!withinTarget(plan.instance(), plan.target(), target)) {
			throw new IOException("designer.error.kubejs_install_path|" + target);
		}
		checkPath(plan.instance(), target, false);
		Existing current = read(target);
		// CREATE requires the file to be absent still; REPLACE and UNCHANGED require its digest to
		// equal the one recorded at prepare.
		if (change.operation() == Operation.CREATE ? current != null
			: current == null || !current.digest().equals(change.existingSha256())) {
			throw new IOException("designer.error.kubejs_install_changed|" + target);
		}
	}
	/**
	 * Returns the paths it could not restore; each rollback error is attached as suppressed to the
	 * original failure.
	 */
	private static List<String> rollback(Plan plan, List<FileChange> installed, Throwable original) {
		List<String> unresolved = new ArrayList<>();
		// Walks in reverse so the most recently moved file is undone first.
		for (int index = installed.size() - 1; index >= 0; index--) {
			FileChange change = installed.get(index);
			try {
				Path target = runtimePath(plan.instance(), change.path());
				checkPath(plan.instance(), target, false);
				Existing current = read(target);
				// Already in the original state, either because the move never happened or because
				// the file was restored, so there is nothing to undo.
				if (change.operation() == Operation.CREATE && current == null
					|| change.operation() == Operation.REPLACE && current != null
					&& current.digest().equals(change.existingSha256())) continue;
				// Only a file still holding exactly the installed content is touched; anything
				// else is left alone and reported as unresolved.
				if (current == null || !current.digest().equals(digest(encode(plan.files().get(change.path()))))) {
					throw new IOException("Installed file changed before rollback: " + target);
				}
				// Created files are moved into backup/failed rather than deleted, keeping them for
				// inspection.
				if (change.operation() == Operation.CREATE) {
					Path failed = plan.backupDirectory().resolve("failed").resolve(change.path());
					Files.createDirectories(failed.getParent());
					move(target, failed, false);
				} else {
					// The original is copied to a restore file first and then moved over the
					// target, so the target is swapped in one move instead of being rewritten in
					// place.
					Path restore = plan.backupDirectory().resolve("restore").resolve(change.path());
					Files.createDirectories(restore.getParent());
					Path originalFile = plan.backupDirectory().resolve("original").resolve(change.path());
					checkPath(plan.instance(), originalFile, false);
					Existing backup = read(originalFile);
					if (backup == null || !backup.digest().equals(change.existingSha256())) {
						throw new IOException("Original backup changed before rollback: " + originalFile);
					}
					Files.write(restore, encode(backup.text()), StandardOpenOption.CREATE_NEW);
					move(restore, target, true);
				}
			} catch (IOException | RuntimeException rollbackFailure) {
				original.addSuppressed(rollbackFailure);
				unresolved.add(change.path());
			}
		}
		return List.copyOf(unresolved);
	}
	/**
	 * Generated keys overwrite existing ones, e.g. existing {"a":"x"} plus generated {"b":"y"}
	 * gives {"a":"x","b":"y"}. Both sides are parsed first, so a malformed existing file fails the
	 * plan.
	 */
	private static String mergeLanguage(String path, String generated, Existing existing) throws IOException {
		JsonObject next = language(path, generated);
		if (existing == null) return generated;
		JsonObject previous = language(path, existing.text());
		JsonObject merged = previous.deepCopy();
		next.entrySet().forEach(entry -> merged.add(entry.getKey(), entry.getValue().deepCopy()));
		// Rewritten files are pretty-printed with HTML escaping off and a trailing newline.
		return previous.equals(merged) ? existing.text() : new GsonBuilder()
			.setPrettyPrinting().disableHtmlEscaping().create().toJson(merged) + "\n";
	}
	/**
	 * Language files must be flat objects of strings; a nested object or a number value rejects
	 * the file.
	 */
	private static JsonObject language(String path, String text) throws IOException {
		JsonObject object = json(path, text);
		if (object.entrySet().stream().anyMatch(entry -> !entry.getValue().isJsonPrimitive()
			|| !entry.getValue().getAsJsonPrimitive().isString())) {
			throw new IOException("designer.error.kubejs_install_file|" + path);
		}
		return object;
	}
	private static void validateText(String path, String text) throws IOException {
		if (encode(text).length > 8388608) throw new IOException("designer.error.export_budget");
		// Only .json and .mcmeta contents are parsed; .js scripts are checked for size alone.
		if (path.endsWith(".json") || path.endsWith(".mcmeta")) json(path, text);
	}
	private static JsonObject json(String path, String text) throws IOException {
		try {
			BeeDesignerProtocol.checkDepth(text);
			// getAsJsonObject throws IllegalStateException for a non-object top level such as
			// "[]", which becomes the same file error.
			return JsonParser.parseString(text).getAsJsonObject();
		} catch (IllegalArgumentException | IllegalStateException | JsonParseException error) {
			throw new IOException("designer.error.kubejs_install_file|" + path, error);
		}
	}
	private static byte[] encode(String text) throws IOException {
		try {
			// A fresh encoder reports errors instead of replacing, so text such as an unpaired
			// surrogate fails here rather than being written altered.
			ByteBuffer buffer = StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(text));
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			return bytes;
		} catch (CharacterCodingException error) {
			throw new IOException("designer.error.kubejs_install_encoding", error);
		}
	}
	private record Existing(String text, String digest, long bytes) {}
	/**
	 * Returns null when nothing exists at the path; symlinks, directories, multi-linked files and
	 * oversized files are errors, not null.
	 */
	private static Existing read(Path file) throws IOException {
		if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return null;
		if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 8388608L) {
			throw new IOException("designer.error.kubejs_install_file|" + file);
		}
		rejectHardLinks(file);
		byte[] bytes;
		// Reads one byte past the limit so a file that grew after the size check is still caught.
		try (InputStream source = Files.newInputStream(file)) { bytes = source.readNBytes(8388609); }
		if (bytes.length > 8388608) throw new IOException("designer.error.export_budget");
		try {
			// Strict decoding: bytes that are not valid UTF-8 reject the file instead of being
			// silently replaced.
			return new Existing(StandardCharsets.UTF_8.newDecoder()
				.decode(ByteBuffer.wrap(bytes)).toString(), digest(bytes), bytes.length);
		} catch (CharacterCodingException error) {
			throw new IOException("designer.error.kubejs_install_file|" + file, error);
		}
	}
	/**
	 * Only whitelisted layouts are accepted: kubejs data, assets and server scripts, the instance
	 * datapack, a world datapack's data, and the instance resource pack.
	 */
	private static Path runtimePath(Path root, String path) throws IOException {
		if (!path.matches("kubejs/(?:data|assets)/[a-z0-9_.-]+/[a-z0-9_./-]+\\.json")
			&& !path.matches("kubejs/server_scripts/[a-z0-9_./-]+\\.js")
			&& !path.matches("datapacks/bee-designer/(?:(?:data|assets)/[a-z0-9_.-]+/[a-z0-9_./-]+\\.json|pack\\.mcmeta)")
			&& !path.matches("saves/[^/\\\\:]+/datapacks/bee-designer/(?:data/[a-z0-9_.-]+/[a-z0-9_./-]+\\.json|pack\\.mcmeta)")
			&& !path.matches("resourcepacks/bee-designer/(?:assets/[a-z0-9_.-]+/[a-z0-9_./-]+\\.json|pack\\.mcmeta)")
			|| Arrays.asList(path.split("/")).contains("..") || path.contains("//")) {
			throw new IOException("designer.error.kubejs_install_path|" + path);
		}
		for (String segment : path.split("/")) {
			// The part before the first dot is checked against Windows reserved device names, so
			// "aux.json" or "com1.x" is rejected, as is any segment ending in a dot.
			String reserved = segment.split("\\.", 2)[0];
			if (segment.endsWith(".")
				|| Set.of("con", "prn", "aux", "nul").contains(reserved)
				|| reserved.matches("(?:com|lpt)[1-9]")) {
				throw new IOException("designer.error.kubejs_install_path|" + path);
			}
		}
		return root.resolve(path);
	}
	/**
	 * Matches instance/saves/<world>/datapacks/bee-designer exactly: four names deeper than the
	 * instance.
	 */
	private static boolean worldTarget(Path instance, Path target) {
		return target.startsWith(instance.resolve("saves")) && target.getNameCount() == instance.getNameCount() + 4
			&& target.endsWith(Path.of("datapacks/bee-designer"));
	}
	private static boolean withinTarget(Path instance, Path target, Path file) {
		return file.startsWith(target) || worldTarget(instance, target)
			&& file.startsWith(instance.resolve("resourcepacks/bee-designer"));
	}
	/**
	 * Walks from the path up to the filesystem root, checking only components that exist. The path
	 * itself, if it exists, must be writable, and so must the nearest existing directory;
	 * directories further up need not be.
	 */
	private static void checkPath(Path root, Path path, boolean directory) throws IOException {
		if (!path.toAbsolutePath().normalize().startsWith(root)) {
			throw new IOException("designer.error.kubejs_install_path|" + path);
		}
		boolean ancestor = false;
		for (Path current = path; current != null; current = current.getParent()) {
			if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) continue;
			BasicFileAttributes attributes = Files.readAttributes(
				current, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			// toRealPath equal to the normalized path catches links or case and alias differences
			// anywhere above; non-directories are allowed only as the path itself when a file is
			// expected.
			if (attributes.isSymbolicLink() || attributes.isOther()
				|| !current.toRealPath().equals(current.toAbsolutePath().normalize())
				|| ((directory || !current.equals(path)) && !attributes.isDirectory())
				|| (current.equals(path) && !Files.isWritable(current))
				|| (attributes.isDirectory() && !ancestor && !Files.isWritable(current))) {
				throw new IOException("designer.error.kubejs_install_path|" + current);
			}
			if (attributes.isDirectory()) ancestor = true;
		}
	}
	/**
	 * A file with more than one link could change content reachable elsewhere, so the link count
	 * must be exactly 1.
	 */
	private static void rejectHardLinks(Path file) throws IOException {
		if (!Platform.isWindows()) {
			if (((Number) Files.getAttribute(file, "unix:nlink", LinkOption.NOFOLLOW_LINKS)).longValue() != 1L) {
				throw new IOException("designer.error.kubejs_install_path|" + file);
			}
			return;
		}
		String name = file.toString();
		// Builds an extended-length path: "C:\mc\a.json" becomes "\\?\C:\mc\a.json",
		// "\\srv\share\a" becomes "\\?\UNC\srv\share\a", and an already prefixed name is kept.
		String path = name.startsWith("\\\\?\\") ? name
			: name.startsWith("\\\\")
			? "\\\\?\\UNC\\" + name.substring(2) : "\\\\?\\" + name;
		// Opens the link itself (reparse point) rather than its target.
		WinNT.HANDLE handle = Kernel32.INSTANCE.CreateFile(path, 0x80, 0x7, null,
			3, 0x200000, null);
		if (WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
			throw new IOException("Cannot read file link metadata: " + file
				+ "; Win32=" + Kernel32.INSTANCE.GetLastError());
		}
		IOException failure = null;
		try {
			WinBase.FILE_STANDARD_INFO info = new WinBase.FILE_STANDARD_INFO();
			if (!Kernel32.INSTANCE.GetFileInformationByHandleEx(
				handle, 1, info.getPointer(), new WinDef.DWORD(info.size()))) {
				throw new IOException("Cannot read file link count: " + file
					+ "; Win32=" + Kernel32.INSTANCE.GetLastError());
			}
			info.read();
			if (info.NumberOfLinks != 1) throw new IOException("designer.error.kubejs_install_path|" + file);
		} catch (IOException error) {
			failure = error;
			throw error;
		} finally {
			// A close failure is thrown only when nothing else failed; otherwise it is attached to
			// the earlier error.
			if (!Kernel32.INSTANCE.CloseHandle(handle)) {
				IOException closure = new IOException("Cannot close file metadata handle: " + file);
				if (failure == null) throw closure;
				failure.addSuppressed(closure);
			}
		}
	}
	/**
	 * Lowercase hex SHA-256; these strings are what plans, rollback checks and the journal
	 * compare.
	 */
	private static String digest(byte[] bytes) {
		try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
		catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
	}
	/**
	 * Falls back to a plain move only when the filesystem cannot move atomically; other move
	 * errors propagate.
	 */
	private static void move(Path source, Path destination, boolean replace) throws IOException {
		try {
			if (replace) Files.move(source, destination,
				StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			else Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException error) {
			if (replace) Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
			else Files.move(source, destination);
		}
	}
	/**
	 * Records every planned file with both digests and whether its move was attempted, enough to
	 * see what rollback left behind.
	 */
	private static void journal(Plan plan, String phase,
		List<FileChange> attempted, String failure) throws IOException {
		JsonObject object = new JsonObject();
		object.addProperty("instance", plan.instance().toString());
		object.addProperty("phase", phase);
		object.addProperty("failure", failure);
		JsonArray files = new JsonArray();
		Set<String> paths = attempted.stream().map(FileChange::path)
			.collect(Collectors.toSet());
		for (FileChange change : plan.changes()) {
			JsonObject item = new JsonObject();
			item.addProperty("path", change.path());
			item.addProperty("operation", change.operation().name());
			item.addProperty("existing_sha256", change.existingSha256());
			item.addProperty("installed_sha256", digest(encode(plan.files().get(change.path()))));
			item.addProperty("attempted", paths.contains(change.path()));
			files.add(item);
		}
		object.add("files", files);
		// Written to a temporary file and moved over installation.json, so a reader sees a whole
		// journal, never a half-written one.
		Path temporary = plan.backupDirectory().resolve("installation.tmp");
		Files.writeString(temporary, object.toString(), StandardCharsets.UTF_8);
		move(temporary, plan.backupDirectory().resolve("installation.json"), true);
	}
}
