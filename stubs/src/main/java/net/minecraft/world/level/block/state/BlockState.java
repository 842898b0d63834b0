// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block with values for its properties.
package net.minecraft.world.level.block.state;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

/** Immutable; {@link #setValue} returns another state. Equal when block and values are equal. */
public final class BlockState {
    /** {"Name": block id, "Properties": {name: value}} (properties the block's default state has; others are ignored). */
    public static final Codec<BlockState> CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.<Parts>create(instance -> instance.group(
            BuiltInRegistries.BLOCK.byNameCodec().fieldOf("Name").forGetter(Parts::block),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(Parts::properties))
            .apply(instance, Parts::new)).comapFlatMap(Parts::toState, Parts::of));

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block) {
        this(block, Map.of());
    }

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = Objects.requireNonNull(block);
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.wrapAsHolder(block).is(tag);
    }

    /** A player right-clicks this block: its block's use runs. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
        return getBlock().useWithoutItem(this, level, hitResult.getBlockPos(), player, hitResult);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getValueClass().cast(value);
    }

    /**
     * A property the state lacks is added here, and any value is taken; Minecraft throws
     * IllegalArgumentException for an unknown property or a value outside its allowed ones.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Objects.requireNonNull(value);
        if (value.equals(values.get(property))) return this;
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(Property property, Comparable<?> value) {
        return property.getName(value);
    }

    /** The written form of a state. */
    private record Parts(Block block, Map<String, String> properties) {
        static Parts of(BlockState state) {
            Map<String, String> names = new LinkedHashMap<>();
            state.values.forEach((property, value) -> names.put(property.getName(), valueName(property, value)));
            return new Parts(state.block, names);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        DataResult<BlockState> toState() {
            BlockState state = block.defaultBlockState();
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                Property property = block.getStateDefinition().getProperty(entry.getKey());
                if (property == null) continue;
                Optional<Comparable> value = property.getValue(entry.getValue());
                if (value.isEmpty()) return DataResult.error(() -> "Invalid value " + entry.getValue() + " for property " + entry.getKey() + " of " + block);
                state = state.setValue(property, value.get());
            }
            return DataResult.success(state);
        }
    }

    @Override
    public boolean equals(Object o) {
        // States are equal by block and values here; Minecraft keeps one instance per combination
        // and compares states by identity.
        return o instanceof BlockState other && block == other.block && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(block) + values.hashCode();
    }

    @Override
    public String toString() {
        // Properties print as a Java map after the block, where Minecraft writes name=value pairs
        // in square brackets.
        return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString());
    }
}
