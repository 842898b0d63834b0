// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's side of its play connection, with the registries and recipes the server sent.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.item.crafting.RecipeManager;

public class ClientPacketListener {
    private final Connection connection;
    private final RegistryAccess registryAccess;
    private final RecipeManager recipeManager = new RecipeManager();

    public ClientPacketListener(Connection connection, RegistryAccess registryAccess) {
        this.connection = connection;
        this.registryAccess = registryAccess;
    }

    public Connection getConnection() {
        return connection;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }
}
