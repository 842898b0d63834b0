// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.ItemOverrides: a model's item-property overrides, only the members this mod calls.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
    /** No overrides. */
    public static final ItemOverrides EMPTY = new ItemOverrides();
}
