package com.jalvinex.productivebeesgenesis;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerLifecycle;
import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.mek.WeightedAllocation;
import com.jalvinex.productivebeesgenesis.mek.WeightedTypeSelector;
import com.jalvinex.productivebeesgenesis.resource.ResourceInputAdmission;
import com.jalvinex.productivebeesgenesis.util.CompiledBeeTypeFilter;
import com.jalvinex.productivebeesgenesis.util.PBConstants;

import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;
import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Myriad Creations state shared by its handlers: the published enable flag, the bee type filter
 * and the cache of bee types whose combs the Myriad bee hands out at random. The cache is rebuilt
 * on the server tick when recipes, bee data or the filter change, and every
 * {@link #CACHE_UPDATE_INTERVAL} ticks.
 */
@EventBusSubscriber(modid = ProductiveBeesGenesis.MOD_ID)
public final class MyriadCreationsEventHandler extends AbstractCombEventHandler {
    /** At most this many bee types share one random draw. */
    private static final int MAX_TYPES_PER_DRAW = 9;

    private static volatile boolean publishedEnabled = true;
    private static volatile Boolean enabledCache;
    private static final AtomicLong FILTER_REVISION = new AtomicLong();
    private static volatile CompiledFilter compiledFilter;
    private static volatile MyriadBeeTypeCache.BeeTypeCacheSnapshot cache = MyriadBeeTypeCache.BeeTypeCacheSnapshot.EMPTY;
    private static CacheKey cacheKey;

    private MyriadCreationsEventHandler() {}

    /** Sets the enable flag from the published server config. */
    public static void publishEnabled(boolean enabled) {
        publishedEnabled = enabled;
        enabledCache = null;
    }

    public static boolean isMyriadCreationsEnabled() {
        Boolean enabled = enabledCache;
        if (enabled == null) enabledCache = enabled = publishedEnabled;
        return enabled;
    }

    /** Drops the compiled bee type filter; it is rebuilt from the config on next use. */
    public static void invalidateFilterCache() {
        FILTER_REVISION.incrementAndGet();
    }

    /** Changes whenever the filter must be rebuilt. */
    public static long filterRevision() {
        return FILTER_REVISION.get();
    }

    public static void invalidateEnabledCache() {
        enabledCache = null;
    }

    public static boolean isMyriadCreationsBeeType(ResourceLocation beeType) {
        return PBConstants.MYRIADCREATIONS_TYPE.equals(beeType);
    }

    /** The Myriad bee type while Myriad Creations is turned off. */
    public static boolean isMyriadCreationsDisabled(ResourceLocation beeType) {
        return isMyriadCreationsBeeType(beeType) && !isMyriadCreationsEnabled();
    }

    public static boolean isMyriadCreationsHoneycomb(ItemStack stack) {
        return stack.is(ModItems.CONFIGURABLE_HONEYCOMB.get()) && isMyriadCreationsBeeType(stack.get(ModDataComponents.BEE_TYPE));
    }

    public static boolean isMyriadCreationsCombBlock(ItemStack stack) {
        return stack.is(ModItems.CONFIGURABLE_COMB_BLOCK.get()) && isMyriadCreationsBeeType(stack.get(ModDataComponents.BEE_TYPE));
    }

    /** A Myriad Creations honeycomb or comb block. */
    public static boolean isMyriadCreationsItem(ItemStack stack) {
        return isMyriadCreationsHoneycomb(stack) || isMyriadCreationsCombBlock(stack);
    }

    /** {@code count} random honeycombs of other bee types, spread over at most nine types. */
    public static Collection<ItemStack> getAggregatedRandomHoneycombs(int count, RandomSource random) {
        return aggregated(count, random, false);
    }

    /** {@code count} random comb blocks of other bee types, spread over at most nine types. */
    public static Collection<ItemStack> getAggregatedRandomCombBlocks(int count, RandomSource random) {
        return aggregated(count, random, true);
    }

    /**
     * Picks the types, splits the count by {@link WeightedTypeSelector} weights (types handed out
     * less so far weigh more) and returns one run of full stacks per type. Empty while disabled or
     * before the cache has types.
     */
    private static List<ItemStack> aggregated(int count, RandomSource random, boolean combBlocks) {
        MyriadBeeTypeCache.BeeTypeCacheSnapshot snapshot = cache;
        if (count <= 0 || !isMyriadCreationsEnabled()) return List.of();
        List<ResourceLocation> pool = RandomHoneycombSelector.selectDistinctBeeTypes(Math.min(MAX_TYPES_PER_DRAW, count), random,
                combBlocks ? snapshot.combBlockBeeTypes() : snapshot.beeTypes());
        if (pool.isEmpty()) return List.of();
        WeightedTypeSelector selector = WeightedTypeSelector.getInstance();
        Map<ResourceLocation, Integer> amounts = WeightedAllocation.allocateByWeight(count, pool, selector.getWeightsFor(pool));
        Map<ResourceLocation, ItemStack> templates = snapshot.selectTemplates(pool, combBlocks, random);
        List<ItemStack> stacks = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Integer> amount : amounts.entrySet()) {
            ItemStack template = templates.get(amount.getKey());
            if (template == null) continue;
            for (int left = amount.getValue(); left > 0; ) {
                int size = Math.min(left, template.getMaxStackSize());
                stacks.add(template.copyWithCount(size));
                left -= size;
            }
        }
        selector.recordOutputs(amounts);
        return stacks;
    }

    /** The filter from the gameplay config; lets everything through while that config is not loaded. */
    static CompiledBeeTypeFilter filter() {
        long revision = FILTER_REVISION.get();
        CompiledFilter compiled = compiledFilter;
        if (compiled != null && compiled.revision == revision) return compiled.filter;
        if (!ModConfig.GAMEPLAY_SERVER_SPEC.isLoaded()) return CompiledBeeTypeFilter.compile("DISABLED", List.of());
        CompiledBeeTypeFilter filter = CompiledBeeTypeFilter.compile(ModConfig.SERVER.myriadCreationsFilterMode.get().name(),
                ModConfig.SERVER.myriadCreationsFilteredBeeTypes.get());
        compiledFilter = new CompiledFilter(revision, filter);
        return filter;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!isMyriadCreationsEnabled() || !isBeeReloadListenerReady()) {
            // Rebuilt at once when Myriad Creations is back on.
            cacheKey = null;
            return;
        }
        CacheKey key = new CacheKey(ProductiveBeesGenesis.RECIPE_VERSION.get(), FILTER_REVISION.get(), BeeReloadListener.INSTANCE.getData());
        if (key.equals(cacheKey) && server.getTickCount() % CACHE_UPDATE_INTERVAL != 0) return;
        ServerLevel level = server.overworld();
        CompiledBeeTypeFilter filter = filter();
        // The same bee types the designer's filter catalog calls eligible: not the Myriad bee,
        // not retired, with available resources, let through by the filter, with a honeycomb.
        List<ResourceLocation> types = buildBeeTypeCache(level, Set.of(PBConstants.MYRIADCREATIONS_TYPE),
                bee -> filter.allows(bee) && !BeeDesignerLifecycle.deleted(bee) && ResourceInputAdmission.allowsBee(server, bee));
        cache = MyriadBeeTypeCache.snapshot(level, types);
        cacheKey = key;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        cache = MyriadBeeTypeCache.BeeTypeCacheSnapshot.EMPTY;
        cacheKey = null;
        compiledFilter = null;
        clearThreadLocals();
    }

    private record CompiledFilter(long revision, CompiledBeeTypeFilter filter) {}

    /** Bee data is compared by identity: each reload installs a new map. */
    private record CacheKey(long recipeVersion, long filterRevision, Map<?, ?> beeData) {
        @Override
        public boolean equals(Object other) {
            return other instanceof CacheKey key && key.recipeVersion == recipeVersion
                    && key.filterRevision == filterRevision && key.beeData == beeData;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(recipeVersion) * 31 + Long.hashCode(filterRevision);
        }
    }
}
