package com.jalvinex.productivebeesgenesis.util;

import java.lang.ref.WeakReference;

import net.minecraft.world.item.crafting.RecipeManager;

/**
 * Which server recipe manager the production indexes were last built from. The mod's start
 * accepts each server recipe manager after a start or a finished reload; until then the live
 * recipes and the indexes may disagree.
 */
public final class CentrifugeRecipeIndex {
    private static volatile WeakReference<RecipeManager> accepted = new WeakReference<>(null);

    private CentrifugeRecipeIndex() {}

    /** Records the server recipe manager whose recipes the indexes now follow. */
    public static void accept(RecipeManager manager) {
        accepted = new WeakReference<>(manager);
    }

    /** True when this recipe manager is the one last accepted. */
    public static boolean isCurrent(RecipeManager manager) {
        return manager != null && accepted.get() == manager;
    }
}
