// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.BlockCapability: a capability of blocks in the world.
// Keeps the providers registered through RegisterCapabilitiesEvent (per block and per block entity type) and asks
// them, in registration order, when the world looks the capability up. Nothing is cached.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public final class BlockCapability<T, C> extends BaseCapability<T, C> {
    private static final CapabilityRegistry<BlockCapability<?, ?>> REGISTRY = new CapabilityRegistry<>(BlockCapability::new);
    private static final AtomicLong ORDER = new AtomicLong();

    private record Registration<T, C>(long order, IBlockCapabilityProvider<T, C> provider) {}

    private final Map<Block, List<Registration<T, C>>> blockProviders = new IdentityHashMap<>();
    private final Map<BlockEntityType<?>, List<Registration<T, C>>> blockEntityProviders = new IdentityHashMap<>();

    private BlockCapability(ResourceLocation name, Class<?> typeClass, Class<?> contextClass) {
        super(name, cast(typeClass), cast(contextClass));
    }

    @SuppressWarnings("unchecked")
    private static <X> Class<X> cast(Class<?> type) {
        return (Class<X>) type;
    }

    @SuppressWarnings("unchecked")
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return (BlockCapability<T, C>) REGISTRY.create(name, typeClass, contextClass);
    }

    /** A capability asked with the side it is accessed from (null: no particular side). */
    public static <T> BlockCapability<T, @Nullable Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public static <T> BlockCapability<T, @Nullable Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, void.class);
    }

    public static List<BlockCapability<?, ?>> getAll() {
        return REGISTRY.getAll();
    }

    /**
     * Asks the providers registered for the block at pos and for its block entity; the first non-null answer wins.
     * The state and block entity are read from the level when not given.
     */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        if (state == null) state = level.getBlockState(pos);
        List<Registration<T, C>> candidates;
        synchronized (this) {
            List<Registration<T, C>> forBlock = blockProviders.get(state.getBlock());
            if (blockEntity == null && (forBlock != null || !blockEntityProviders.isEmpty())) blockEntity = level.getBlockEntity(pos);
            // NeoForge adds each block entity provider to the blocks that the block entity type
            // lists as valid, so it only asks that provider for those blocks. This stub looks the
            // provider up by the type of whatever block entity stands at pos, whatever the block.
            List<Registration<T, C>> forBlockEntity = blockEntity == null ? null : blockEntityProviders.get(blockEntity.getType());
            if (forBlock == null && forBlockEntity == null) return null;
            candidates = new ArrayList<>();
            if (forBlock != null) candidates.addAll(forBlock);
            if (forBlockEntity != null) candidates.addAll(forBlockEntity);
        }
        candidates.sort(Comparator.comparingLong(Registration::order));
        for (Registration<T, C> registration : candidates) {
            T found = registration.provider().getCapability(level, pos, state, blockEntity, context);
            if (found != null) return found;
        }
        return null;
    }

    synchronized void addBlockProvider(Block block, IBlockCapabilityProvider<T, C> provider) {
        blockProviders.computeIfAbsent(block, b -> new ArrayList<>()).add(new Registration<>(ORDER.getAndIncrement(), provider));
    }

    @SuppressWarnings("unchecked")
    synchronized <BE extends BlockEntity> void addBlockEntityProvider(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        IBlockCapabilityProvider<T, C> wrapped = (level, pos, state, blockEntity, context) ->
                blockEntity != null && blockEntity.getType() == type ? provider.getCapability((BE) blockEntity, context) : null;
        blockEntityProviders.computeIfAbsent(type, t -> new ArrayList<>()).add(new Registration<>(ORDER.getAndIncrement(), wrapped));
    }

    synchronized boolean hasProviders(Block block) {
        return blockProviders.containsKey(block);
    }

    synchronized boolean hasProviders(BlockEntityType<?> type) {
        return blockEntityProviders.containsKey(type);
    }
}
