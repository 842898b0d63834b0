// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: a world folder with its levels, players, registries,
// data packs (the world's datapacks/ folder, the mods' own resources and packs mods add) and reloadable resources,
// a 20-tick-per-second loop with its task queue, the command dispatcher and the lifecycle hooks. No world simulation.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.Util;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer extends BlockableEventLoop<Runnable> implements CommandSource {
    public static final int TICKS_PER_SECOND = 20;
    /** Saved data is written every five minutes, and on stop. */
    public static final int AUTOSAVE_INTERVAL = 6000;
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private static final String MOD_RESOURCES = "META-INF/neoforge.mods.toml";

    private final Path worldDir;
    private final boolean dedicated;
    private final RecipeManager recipeManager = new RecipeManager();
    private final RegistryAccess.Frozen registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final PackRepository packRepository;
    private CloseableResourceManager resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, List.of());
    private @Nullable GameProfile singleplayerProfile;
    private volatile boolean running = true;
    private volatile Thread serverThread;
    private Commands commands;
    private int tickCount;
    private final Queue<String> consoleInput = new ConcurrentLinkedQueue<>();

    public MinecraftServer(Path worldDir, boolean dedicated) {
        super("Server");
        Bootstrap.bootStrap();
        this.worldDir = worldDir.toAbsolutePath().normalize();
        this.dedicated = dedicated;
        // The data-driven registries this host knows stay empty (no vanilla data); built-in ones come from REGISTRY.
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> dynamic = new HashMap<>();
        dynamic.put(Registries.BIOME, new MappedRegistry<>(Registries.BIOME));
        dynamic.put(Registries.DAMAGE_TYPE, new MappedRegistry<>(Registries.DAMAGE_TYPE));
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(dynamic,
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)).freeze();
        this.packRepository = new PackRepository(
                consumer -> {
                    Pack vanilla = vanillaPack();
                    if (vanilla != null) consumer.accept(vanilla);
                    modResourcePacks().forEach(consumer);
                },
                new FolderRepositorySource(getWorldPath(new LevelResource("datapacks")), PackType.SERVER_DATA, PackSource.WORLD));
    }

    @Override
    protected Thread getRunningThread() {
        return serverThread;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public Path getServerConfigDirectory() {
        return worldDir.resolve("serverconfig");
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public int getTickCount() {
        return tickCount;
    }

    public Commands getCommands() {
        return commands;
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean waitForShutdown) {
        // The waitForShutdown flag is ignored here: the call only clears running and returns at
        // once, whereas the game's halt(true) also joins the server thread until it has stopped.
        running = false;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, 4, "Server", this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Printed to standard output in this stub; the game's server sends its system messages to
        // its logger at info level instead.
        System.out.println(message.getString());
    }

    // ---- levels and players ----

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        // A copy of the levels taken at call time, unlike the game, which hands out the live
        // values view of its level map, so levels added later do not show up in it.
        return List.copyOf(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        // Also a copy here, where the game returns the live key set of its level map.
        return Set.copyOf(levels.keySet());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    /** The player who owns an integrated (single-player) server; null on a dedicated one. */
    public void setSingleplayerProfile(@Nullable GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        // Compares whole profiles with equals and is false on any dedicated server; the game
        // instead matches the profile's name against the owner's name, ignoring case.
        return !dedicated && profile.equals(singleplayerProfile);
    }

    /** The op level of the profile on this server (0 for players who are not ops). */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.getOpLevel(profile);
    }

    // ---- data packs and resources ----

    public PackRepository getPackRepository() {
        return packRepository;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * Enables exactly the named packs (in order, bottom first) and reloads: tags, recipes and the reload listeners
     * mods add through AddReloadListenerEvent, which prepare in the background and apply on the server thread. The
     * new resources replace the old ones when all listeners are done, and every player is synced.
     */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        List<String> ids = List.copyOf(selectedIds);
        return CompletableFuture.supplyAsync(() -> {
            packRepository.setSelected(ids);
            return new MultiPackResourceManager(PackType.SERVER_DATA, packRepository.openAllSelected());
        }, this).thenCompose(manager -> {
            List<PreparableReloadListener> listeners = new ArrayList<>();
            // Only tags, recipes and the listeners mods add are reloaded in this stub; the game's
            // own reload also rebuilds loot tables, advancements, functions and its other server
            // data.
            listeners.add(new TagLoader());
            listeners.add(new RecipeLoader());
            AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(registryAccess));
            listeners.addAll(event.getListeners());
            return reload(listeners, manager).handle((ignored, error) -> {
                if (error != null) {
                    manager.close();
                    throw error instanceof RuntimeException runtime ? runtime : new IllegalStateException(error);
                }
                return manager;
            });
        }).thenAcceptAsync(manager -> {
            CloseableResourceManager previous = resourceManager;
            resourceManager = manager;
            previous.close();
            NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(registryAccess, false, false));
            playerList.reloadResources();
        }, this);
    }

    /** Runs the listeners together: none applies before all have prepared. */
    private CompletableFuture<Void> reload(List<PreparableReloadListener> listeners, ResourceManager manager) {
        CompletableFuture<Void> allPrepared = new CompletableFuture<>();
        AtomicInteger waiting = new AtomicInteger(listeners.size());
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                if (waiting.decrementAndGet() == 0) allPrepared.complete(null);
                return allPrepared.thenApply(ignored -> value);
            }
        };
        if (listeners.isEmpty()) allPrepared.complete(null);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (PreparableReloadListener listener : listeners) {
            CompletableFuture<Void> future = listener.reload(barrier, manager, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY,
                    Util.backgroundExecutor(), this);
            // A listener that fails before the barrier must not hold the others forever.
            future.whenComplete((ignored, error) -> {
                if (error != null) allPrepared.completeExceptionally(error);
            });
            futures.add(future);
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
    }

    /** The game's own data (the "vanilla" pack): the data/ beside the host stand-in's classes, always enabled, at the bottom. */
    private static @Nullable Pack vanillaPack() {
        Path root;
        try {
            Path location = Path.of(MinecraftServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            root = Files.isDirectory(location) ? location : classpathRoot(URI.create("jar:" + location.toUri() + "!/").toURL());
        } catch (URISyntaxException | IOException e) {
            return null;
        }
        if (root == null) return null;
        PackLocationInfo location = new PackLocationInfo("vanilla", Component.literal("Vanilla"), PackSource.BUILT_IN, Optional.empty());
        return new Pack(location, new PathPackResources.PathResourcesSupplier(root),
                new Pack.Metadata(Component.literal("The default data for Minecraft"), 48), new PackSelectionConfig(true, Pack.Position.BOTTOM, false));
    }

    /** The mods' own resources (each neoforge.mods.toml root on the classpath) as always-enabled packs. */
    private static List<Pack> modResourcePacks() {
        List<Pack> packs = new ArrayList<>();
        try {
            Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources(MOD_RESOURCES);
            int index = 0;
            while (roots.hasMoreElements()) {
                Path root = classpathRoot(roots.nextElement());
                if (root == null) continue;
                String id = index++ == 0 ? "mod_resources" : "mod_resources_" + index;
                PackLocationInfo location = new PackLocationInfo(id, Component.literal("Mod Resources"), PackSource.DEFAULT, Optional.empty());
                packs.add(new Pack(location, new PathPackResources.PathResourcesSupplier(root),
                        new Pack.Metadata(Component.literal("Mod resources"), 48), new PackSelectionConfig(true, Pack.Position.BOTTOM, false)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return packs;
    }

    private static @Nullable Path classpathRoot(URL modsToml) {
        try {
            URI uri = modsToml.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem jar;
                try {
                    jar = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    jar = FileSystems.getFileSystem(uri);
                }
                return jar.getPath("/");
            }
            return Path.of(uri).getParent().getParent();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

    /** Reads data/&lt;ns&gt;/tags/&lt;registry&gt;/**.json and binds the tags of every built-in registry. */
    private final class TagLoader extends net.minecraft.server.packs.resources.SimplePreparableReloadListener<Map<Registry<?>, Map<ResourceLocation, List<JsonElement>>>> {
        @Override
        protected Map<Registry<?>, Map<ResourceLocation, List<JsonElement>>> prepare(ResourceManager manager, ProfilerFiller profiler) {
            Map<Registry<?>, Map<ResourceLocation, List<JsonElement>>> found = new LinkedHashMap<>();
            Gson gson = new Gson();
            registryAccess.registries().forEach(entry -> {
                ResourceLocation registryId = entry.key().location();
                String directory = "tags/" + (registryId.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE)
                        ? registryId.getPath() : registryId.getNamespace() + "/" + registryId.getPath());
                Map<ResourceLocation, List<JsonElement>> files = new LinkedHashMap<>();
                manager.listResourceStacks(directory, id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
                    String path = file.getPath();
                    ResourceLocation tag = file.withPath(path.substring(directory.length() + 1, path.length() - ".json".length()));
                    for (var resource : stack) {
                        try (var reader = resource.openAsReader()) {
                            files.computeIfAbsent(tag, k -> new ArrayList<>()).add(gson.fromJson(reader, JsonElement.class));
                        } catch (IOException | RuntimeException e) {
                            System.err.println("Couldn't read tag " + tag + " from " + resource.sourcePackId() + ": " + e);
                        }
                    }
                });
                found.put(entry.value(), files);
            });
            return found;
        }

        @Override
        protected void apply(Map<Registry<?>, Map<ResourceLocation, List<JsonElement>>> prepared, ResourceManager manager, ProfilerFiller profiler) {
            prepared.forEach(this::bind);
        }

        private <T> void bind(Registry<T> registry, Map<ResourceLocation, List<JsonElement>> files) {
            Map<ResourceLocation, List<String>> entries = new LinkedHashMap<>();
            files.forEach((tag, stack) -> {
                List<String> values = new ArrayList<>();
                for (JsonElement json : stack) {
                    var object = json.getAsJsonObject();
                    if (object.has("replace") && object.get("replace").getAsBoolean()) values.clear();
                    for (JsonElement value : object.getAsJsonArray("values")) {
                        values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                    }
                }
                entries.put(tag, values);
            });
            Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
            for (ResourceLocation tag : entries.keySet()) {
                tags.put(TagKey.create(registry.key(), tag), resolve(registry, tag, entries, new ArrayList<>()));
            }
            registry.bindTags(tags);
        }

        private <T> List<Holder<T>> resolve(Registry<T> registry, ResourceLocation tag, Map<ResourceLocation, List<String>> entries,
                                            List<ResourceLocation> visiting) {
            List<Holder<T>> holders = new ArrayList<>();
            if (visiting.contains(tag)) return holders;
            visiting.add(tag);
            for (String value : entries.getOrDefault(tag, List.of())) {
                boolean optional = value.endsWith("?");
                String id = optional ? value.substring(0, value.length() - 1) : value;
                if (id.startsWith("#")) {
                    for (Holder<T> holder : resolve(registry, ResourceLocation.parse(id.substring(1)), entries, visiting)) {
                        if (!holders.contains(holder)) holders.add(holder);
                    }
                } else {
                    // An id with no registry entry is dropped silently, and the object form's
                    // required flag is never read; the game refuses to load a tag whose required
                    // entries are missing and logs the missing references.
                    registry.getHolder(ResourceLocation.parse(id)).ifPresent(holder -> {
                        if (!holders.contains(holder)) holders.add(holder);
                    });
                }
            }
            visiting.remove(tag);
            return holders;
        }
    }

    /** Reads data/&lt;ns&gt;/recipe/**.json into the recipe manager. */
    private final class RecipeLoader extends SimpleJsonResourceReloadListener {
        RecipeLoader() {
            super(new Gson(), "recipe");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
            recipeManager.apply(files, registryAccess);
        }
    }

    // ---- lifecycle ----

    /**
     * Opens the world folder and runs the start hooks on the calling thread, which becomes the server thread: the
     * levels are created, the data packs found and loaded (all packs that enable themselves), then the commands.
     */
    public void startServer() {
        serverThread = Thread.currentThread();
        try {
            Files.createDirectories(worldDir.resolve("data"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerLifecycleHooks.handleServerAboutToStart(this);
        // Only the overworld is made here; the game creates a level for each dimension of the
        // world, the nether and the end among them.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        ModLoader.postEvent(new AddPackFindersEvent(PackType.SERVER_DATA, packRepository::addPackFinder, false));
        packRepository.reload();
        List<String> enabled = packRepository.getAvailablePacks().stream()
                .filter(pack -> pack.isRequired() || pack.getPackSource().shouldAddAutomatically()).map(Pack::getId).toList();
        CompletableFuture<Void> reload = reloadResources(enabled);
        while (!reload.isDone()) {
            runAllTasks();
            LockSupport.parkNanos(100_000L);
        }
        reload.join();
        commands = new Commands(dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        ServerLifecycleHooks.handleServerStarting(this);
        ServerLifecycleHooks.handleServerStarted(this);
    }

    /** Queues a console line; the server runs queued lines at the start of its next tick, as the dedicated server does. */
    public void handleConsoleInput(String command) {
        consoleInput.add(command);
    }

    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        runAllTasks();
        for (String command; (command = consoleInput.poll()) != null; ) {
            commands.performPrefixedCommand(createCommandSourceStack(), command);
        }
        for (ServerLevel level : levels.values()) level.tick(() -> true);
        if (tickCount % AUTOSAVE_INTERVAL == 0) saveAllLevels();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void saveAllLevels() {
        for (ServerLevel level : levels.values()) level.saveLevelData();
    }

    /** Closes the world: the players leave, queued tasks run and the levels are saved; a failed save is logged and the close goes on. */
    public void stopServer() {
        running = false;
        playerList.removeAll();
        runAllTasks();
        try {
            saveAllLevels();
        } catch (RuntimeException e) {
            LOGGER.error("Exception saving the levels while stopping", e);
        }
        resourceManager.close();
    }

    /** A chunk of a level could not be saved: the game logs it and goes on (this host keeps no chunk storage that would report one). */
    public void reportChunkSaveFailure(Throwable error, ChunkPos pos) {
        LOGGER.error("Failed to save chunk {}", pos, error);
    }

    /** Ends a server driven tick by tick through the end of runServer: the stopping hook, stopServer, the stopped hook. */
    public void shutdown() {
        running = false;
        runServer();
    }

    /** Starts (unless already started), ticks every 50 ms until halted, then stops. */
    public void runServer() {
        if (serverThread == null) startServer();
        try {
            long next = System.nanoTime();
            while (running) {
                tickServer();
                next += 1_000_000_000L / TICKS_PER_SECOND;
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ServerLifecycleHooks.handleServerStopping(this);
            try {
                stopServer();
            } finally {
                ServerLifecycleHooks.handleServerStopped(this);
            }
        }
    }
}
