/*
 * Keeps per-server runtime state for resource production and hands out lazily built caches:
 * third-party host adapters, key availability, the recipe index and the catalog, all rebuilt when
 * the recipe version changes. Most accessors go through state(), which requires the server thread,
 * while reload counters and stop or world-close flags use the class monitor instead. Event
 * handlers scan loaded chunks, untrack outputs of unloading chunks, tick tracked outputs and poll
 * account data each server tick, and on server stop remove the state, invalidate outputs and close
 * the saved accounts. When recipe registration fails for a version, the affected bee types are
 * recorded so only their production and centrifuge inputs pause.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.api.resource.RegisterResourceHostsEvent;
import com.jalvinex.productivebeesgenesis.api.resource.ResourceHostAdapter;
import com.jalvinex.productivebeesgenesis.api.resource.ResourceProductionApi;
import com.jalvinex.productivebeesgenesis.resource.emc.ResourceEmcPlayerOutput;
import com.jalvinex.productivebeesgenesis.util.PbDataComponents;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid="productivebeesgenesis")
public final class ResourceRuntime {
    /**
     * Keyed by server object identity and guarded by the ResourceRuntime.class monitor; an entry
     * lives until stopped removes it.
     */
    private static final Map<MinecraftServer,State> STATES=new IdentityHashMap<>();
    private ResourceRuntime() {}
    public static synchronized void beginReload(MinecraftServer server) {
        var state=STATES.computeIfAbsent(server,ignored->new State());
        // The failure flag is cleared only when a new batch starts with no reload outstanding, so
        // begin, begin, finish(false), finish(true) leaves it set until a later begin at count
        // zero.
        if (state.reloads==0) state.reloadFailed=false;
        ++state.reloads;
    }
    public static synchronized void finishReload(MinecraftServer server,boolean succeeded){
        var state=STATES.get(server);
        if (state!=null){
            // Clamped so an unmatched finish cannot drive the count negative.
            state.reloads=Math.max(0,state.reloads-1);
            state.reloadFailed|=!succeeded;
        }
    }
    public static synchronized boolean reloadBlocked(MinecraftServer server){
        var state=STATES.get(server);
        // Blocked while any reload is outstanding or while the last batch recorded a failure.
        return state!=null&&(state.reloads>0||state.reloadFailed);
    }
    public static synchronized boolean reloadInProgress(MinecraftServer server){
        var state=STATES.get(server);
        return state!=null&&state.reloads>0;
    }
    /**
     * Rate-limits recovery to four grants per server tick in first-come order: a host already
     * queued keeps its place, and only the queue head is granted and removed. For example, if A
     * then B ask in one tick, A gets true, B becomes the head and also gets true, and a fifth
     * asker waits until the next tick.
     */
    public static boolean claimRecovery(MinecraftServer server,BlockEntity host){
        var state=state(server);
        state.recoveryHosts.add(host);
        var tick=server.getTickCount();
        if (state.recoveryTick!=tick){state.recoveryTick=tick;state.recoveryChecks=0;}
        if (state.recoveryChecks<4&&state.recoveryHosts.getFirst()==host){
            state.recoveryHosts.removeFirst();
            ++state.recoveryChecks;
            return true;
        }
        return false;
    }
    public static void releaseRecovery(MinecraftServer server,BlockEntity host){
        // recoveryHosts is changed without a lock, so off-thread callers are rejected before
        // touching it.
        if (!server.isSameThread()) throw new IllegalStateException("Recovery requires the server thread");
        State state;
        // Plain lookup that never creates state, so a release after the server stopped does
        // nothing.
        synchronized(ResourceRuntime.class){state=STATES.get(server);}
        if (state!=null) state.recoveryHosts.remove(host);
    }
    static void trackOutput(MinecraftServer server,ResourceOutputAccess output){
        var state=state(server);
        // Clearing the snapshot makes the next tick rebuild its array from the current set.
        if (state.outputHosts.add(output)) state.outputSnapshot=null;
    }
    static void untrackOutput(MinecraftServer server,ResourceOutputAccess output){
        var state=state(server);
        if (state.outputHosts.remove(output)) state.outputSnapshot=null;
        // The output is invalidated even when it was not tracked.
        output.invalidate();
    }

    @SubscribeEvent public static void chunkLoaded(ChunkEvent.Load event){
        // Only server levels with full LevelChunks are handled; client levels and other chunk
        // kinds are skipped.
        if (event.getLevel() instanceof ServerLevel && event.getChunk() instanceof LevelChunk chunk)
            for (var entity:chunk.getBlockEntities().values()) ResourceOutputAccess.find(entity);
    }
    @SubscribeEvent public static void chunkUnloaded(ChunkEvent.Unload event){
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk)
            for (var entity:chunk.getBlockEntities().values()){
                // Unloading drops each block entity from the recovery queue and untracks its hive
                // output, if one was created.
                releaseRecovery(level.getServer(),entity);
                var host=ResourceHiveHost.existing(entity);
                if (host!=null&&host.outputAccess!=null) untrackOutput(level.getServer(),host.outputAccess);
            }
    }
    /**
     * Same queue and per-tick reset as claimRecovery, but with up to 256 grants per tick; a null
     * container throws before it is queued.
     */
    public static boolean claimNativeOutput(MinecraftServer server,Object container){
        var state=state(server);
        state.nativeOutputs.add(Objects.requireNonNull(container));
        var tick=server.getTickCount();
        if (state.nativeOutputTick!=tick){state.nativeOutputTick=tick;state.nativeOutputChecks=0;}
        if (state.nativeOutputChecks<256&&state.nativeOutputs.getFirst()==container){
            state.nativeOutputs.removeFirst();
            ++state.nativeOutputChecks;
            return true;
        }
        return false;
    }
    public static void releaseNativeOutput(MinecraftServer server,Object container){
        if (!server.isSameThread()) throw new IllegalStateException("Native output requires the server thread");
        State state;
        synchronized(ResourceRuntime.class){state=STATES.get(server);}
        if (state!=null) state.nativeOutputs.remove(container);
    }
    /**
     * Creates the state on first use; the thread check holds for every caller that goes through
     * here.
     */
    private static synchronized State state(MinecraftServer server){
        if (!server.isSameThread()) throw new IllegalStateException("Resource runtime requires the server thread");
        return STATES.computeIfAbsent(server,ignored->new State());
    }
    /**
     * Builds the adapter map once per server by posting RegisterResourceHostsEvent; buildingHosts
     * makes a listener that calls back in fail instead of recursing.
     */
    public static Map<BlockEntityType<?>,ResourceHostAdapter> hosts(MinecraftServer server){
        var state=state(server);
        if (state.buildingHosts) throw new IllegalStateException("Recursive resource host registration");
        if (state.hosts==null){
            state.buildingHosts=true;
            var event=new RegisterResourceHostsEvent();
            try{NeoForge.EVENT_BUS.post(event);state.hosts=event.finish();}
            catch(RuntimeException|LinkageError problem){
                // On failure finish() is still attempted, its own runtime errors are dropped and
                // its result is not used.
                try{event.finish();}
                catch(RuntimeException ignored){}
                // The empty map is cached, so registration is not retried for the rest of this
                // server session.
                state.hosts=Map.of();
                ProductiveBeesGenesis.LOGGER.error("第三方资源宿主注册失败，本服务器会话禁用第三方宿主",problem);
            }
            finally{state.buildingHosts=false;}
        }
        return state.hosts;
    }
    /** Caches key availability per server and current recipe version. */
    public static boolean available(MinecraftServer server,ResourceKey key){
        var state=state(server);
        var version=ProductiveBeesGenesis.RECIPE_VERSION.get();
        // Any recipe version change empties the whole cache before the lookup.
        if (state.keyVersion!=version){
            state.keyAvailability.clear();
            state.keyVersion=version;
        }
        var cached=state.keyAvailability.get(key);
        if (cached!=null) return cached;
        // Guards against validation code calling back into available for another key.
        if (state.validatingKey) throw new IllegalStateException("Recursive AE resource validation");
        state.validatingKey=true;
        boolean available;
        try{
            // Keys with an AE key type are checked against the server's registries; all others use
            // ResourceTypes.available.
            available=ResourceTypes.aeKeyType(key)==null?ResourceTypes.available(key)
                    :ResourceTypes.aeKeyAvailable(server.registryAccess(),key);
        }catch(RuntimeException|LinkageError problem){
            // Treat only this key as unavailable.
            ProductiveBeesGenesis.LOGGER.warn("通用资源键无法解析，保留原始数据：{}",key,problem);
            available=false;
        }finally{state.validatingKey=false;}
        // If the recipe version moved while validating, the result is stale, so nothing is cached
        // and false is returned.
        if (ProductiveBeesGenesis.RECIPE_VERSION.get()!=version) return false;
        // The map is access-ordered, so pollFirstEntry evicts the least recently used key and the
        // cache stays at 1024 entries.
        if (state.keyAvailability.size()>=1024) state.keyAvailability.pollFirstEntry();
        state.keyAvailability.put(key,available);
        return available;
    }
    /**
     * Builds the index once per recipe version; a version that already failed throws again with
     * the stored cause, so no rebuild is tried until the version changes.
     */
    public static ResourceRecipeIndex recipes(MinecraftServer server){
        var state=state(server);
        var version=ProductiveBeesGenesis.RECIPE_VERSION.get();
        if (state.buildingRecipes) throw new IllegalStateException("Recursive resource recipe registration");
        if (state.failedRecipeVersion==version) throw new IllegalStateException("Resource recipe registration failed; reload required",state.recipeFailure);
        if (state.recipeVersion!=version){
            state.buildingRecipes=true;
            try{
                state.recipes=ResourceProductionApi.collect(version,
                        server.getRecipeManager().getAllRecipesFor(ResourceProductionRecipe.TYPE),
                        server.getRecipeManager().getAllRecipesFor(ResourceCentrifugeRecipe.TYPE));
                // A successful build clears every recorded failure, including the cached
                // unavailable catalog.
                state.recipeVersion=version;state.recipeFailure=null;
                state.failedBeeTypes=Set.of();
                state.failedCentrifugeBeeTypes=Set.of();
                state.failedCatalog=null;
            }catch(RuntimeException|LinkageError problem){
                state.failedRecipeVersion=version;state.recipeFailure=problem;
                // state.recipes still holds the previous index here; its bee types are merged with
                // those of every current production and centrifuge recipe and any types the
                // failure names, so every bee that declares resource recipes pauses.
                var beeTypes=new HashSet<>(state.recipes.beeTypes());
                var centrifugeBees=new HashSet<ResourceLocation>();
                for (var holder:state.recipes.centrifugeRecipes())
                    centrifugeBees.add(holder.value().bee());
                for (var typed:server.getRecipeManager().getAllRecipesFor(ResourceProductionRecipe.TYPE))
                    beeTypes.add(typed.value().bee());
                if (problem instanceof ResourceProductionApi.RegistrationFailure registrationFailure){
                    beeTypes.addAll(registrationFailure.beeTypes());
                    centrifugeBees.addAll(registrationFailure.centrifugeBeeTypes());
                }
                for (var centrifuge:server.getRecipeManager().getAllRecipesFor(ResourceCentrifugeRecipe.TYPE))
                    centrifugeBees.add(centrifuge.value().bee());
                state.failedBeeTypes=Set.copyOf(beeTypes);
                state.failedCentrifugeBeeTypes=Set.copyOf(centrifugeBees);
                ProductiveBeesGenesis.LOGGER.error("扩展资源注册失败；已声明资源蜂暂停，普通蜂继续生产，成功重载后重建",problem);
                // Callers see an IllegalStateException; recipesReady relies on failedRecipeVersion
                // being set before this throw.
                throw new IllegalStateException("Resource recipe registration failed",problem);
            }finally{state.buildingRecipes=false;}
        }
        return state.recipes;
    }
    /** Caches the server-scoped PB resource catalog for the current recipe index. */
    public static PbResourceCatalog pbCatalog(ServerLevel level){
        var state=state(level.getServer());
        var version=ProductiveBeesGenesis.RECIPE_VERSION.get();
        // A failed version reuses its unavailable catalog without rechecking recipes.
        if (state.failedRecipeVersion==version&&state.failedCatalog!=null
                &&state.failedCatalogVersion==version) return state.failedCatalog;
        // May trigger the index build for the current version.
        if (!recipesReady(level.getServer(),state)){
            if (state.failedCatalog==null||state.failedCatalogVersion!=version){
                // Built at most once per failed version from the failed production bee types.
                state.failedCatalog=PbResourceCatalog.unavailable(version,state.failedBeeTypes);
                state.failedCatalogVersion=version;
            }
            return state.failedCatalog;
        }
        var recipes=state.recipes;
        // Compared by identity, so any newly built index object triggers a catalog rebuild.
        if (state.catalogIndex!=recipes){
            state.catalog=PbResourceCatalog.build(level,recipes);
            state.catalogIndex=recipes;
        }
        return state.catalog;
    }
    /**
     * Returns false without retrying once this version failed; otherwise builds on demand. Only
     * the exception that recorded a failure for this version is absorbed, so a recursion error
     * still propagates.
     */
    private static boolean recipesReady(MinecraftServer server,State state){
        var version=ProductiveBeesGenesis.RECIPE_VERSION.get();
        if (state.failedRecipeVersion==version) return false;
        if (state.recipeVersion==version) return true;
        try{recipes(server);return true;}
        catch(IllegalStateException problem){
            if (state.failedRecipeVersion!=version) throw problem;
            return false;
        }
    }
    /**
     * Classifies a centrifuge input as unmanaged, ready, or unavailable while recipe data is
     * missing or a reload is pending.
     */
    public static CentrifugeAdmission centrifugeAdmission(MinecraftServer server,ItemStack input){
        // Items carrying zero units return before state() is reached, so this path needs no thread
        // check.
        if (ResourceCentrifugeRecipe.unitsForItem(input)==0) return CentrifugeAdmission.UNMANAGED;
        var state=state(server);
        if (!recipesReady(server,state)){
            var beeType=input.get(PbDataComponents.beeType());
            // Without a usable index, only inputs whose bee type is in the failed centrifuge set
            // are blocked; everything else passes through as unmanaged.
            return beeType!=null&&state.failedCentrifugeBeeTypes.contains(beeType)
                    ?CentrifugeAdmission.UNAVAILABLE:CentrifugeAdmission.UNMANAGED;
        }
        if (state.recipes.centrifuge(input)==null) return CentrifugeAdmission.UNMANAGED;
        // A managed input is held back while a reload is running or after a failed one.
        return reloadBlocked(server)?CentrifugeAdmission.UNAVAILABLE:CentrifugeAdmission.READY;
    }
    /**
     * Same decision as centrifugeAdmission, but a READY result also carries the matched recipe;
     * the other outcomes reuse shared constants with no recipe.
     */
    public static CentrifugeInputResolution resolveCentrifugeInput(MinecraftServer server,ItemStack input){
        if (ResourceCentrifugeRecipe.unitsForItem(input)==0)
            return CentrifugeInputResolution.UNMANAGED;
        var state=state(server);
        if (!recipesReady(server,state)){
            var beeType=input.get(PbDataComponents.beeType());
            return beeType!=null&&state.failedCentrifugeBeeTypes.contains(beeType)
                    ?CentrifugeInputResolution.UNAVAILABLE:CentrifugeInputResolution.UNMANAGED;
        }
        var holder=state.recipes.centrifuge(input);
        if (holder==null) return CentrifugeInputResolution.UNMANAGED;
        return reloadBlocked(server)?CentrifugeInputResolution.UNAVAILABLE
                :new CentrifugeInputResolution(CentrifugeAdmission.READY,holder.value());
    }
    /** True when no recipe index for the current recipe version is available. */
    static boolean recipesUnavailable(MinecraftServer server){return !recipesReady(server,state(server));}
    /** Reports only registration failure, not merely that recipes are not built yet. */
    public static boolean recipeRegistrationFailed(MinecraftServer server){
        return state(server).failedRecipeVersion==ProductiveBeesGenesis.RECIPE_VERSION.get();
    }
    /**
     * True only while recipes are not ready and the bee is in either failed set; a successful
     * rebuild empties both sets.
     */
    static boolean failedBeeDefinition(MinecraftServer server,ResourceLocation beeType){
        var state=state(server);
        return !recipesReady(server,state)&&(state.failedBeeTypes.contains(beeType)
                ||state.failedCentrifugeBeeTypes.contains(beeType));
    }
    public static ResourceAccountsSavedData accounts(MinecraftServer server){
        // Opened once per server from a fixed file under the world's data folder and registered
        // with overworld data storage under a fixed name.
        var state=state(server); if (state.data==null) { var data=ResourceAccountsSavedData.open(server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("productivebeesgenesis_resource_accounts.dat")); server.overworld().getDataStorage().set("productivebeesgenesis_resource_accounts",data); state.data=data; }
        // Every access polls the data and re-applies save-failure isolation once a world save has
        // failed.
        state.data.poll(); if (state.worldSaveFailed) state.data.isolateWorldSaveFailure(); return state.data;
    }
    /**
     * Looks the state up under the lock without creating it, so ticks for a server with no state
     * do nothing here.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event){State state;synchronized(ResourceRuntime.class){state=STATES.get(event.getServer());} if (state!=null&&state.data!=null) { state.data.poll(); if (state.worldSaveFailed) state.data.isolateWorldSaveFailure(); }
        if (state!=null&&!state.outputHosts.isEmpty()){
            // The array is reused across ticks until tracking changes, so untracking during the
            // loop does not disturb the iteration.
            if (state.outputSnapshot==null)
                state.outputSnapshot=state.outputHosts.toArray(ResourceOutputAccess[]::new);
            for (var output:state.outputSnapshot)
                if (!output.tick()) untrackOutput(event.getServer(),output);
        }
        if (ModList.get().isLoaded("projecte")) ResourceEmcPlayerOutput.sync(event.getServer()); }
    /**
     * These flags are volatile and set under the lock, creating state if needed; they are combined
     * when the server stops.
     */
    public static synchronized void observeOrderlyStop(MinecraftServer server){STATES.computeIfAbsent(server,ignored->new State()).orderlyStop=true;}
    /**
     * Records whether the latest world close succeeded, overwriting any earlier value.
     */
    public static synchronized void observeWorldClose(MinecraftServer server,boolean success){STATES.computeIfAbsent(server,ignored->new State()).worldClosed=success;}
    public static synchronized void observeWorldSaveFailure(MinecraftServer server){STATES.computeIfAbsent(server,ignored->new State()).worldSaveFailed=true;}
    @SubscribeEvent public static void started(ServerStartedEvent event){ProductiveBeesGenesis.acceptRecipeManager(event.getServer().getRecipeManager(),false);}
    /**
     * The state is removed before cleanup, so later lookups for this server find none; each output
     * is invalidated on its own so one failure does not skip the rest.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event){if (ModList.get().isLoaded("projecte")) ResourceEmcPlayerOutput.clear(event.getServer()); State state;synchronized(ResourceRuntime.class){state=STATES.remove(event.getServer());}if (state!=null){
        state.recoveryHosts.clear();
        try{
            for (var output:state.outputHosts)
                try{output.invalidate();}
                catch(RuntimeException|LinkageError problem){
                    ProductiveBeesGenesis.LOGGER.error("停服时撤销扩展资源输出接口失败",problem);
                }
        }finally{
            // Runs even if invalidation throws; true is passed only for an orderly stop with a
            // successful world close and no failed save.
            if (state.data!=null) state.data.finishAndClose(event.getServer().registryAccess(),state.orderlyStop&&state.worldClosed&&!state.worldSaveFailed);
        }
    }}
    /**
     * Mutable per-server fields touched on the server thread, except the volatile stop flags and
     * the reload counters, which are guarded by the class monitor.
     */
    private static final class State{
        /**
         * Versions start at Long.MIN_VALUE so the first lookup always builds; the initial empty
         * index supplies no bee types if the first build fails.
         */
        ResourceRecipeIndex recipes=ResourceRecipeIndex.build(0L,List.of()); long recipeVersion=Long.MIN_VALUE,failedRecipeVersion=Long.MIN_VALUE; Throwable recipeFailure;Set<ResourceLocation> failedBeeTypes=Set.of();Set<ResourceLocation> failedCentrifugeBeeTypes=Set.of();long failedCatalogVersion=Long.MIN_VALUE;PbResourceCatalog failedCatalog;boolean buildingRecipes; ResourceAccountsSavedData data; volatile boolean orderlyStop,worldClosed,worldSaveFailed; int reloads; boolean reloadFailed;
        ResourceRecipeIndex catalogIndex;PbResourceCatalog catalog;
        /**
         * The access-ordered keyAvailability map is what makes eviction in available least
         * recently used.
         */
        Map<BlockEntityType<?>,ResourceHostAdapter> hosts;boolean buildingHosts;long keyVersion=Long.MIN_VALUE;boolean validatingKey;long nativeOutputTick=Long.MIN_VALUE;int nativeOutputChecks;long recoveryTick=Long.MIN_VALUE;int recoveryChecks;final LinkedHashSet<BlockEntity> recoveryHosts=new LinkedHashSet<>();final LinkedHashSet<Object> nativeOutputs=new LinkedHashSet<>();final LinkedHashSet<ResourceOutputAccess> outputHosts=new LinkedHashSet<>();ResourceOutputAccess[] outputSnapshot;final LinkedHashMap<ResourceKey,Boolean> keyAvailability=new LinkedHashMap<>(16,0.75F,true);
    }
    /**
     * UNMANAGED means resource recipes do not handle the input, READY that they do, and
     * UNAVAILABLE that they do but processing is paused.
     */
    public enum CentrifugeAdmission{UNMANAGED,READY,UNAVAILABLE}
    /** Admission of a centrifuge input and, when ready, its resolved recipe. */
    public record CentrifugeInputResolution(CentrifugeAdmission admission,ResourceCentrifugeRecipe recipe){
        /**
         * Shared instances carrying no recipe for the two outcomes that never resolve one.
         */
        private static final CentrifugeInputResolution UNMANAGED=new CentrifugeInputResolution(
                CentrifugeAdmission.UNMANAGED,null);
        private static final CentrifugeInputResolution UNAVAILABLE=new CentrifugeInputResolution(
                CentrifugeAdmission.UNAVAILABLE,null);
    }
}
