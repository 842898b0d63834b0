// Stand-in for Minecraft's net.minecraft.world.MenuProvider: something that opens a menu for a player.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import org.jetbrains.annotations.Nullable;

public interface MenuProvider {
    Component getDisplayName();

    @Nullable
    AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);
}
