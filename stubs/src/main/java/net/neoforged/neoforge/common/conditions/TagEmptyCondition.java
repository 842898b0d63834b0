// Stand-in for NeoForge's net.neoforged.neoforge.common.conditions.TagEmptyCondition ("neoforge:tag_empty", {"tag": item tag id}).
package net.neoforged.neoforge.common.conditions;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public record TagEmptyCondition(TagKey<Item> tag) implements ICondition {
    public static final MapCodec<TagEmptyCondition> CODEC = ResourceLocation.CODEC.fieldOf("tag")
            .xmap(id -> new TagEmptyCondition(TagKey.create(Registries.ITEM, id)), condition -> condition.tag().location());

    @Override
    public boolean test(IContext context) {
        return context.getTag(tag).isEmpty();
    }

    @Override
    public MapCodec<? extends ICondition> codec() {
        return CODEC;
    }
}
