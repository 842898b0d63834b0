// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a typed key of item data, compared by identity.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
