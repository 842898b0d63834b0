// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ICapabilityProvider: gives a capability of an object
// (a block entity, an item stack, an entity) for a context, or null.
package net.neoforged.neoforge.capabilities;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable
    T getCapability(O object, C context);
}
