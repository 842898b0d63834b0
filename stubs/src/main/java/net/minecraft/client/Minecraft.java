// Stand-in for Minecraft's net.minecraft.client.Minecraft: the headless client. It holds the open screen, a fixed-width font, the options, keyboard and window, the level, player, game mode and connection, textures and resources, and runs queued tasks; each tick posts ClientTickEvent.Post and renderFrame draws the screen into a recorder.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.CommonListenerCookie;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.Util;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

public class Minecraft extends BlockableEventLoop<Runnable> {
    /** GUI-scaled size of the stand-in's window (1920 x 1080 at GUI scale 4). */
    private static final int GUI_WIDTH = 480;
    private static final int GUI_HEIGHT = 270;
    private static final int GUI_SCALE = 4;
    /** Each mod's resource root holds this file. */
    private static final String MOD_MARKER = "META-INF/neoforge.mods.toml";
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    /** The game directory (FML's game directory when the client is made). */
    public final File gameDirectory = FMLPaths.GAMEDIR.get().toFile();
    @Nullable
    public Screen screen;
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    private ClientConfigurationPacketListenerImpl configuration;
    @Nullable
    public MultiPlayerGameMode gameMode;
    @Nullable
    private ClientPacketListener connection;
    @Nullable
    private IntegratedServer singleplayerServer;
    @Nullable
    private ServerData currentServer;
    private final Window window = new Window(GUI_SCALE);
    private final RenderTarget mainRenderTarget = new RenderTarget(GUI_WIDTH * GUI_SCALE, GUI_HEIGHT * GUI_SCALE);
    private final LanguageManager languageManager = new LanguageManager(options.languageCode);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    @Nullable
    private List<PreparableReloadListener> reloadListeners;
    private final Thread thread = Thread.currentThread();
    private final ResourceManager resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, modPacks());
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();

    private Minecraft() {
        super("Client");
    }

    /** The one client, made on first use by the thread that then runs it. */
    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    @Override
    protected Thread getRunningThread() {
        return thread;
    }

    /**
     * Opens screen (null closes the current one): NeoForge's ScreenEvent.Opening may cancel it, the
     * old screen is told it was removed, and the new one is laid out.
     */
    public void setScreen(@Nullable Screen next) {
        if (next != null && NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next)).isCanceled()) return;
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** One client tick: queued tasks run, then the open screen ticks, then ClientTickEvent.Post is posted. */
    public void tick() {
        runAllTasks();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Draws one frame of the open screen (pointer at mouseX, mouseY) and posts RenderFrameEvent.Post; the result holds what was drawn. */
    public GuiGraphics renderFrame(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        if (screen != null) screen.renderWithTooltip(graphics, mouseX, mouseY, 0.0F);
        graphics.flush();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
        return graphics;
    }

    /**
     * Reloads the client's resources and waits for it, running queued client tasks meanwhile. The
     * first reload lets the mods register their reload listeners (RegisterClientReloadListenersEvent);
     * every reload loads the mods' core shaders (RegisterShadersEvent), then runs the listeners
     * together: each prepares on the background executor, and none applies (on this client) before
     * all have prepared.
     */
    public CompletableFuture<Void> reloadResourcePacks() {
        if (reloadListeners == null) {
            List<PreparableReloadListener> listeners = new ArrayList<>();
            ModLoader.postEvent(new RegisterClientReloadListenersEvent(listeners::add));
            reloadListeners = List.copyOf(listeners);
        }
        ModLoader.postEvent(new RegisterShadersEvent(resourceManager, (shader, onLoaded) -> onLoaded.accept(shader)));
        CompletableFuture<Void> allPrepared = new CompletableFuture<>();
        AtomicInteger waiting = new AtomicInteger(reloadListeners.size());
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                if (waiting.decrementAndGet() == 0) allPrepared.complete(null);
                return allPrepared.thenApply(ignored -> value);
            }
        };
        if (reloadListeners.isEmpty()) allPrepared.complete(null);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (PreparableReloadListener listener : reloadListeners) {
            CompletableFuture<Void> future = listener.reload(barrier, resourceManager, ProfilerFiller.EMPTY,
                    ProfilerFiller.EMPTY, Util.backgroundExecutor(), this);
            // A listener that fails before the barrier must not hold the others forever.
            future.whenComplete((ignored, error) -> {
                if (error != null) allPrepared.completeExceptionally(error);
            });
            futures.add(future);
        }
        CompletableFuture<Void> reload = CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
        while (!reload.isDone()) {
            runAllTasks();
            LockSupport.parkNanos(100_000L);
        }
        runAllTasks();
        return reload;
    }

    /**
     * Joins the integrated server running in this process as singleplayer does, as the named player: the owner of the
     * world and an operator (cheats on). The client's connection is configured first (a ClientConfigurationPacketListenerImpl),
     * then it gets its play connection (payloads go through NetworkRegistry) with the server's recipes, the overworld
     * and its own player, and ClientPlayerNetworkEvent.LoggingIn is posted; last the server places the player in its
     * world. Returns the player on the server once it is placed.
     */
    public ServerPlayer joinIntegratedServer(IntegratedServer server, String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer serverPlayer = new ServerPlayer(server, server.overworld(), profile);
        // The link's connection is only known once the player exists, so the player is made in a
        // level of its own first and then moved into the level of the linked connection.
        ClientLevel joining = new ClientLevel(new ClientPacketListener(new Connection(true), server.registryAccess()),
                Level.OVERWORLD);
        player = new LocalPlayer(joining, profile);
        NetworkRegistry.ClientLink link = NetworkRegistry.connect(serverPlayer, player, this);
        configuration = new ClientConfigurationPacketListenerImpl(this, link.connection(), new CommonListenerCookie());
        connection = new ClientPacketListener(link.connection(), server.registryAccess());
        connection.getRecipeManager().replaceRecipes(server.getRecipeManager().getRecipes());
        level = new ClientLevel(connection, Level.OVERWORLD);
        player.setLevel(level);
        singleplayerServer = server;
        gameMode = new MultiPlayerGameMode(this);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        return CompletableFuture.supplyAsync(() -> {
            server.setSingleplayerProfile(profile);
            server.getPlayerList().op(profile, 4);
            return server.getPlayerList().placeNewPlayer(serverPlayer);
        }, server).join();
    }

    /**
     * Leaves the world: ClientPlayerNetworkEvent.LoggingOut is posted, the connection's configuration listener is told it
     * closed, then the screen, level and connection go.
     */
    public void disconnect() {
        if (connection != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        if (configuration != null) configuration.onDisconnect(new DisconnectionDetails(Component.translatable("disconnect.quitting")));
        setScreen(null);
        configuration = null;
        connection = null;
        level = null;
        player = null;
        gameMode = null;
        singleplayerServer = null;
        currentServer = null;
    }

    public Window getWindow() {
        return window;
    }

    /** The headless window always has focus. */
    public boolean isWindowActive() {
        return true;
    }

    /** The layer over the screen, such as the loading overlay; the headless client shows none. */
    @Nullable
    public Overlay getOverlay() {
        return null;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** The server this client runs in its own process, if it plays singleplayer. */
    @Nullable
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** The remote server this client is connected to, if any. */
    @Nullable
    public ServerData getCurrentServer() {
        return currentServer;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new)::getSprite;
    }

    /** The assets of every mod on the class path, one pack per mod root. */
    private static List<PackResources> modPacks() {
        List<PackResources> packs = new ArrayList<>();
        try {
            Enumeration<URL> markers = Thread.currentThread().getContextClassLoader().getResources(MOD_MARKER);
            while (markers.hasMoreElements()) {
                Path root = root(markers.nextElement());
                if (root == null) continue;
                packs.add(new PathPackResources(new PackLocationInfo("mod_resources_" + packs.size(),
                        Component.literal("Mod Resources"), PackSource.DEFAULT, Optional.empty()), root));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return packs;
    }

    @Nullable
    private static Path root(URL marker) {
        try {
            URI uri = marker.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem jar;
                try {
                    jar = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException exception) {
                    jar = FileSystems.getFileSystem(uri);
                }
                return jar.getPath("/");
            }
            return Path.of(uri).getParent().getParent();
        } catch (URISyntaxException | IOException exception) {
            return null;
        }
    }
}
