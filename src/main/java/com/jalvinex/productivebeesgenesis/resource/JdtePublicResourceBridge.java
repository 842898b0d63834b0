/*
 * Connects the JDTE Bio Factory to this mod's resource production, reaching JDTE only through
 * reflection. install finds JDTE's resource cycle event, checks its API_VERSION and required
 * methods, and subscribes nativeCycle for version 3 or cycle for versions 1 and 2; register adds a
 * host adapter for the older versions. Both listeners first filter with matchesExtendedRecipe.
 * Every JDTE method is invoked through call, which resolves it by name and argument count from the
 * METHODS cache.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.api.resource.RegisterResourceHostsEvent;
import com.jalvinex.productivebeesgenesis.api.resource.ResourceHostAdapter;
import com.jalvinex.productivebeesgenesis.api.resource.ResourceHostApi;
import com.jalvinex.productivebeesgenesis.api.resource.ResourceProductionApi;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2IntegrationLoader;
import com.jalvinex.productivebeesgenesis.mek.ae2.JdteNativeResourceRecipes;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import cy.jdkdigital.productivebees.ProductiveBees;
import cy.jdkdigital.productivebees.capabilities.attributes.BeeAttributesHandler;
import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;
import cy.jdkdigital.productivebees.util.GeneAttribute;
import cy.jdkdigital.productivebees.util.GeneValue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.items.ItemStackHandler;

final class JdtePublicResourceBridge {
    private static final ResourceLocation BIO_FACTORY = ResourceLocation.parse("jdte:bio_factory");
    /**
     * Resolved in install and compared by identity in matchesExtendedRecipe; it stays null until
     * install runs.
     */
    private static BlockEntityType<?> bioFactoryType;
    private static boolean installed;
    /**
     * Zero until install reads the event's API_VERSION; it selects the listener and whether
     * register adds an adapter.
     */
    private static int apiVersion;
    /**
     * Set only for API version 3, where it builds the event's nested ResourceOutput records that
     * are passed to JdteNativeResourceRecipes.
     */
    private static Constructor<?> nativeOutputConstructor;
    /**
     * Per-class cache of public methods keyed "name/parameterCount". putIfAbsent keeps the first
     * method met when overloads share an arity, so call cannot choose between such overloads by
     * argument type.
     */
    private static final ClassValue<Map<String, Method>> METHODS = new ClassValue<>() {
        @Override protected Map<String, Method> computeValue(Class<?> type) {
            HashMap<String, Method> methods = new HashMap<>();
            for (Method method : type.getMethods()) {
                methods.putIfAbsent(method.getName() + "/" + method.getParameterCount(), method);
            }
            return Map.copyOf(methods);
        }
    };

    private JdtePublicResourceBridge() {}

    /**
     * installed is set only after the listener is registered, so a reflective or linkage failure
     * is logged and a later call tries again. Each getMethod probe throws when a required member
     * is absent, which aborts before any listener is added.
     */
    static void install() {
        if (installed) return;
        try {
            bioFactoryType = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(BIO_FACTORY);
            Class<? extends Event> event = Class.forName("com.jdte.api.BioFactoryResourceCycleEvent")
                .asSubclass(Event.class);
            apiVersion = event.getField("API_VERSION").getInt(null);
            // An out-of-range version is thrown as NoSuchMethodException so that it reaches the
            // same catch as a missing member.
            if (apiVersion < 1 || apiVersion > 3) {
                throw new NoSuchMethodException("Unsupported JDTE resource API version");
            }
            if (apiVersion == 3) {
                event.getMethod("supplied");
                event.getMethod("setOutputs", List.class);
                event.getMethod("reject");
                nativeOutputConstructor = Class.forName(event.getName() + "$ResourceOutput")
                    .getConstructor(ResourceLocation.class, ResourceLocation.class, CompoundTag.class, long.class);
            } else {
                event.getMethod("commit", long.class, Runnable.class);
                event.getMethod("claim");
                event.getMethod("handled");
            }
            // From version 2 on, matchesExtendedRecipe is registered with the event class as its
            // static bee matcher.
            if (apiVersion >= 2) {
                BiPredicate<BlockEntity, Bee> policy = JdtePublicResourceBridge::matchesExtendedRecipe;
                event.getMethod("registerBeeMatcher", BiPredicate.class).invoke(null, policy);
            }
            if (apiVersion == 3) {
                NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, event, JdtePublicResourceBridge::nativeCycle);
            } else {
                NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, event, JdtePublicResourceBridge::cycle);
            }
            installed = true;
        } catch (ReflectiveOperationException | LinkageError error) {
            ProductiveBeesGenesis.LOGGER.error("JDTE public resource API unavailable", error);
        }
    }

    /**
     * Version 3 returns early and gets no adapter. For older versions, the adapter forwards each
     * query to same-named public methods on the Bio Factory block entity through call.
     */
    static void register(RegisterResourceHostsEvent event) {
        install();
        if (apiVersion == 3) return;
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(BIO_FACTORY);
        if (type == null) return;
        event.register(type, new ResourceHostAdapter() {
            @Override public boolean ready(BlockEntity host) {
                // Reports false while install has not succeeded.
                return installed;
            }

            @Override public boolean canAccess(ServerPlayer player, BlockEntity host) {
                return (boolean) call(host, "canAccessResourceCycle", player);
            }

            @Override public boolean hasLiveWork(BlockEntity host) {
                return (boolean) call(host, "hasLiveResourceWork");
            }

            @Override public boolean canResolveProduction(BlockEntity host) {
                return (boolean) call(host, "canResolveResourceCycle");
            }

            @Override public void resolveProduction(BlockEntity host, CompoundTag receipt, boolean executed) {
                // Only receipts whose adapter_context holds a long cycle_sequence are forwarded;
                // other receipts, and the executed flag, are not used.
                CompoundTag context = receipt.getCompound("adapter_context");
                if (context.contains("cycle_sequence", net.minecraft.nbt.Tag.TAG_LONG)) {
                    call(host, "resolveResourceCycle", context.getLong("cycle_sequence"));
                }
            }
        });
    }

    /**
     * True only for a Bio Factory on the server thread whose bee is a ConfigurableBee with at
     * least one recipe from ResourceRuntime for its type.
     */
    private static boolean matchesExtendedRecipe(BlockEntity host, Bee bee) {
        return host.getType() == bioFactoryType && host.getLevel() instanceof ServerLevel level
            && level.getServer().isSameThread()
            && bee instanceof ConfigurableBee configurable
            && !ResourceRuntime.recipes(level.getServer()).forBee(configurable.getBeeType()).isEmpty();
    }

    /**
     * Version 3 path, which fills the event with outputs rather than committing anything itself. A
     * bee with no catalog spec is left alone without a reject, while a blocked reload, a spec
     * invalid for JDTE or missing AE2 rejects the cycle.
     */
    private static void nativeCycle(Event raw) {
        if ((boolean) call(raw, "supplied")) return;
        BlockEntity host = (BlockEntity) call(raw, "host");
        Bee bee = (Bee) call(raw, "bee");
        if (!matchesExtendedRecipe(host, bee)) return;
        ServerLevel level = (ServerLevel) host.getLevel();
        ConfigurableBee configurable = (ConfigurableBee) bee;
        if (ResourceRuntime.reloadBlocked(level.getServer())) {
            call(raw, "reject");
            return;
        }
        PbResourceCatalog.Spec spec = ResourceRuntime.pbCatalog(level).get(configurable.getBeeType());
        if (spec == null) return;
        if (!spec.validForJdte() || !Ae2IntegrationLoader.isAe2Loaded()) {
            call(raw, "reject");
            return;
        }
        try {
            double rolls = (double) call(raw, "rolls");
            call(raw, "setOutputs", JdteNativeResourceRecipes.outputs(level, configurable, rolls, nativeOutputConstructor));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // On failure the cycle is rejected unless outputs were already supplied. A failure
            // during that cleanup is attached as suppressed, so the throttled warning keeps the
            // original cause.
            try {
                if (!(boolean) call(raw, "supplied")) {
                    call(raw, "reject");
                }
            } catch (RuntimeException | LinkageError cleanupFailure) {
                exception.addSuppressed(cleanupFailure);
            }
            LogThrottle.warn("jdte_native_resource_recipe", "JDTE native resource recipe unavailable at {}", host.getBlockPos(), exception);
        }
    }

    /**
     * Versions 1 and 2 path: claims the cycle, works out how many cycles fit, reserves resources
     * through ResourceHostApi and commits through the event.
     */
    private static void cycle(Event raw) {
        if ((boolean) call(raw, "handled")) return;
        BlockEntity host = (BlockEntity) call(raw, "host");
        Bee bee = (Bee) call(raw, "bee");
        if (!matchesExtendedRecipe(host, bee)) return;
        ServerLevel level = (ServerLevel) host.getLevel();
        ConfigurableBee configurable = (ConfigurableBee) bee;
        PbResourceCatalog.Spec spec = ResourceRuntime.pbCatalog(level).get(configurable.getBeeType());
        // A missing spec still goes on to claim when reload is blocked, so that cycle is taken and
        // then dropped at the reload check below.
        if (spec == null && !ResourceRuntime.reloadBlocked(level.getServer())) return;
        try {
            // Checked again immediately before claim; if claim fails, the failure is logged and
            // the cycle is abandoned.
            if ((boolean) call(raw, "handled")) return;
            call(raw, "claim");
        } catch (RuntimeException | LinkageError exception) {
            LogThrottle.warn("jdte_resource_claim", "JDTE resource cycle claim failed at {}", host.getBlockPos(), exception);
            return;
        }
        // This return also covers a null spec, so spec is non-null from here on.
        if (ResourceRuntime.reloadBlocked(level.getServer())) return;
        ResourceHiveHost adapter = ResourceHiveHost.existing(host);
        if (adapter == null || adapter.reference() == null) return;
        // Container-flower bees report unsupported_bee; other invalid specs report their own
        // problem text.
        if (!spec.validForJdte()) {
            adapter.status(spec.containerFlower() ? "unsupported_bee" : spec.problem());
            return;
        }
        try {
            long executable;
            ResourceAccount account = adapter.account(host);
            if (!account.canExtract(adapter.reference())) return;
            double rolls = (double) call(raw, "rolls");
            BeeAttributesHandler attributes = configurable.getData(ProductiveBees.ATTRIBUTE_HANDLER);
            GeneValue geneValue = attributes.getAttributeValue(GeneAttribute.PRODUCTIVITY);
            int gene = geneValue == null ? 0 : geneValue.getValue();
            ResourceRollPlan nominal = ResourceProductionApi.plan(ResourceProductionApi.snapshot(level.getServer()),
                configurable.getBeeType(), rolls, gene, 0L);
            // Starts from JDTE's affordable count and caps it for each non-EMC resource by free
            // buffer space divided by the per-cycle maximum: capacity 10000 with 4000 available
            // and 300 per cycle gives 6000 / 300 = 20 cycles. Clamping to Long.MAX_VALUE keeps
            // longValueExact from throwing.
            long affordable = (long) call(raw, "affordableCycles");
            for (Map.Entry<ResourceKey, BigInteger> entry : nominal.maximumExact(1).entrySet()) {
                if (ResourceTypes.EMC.equals(entry.getKey())) continue;
                long free = Math.max(0L, adapter.capacity() - account.available().getOrDefault(entry.getKey(), 0L));
                affordable = Math.min(affordable, BigInteger.valueOf(free)
                    .divide(entry.getValue())
                    .min(BigInteger.valueOf(Long.MAX_VALUE))
                    .longValueExact());
            }
            boolean collectByproducts = (boolean) call(raw, "blocks");
            ItemStackHandler outputs = (ItemStackHandler) call(host, "getMachineHandler");
            Supplier<int[]> nativeSlots = () -> (int[]) call(host, "resourceOutputSlots");
            if (spec.mixed()) {
                // Binary search for the largest cycle count whose maximum output still fits the machine slots
                long outputCap = Math.min(affordable, (long) (1_000_000 / Math.ceil(rolls)));
                long lo = 0;
                long hi = outputCap;
                while (lo < hi) {
                    // Rounding the midpoint up means lo = middle always advances. The search
                    // assumes that if a count fits, every smaller count also fits, and it yields 0
                    // when even one cycle does not fit.
                    long middle = (lo + hi + 1) >>> 1;
                    if (fits(spec, rolls, gene, collectByproducts, middle, outputs, nativeSlots)) {
                        lo = middle;
                    } else {
                        hi = middle - 1;
                    }
                }
                affordable = lo;
            }
            // Nothing is committed when no cycle is affordable, although the cycle has already
            // been claimed.
            if (affordable <= 0) return;
            executable = affordable;
            CompoundTag context = (CompoundTag) call(raw, "context");
            // One-element array so the reservation callback can hand the prepared slot plan to the
            // commit runnable.
            PbLocalOutputPlan[] localPlan = new PbLocalOutputPlan[1];
            PbMixedProduction mixed = spec.mixed()
                ? new PbMixedProduction(spec.nativeItems(), rolls * executable, gene, collectByproducts, false)
                : null;
            Optional<ResourceHostApi.Reservation> reservation =
                ResourceHostApi.reservePrepared(host, configurable.getBeeType(), executable, rolls, gene, sample -> {
                    // For mixed specs, the reserved roll count is sampled with a fresh seed and
                    // planned into the machine slots. If the sample does not fit, the callback
                    // returns null instead of the context; otherwise it records the plan under
                    // local_output.
                    if (mixed != null) {
                        localPlan[0] = PbLocalOutputPlan.prepare(outputs, nativeSlots,
                            mixed.sample(sample.rolls(), level.random.nextLong()));
                        if (localPlan[0] == null) return null;
                        context.put("local_output", localPlan[0].context(level.registryAccess()));
                    }
                    return context;
                });
            if (reservation.isEmpty()) return;
            // The reservation is closed when this block ends. executeExact runs JDTE's commit for
            // the reserved cycle count, and the runnable passed to it commits the local slot plan
            // when one exists.
            try (ResourceHostApi.Reservation held = reservation.get()) {
                held.executeExact(() -> call(raw, "commit", executable, (Runnable) () -> {
                    if (localPlan[0] != null) {
                        localPlan[0].commit(() -> {});
                    }
                }));
            }
        } catch (RuntimeException | LinkageError exception) {
            // Any runtime failure after the claim marks the host production_uncertain and logs a
            // throttled warning.
            adapter.status("production_uncertain");
            LogThrottle.warn("jdte_resource_public", "JDTE public resource cycle paused at {}", host.getBlockPos(), exception);
        }
    }

    /**
     * Tests the worst case, the maximum possible output for the given cycle count, against the
     * output slots; overflow while computing that maximum counts as not fitting.
     */
    private static boolean fits(PbResourceCatalog.Spec spec, double rolls, int productivity, boolean collect,
        long cycles, ItemStackHandler outputs, Supplier<int[]> slots) {
        try {
            return PbLocalOutputPlan.prepare(outputs, slots,
                new PbMixedProduction(spec.nativeItems(), rolls * cycles, productivity, collect, false).maximum()) != null;
        } catch (ArithmeticException exception) {
            return false;
        }
    }

    /**
     * Looks up the method by runtime class, name and argument count only. Runtime exceptions and
     * errors thrown by the target are rethrown unwrapped and checked ones are wrapped. A missing
     * method or other reflective failure becomes IllegalStateException, so callers only need to
     * catch unchecked types.
     */
    private static Object call(Object target, String name, Object... arguments) {
        try {
            Method method = METHODS.get(target.getClass()).get(name + "/" + arguments.length);
            if (method == null) throw new IllegalStateException("Missing public JDTE method " + name);
            return method.invoke(target, arguments);
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
            if (exception.getCause() instanceof Error error) throw error;
            throw new IllegalStateException("JDTE public cycle failed", exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("JDTE public API mismatch", exception);
        }
    }
}
