// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the game's component types this mod and the
// host use, registered under minecraft ids.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", b -> b.persistent(CustomData.CODEC));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", b -> b.persistent(Codec.intRange(1, 99)));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", b -> b.persistent(ComponentSerialization.CODEC));
    public static final DataComponentType<CustomData> ENTITY_DATA = register("entity_data", b -> b.persistent(CustomData.CODEC));
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data", b -> b.persistent(CustomData.CODEC));
    public static final DataComponentType<List<BeehiveBlockEntity.Occupant>> BEES =
            register("bees", b -> b.persistent(BeehiveBlockEntity.Occupant.LIST_CODEC));

    private DataComponents() {}

    /**
     * Only a persistent codec is set on each type; the game's own versions of these types also get
     * a network stream codec, which none of these carry.
     */
    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name),
                builder.apply(DataComponentType.builder()).build());
    }
}
