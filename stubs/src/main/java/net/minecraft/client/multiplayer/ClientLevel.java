// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the level as the client sees it; registries and recipes come from its connection.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.connection = connection;
    }

    @Override
    public RegistryAccess registryAccess() {
        return connection.registryAccess();
    }

    @Override
    public RecipeManager getRecipeManager() {
        return connection.getRecipeManager();
    }

    /** The stand-in client tracks no other players. */
    @Override
    public List<? extends Player> players() {
        return List.of();
    }
}
