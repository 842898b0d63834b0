// Stand-in for Minecraft's (with NeoForge's additions) net.minecraft.world.level.block.entity.BlockEntity: data and
// behaviour attached to a block position, saved to and loaded from NBT.
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BlockEntity extends AttachmentHolder {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlockEntity.class);
    private final BlockEntityType<?> type;
    @Nullable protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private DataComponentMap components = DataComponentMap.EMPTY;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
        invalidateCapabilities();
    }

    public void clearRemoved() {
        this.remove = false;
    }

    /** Called once the block entity is in a level (NeoForge hook). */
    public void onLoad() {
    }

    /** Called when the block entity's chunk unloads (NeoForge hook); chunks stay loaded here. */
    public void onChunkUnloaded() {
    }

    /** Marks the block entity's chunk as changed. */
    public void setChanged() {
        if (level != null) level.blockEntityChanged(worldPosition);
    }

    /** Tells capability caches at this position to ask again. */
    public void invalidateCapabilities() {
        if (level != null) level.invalidateCapabilities(worldPosition);
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    /** Reads the subclass data and the attachments. */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
        if (tag.contains(ATTACHMENTS_NBT_KEY)) deserializeAttachments(registries, tag.getCompound(ATTACHMENTS_NBT_KEY));
    }

    public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    /** The subclass data and the attachments, without id and position. */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        CompoundTag attachments = serializeAttachments(registries);
        if (attachments != null) tag.put(ATTACHMENTS_NBT_KEY, attachments);
        return tag;
    }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    /** As {@link #saveWithoutMetadata} plus "id". */
    public final CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        saveId(tag);
        return tag;
    }

    /** As {@link #saveWithoutMetadata} plus "id", "x", "y", "z". */
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithId(registries);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    private void saveId(CompoundTag tag) {
        ResourceLocation id = BlockEntityType.getKey(type);
        if (id == null) throw new IllegalStateException(getClass() + " is missing a mapping! This is a bug!");
        tag.putString("id", id.toString());
    }

    /** A block entity of the type named by "id", loaded from the tag; null when the id is unknown or loading fails. */
    @Nullable
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        String id = tag.getString("id");
        ResourceLocation location = ResourceLocation.tryParse(id);
        BlockEntityType<?> type = location == null || !BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(location)
                ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.get(location);
        if (type == null) {
            LOGGER.error("Skipping BlockEntity with id {}", id);
            return null;
        }
        BlockEntity entity;
        try {
            entity = type.create(pos, state);
        } catch (RuntimeException e) {
            LOGGER.error("Failed to create block entity {}", id, e);
            return null;
        }
        if (entity == null) return null;
        try {
            entity.loadWithComponents(tag, registries);
            return entity;
        } catch (RuntimeException e) {
            LOGGER.error("Failed to load data for block entity {}", id, e);
            return null;
        }
    }

    /** NeoForge: the client takes the data the server's getUpdateTag made; loads it by default. */
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(tag, registries);
    }

    /** The data sent to clients when the chunk is sent; nothing by default. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    /** The components this block entity would put on its dropped item: the implicit ones, then the kept ones. */
    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        builder.addAll(components);
        collectImplicitComponents(builder);
        return builder.build();
    }

    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
    }

    /** Takes the item components (e.g. of the placed item): the subclass reads what it knows, the rest is kept. */
    public final void applyComponents(DataComponentMap components) {
        Map<DataComponentType<?>, Object> all = new HashMap<>();
        for (DataComponentType<?> componentType : components.keySet()) all.put(componentType, components.get(componentType));
        applyImplicitComponents(new DataComponentInput() {
            @Nullable
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(DataComponentType<T> componentType) {
                return (T) all.get(componentType);
            }
        });
        this.components = components;
    }

    protected void applyImplicitComponents(DataComponentInput input) {
    }

    public DataComponentMap components() {
        return components;
    }

    public void setComponents(DataComponentMap components) {
        this.components = components;
    }

    /** Read access to the components handed to {@link #applyComponents}. */
    protected interface DataComponentInput {
        @Nullable
        <T> T get(DataComponentType<T> type);

        default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
            @SuppressWarnings("unchecked")
            T value = (T) get((DataComponentType<T>) type);
            return value == null ? fallback : value;
        }
    }
}
