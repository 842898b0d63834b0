// Stand-in for FML's mod loader (net.neoforged.fml.ModLoader): finds the classes beside each
// META-INF/neoforge.mods.toml, constructs the @Mod classes with their own mod bus, and registers the static
// @SubscribeEvent methods of @EventBusSubscriber classes on the bus their event belongs to.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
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
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final List<ModContainer> LOADED = new ArrayList<>();

    private ModLoader() {}

    /** Loads every mod once per JVM for the given side; later calls return the mods already loaded. */
    public static synchronized List<ModContainer> loadMods(Dist dist) {
        if (!LOADED.isEmpty()) return List.copyOf(LOADED);
        FMLEnvironment.dist = dist;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<String> mods = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        try {
            Enumeration<URL> roots = loader.getResources(MODS_TOML);
            while (roots.hasMoreElements()) scan(roots.nextElement(), mods, subscribers);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String name : mods) {
            Class<?> modClass = load(loader, name);
            Mod mod = modClass.getAnnotation(Mod.class);
            if (!Arrays.asList(mod.dist()).contains(dist)) continue;
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            ModContainer container = new ModContainer(mod.value(), modBus);
            ModList.get().add(container);
            LOADED.add(container);
            construct(modClass, container, dist);
            for (String subscriber : subscribers) {
                Class<?> type = load(loader, subscriber);
                EventBusSubscriber annotation = type.getAnnotation(EventBusSubscriber.class);
                boolean sameMod = annotation.modid().isEmpty() || annotation.modid().equals(mod.value());
                if (sameMod && Arrays.asList(annotation.value()).contains(dist)) subscribe(type, annotation, modBus);
            }
        }
        return List.copyOf(LOADED);
    }

    private static void construct(Class<?> modClass, ModContainer container, Dist dist) {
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
}
