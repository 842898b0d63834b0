// Stand-in for FML's mixin launch (the part of NeoForge's loader that boots the Mixin library before the game's
// classes load and weaves the mods' mixins into them): a java agent, the Premain-Class of the host stand-in's jar.
// Started with `-javaagent:<host-stubs jar>[=CLIENT|SERVER]` (the side whose "client"/"server" mixin lists apply;
// SERVER by default, CLIENT for a JVM that runs the client), it boots the served Mixin library and MixinExtras with
// HostMixinService, adds the mixin configs every META-INF/neoforge.mods.toml on the class path names
// ([[mixins]] config = "..."), and passes each class the application class loader defines through the library's
// transformer.
package net.neoforged.fml.loading.mixin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Locale;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import net.neoforged.fml.ModLoader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinLaunch {
    /** Packages of the JDK and of the libraries themselves, which no mixin targets. */
    private static final String[] UNWOVEN = {
            "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "com/llamalad7/mixinextras/",
            "org/objectweb/asm/", "net/neoforged/fml/loading/mixin/", "org/junit/", "org/opentest4j/", "org/apiguardian/",
            "org/apache/", "org/slf4j/", "com/google/", "it/unimi/", "org/jetbrains/", "org/intellij/", "org/joml/",
            "org/lwjgl/", "com/ibm/icu/", "net/jodah/", "net/neoforged/bus/"};

    private static volatile boolean starting;
    private static volatile boolean active;

    private MixinLaunch() {}

    public static void premain(String options, Instrumentation instrumentation) {
        MixinEnvironment.Side side = options != null && options.trim().toUpperCase(Locale.ROOT).equals("CLIENT")
                ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER;
        starting = true;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(side);
        // MixinExtras registers itself with the library's transformer, so that is made first.
        IMixinTransformer transformer = ((HostMixinService) MixinService.getService()).transformer();
        MixinExtrasBootstrap.init();
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        for (String config : ModLoader.MixinConfigs.find(loader)) Mixins.addConfiguration(config);
        ((HostMixinService) MixinService.getService()).beginDefaultPhase();
        instrumentation.addTransformer(new Weaver(transformer));
        active = true;
    }

    /** True once the agent has begun to boot the library: the host's service is valid only in such a JVM. */
    static boolean starting() {
        return starting;
    }

    /** Whether this JVM weaves mixins (it was started with the host's java agent). */
    public static boolean active() {
        return active;
    }

    private record Weaver(IMixinTransformer transformer) implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            if (loader == null || redefined != null || className == null || unwoven(className)) return null;
            String name = className.replace('/', '.');
            try {
                byte[] woven = transformer.transformClassBytes(name, name, bytes);
                return woven == bytes ? null : woven;
            } catch (Throwable failure) {
                // A class that cannot be woven must not load unwoven (the real loader stops the game here): the
                // error goes to the console and the class is refused with a format error.
                System.err.println("Mixin weaving failed for " + name + ":");
                failure.printStackTrace();
                return new byte[0];
            }
        }

        private static boolean unwoven(String className) {
            for (String prefix : UNWOVEN) {
                if (className.startsWith(prefix)) return true;
            }
            return false;
        }
    }
}
