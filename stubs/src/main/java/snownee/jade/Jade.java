// Stand-in for Jade's snownee.jade.Jade: Jade's start and its look-up of a block, plain. When Jade is installed it
// finds the mods' @WailaPlugin classes and runs their registrations; looking at a block (lookAt) asks the server,
// over Jade's own payloads, for the data of its server data providers, and tooltip builds the lines the client's
// component providers add from that data. The overlay itself is not drawn.
package snownee.jade;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.config.IPluginConfig;

public final class Jade {
    private static final String PLUGIN_DESC = "Lsnownee/jade/api/WailaPlugin;";
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /**
     * Every key reads as on in this stub, whereas Jade reads each option from the player's own
     * Jade settings.
     */
    private static final IPluginConfig CONFIG = key -> true;
    private static final List<Registered<IServerDataProvider<BlockAccessor>, BlockEntity>> DATA_PROVIDERS = new ArrayList<>();
    private static final List<Registered<IBlockComponentProvider, Block>> COMPONENTS = new ArrayList<>();
    /** The server data the client received, by block position. */
    private static final Map<BlockPos, CompoundTag> RECEIVED = new HashMap<>();
    private static boolean pluginsLoaded;

    private record Registered<P, C>(P provider, Class<? extends C> target) {}

    static {
        // Initialised by the loader as a host library, on both sides, only when Jade is installed.
        if (ModList.get().isLoaded("jade")) {
            ModLoader.libraryBus().addListener(RegisterPayloadHandlersEvent.class, Jade::registerPayloads);
            if (FMLEnvironment.dist == Dist.CLIENT) {
                NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> RECEIVED.clear());
            }
        }
    }

    private Jade() {}

    /** The client looks at the block: Jade asks the server for its providers' data. */
    public static void lookAt(BlockPos pos) {
        loadPlugins();
        // This stub sends one request per call, whereas Jade keeps requesting while the player
        // goes on looking at the block.
        PacketDistributor.sendToServer(new RequestBlock(pos.immutable()));
    }

    /** Whether the server's data for the block has arrived. */
    public static boolean hasServerData(BlockPos pos) {
        return RECEIVED.containsKey(pos);
    }

    /** The tooltip lines the client's providers add for the block (as the client sees it) and the data the server sent. */
    public static List<Component> tooltip(BlockPos pos) {
        loadPlugins();
        Minecraft minecraft = Minecraft.getInstance();
        Accessor accessor = new Accessor(minecraft.level, minecraft.player, pos, RECEIVED.getOrDefault(pos, new CompoundTag()));
        List<Component> lines = new ArrayList<>();
        ITooltip tooltip = lines::add;
        // Providers run in registration order in this stub; Jade sorts them by priority and skips
        // those whose option is turned off.
        for (Registered<IBlockComponentProvider, Block> component : COMPONENTS) {
            if (component.target().isInstance(accessor.getBlock())) component.provider().appendTooltip(tooltip, accessor, CONFIG);
        }
        return lines;
    }

    /** Makes each @WailaPlugin class of the mods once, and runs its common (and on the client, client) registration. */
    public static synchronized void loadPlugins() {
        // Plugins are made lazily here, on the first lookAt, tooltip or server request, rather
        // than during Jade's start-up as in Jade.
        if (pluginsLoaded) return;
        pluginsLoaded = true;
        IWailaCommonRegistration common = (provider, type) -> DATA_PROVIDERS.add(new Registered<>(provider, type));
        IWailaClientRegistration client = (provider, type) -> COMPONENTS.add(new Registered<>(provider, type));
        for (String name : pluginClasses()) {
            IWailaPlugin plugin;
            try {
                plugin = (IWailaPlugin) Class.forName(name, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cannot make Jade plugin " + name, exception);
            }
            plugin.register(common);
            if (FMLEnvironment.dist == Dist.CLIENT) plugin.registerClient(client);
        }
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
                .playToServer(RequestBlock.TYPE, RequestBlock.CODEC, (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) serverData(player, payload.pos());
                }))
                .playToClient(ReceiveData.TYPE, ReceiveData.CODEC, (payload, context) -> context.enqueueWork(() ->
                        RECEIVED.put(payload.pos(), payload.data())));
    }

    /** The server runs the data providers of the block entity at pos and sends their data back. */
    private static void serverData(ServerPlayer player, BlockPos pos) {
        loadPlugins();
        Level level = player.serverLevel();
        if (!level.isLoaded(pos) || player.distanceToSqr(pos.getCenter()) > 64 * 64) return;
        Accessor accessor = new Accessor(level, player, pos, new CompoundTag());
        CompoundTag data = new CompoundTag();
        BlockEntity blockEntity = accessor.getBlockEntity();
        for (Registered<IServerDataProvider<BlockAccessor>, BlockEntity> provider : DATA_PROVIDERS) {
            if (provider.target().isInstance(blockEntity)) provider.provider().appendServerData(data, accessor);
        }
        PacketDistributor.sendToPlayer(player, new ReceiveData(pos, data));
    }

    private record Accessor(Level level, Player player, BlockPos pos, CompoundTag data) implements BlockAccessor {
        @Override
        public Level getLevel() {
            return level;
        }

        @Override
        public Player getPlayer() {
            return player;
        }

        @Override
        public CompoundTag getServerData() {
            return data;
        }

        @Override
        public Block getBlock() {
            return getBlockState().getBlock();
        }

        @Override
        public BlockState getBlockState() {
            return level.getBlockState(pos);
        }

        @Nullable
        @Override
        public BlockEntity getBlockEntity() {
            return level.getBlockEntity(pos);
        }

        @Override
        public BlockPos getPosition() {
            return pos;
        }
    }

    private record RequestBlock(BlockPos pos) implements CustomPacketPayload {
        static final Type<RequestBlock> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("jade", "request_block"));
        static final StreamCodec<FriendlyByteBuf, RequestBlock> CODEC = BlockPos.STREAM_CODEC.map(RequestBlock::new, RequestBlock::pos);

        @Override
        public Type<RequestBlock> type() {
            return TYPE;
        }
    }

    private record ReceiveData(BlockPos pos, CompoundTag data) implements CustomPacketPayload {
        static final Type<ReceiveData> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("jade", "receive_data"));
        static final StreamCodec<FriendlyByteBuf, ReceiveData> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ReceiveData::pos, ByteBufCodecs.COMPOUND_TAG, ReceiveData::data, ReceiveData::new);

        @Override
        public Type<ReceiveData> type() {
            return TYPE;
        }
    }

    /** The @WailaPlugin classes of every mod root, sorted by name per root. */
    private static List<String> pluginClasses() {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> markers = Thread.currentThread().getContextClassLoader().getResources(MODS_TOML);
            while (markers.hasMoreElements()) {
                URL marker = markers.nextElement();
                List<String> found = new ArrayList<>();
                // The class files of each mod root are read directly here, whereas Jade takes the
                // annotated classes from the loader's scan data.
                if ("jar".equals(marker.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) marker.openConnection()).getJarFile()) {
                        for (JarEntry entry : jar.stream().toList()) {
                            if (!entry.getName().endsWith(".class")) continue;
                            try (InputStream in = jar.getInputStream(entry)) {
                                classify(in, found);
                            }
                        }
                    }
                } else {
                    try (Stream<Path> files = Files.walk(Path.of(marker.toURI()).getParent().getParent())) {
                        for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                            try (InputStream in = Files.newInputStream(file)) {
                                classify(in, found);
                            }
                        }
                    }
                }
                found.sort(null);
                names.addAll(found);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return names;
    }

    private static void classify(InputStream in, List<String> found) throws IOException {
        ClassReader reader = new ClassReader(in);
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                // Only the annotation is checked here. The mod named in its value is not required
                // to be loaded, unlike Jade, which skips a plugin whose named mod is absent.
                if (PLUGIN_DESC.equals(descriptor)) found.add(name);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
