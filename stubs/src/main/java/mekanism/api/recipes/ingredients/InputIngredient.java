// Stand-in for Mekanism's mekanism.api.recipes.ingredients.InputIngredient: a recipe input that matches stacks of a type with an amount, only the members this mod calls.
package mekanism.api.recipes.ingredients;

import java.util.List;
import java.util.function.Predicate;

public interface InputIngredient<TYPE> extends Predicate<TYPE> {

    /** Whether the stack matches in type and holds at least the needed amount. */
    @Override
    boolean test(TYPE type);

    /** Whether the stack matches in type, whatever its amount. */
    boolean testType(TYPE type);

    /** The part of the stack one operation uses (type of the stack, the needed amount), or empty. */
    TYPE getMatchingInstance(TYPE type);

    /** How much of the stack one operation uses (0 when it does not match). */
    long getNeededAmount(TYPE type);

    boolean hasNoMatchingInstances();

    /** Examples of stacks that match, for display. */
    List<TYPE> getRepresentations();
}
