// Stand-in for NeoForge's net.neoforged.neoforge.common.conditions.ICondition: a loading condition of data pack
// entries, read by its "type" from NeoForgeRegistries.CONDITION_SERIALIZERS.
package net.neoforged.neoforge.common.conditions;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public interface ICondition {
    Codec<ICondition> CODEC = Codec.lazyInitialized(() -> NeoForgeRegistries.CONDITION_SERIALIZERS.byNameCodec()
            .dispatch("type", ICondition::codec, Function.identity()));
    Codec<List<ICondition>> LIST_CODEC = Codec.lazyInitialized(CODEC::listOf);

    boolean test(IContext context);

    MapCodec<? extends ICondition> codec();

    /** What conditions may look at: the tags of the registries being loaded. */
    interface IContext {
        IContext EMPTY = new IContext() {
            @Override
            public <T> Map<ResourceLocation, Collection<Holder<T>>> getAllTags(ResourceKey<? extends Registry<T>> registry) {
                return Map.of();
            }
        };

        default <T> Collection<Holder<T>> getTag(TagKey<T> key) {
            return getAllTags(key.registry()).getOrDefault(key.location(), Set.of());
        }

        <T> Map<ResourceLocation, Collection<Holder<T>>> getAllTags(ResourceKey<? extends Registry<T>> registry);
    }
}
