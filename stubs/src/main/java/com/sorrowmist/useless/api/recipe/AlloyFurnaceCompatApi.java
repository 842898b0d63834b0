// Stand-in for Useless Mod's com.sorrowmist.useless.api.recipe.AlloyFurnaceCompatApi: where other mods register their recipe adapters, only the members this mod calls.
package com.sorrowmist.useless.api.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AlloyFurnaceCompatApi {
    private static final Map<String, List<IRecipeAdapter<?>>> ADAPTERS = new LinkedHashMap<>();

    private AlloyFurnaceCompatApi() {
    }

    public static synchronized void register(String modId, IRecipeAdapter<?>... adapters) {
        List<IRecipeAdapter<?>> registered = ADAPTERS.computeIfAbsent(modId, id -> new ArrayList<>());
        Collections.addAll(registered, adapters);
    }

    /** The adapters registered so far, by mod id. */
    public static synchronized Map<String, List<IRecipeAdapter<?>>> getAdapters() {
        Map<String, List<IRecipeAdapter<?>>> copy = new LinkedHashMap<>();
        ADAPTERS.forEach((modId, adapters) -> copy.put(modId, List.copyOf(adapters)));
        return Collections.unmodifiableMap(copy);
    }
}
