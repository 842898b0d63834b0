// Stand-in for FML's mod loader (net.neoforged.fml.ModLoader): finds the classes beside each
// META-INF/neoforge.mods.toml, constructs the @Mod classes with their own mod bus, and registers the static
// @SubscribeEvent methods of @EventBusSubscriber classes on the bus their event belongs to. Then, on the mod buses,
// it posts one RegisterEvent per registry, RegisterCapabilitiesEvent and RegisterPayloadHandlersEvent.
// Stand-in libraries (the host's copies of other mods) are no loaded mods: each class named in a
// META-INF/host-libraries resource (one name per line) is initialised before the mods are constructed and may
// listen on libraryBus(), which receives every mod-bus event first.
// The mixin configs each neoforge.mods.toml names ([[mixins]] config = "...") are read by MixinConfigs; the host's
// java agent (net.neoforged.fml.loading.mixin.MixinLaunch) weaves them before any game class loads; loadMods warns
// when mods have mixins that this JVM does not weave.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.server.Bootstrap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.mixin.MixinLaunch;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.GameData;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final String HOST_LIBRARIES = "META-INF/host-libraries";
    private static final List<ModContainer> LOADED = new ArrayList<>();
    private static final IEventBus LIBRARY_BUS = BusBuilder.builder().markerType(IModBusEvent.class).build();

    private ModLoader() {}

    /** Loads every mod once per JVM for the given side; later calls return the mods already loaded. */
    public static synchronized List<ModContainer> loadMods(Dist dist) {
        if (!LOADED.isEmpty()) return List.copyOf(LOADED);
        FMLEnvironment.dist = dist;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<String> mixinConfigs = MixinConfigs.find(loader);
        if (!mixinConfigs.isEmpty() && !MixinLaunch.active()) {
            System.err.println("WARNING: the mods' mixin configs " + mixinConfigs + " are not woven in this JVM; start it with "
                    + "-javaagent:<host-stubs jar> (net.neoforged.fml.loading.mixin.MixinLaunch)");
        }
        Bootstrap.bootStrap();
        initLibraries(loader);
        List<String> mods = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        Map<String, String[]> descriptions = new HashMap<>();
        try {
            Enumeration<URL> roots = loader.getResources(MODS_TOML);
            while (roots.hasMoreElements()) {
                URL modsToml = roots.nextElement();
                describe(modsToml, descriptions);
                scan(modsToml, mods, subscribers);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // All @Mod classes of one id share one container and one bus; the common class (for every side) is built first.
        Map<String, List<Class<?>>> byId = new LinkedHashMap<>();
        for (String name : mods) {
            Class<?> modClass = load(loader, name);
            Mod mod = modClass.getAnnotation(Mod.class);
            if (Arrays.asList(mod.dist()).contains(dist)) byId.computeIfAbsent(mod.value(), id -> new ArrayList<>()).add(modClass);
        }
        for (Map.Entry<String, List<Class<?>>> entry : byId.entrySet()) {
            String id = entry.getKey();
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            String[] description = descriptions.getOrDefault(id, new String[] {id, "0.0NONE"});
            ModContainer container = new ModContainer(id, modBus, description[0], description[1]);
            ModList.get().add(container);
            LOADED.add(container);
            List<Class<?>> classes = new ArrayList<>(entry.getValue());
            classes.sort(Comparator.comparingInt(type -> -type.getAnnotation(Mod.class).dist().length));
            for (Class<?> modClass : classes) construct(modClass, container, dist);
            for (String subscriber : subscribers) {
                Class<?> type = load(loader, subscriber);
                EventBusSubscriber annotation = type.getAnnotation(EventBusSubscriber.class);
                boolean sameMod = annotation.modid().isEmpty() || annotation.modid().equals(id);
                if (sameMod && Arrays.asList(annotation.value()).contains(dist)) subscribe(type, annotation, modBus);
            }
        }
        List<IEventBus> modBuses = modBuses();
        GameData.postRegisterEvents(modBuses);
        for (IEventBus modBus : modBuses) modBus.post(new RegisterCapabilitiesEvent());
        NetworkRegistry.setup(modBuses);
        return List.copyOf(LOADED);
    }

    /** The bus of the stand-in libraries; it gets every mod-bus event before the mods' own buses. */
    public static IEventBus libraryBus() {
        return LIBRARY_BUS;
    }

    /** Posts a mod-bus event on the library bus and then on each loaded mod's bus, in load order. */
    public static <T extends Event & IModBusEvent> T postEvent(T event) {
        for (IEventBus bus : modBuses()) bus.post(event);
        return event;
    }

    private static synchronized List<IEventBus> modBuses() {
        List<IEventBus> buses = new ArrayList<>();
        buses.add(LIBRARY_BUS);
        for (ModContainer container : LOADED) buses.add(container.getEventBus());
        return buses;
    }

    /** Initialises each class named in a META-INF/host-libraries resource, in classpath order. */
    private static void initLibraries(ClassLoader loader) {
        try {
            Enumeration<URL> lists = loader.getResources(HOST_LIBRARIES);
            while (lists.hasMoreElements()) {
                String text;
                try (InputStream in = lists.nextElement().openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                for (String line : text.split("\\R")) {
                    String name = line.strip();
                    if (name.isEmpty() || name.startsWith("#")) continue;
                    try {
                        Class.forName(name, true, loader);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException("Host library class not found: " + name, e);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads modId, displayName and version of each [[mods]] entry of a neoforge.mods.toml. */
    private static void describe(URL modsToml, Map<String, String[]> descriptions) throws IOException {
        String text;
        try (InputStream in = modsToml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Required dependencies of a mod are installed in the host: the stand-in ships them beside the mod.
        for (String block : text.split("\\[\\[dependencies\\.")) {
            // Any required dependency is recorded as installed without checking that it is
            // present, whereas FML stops loading with an error when a required dependency is
            // missing.
            if (block.contains("type = \"required\"") || block.contains("mandatory = true")) {
                java.util.regex.Matcher id = java.util.regex.Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(block);
                if (id.find()) ModList.get().addInstalled(id.group(1));
            }
        }
        String[] current = null;
        for (String raw : text.split("\\R")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                // The file is read line by line here, not with a TOML parser as in FML, so only
                // plain key = value lines inside [[mods]] count; dotted keys, inline tables and
                // triple-quoted strings are not understood.
                current = line.equals("[[mods]]") ? new String[3] : null;
                continue;
            }
            int equals = line.indexOf('=');
            if (current == null || equals < 0) continue;
            String key = line.substring(0, equals).strip();
            String value = line.substring(equals + 1).strip();
            if (value.startsWith("\"") || value.startsWith("'")) {
                int end = value.indexOf(value.charAt(0), 1);
                value = end > 0 ? value.substring(1, end) : value.substring(1);
            }
            switch (key) {
                case "modId" -> current[0] = value;
                case "displayName" -> current[1] = value;
                case "version" -> current[2] = value;
                default -> { }
            }
            if (current[0] != null) {
                // A version left as a ${...} placeholder becomes 0.0NONE here, while FML fills
                // ${file.jarVersion} in from the jar manifest.
                String version = current[2] == null || current[2].startsWith("${") ? "0.0NONE" : current[2];
                descriptions.put(current[0], new String[] {current[1] == null ? current[0] : current[1], version});
            }
        }
    }

    private static void construct(Class<?> modClass, ModContainer container, Dist dist) {
        // The first declared constructor is used here whatever its access and however many there
        // are, where FML requires the mod class to have exactly one public constructor.
        Constructor<?> constructor = modClass.getDeclaredConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes()).map(type -> {
            if (type == IEventBus.class) return container.getEventBus();
            if (type == ModContainer.class) return container;
            if (type == Dist.class) return dist;
            throw new IllegalStateException("Unsupported @Mod constructor argument " + type);
        }).toArray();
        try {
            constructor.setAccessible(true);
            constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + container.getModId(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> type, EventBusSubscriber annotation, IEventBus modBus) {
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) continue;
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalStateException("Bad @SubscribeEvent method " + method);
            }
            Class<Event> eventType = (Class<Event>) method.getParameterTypes()[0];
            boolean onModBus = annotation.bus() == EventBusSubscriber.Bus.MOD || IModBusEvent.class.isAssignableFrom(eventType);
            MethodHandle handle;
            try {
                method.setAccessible(true);
                handle = MethodHandles.lookup().unreflect(method);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            (onModBus ? modBus : NeoForge.EVENT_BUS).addListener(subscribe.priority(), subscribe.receiveCanceled(), eventType, event -> {
                try {
                    handle.invoke(event);
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    private static Class<?> load(ClassLoader loader, String name) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void scan(URL modsToml, List<String> mods, List<String> subscribers) throws IOException {
        if ("jar".equals(modsToml.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) modsToml.openConnection()).getJarFile()) {
                for (JarEntry entry : jar.stream().toList()) {
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            classify(in, mods, subscribers);
                        }
                    }
                }
            }
            return;
        }
        Path root;
        try {
            root = Path.of(modsToml.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    classify(in, mods, subscribers);
                }
            }
        }
    }

    private static void classify(InputStream in, List<String> mods, List<String> subscribers) throws IOException {
        ClassReader reader = new ClassReader(in);
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD_DESC.equals(descriptor)) mods.add(name);
                if (SUBSCRIBER_DESC.equals(descriptor)) subscribers.add(name);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /**
     * The mixin configs the mods name in their META-INF/neoforge.mods.toml ({@code [[mixins]]} tables with
     * {@code config = "..."}), in class path order. A class of its own, so the agent can read them before any
     * class of the loader (or of the game) loads.
     */
    public static final class MixinConfigs {
        private MixinConfigs() {}

        public static List<String> find(ClassLoader loader) {
            List<String> configs = new ArrayList<>();
            try {
                Enumeration<URL> roots = loader.getResources(MODS_TOML);
                while (roots.hasMoreElements()) {
                    String text;
                    try (InputStream in = roots.nextElement().openStream()) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    boolean inMixins = false;
                    for (String raw : text.split("\\R")) {
                        String line = raw.strip();
                        if (line.startsWith("[")) {
                            inMixins = line.equals("[[mixins]]");
                            continue;
                        }
                        int equals = line.indexOf('=');
                        if (!inMixins || equals < 0 || !line.substring(0, equals).strip().equals("config")) continue;
                        String value = line.substring(equals + 1).strip();
                        if (value.startsWith("\"") || value.startsWith("'")) {
                            int end = value.indexOf(value.charAt(0), 1);
                            value = end > 0 ? value.substring(1, end) : value.substring(1);
                        }
                        if (!value.isEmpty() && !configs.contains(value)) configs.add(value);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return configs;
        }
    }
}
