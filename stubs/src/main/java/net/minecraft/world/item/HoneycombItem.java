// Stand-in for Minecraft's net.minecraft.world.item.HoneycombItem: the honeycomb item class (vanilla and the bee mod's combs).
package net.minecraft.world.item;

public class HoneycombItem extends Item {
    public HoneycombItem(Properties properties) {
        super(properties);
    }
}
