// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item, a count and data components (kept in a
// PatchedDataComponentMap, which the stack's component reads go through as in the game).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.capabilities.ItemCapability;
import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** A non-empty stack as {id, count (default 1), components}. */
    public static final Codec<ItemStack> CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.ITEM.byNameCodec()
                    .validate(item -> item == Items.AIR
                            ? DataResult.<Item>error(() -> "Item must not be minecraft:air")
                            : DataResult.success(item))
                    .fieldOf("id").forGetter(ItemStack::getItem),
            Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY)
                    .forGetter(ItemStack::getComponentsPatch))
            .apply(instance, ItemStack::new)));
    /** As {@link #CODEC}, and the count must also fit the item's max stack size. */
    public static final Codec<ItemStack> STRICT_CODEC = CODEC.validate(ItemStack::validateStrict);
    /** As {@link #CODEC}, and an empty map stands for {@link #EMPTY}. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            return input.isEmpty() ? DataResult.success(ops.emptyMap()) : CODEC.encode(input, ops, prefix);
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            boolean empty = ops.getMap(input).result().map(map -> map.entries().findAny().isEmpty()).orElse(false);
            return empty ? DataResult.success(Pair.of(EMPTY, input)) : CODEC.decode(ops, input);
        }
    };
    /** A non-empty stack on the network: count, item id, component patch. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buffer) {
            ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buffer);
            // Minecraft throws Netty's DecoderException here and EncoderException when writing;
            // this stub throws IllegalArgumentException for both.
            if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ItemStack stack) {
            if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
            OPTIONAL_STREAM_CODEC.encode(buffer, stack);
        }
    };
    /** Like {@link #STREAM_CODEC}, but a count of 0 stands for {@link #EMPTY}. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buffer) {
            int count = buffer.readVarInt();
            if (count <= 0) return EMPTY;
            ResourceLocation id = buffer.readResourceLocation();
            if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("Unknown item: " + id);
            return new ItemStack(BuiltInRegistries.ITEM.get(id), count, DataComponentPatch.STREAM_CODEC.decode(buffer));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ItemStack stack) {
            if (stack.isEmpty()) {
                buffer.writeVarInt(0);
                return;
            }
            buffer.writeVarInt(stack.getCount());
            // The item goes as its resource location here; Minecraft writes the item's numeric
            // registry id instead.
            buffer.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            DataComponentPatch.STREAM_CODEC.encode(buffer, stack.getComponentsPatch());
        }
    };

    @Nullable private final Item item;
    private int count;
    /**
     * The map starts from no defaults, unlike Minecraft, where it is built on the item's default
     * components; so get only sees what was set on this stack, and the stack size default comes
     * from the item field instead.
     */
    private final PatchedDataComponentMap components = new PatchedDataComponentMap(DataComponentMap.EMPTY);

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) {
        this(item.value(), count);
        applyComponents(patch);
    }

    private ItemStack(Item item, int count, DataComponentPatch patch) {
        this(item, count);
        applyComponents(patch);
    }

    private static DataResult<ItemStack> validateStrict(ItemStack stack) {
        // Minecraft's strict check first validates the components, such as damage on a stackable
        // item; this stub checks only the count against the max stack size.
        return stack.getCount() > stack.getMaxStackSize()
                ? DataResult.error(() -> "Item stack with stack size of " + stack.getCount()
                        + " was larger than maximum: " + stack.getMaxStackSize())
                : DataResult.success(stack);
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    /** The item; air for an empty stack. */
    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem());
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(this.count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Lowers the count to at most {@code max}. */
    public void limitSize(int max) {
        if (!isEmpty() && getCount() > max) setCount(max);
    }

    /** Takes up to {@code amount} off this stack and returns them as a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.applyPatch(components.asPatch());
        return copy;
    }

    /** A copy of this stack, leaving this one empty. */
    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public int getMaxStackSize() {
        if (isEmpty()) return Item.DEFAULT_MAX_STACK_SIZE;
        Integer size = get(DataComponents.MAX_STACK_SIZE);
        return size != null ? size : item.getMaxStackSize(this);
    }

    public boolean isStackable() {
        // Only the stack size decides here; Minecraft's also treats a damaged damageable item as
        // not stackable.
        return getMaxStackSize() > 1;
    }

    /** The custom name when set, else the item's name. */
    /** The tooltip: the item's name, then the lines mods add through NeoForge's ItemTooltipEvent. */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        // Minecraft adds further lines, such as lore and enchantments, before posting the event;
        // this stub starts from the name alone.
        lines.add(getHoverName());
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag));
        return lines;
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(DataComponentType<?> type) {
        return components.has(type);
    }

    /** The component behind a registry holder (NeoForge's overloads taking a supplier). */
    @Nullable
    public <T> T get(Supplier<? extends DataComponentType<? extends T>> type) {
        return get(type.get());
    }

    public <T> T getOrDefault(Supplier<? extends DataComponentType<? extends T>> type, T fallback) {
        return getOrDefault(type.get(), fallback);
    }

    public boolean has(Supplier<? extends DataComponentType<?>> type) {
        return has(type.get());
    }

    @Nullable
    public <T> T set(Supplier<? extends DataComponentType<? super T>> type, @Nullable T value) {
        return set(type.get(), value);
    }

    @Nullable
    public <T> T remove(Supplier<? extends DataComponentType<? extends T>> type) {
        return remove(type.get());
    }

    /** Sets (or with null removes) a component and returns the previous value. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) throw new UnsupportedOperationException("EMPTY stack is immutable");
        return components.set(type, value);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) throw new UnsupportedOperationException("EMPTY stack is immutable");
        return components.remove(type);
    }

    /** Replaces the component with {@code updater} applied to its value (or to {@code fallback} when absent). */
    @Nullable
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    /** Sets or removes the components a patch names. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyComponents(DataComponentPatch patch) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            set((DataComponentType) entry.getKey(), entry.getValue().orElse(null));
        }
    }

    /** Sets every component of the map. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyComponents(DataComponentMap map) {
        for (DataComponentType<?> type : map.keySet()) set((DataComponentType) type, map.get(type));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentMap getComponents() {
        // Builds a separate snapshot map; Minecraft returns the stack's own live map, or
        // DataComponentMap.EMPTY for an empty stack, while here an empty stack still gives
        // whatever components were set on it.
        DataComponentMap.Builder builder = DataComponentMap.builder();
        for (DataComponentType type : components.keySet()) builder.set(type, components.get(type));
        return builder.build();
    }

    /** The components set on this stack beyond the item's defaults (an item here has none but its stack size). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch getComponentsPatch() {
        if (components.isEmpty()) return DataComponentPatch.EMPTY;
        return components.asPatch();
    }

    public boolean isComponentsPatchEmpty() {
        return components.isEmpty();
    }

    @Nullable
    public <T> T getCapability(ItemCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    @Nullable
    public <T, C> T getCapability(ItemCapability<T, C> capability, C context) {
        return capability.getCapability(this, context);
    }

    /** Writes a non-empty stack through {@link #CODEC}. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    /** Writes a non-empty stack into {@code prefix} (a compound whose other keys are kept). */
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encode(this, registries.createSerializationContext(NbtOps.INSTANCE), prefix).getOrThrow();
    }

    /** Writes the stack, or an empty compound for an empty stack. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        // A failed decode just gives an empty Optional here, with nothing logged; Minecraft logs
        // the error.
        return CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    /** An empty compound (or an unreadable one) reads as {@link #EMPTY}. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.is(second.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (!first.is(second.getItem())) return false;
        return first.isEmpty() && second.isEmpty() || first.components.equals(second.components);
    }

    /** Same item, count and components. */
    public static boolean matches(ItemStack first, ItemStack second) {
        return first == second || first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return 31 * stack.getItem().hashCode() + stack.components.hashCode();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
