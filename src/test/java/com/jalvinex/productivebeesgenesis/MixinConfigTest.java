/*
 * Checks the mod's mixin setup three ways. The first test reads the mixin configs the loader
 * finds, checks each one's package, plugin and required flag, confirms that every listed class is
 * on the classpath and compares the listed names with the source files that contain a Mixin
 * annotation. The second asks GenesisMixinPlugin whether mixins aimed at absent optional mods
 * apply, then sets the host.mods property to report JDTE as installed and restores the property
 * afterwards. The third writes a one-mixin mod whose target class does not exist, loads the server
 * main class in a child JVM with the same java agent and expects a clean exit and a log line
 * naming the missing target.
 */
package com.jalvinex.productivebeesgenesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvinex.productivebeesgenesis.mixin.GenesisMixinPlugin;
import com.jalvinex.productivebeesgenesis.resource.JdteResourceIntegration;
import com.jdte.common.blockentities.BioFactoryBE;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

class MixinConfigTest {
    private static final String PACKAGE = "com.jalvinex.productivebeesgenesis.mixin";
    /**
     * A relative path, resolved against the working directory, so the test expects to run from the
     * project root.
     */
    private static final Path SOURCES = Path.of("src/main/java/com/jalvinex/productivebeesgenesis/mixin");

    @Test
    void theModsConfigsListEveryMixinOnce() throws IOException {
        ClassLoader loader = getClass().getClassLoader();
        // The list is compared in order: the common config first, then the client one.
        List<String> configs = ModLoader.MixinConfigs.find(loader);
        assertEquals(List.of("productivebeesgenesis.mixins.json", "productivebeesgenesis.client.mixins.json"), configs);
        List<String> listed = new ArrayList<>();
        for (String config : configs) {
            JsonObject json;
            try (Reader in = new InputStreamReader(loader.getResourceAsStream(config), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(in).getAsJsonObject();
            }
            assertEquals(PACKAGE, json.get("package").getAsString());
            assertEquals(GenesisMixinPlugin.class.getName(), json.get("plugin").getAsString());
            // Every listed mixin, common or side-only, is in the build; so the config can require them all.
            assertTrue(json.get("required").getAsBoolean(), config);
            // Entries in the common, client and server arrays are names relative to the package;
            // the dots of the full name become slashes to find the class file.
            for (String side : List.of("mixins", "client", "server")) {
                if (json.has(side)) json.getAsJsonArray(side).forEach(name -> {
                    listed.add(name.getAsString());
                    assertNotNull(loader.getResource((PACKAGE + "." + name.getAsString()).replace('.', '/') + ".class"), name.getAsString());
                });
            }
        }
        List<String> declared;
        try (Stream<Path> files = Files.walk(SOURCES)) {
            // A lambda cannot throw the checked IOException, so a failed read is rethrown
            // unchecked. Each file becomes its dotted path under SOURCES, e.g.
            // beehive/PbResourceHiveMixin.java gives beehive.PbResourceHiveMixin, the form the
            // configs use.
            declared = files.filter(file -> file.toString().endsWith(".java")).filter(file -> {
                try {
                    return Files.readString(file).contains("@Mixin(");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }).map(file -> SOURCES.relativize(file).toString().replace(".java", "").replace('/', '.')).sorted().toList();
        }
        // Both sides are sorted, so order does not matter, but a name listed twice or not at all
        // makes the lists differ.
        assertEquals(declared, listed.stream().sorted().toList());
    }

    @Test
    void mixinsOnOptionalModsApplyOnlyWhenTheModIsInstalled() {
        GenesisMixinPlugin plugin = new GenesisMixinPlugin();
        String factory = "com.jdte.common.blockentities.BioFactoryBE";
        String bridge = PACKAGE + ".jdte.JdteBioFactoryResourceMixin";
        // JDTE is absent from this host, so its bio factory loads without the resource bridge.
        assertFalse(plugin.shouldApplyMixin(factory, bridge));
        // The bio factory class as loaded does not implement the bridge's Host interface, showing
        // the bridge was not woven in.
        assertFalse(JdteResourceIntegration.Host.class.isAssignableFrom(BioFactoryBE.class));
        // Keys are target classes of mods absent from this host; each paired mixin must be
        // refused.
        Map<String, String> optional = Map.of(
                "net.p3pp3rf1y.sophisticatedcore.inventory.CachedFailedInsertInventoryHandler",
                "compat.sophisticated.SophisticatedCachedInsertSimulationMixin",
                "mezz.jei.library.ingredients.IngredientManager", "client.JeiBeeSearchNamesMixin",
                "mezz.jei.gui.ingredients.IngredientFilter", "client.JeiLanguageIndexMixin",
                "guideme.internal.hotkey.OpenGuideHotkey", "client.MyriadGuideHotkeyMixin",
                "com.jerry.mekextras.common.tile.factory.TileEntityExtraFactory", "accessor.TileEntityExtraFactoryAccessor");
        optional.forEach((target, mixin) -> assertFalse(plugin.shouldApplyMixin(target, PACKAGE + "." + mixin), mixin));
        // The bee mod is present, so a mixin on its hive class does apply.
        assertTrue(plugin.shouldApplyMixin("cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntity",
                PACKAGE + ".beehive.PbResourceHiveMixin"));

        // With JDTE installed the bridge's contract decides; the factory here has the shape it expects.
        String mods = System.getProperty("host.mods");
        // The previous value is saved first and put back in the finally block, so other tests see
        // the property unchanged.
        System.setProperty("host.mods", "jdte");
        try {
            assertTrue(plugin.shouldApplyMixin(factory, bridge));
        } finally {
            // System.setProperty rejects a null value, so an absent original is restored by
            // clearing the property.
            if (mods == null) System.clearProperty("host.mods");
            else System.setProperty("host.mods", mods);
        }
    }

    @Test
    void aMixinWhoseTargetIsMissingIsNamedInTheLog(@TempDir Path mod) throws IOException, InterruptedException {
        // A mod whose one mixin targets a class the host does not hold.
        Files.createDirectories(mod.resolve("META-INF"));
        Files.writeString(mod.resolve("META-INF/neoforge.mods.toml"), "[[mixins]]\nconfig = \"missing_target.mixins.json\"\n");
        Files.writeString(mod.resolve("missing_target.mixins.json"), "{\"package\": \"missingtarget\", \"mixins\": [\"MissingTargetMixin\"]}");
        // With flags 0 the writer computes no frames or stack sizes, which an abstract class
        // without methods does not need.
        ClassWriter mixin = new ClassWriter(0);
        mixin.visit(Opcodes.V21, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "missingtarget/MissingTargetMixin", null, "java/lang/Object", null);
        AnnotationVisitor targets = mixin.visitAnnotation("Lorg/spongepowered/asm/mixin/Mixin;", false).visitArray("targets");
        // The target is given by name, and no class with this name exists on any classpath the
        // child JVM sees.
        targets.visit(null, "missingtarget.Absent");
        targets.visitEnd();
        Files.createDirectories(mod.resolve("missingtarget"));
        Files.write(mod.resolve("missingtarget/MissingTargetMixin.class"), mixin.toByteArray());
        // The host starts with its java agent (as this JVM did) and loads its main class, which weaves the mods' mixins.
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(argument -> argument.startsWith("-javaagent:")).findFirst().orElseThrow();
        // The java launcher's --dry-run option loads the main class without running its main
        // method, so only class loading and weaving take place; the mod folder is appended to this
        // JVM's classpath.
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent, "-cp",
                System.getProperty("java.class.path") + File.pathSeparator + mod, "--dry-run", "net.minecraft.server.Main")
                .redirectErrorStream(true).start();
        // The merged output is read to its end before waiting, so the child cannot stall on a full
        // output pipe.
        String log = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, host.waitFor(), log);
        // The full log is the failure message, so a different wording of the missing-target line
        // shows up in the report.
        assertTrue(log.contains("@Mixin target missingtarget.Absent was not found missing_target.mixins.json:MissingTargetMixin"), log);
    }
}
