// Stand-in for KubeJS's dev.latvian.mods.kubejs.core.RecipeManagerKJS: what KubeJS adds to the recipe manager, only the members this mod calls.
package dev.latvian.mods.kubejs.core;

public interface RecipeManagerKJS {
    ReloadableServerResourcesKJS kjs$getResources();
}
