// Stand-in for Minecraft's net.minecraft.core.DefaultedRegistry: a registry that answers unknown ids with its default
// entry (minecraft:air for items and blocks, minecraft:empty for fluids).
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
