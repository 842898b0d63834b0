// Stand-in for FML's net.neoforged.fml.config.ConfigTracker: registers mod configs, loads them from TOML files, writes them back and posts config events.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.jetbrains.annotations.Nullable;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final Map<ModConfig.Type, List<ModConfig>> configs = new EnumMap<>(ModConfig.Type.class);

    private ConfigTracker() {}

    /** A second registration of the same spec under the same file name replaces the first (a mod loaded again). */
    public synchronized ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container, String fileName) {
        for (List<ModConfig> list : configs.values()) {
            for (ModConfig existing : list) {
                if (!existing.getFileName().equals(fileName)) continue;
                // A file name taken by the same spec and type is registered again here, whereas
                // FML's tracker rejects any second registration of a file name as a conflict.
                if (existing.getSpec() != spec || existing.getType() != type) throw new IllegalStateException("Config file " + fileName + " is already registered");
                list.remove(existing);
                break;
            }
        }
        ModConfig config = new ModConfig(type, spec, container, fileName);
        configs.computeIfAbsent(type, t -> new ArrayList<>()).add(config);
        return config;
    }

    public synchronized List<ModConfig> configs(ModConfig.Type type) {
        return List.copyOf(configs.getOrDefault(type, List.of()));
    }

    /**
     * Reads each config of the type from dir (missing file: defaults), writes it back in full and
     * posts ModConfigEvent.Loading on the owner's mod bus.
     */
    public void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig config : configs(type)) {
            Path file = dir.resolve(config.getFileName());
            Map<String, Object> values;
            try {
                values = Files.isRegularFile(file) ? read(Files.readAllLines(file, StandardCharsets.UTF_8)) : Map.of();
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read config " + file, e);
            }
            // Each file is read only at this call and is not watched afterwards, so later edits
            // post no ModConfigEvent.Reloading, unlike FML, which watches loaded config files and
            // reloads them.
            FileConfig loaded = new FileConfig(config.getSpec(), file);
            config.getSpec().acceptConfig(loaded, values);
            loaded.save();
            config.loadedConfig = loaded;
            config.getContainer().getEventBus().post(new ModConfigEvent.Loading(config));
        }
    }

    /** Marks each loaded config of the type unloaded, then posts ModConfigEvent.Unloading. */
    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs(type)) {
            if (config.loadedConfig == null) continue;
            config.loadedConfig = null;
            config.getSpec().acceptConfig(null, Map.of());
            config.getContainer().getEventBus().post(new ModConfigEvent.Unloading(config));
        }
    }

    private record FileConfig(IConfigSpec spec, Path path) implements IConfigSpec.ILoadedConfig {
        @Override
        public void save() {
            // One writer at a time per file; the temporary file keeps a half-written config from replacing the old one.
            synchronized (spec) {
                try {
                    Files.createDirectories(path.getParent());
                    Path temp = path.resolveSibling(path.getFileName() + ".tmp");
                    Files.writeString(temp, write(spec.entries()), StandardCharsets.UTF_8);
                    Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    throw new UncheckedIOException("Cannot write config " + path, e);
                }
            }
        }
    }

    // ---- TOML subset: [a.b] tables, key = value, "strings", numbers, booleans, arrays, # comments ----

    static Map<String, Object> read(List<String> lines) {
        Map<String, Object> values = new LinkedHashMap<>();
        String table = "";
        for (int i = 0; i < lines.size(); i++) {
            String line = stripComment(lines.get(i)).strip();
            if (line.isEmpty()) continue;
            if (line.startsWith("[") && line.endsWith("]") && !line.contains("=")) {
                table = line.substring(1, line.length() - 1).strip();
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            String key = unquoteKey(line.substring(0, eq).strip());
            StringBuilder raw = new StringBuilder(line.substring(eq + 1).strip());
            // An array may continue on the following lines until its brackets balance.
            while (raw.length() > 0 && raw.charAt(0) == '[' && depth(raw) > 0 && i + 1 < lines.size())
                raw.append(' ').append(stripComment(lines.get(++i)).strip());
            Object value = parse(raw.toString().strip());
            // A malformed value is left out, so the spec falls back to its default.
            if (value != null) values.put(table.isEmpty() ? key : table + "." + key, value);
        }
        return values;
    }

    private static String unquoteKey(String key) {
        return key.length() >= 2 && key.startsWith("\"") && key.endsWith("\"") ? key.substring(1, key.length() - 1) : key;
    }

    private static int depth(CharSequence text) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && quoted) i++;
            else if (c == '"') quoted = !quoted;
            else if (!quoted && c == '[') depth++;
            else if (!quoted && c == ']') depth--;
        }
        return depth;
    }

    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && quoted) i++;
            else if (c == '"') quoted = !quoted;
            else if (c == '#' && !quoted) return line.substring(0, i);
        }
        return line;
    }

    /**
     * Single-quoted literal strings, inline tables, dates, and inf or nan give null here, so such
     * values fall back to their defaults, while FML's TOML parser reads them.
     */
    private static @Nullable Object parse(String text) {
        if (text.isEmpty()) return null;
        if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
        if (text.startsWith("\"")) {
            StringBuilder out = new StringBuilder();
            for (int i = 1; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '"') return i == text.length() - 1 ? out.toString() : null;
                if (c == '\\' && i + 1 < text.length()) {
                    char e = text.charAt(++i);
                    out.append(switch (e) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; default -> e; });
                } else out.append(c);
            }
            return null;
        }
        if (text.startsWith("[")) {
            if (!text.endsWith("]") || depth(text) != 0) return null;
            List<Object> list = new ArrayList<>();
            String body = text.substring(1, text.length() - 1);
            int start = 0, depth = 0;
            boolean quoted = false;
            for (int i = 0; i <= body.length(); i++) {
                char c = i < body.length() ? body.charAt(i) : ',';
                if (c == '\\' && quoted) { i++; continue; }
                if (c == '"') quoted = !quoted;
                else if (!quoted && c == '[') depth++;
                else if (!quoted && c == ']') depth--;
                else if (!quoted && depth == 0 && c == ',') {
                    String element = body.substring(start, Math.min(i, body.length())).strip();
                    start = i + 1;
                    if (element.isEmpty()) continue;
                    Object parsed = parse(element);
                    if (parsed == null) return null;
                    list.add(parsed);
                }
            }
            return list;
        }
        String number = text.replace("_", "");
        try {
            if (number.matches("[+-]?\\d+")) return Long.valueOf(number);
            if (number.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) return Double.valueOf(number);
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    static String write(List<IConfigSpec.Entry> entries) {
        Map<List<String>, StringBuilder> tables = new LinkedHashMap<>();
        Map<List<String>, List<String>> tableComments = new LinkedHashMap<>();
        tables.put(List.of(), new StringBuilder());
        for (IConfigSpec.Entry entry : entries) {
            if (entry.value() == null) {
                tables.computeIfAbsent(entry.path(), p -> new StringBuilder());
                tableComments.put(entry.path(), entry.comment());
                continue;
            }
            List<String> table = entry.path().subList(0, entry.path().size() - 1);
            StringBuilder body = tables.computeIfAbsent(table, p -> new StringBuilder());
            entry.comment().forEach(line -> body.append("#").append(line).append('\n'));
            body.append(entry.path().getLast()).append(" = ").append(format(entry.value())).append('\n');
        }
        StringBuilder out = new StringBuilder(tables.get(List.of()));
        tables.forEach((path, body) -> {
            if (path.isEmpty()) return;
            if (out.length() > 0) out.append('\n');
            tableComments.getOrDefault(path, List.of()).forEach(line -> out.append("#").append(line).append('\n'));
            out.append('[').append(String.join(".", path)).append("]\n").append(body);
        });
        return out.toString();
    }

    private static String format(Object value) {
        if (value instanceof List<?> list) {
            List<String> parts = new ArrayList<>();
            list.forEach(element -> parts.add(format(element)));
            return "[" + String.join(", ", parts) + "]";
        }
        if (value instanceof Boolean || value instanceof Integer || value instanceof Long) return value.toString();
        if (value instanceof Double || value instanceof Float) return Double.toString(((Number) value).doubleValue());
        String text = value instanceof Enum<?> e ? e.name() : value.toString();
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t").replace("\r", "\\r") + "\"";
    }
}
