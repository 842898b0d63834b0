// Stand-in for Mekanism's mekanism.api.recipes.ingredients.ChemicalStackIngredient: a chemical ingredient with an amount, only the members this mod calls.
package mekanism.api.recipes.ingredients;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;

public record ChemicalStackIngredient(ChemicalIngredient ingredient, long amount) implements InputIngredient<ChemicalStack> {

    /** {@code {"chemical": "<id>" or "#<tag>", "amount": <long>}}. */
    public static final Codec<ChemicalStackIngredient> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ChemicalIngredient.CODEC.fieldOf("chemical").forGetter(ChemicalStackIngredient::ingredient),
            Codec.LONG.fieldOf("amount").forGetter(ChemicalStackIngredient::amount)
    ).apply(instance, ChemicalStackIngredient::new));

    public ChemicalStackIngredient {
        if (amount <= 0L) {
            throw new IllegalArgumentException("Amount must be positive");
        }
    }

    @Override
    public boolean test(ChemicalStack stack) {
        return testType(stack) && stack.getAmount() >= amount;
    }

    @Override
    public boolean testType(ChemicalStack stack) {
        return stack != null && !stack.isEmpty() && ingredient.test(stack.getChemical());
    }

    public boolean testType(Chemical chemical) {
        return chemical != null && ingredient.test(chemical);
    }

    @Override
    public ChemicalStack getMatchingInstance(ChemicalStack stack) {
        return test(stack) ? stack.copyWithAmount(amount) : ChemicalStack.EMPTY;
    }

    @Override
    public long getNeededAmount(ChemicalStack stack) {
        return testType(stack) ? amount : 0L;
    }

    @Override
    public boolean hasNoMatchingInstances() {
        return ingredient.hasNoChemicals();
    }

    @Override
    public List<ChemicalStack> getRepresentations() {
        return ingredient.getChemicals().stream().map(chemical -> new ChemicalStack(chemical, amount)).toList();
    }
}
