// Stand-in for Minecraft's net.minecraft.world.inventory.ClickType: how a menu slot is clicked (only the plain click here).
package net.minecraft.world.inventory;

public enum ClickType {
    /** A plain click: pick up the slot's stack, or put the carried one down. */
    PICKUP
}
