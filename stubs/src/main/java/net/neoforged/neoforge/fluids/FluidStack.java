// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidStack: a fluid, an amount in millibuckets and data
// components, with codecs for NBT/JSON and the network.
package net.neoforged.neoforge.fluids;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import org.jetbrains.annotations.Nullable;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack((Fluid) null, 0);

    /** A registered, non-empty fluid by its id. */
    private static final Codec<Holder<Fluid>> FLUID_NON_EMPTY_CODEC = ResourceLocation.CODEC.comapFlatMap(id -> {
        if (!BuiltInRegistries.FLUID.containsKey(id)) return DataResult.error(() -> "Unknown fluid: " + id);
        Fluid fluid = BuiltInRegistries.FLUID.get(id);
        if (fluid == null || fluid == Fluids.EMPTY) return DataResult.error(() -> "Fluid must not be minecraft:empty");
        // Decoding here gives a direct holder with no registry key, while NeoForge's codec
        // resolves the id to the fluid's registered reference holder.
        return DataResult.success(Holder.direct(fluid));
    }, holder -> fluidId(holder.value()));

    /** A non-empty stack: {"id", "amount" (at least 1), "components" (optional)}. */
    public static final Codec<FluidStack> CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.create(instance -> instance.group(
            FLUID_NON_EMPTY_CODEC.fieldOf("id").forGetter(FluidStack::getFluidHolder),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("amount").forGetter(FluidStack::getAmount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(FluidStack::getComponentsPatch))
            .apply(instance, FluidStack::new)));

    /** Like CODEC, but an empty map reads as EMPTY and EMPTY writes as an empty map. */
    public static final Codec<FluidStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<FluidStack, T>> decode(DynamicOps<T> ops, T input) {
            boolean emptyMap = ops.getMap(input).result().map(map -> map.entries().findAny().isEmpty()).orElse(false);
            return emptyMap ? DataResult.success(Pair.of(EMPTY, input)) : CODEC.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(FluidStack input, DynamicOps<T> ops, T prefix) {
            return input.isEmpty() ? DataResult.success(ops.emptyMap()) : CODEC.encode(input, ops, prefix);
        }

        @Override
        public String toString() {
            return "FluidStack.OPTIONAL_CODEC";
        }
    };

    /** A non-empty stack on the network: amount, fluid id, component patch. */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FluidStack decode(RegistryFriendlyByteBuf buffer) {
            int amount = buffer.readVarInt();
            if (amount <= 0) throw new IllegalArgumentException("Empty FluidStack not allowed");
            // The fluid travels as its full registry id string. NeoForge's stream codec writes it
            // as a registry holder by numeric network id, so these bytes do not match real
            // NeoForge packets.
            ResourceLocation id = buffer.readResourceLocation();
            Fluid fluid = BuiltInRegistries.FLUID.get(id);
            if (fluid == null || fluid == Fluids.EMPTY) throw new IllegalArgumentException("Unknown fluid: " + id);
            return new FluidStack(Holder.direct(fluid), amount, DataComponentPatch.STREAM_CODEC.decode(buffer));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, FluidStack stack) {
            if (stack.isEmpty()) throw new IllegalArgumentException("Empty FluidStack not allowed");
            buffer.writeVarInt(stack.getAmount());
            buffer.writeResourceLocation(fluidId(stack.getFluid()));
            DataComponentPatch.STREAM_CODEC.encode(buffer, stack.getComponentsPatch());
        }
    };

    /** Like STREAM_CODEC, but an amount of 0 stands for EMPTY. */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FluidStack decode(RegistryFriendlyByteBuf buffer) {
            int amount = buffer.readVarInt();
            if (amount <= 0) return EMPTY;
            ResourceLocation id = buffer.readResourceLocation();
            Fluid fluid = BuiltInRegistries.FLUID.get(id);
            if (fluid == null || fluid == Fluids.EMPTY) throw new IllegalArgumentException("Unknown fluid: " + id);
            return new FluidStack(Holder.direct(fluid), amount, DataComponentPatch.STREAM_CODEC.decode(buffer));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, FluidStack stack) {
            if (stack.isEmpty()) {
                buffer.writeVarInt(0);
                return;
            }
            buffer.writeVarInt(stack.getAmount());
            buffer.writeResourceLocation(fluidId(stack.getFluid()));
            DataComponentPatch.STREAM_CODEC.encode(buffer, stack.getComponentsPatch());
        }
    };

    @Nullable private final Fluid fluid;
    private int amount;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public FluidStack(Holder<Fluid> fluid, int amount) {
        this(fluid.value(), amount);
    }

    public FluidStack(Holder<Fluid> fluid, int amount, DataComponentPatch patch) {
        this(fluid.value(), amount);
        applyComponents(patch);
    }

    private static ResourceLocation fluidId(Fluid fluid) {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid);
        if (id == null) throw new IllegalStateException("Unregistered fluid " + fluid);
        return id;
    }

    // ---- content ----

    public boolean isEmpty() {
        return this == EMPTY || fluid == null || fluid == Fluids.EMPTY || amount <= 0;
    }

    /** The fluid, or Fluids.EMPTY for an empty stack. */
    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public Holder<Fluid> getFluidHolder() {
        // This returns a direct holder with no registry key, unlike NeoForge, which gives the
        // fluid's built-in registry reference holder.
        return Holder.direct(getFluid());
    }

    public boolean is(Fluid other) {
        return getFluid() == other;
    }

    public boolean is(Holder<Fluid> holder) {
        return is(holder.value());
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        if (this == EMPTY) throw new UnsupportedOperationException("EMPTY FluidStack is immutable");
        this.amount = amount;
    }

    public void limitSize(int maxAmount) {
        if (!isEmpty() && getAmount() > maxAmount) setAmount(maxAmount);
    }

    public void grow(int addedAmount) {
        setAmount(amount + addedAmount);
    }

    public void shrink(int removedAmount) {
        grow(-removedAmount);
    }

    public FluidStack copy() {
        if (isEmpty()) return EMPTY;
        FluidStack copy = new FluidStack(fluid, amount);
        copy.components.putAll(components);
        return copy;
    }

    public FluidStack copyWithAmount(int amount) {
        if (isEmpty()) return EMPTY;
        FluidStack copy = copy();
        copy.setAmount(amount);
        return copy;
    }

    /** Takes up to amount out of this stack and returns it as a new stack. */
    public FluidStack split(int amount) {
        int taken = Math.min(amount, getAmount());
        FluidStack split = copyWithAmount(taken);
        shrink(taken);
        return split;
    }

    // ---- components ----

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets (or with null removes) a component and returns the previous value. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) throw new UnsupportedOperationException("EMPTY FluidStack is immutable");
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) throw new UnsupportedOperationException("EMPTY FluidStack is immutable");
        return (T) components.remove(type);
    }

    /** The components that differ from the fluid's (fluids have no default components, so all of them). */
    public DataComponentPatch getComponentsPatch() {
        if (components.isEmpty()) return DataComponentPatch.EMPTY;
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        components.forEach((type, value) -> setUnchecked(builder, type, value));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void setUnchecked(DataComponentPatch.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    public void applyComponents(DataComponentPatch patch) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            if (entry.getValue().isPresent()) components.put(entry.getKey(), entry.getValue().get());
            else components.remove(entry.getKey());
        }
    }

    // ---- names ----

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(getFluid());
        // The key comes from the fluid's own registry id, so minecraft:flowing_water gives
        // fluid_type.minecraft.flowing_water. NeoForge asks the fluid type instead, which gives
        // fluid_type.minecraft.water for both water fluids.
        return id == null ? "fluid_type.minecraft.empty" : "fluid_type." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getHoverName() {
        return Component.translatable(getDescriptionId());
    }

    // ---- comparison ----

    public static boolean isSameFluid(FluidStack first, FluidStack second) {
        return first.getFluid() == second.getFluid();
    }

    public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) {
        if (!isSameFluid(first, second)) return false;
        return first.isEmpty() && second.isEmpty() || first.components.equals(second.components);
    }

    /** Same fluid, components and amount. */
    public static boolean matches(FluidStack first, FluidStack second) {
        if (first == second) return true;
        return first.getAmount() == second.getAmount() && isSameFluidSameComponents(first, second);
    }

    public static int hashFluidAndComponents(@Nullable FluidStack stack) {
        if (stack == null) return 0;
        return 31 * System.identityHashCode(stack.getFluid()) + stack.components.hashCode();
    }

    // ---- NBT ----

    /** Saves a non-empty stack; throws for EMPTY (use saveOptional). */
    public Tag save(HolderLookup.Provider lookupProvider) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty FluidStack");
        return CODEC.encodeStart(lookupProvider.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    public Tag save(HolderLookup.Provider lookupProvider, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty FluidStack");
        return CODEC.encode(this, lookupProvider.createSerializationContext(NbtOps.INSTANCE), prefix).getOrThrow();
    }

    /** Saves the stack, or an empty compound for EMPTY. */
    public Tag saveOptional(HolderLookup.Provider lookupProvider) {
        return isEmpty() ? new CompoundTag() : save(lookupProvider);
    }

    public static Optional<FluidStack> parse(HolderLookup.Provider lookupProvider, Tag tag) {
        return CODEC.parse(lookupProvider.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    /** An empty compound reads as EMPTY; so does a tag that cannot be read. */
    public static FluidStack parseOptional(HolderLookup.Provider lookupProvider, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(lookupProvider, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getAmount() + " " + BuiltInRegistries.FLUID.getKey(getFluid());
    }
}
