// Stand-in for Mekanism's mekanism.api.recipes.outputs.IOutputHandler: how a cached recipe places one output, only the members this mod calls.
package mekanism.api.recipes.outputs;

import mekanism.api.recipes.cache.CachedRecipe;

public interface IOutputHandler<OUTPUT> {

    /** Places {@code operations} times the output. */
    void handleOutput(OUTPUT toOutput, int operations);

    /** Limits the tracker to the operations whose output fits. */
    void calculateOperationsCanSupport(CachedRecipe.OperationTracker tracker, OUTPUT toOutput);
}
