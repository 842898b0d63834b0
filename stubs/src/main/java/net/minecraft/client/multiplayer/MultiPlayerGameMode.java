// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's side of the player's actions. Here only a
// click on a menu slot: the integrated server's menu takes it on the server thread (the host's in-process form of the click packet),
// then the client's menu gets the slot and the cursor back.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        server.execute(() -> {
            ServerPlayer serverPlayer = server.getPlayerList().getPlayer(player.getUUID());
            NetworkRegistry.ClientLink link = serverPlayer == null ? null : NetworkRegistry.link(serverPlayer);
            if (link == null || serverPlayer.containerMenu.containerId != containerId) return;
            AbstractContainerMenu menu = serverPlayer.containerMenu;
            menu.clicked(slotId, mouseButton, clickType, serverPlayer);
            ItemStack item = menu.getSlot(slotId).getItem().copy();
            ItemStack carried = menu.getCarried().copy();
            link.runOnClient(() -> {
                if (player.containerMenu.containerId != containerId) return;
                player.containerMenu.getSlot(slotId).set(item);
                player.containerMenu.setCarried(carried);
            });
        });
    }
}
