/*
 * Reads class bytes without loading the classes to decide how JDTE's bio factory can be driven:
 * through the public resource-cycle API, or through a structural match on its internals.
 * publicApiSupported checks a version constant on the API event class. supported returns true only
 * when that API is absent and incompatibility finds every expected field, method and tick call
 * shape. Every failure path returns false, and supported logs the reason.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Fail-closed compatibility contract for the narrow JDTE resource-cycle injection. */
public final class JdteResourceMixinContract {
    static final String TARGET = "com/jdte/common/blockentities/BioFactoryBE";

    private static final Map<String, String> FIELDS = Map.of(
            "cachedRecipe", "Lcom/jdte/common/recipes/BioFactoryRecipe;",
            "cachedBee", "Lnet/minecraft/world/entity/animal/Bee;",
            "cachedSpecimen", "Lnet/minecraft/world/item/ItemStack;",
            "progress", "I",
            "clientSyncPending", "Z",
            "pendingOutput", "Lcom/jdte/common/blockentities/BioFactoryPendingOutput;");
    /**
     * Each entry is a method name followed by its descriptor, the same form that incompatibility
     * builds by concatenating method.name and method.desc.
     */
    private static final Set<String> METHODS = Set.of(
            "resolveRecipe()Z", "completeCycle()V", "clearRecipeCache()V",
            "inputsMatchCache()Z", "canCachedBeeOperate()Z", "getCurrentProcessTicks()I",
            "getEffectiveCycleEnergyCost(Lcom/jdte/common/recipes/BioFactoryRecipe;)I",
            "getEffectiveTimeFluidCost()I", "getEffectiveLifeFluidCost()I",
            "getProductivityMultiplier()D", "getActiveOutputSlots()I",
            "getUpgradeHandler()Lcom/jdte/common/upgrades/BioFactoryUpgradeItemStackHandler;",
            "getLifeFluidTank()Lcom/jdte/common/upgrades/JDTEFluidTank;",
            "getTimeFluidTank()Lcom/jdte/common/upgrades/JDTEFluidTank;",
            "getMachineHandler()Lnet/neoforged/neoforge/items/ItemStackHandler;",
            "canRun()Z");

    private JdteResourceMixinContract() {
    }

    public static boolean supported() {
        // The structural path is refused whenever the public API is usable, which keeps the two
        // routes mutually exclusive.
        if (publicApiSupported()) {
            return false;
        }
        try (InputStream input = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(TARGET + ".class")) {
            if (input == null) return disabled("BioFactoryBE class is missing");
            ClassNode type = new ClassNode();
            // Frames and debug info are skipped but code is kept, because incompatibility counts
            // the calls inside tickServer.
            new ClassReader(input).accept(type, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
            String failure = incompatibility(type);
            // The check short-circuits: null means compatible and returns true, and any message
            // goes through disabled, which logs it and returns false.
            return failure == null || disabled(failure);
        } catch (IOException | RuntimeException exception) {
            return disabled(exception.toString());
        }
    }

    public static boolean publicApiSupported() {
        try (InputStream input = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("com/jdte/api/BioFactoryResourceCycleEvent.class")) {
            if (input == null) return false;
            ClassNode type = new ClassNode();
            // Only field declarations matter here, so method bodies are skipped as well.
            new ClassReader(input).accept(type,
                    ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            // field.value holds the ConstantValue attribute, so API_VERSION must be a public
            // static final int initialised to the literal 1, 2 or 3. Any other value, or no
            // constant at all, reads as unsupported.
            return type.fields.stream().anyMatch(field -> field.name.equals("API_VERSION")
                    && field.desc.equals("I")
                    && (field.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL))
                    == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)
                    && (Integer.valueOf(1).equals(field.value)
                    || Integer.valueOf(2).equals(field.value)
                    || Integer.valueOf(3).equals(field.value)));
        } catch (IOException | RuntimeException exception) {
            // Unlike supported, this check fails silently without logging.
            return false;
        }
    }

    /**
     * Returns null when the class matches, otherwise a message naming the first mismatch found.
     * Map.of and Set.of iterate in unspecified order, so which mismatch is reported can vary.
     */
    static String incompatibility(ClassNode type) {
        if (!TARGET.equals(type.name)) return "Unexpected target class";
        for (var expected : FIELDS.entrySet()) {
            if (type.fields.stream().noneMatch(field -> field.name.equals(expected.getKey())
                    && field.desc.equals(expected.getValue()) && (field.access & Opcodes.ACC_STATIC) == 0)) {
                return "Missing instance field " + expected.getKey() + ":" + expected.getValue();
            }
        }
        for (String expected : METHODS) {
            // A method counts only if it is non-static and has a body; for example, canRun with
            // descriptor ()Z builds the key canRun()Z.
            if (type.methods.stream().noneMatch(method -> expected.equals(method.name + method.desc)
                    && (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) == 0)) {
                return "Missing instance method " + expected;
            }
        }

        MethodNode tick = type.methods.stream()
                .filter(method -> method.name.equals("tickServer") && method.desc.equals("()V")
                        && (method.access & Opcodes.ACC_STATIC) == 0)
                .findFirst()
                .orElse(null);
        if (tick == null) return "Missing tickServer()V";
        int completions = 0;
        int resolutions = 0;
        for (var instruction : tick.instructions) {
            // Only calls whose owner is the bio factory class itself are counted; a call made
            // through any other owner is ignored.
            if (instruction instanceof MethodInsnNode call && TARGET.equals(call.owner)) {
                if (call.name.equals("completeCycle") && call.desc.equals("()V")) completions++;
                if (call.name.equals("resolveRecipe") && call.desc.equals("()Z")) resolutions++;
            }
        }
        // Exactly one call of each is required, so a tickServer that calls completeCycle twice, or
        // never calls resolveRecipe, is rejected.
        return completions == 1 && resolutions == 1
                ? null
                : "Changed tick completion or resolution boundary";
    }

    /**
     * Logs to standard error and returns false, so callers can return its result directly.
     */
    private static boolean disabled(String reason) {
        System.err.println("[ProductiveBeesGenesis] JDTE resource bridge disabled: " + reason);
        return false;
    }
}
