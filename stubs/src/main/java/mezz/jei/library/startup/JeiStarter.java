// Stand-in for JEI's mezz.jei.library.startup.JeiStarter: JEI's start on the client. When JEI is installed it finds the
// classes marked @JeiPlugin on the class path (the mods' and the stand-in libraries'), and each time the client joins
// a world it runs their registration steps into a new JeiRuntime and hands it to them (onRuntimeAvailable); leaving
// the world ends the runtime (onRuntimeUnavailable).
package mezz.jei.library.startup;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.runtime.JeiRuntime;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class JeiStarter {
    private static final String PLUGIN_DESC = "Lmezz/jei/api/JeiPlugin;";
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    @Nullable
    private static List<IModPlugin> plugins;
    @Nullable
    private static JeiRuntime runtime;

    static {
        // Initialised by the loader as a host library: JEI runs on the client only, and only when installed.
        if (FMLEnvironment.dist == Dist.CLIENT && ModList.get().isLoaded("jei")) {
            NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, event -> start());
            NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> stop());
        }
    }

    private JeiStarter() {}

    /** The runtime of the world the client is in, or null outside a world. */
    @Nullable
    public static JeiRuntime runtime() {
        return runtime;
    }

    /** Runs every plugin's registration steps, in JEI's order, into a new runtime, then hands it to the plugins. */
    public static synchronized void start() {
        stop();
        JeiRuntime started = new JeiRuntime();
        List<IModPlugin> all = plugins();
        for (IModPlugin plugin : all) plugin.registerIngredients(started);
        for (IModPlugin plugin : all) plugin.registerCategories(started);
        for (IModPlugin plugin : all) plugin.registerRecipes(started);
        for (IModPlugin plugin : all) plugin.registerRecipeCatalysts(started);
        for (IModPlugin plugin : all) plugin.registerGuiHandlers(started);
        started.startGui();
        runtime = started;
        for (IModPlugin plugin : all) plugin.onRuntimeAvailable(started);
    }

    /** Ends the runtime, if one runs. */
    public static synchronized void stop() {
        if (runtime == null) return;
        runtime = null;
        for (IModPlugin plugin : plugins()) plugin.onRuntimeUnavailable();
    }

    /** The plugins, made once: one instance of each @JeiPlugin class. */
    public static synchronized List<IModPlugin> plugins() {
        if (plugins == null) {
            List<IModPlugin> found = new ArrayList<>();
            for (String name : pluginClasses()) {
                try {
                    Class<?> type = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
                    found.add((IModPlugin) type.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Cannot make JEI plugin " + name, exception);
                }
            }
            plugins = List.copyOf(found);
        }
        return plugins;
    }

    /** The @JeiPlugin classes of every mod root and of the stand-in libraries' root, sorted by name per root. */
    private static Set<String> pluginClasses() {
        Set<String> names = new LinkedHashSet<>();
        try {
            scan(JeiStarter.class.getProtectionDomain().getCodeSource().getLocation(), names);
            Enumeration<URL> markers = Thread.currentThread().getContextClassLoader().getResources(MODS_TOML);
            while (markers.hasMoreElements()) {
                URL marker = markers.nextElement();
                if ("jar".equals(marker.getProtocol())) {
                    scan(((JarURLConnection) marker.openConnection()).getJarFileURL(), names);
                } else {
                    scan(Path.of(marker.toURI()).getParent().getParent().toUri().toURL(), names);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return names;
    }

    private static void scan(URL root, Set<String> names) throws IOException, URISyntaxException {
        Path path = Path.of(root.toURI());
        List<String> found = new ArrayList<>();
        if (Files.isDirectory(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                    try (InputStream in = Files.newInputStream(file)) {
                        classify(in, found);
                    }
                }
            }
        } else {
            try (JarFile jar = new JarFile(path.toFile())) {
                for (JarEntry entry : jar.stream().toList()) {
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        classify(in, found);
                    }
                }
            }
        }
        found.sort(null);
        names.addAll(found);
    }

    private static void classify(InputStream in, List<String> found) throws IOException {
        ClassReader reader = new ClassReader(in);
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (PLUGIN_DESC.equals(descriptor)) found.add(name);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
