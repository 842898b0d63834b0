// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's side of its play connection, with the registries and recipes the server sent;
// the host hands it the vanilla messages it handles here (menus opening, blocks and block entities changing).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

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

    /** The server opened a menu: the client makes its own from the menu type and the extra data, and opens its screen. */
    public void handleOpenScreen(int containerId, MenuType<?> type, Component title, byte[] extraData) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        AbstractContainerMenu menu = type.create(containerId, minecraft.player.getInventory(),
                new RegistryFriendlyByteBuf(new FriendlyByteBuf(extraData), registryAccess));
        MenuScreens.create(menu, type, minecraft, title);
    }

    /**
     * A block changed on the server (or its chunk was sent): the client level takes the state and, when the server has
     * a block entity there, a block entity of the same type loaded from the data the server sent (getUpdateTag).
     */
    public void handleBlockUpdate(BlockPos pos, BlockState state, @Nullable BlockEntityType<?> type, @Nullable CompoundTag data) {
        Level level = Minecraft.getInstance().level;
        if (level == null) return;
        level.setBlock(pos, state, Level.UPDATE_ALL);
        if (type == null || data == null) {
            level.removeBlockEntity(pos);
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null || blockEntity.getType() != type) {
            blockEntity = type.create(pos, state);
            if (blockEntity == null) return;
            level.setBlockEntity(blockEntity);
        }
        blockEntity.handleUpdateTag(data, registryAccess);
    }
}
