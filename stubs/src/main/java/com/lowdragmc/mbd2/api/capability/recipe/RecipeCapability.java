// Stand-in for MBD2's com.lowdragmc.mbd2.api.capability.recipe.RecipeCapability: a kind of thing a recipe takes or gives
// (items, fluids, energy, chemicals), by name, with the codec of its contents.
package com.lowdragmc.mbd2.api.capability.recipe;

import com.lowdragmc.mbd2.api.recipe.MBDRecipe.Content;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public class RecipeCapability<T> {
    public final String name;
    /** {"content": ..., "chance": 1, "tierChanceBoost": 0, "perTick": false, "slotName": "", "uiName": ""}. */
    public final Codec<Content> contentCodec;

    @SuppressWarnings("unchecked")
    public RecipeCapability(String name, Codec<T> codec) {
        this.name = name;
        Codec<Object> content = (Codec<Object>) codec;
        this.contentCodec = RecordCodecBuilder.create(instance -> instance.group(
                content.fieldOf("content").forGetter(Content::content),
                Codec.floatRange(0, 1).optionalFieldOf("chance", 1F).forGetter(Content::chance),
                Codec.FLOAT.optionalFieldOf("tierChanceBoost", 0F).forGetter(Content::tierChanceBoost),
                Codec.BOOL.optionalFieldOf("perTick", false).forGetter(Content::perTick),
                Codec.STRING.optionalFieldOf("slotName", "").forGetter(Content::slotName),
                Codec.STRING.optionalFieldOf("uiName", "").forGetter(Content::uiName))
                .apply(instance, Content::new));
    }

    @Override
    public String toString() {
        return name;
    }
}
