// Stand-in for Minecraft's net.minecraft.locale.Language: the translation table in use (the en_us files of the game and
// of every mod on the class path, as the server loads them, until another language is injected).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    public static final String DEFAULT = "en_us";
    private static volatile Language instance = loadDefault();

    /** The game's en_us first, then each other namespace's assets/<ns>/lang/en_us.json found on the class path. */
    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        Set<String> namespaces = new LinkedHashSet<>();
        namespaces.add("minecraft");
        namespaces.addAll(namespaces(loader));
        for (String namespace : namespaces) {
            String file = "assets/" + namespace + "/lang/" + DEFAULT + ".json";
            try {
                Enumeration<URL> found = loader.getResources(file);
                while (found.hasMoreElements()) {
                    URL url = found.nextElement();
                    try (InputStream in = url.openStream()) {
                        loadFromJson(in, table::put);
                    } catch (IOException | RuntimeException e) {
                        System.err.println("Couldn't read strings from " + url + ": " + e);
                    }
                }
            } catch (IOException e) {
                System.err.println("Couldn't look up " + file + ": " + e);
            }
        }
        Map<String, String> data = Map.copyOf(table);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return data.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return data.containsKey(key);
            }

            @Override
            public boolean isDefaultRightToLeft() {
                return false;
            }

            @Override
            public FormattedCharSequence getVisualOrder(FormattedText text) {
                return FormattedCharSequence.fromFormattedText(text);
            }

            @Override
            public Map<String, String> getLanguageData() {
                return data;
            }
        };
    }

    /** The namespaces under assets/ of every class path root (folders and jars), sorted. */
    private static Set<String> namespaces(ClassLoader loader) {
        Set<String> namespaces = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                try {
                    if ("file".equals(root.getProtocol())) {
                        try (Stream<Path> children = Files.list(Path.of(root.toURI()))) {
                            children.filter(Files::isDirectory).forEach(child -> namespaces.add(child.getFileName().toString()));
                        }
                    } else {
                        URLConnection connection = root.openConnection();
                        if (connection instanceof JarURLConnection jarConnection) {
                            jarConnection.setUseCaches(false);
                            try (JarFile jar = jarConnection.getJarFile()) {
                                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                                    String[] parts = entries.nextElement().getName().split("/");
                                    if (parts.length >= 2 && parts[0].equals("assets") && !parts[1].isEmpty()) namespaces.add(parts[1]);
                                }
                            }
                        }
                    }
                } catch (IOException | RuntimeException | java.net.URISyntaxException e) {
                    System.err.println("Couldn't list " + root + ": " + e);
                }
            }
        } catch (IOException e) {
            System.err.println("Couldn't list the class path's assets: " + e);
        }
        return namespaces;
    }

    /** Reads a flat JSON object of key to text. */
    public static void loadFromJson(InputStream stream, BiConsumer<String, String> output) {
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // Each text is stored as written, so %d and %f placeholders stay as they are, whereas
            // the game rewrites such numeric format specifiers to %s when it loads a language
            // file.
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) output.accept(entry.getKey(), entry.getValue().getAsString());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public abstract boolean isDefaultRightToLeft();

    public abstract FormattedCharSequence getVisualOrder(FormattedText text);

    /** Every key and text of this language. */
    public Map<String, String> getLanguageData() {
        return Map.of();
    }
}
