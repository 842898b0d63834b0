/*
 * Commits a completed recipe's input, then flushes its pending outputs only if that commit
 * returned true.
 */
package com.jalvinex.productivebeesgenesis.mek;

final class PbRecipeFlushHelper {
    private PbRecipeFlushHelper() {
    }

    static boolean flushCompleted(PbRecipeCompleter completer, int completedIndex) {
        return completer.commitCompletedInput(completedIndex) && completer.flushPendingPbOutputs(completedIndex);
    }
}
