// Stand-in for Productive Bees' cy.jdkdigital.productivebees.init.ModDataComponents: the bee mod's item data components.
package cy.jdkdigital.productivebees.init;

import java.util.List;

import com.mojang.serialization.Codec;

import cy.jdkdigital.productivebees.common.item.Gene;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class ModDataComponents {
    /** Bee type of a configurable comb, comb block or spawn egg. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ResourceLocation>> BEE_TYPE = component("bee_type", ResourceLocation.CODEC);
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<List<ResourceLocation>>> BEE_TYPE_LIST = component("bee_type_list", ResourceLocation.CODEC.listOf());
    /** Bee types listed on an entity filter upgrade. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<List<ResourceLocation>>> ENTITY_TYPE_LIST = component("entity_type_list", ResourceLocation.CODEC.listOf());

    /** A gene item's attribute, value and purity. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Gene.GeneGroup>> GENE_GROUP = component("gene_group", Gene.GeneGroup.CODEC);

    private ModDataComponents() {}

    /** A saved component (its value written with the codec, e.g. "productivebees:bee_type": "ns:bee"). */
    private static <T> DeferredHolder<DataComponentType<?>, DataComponentType<T>> component(String name, Codec<T> codec) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("productivebees", name);
        return new DeferredHolder<>(id, () -> new DataComponentType<T>() {
            @Override
            public Codec<T> codec() {
                return codec;
            }

            @Override
            public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
                return ByteBufCodecs.fromCodecWithRegistries(codec);
            }

            @Override
            public String toString() {
                return id.toString();
            }
        });
    }
}
