// Stand-in for Mekanism's mekanism.api.recipes.ingredients.chemical.ChemicalIngredient: which chemicals (one, or a tag) a recipe accepts, only the members this mod calls.
package mekanism.api.recipes.ingredients;

import java.util.List;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * This stub has only two kinds of ingredient, one chemical or one tag, unlike Mekanism, which also
 * has compound, difference, intersection and empty chemical ingredients.
 */
public sealed interface ChemicalIngredient extends Predicate<Chemical> {

    /** Written as {@code "namespace:id"} for one chemical and {@code "#namespace:tag"} for a tag. */
    Codec<ChemicalIngredient> CODEC = Codec.STRING.comapFlatMap(ChemicalIngredient::read, ChemicalIngredient::write);

    List<Chemical> getChemicals();

    default boolean hasNoChemicals() {
        return getChemicals().isEmpty();
    }

    record Single(Holder<Chemical> chemical) implements ChemicalIngredient {
        @Override
        public boolean test(Chemical other) {
            return chemical.value() == other;
        }

        @Override
        public List<Chemical> getChemicals() {
            return List.of(chemical.value());
        }
    }

    record Tagged(TagKey<Chemical> tag) implements ChemicalIngredient {
        @Override
        public boolean test(Chemical other) {
            return other != null && !other.isEmptyType() && other.is(tag);
        }

        @Override
        public List<Chemical> getChemicals() {
            return MekanismAPI.CHEMICAL_REGISTRY.getTag(tag)
                    .map(set -> set.stream().map(Holder::value).toList())
                    .orElse(List.of());
        }
    }

    private static DataResult<ChemicalIngredient> read(String text) {
        boolean tag = text.startsWith("#");
        ResourceLocation id = ResourceLocation.tryParse(tag ? text.substring(1) : text);
        if (id == null) {
            return DataResult.error(() -> "Not a valid chemical id: " + text);
        }
        if (tag) {
            return DataResult.success(new Tagged(TagKey.create(MekanismAPI.CHEMICAL_REGISTRY_NAME, id)));
        }
        if (!MekanismAPI.CHEMICAL_REGISTRY.containsKey(id)) {
            return DataResult.error(() -> "Unknown chemical: " + id);
        }
        Chemical chemical = MekanismAPI.CHEMICAL_REGISTRY.get(id);
        if (chemical == null || chemical.isEmptyType()) {
            return DataResult.error(() -> "Chemical ingredient may not be empty");
        }
        return DataResult.success(new Single(chemical.getAsHolder()));
    }

    private static String write(ChemicalIngredient ingredient) {
        return switch (ingredient) {
            case Single single -> String.valueOf(MekanismAPI.CHEMICAL_REGISTRY.getKey(single.chemical().value()));
            case Tagged tagged -> "#" + tagged.tag().location();
        };
    }
}
