// Stand-in for JEI's mezz.jei.api.recipe.IRecipeLookup: a query over the recipes of one type.
package mezz.jei.api.recipe;

import java.util.stream.Stream;

public interface IRecipeLookup<R> {
    IRecipeLookup<R> includeHidden();

    Stream<R> get();
}
