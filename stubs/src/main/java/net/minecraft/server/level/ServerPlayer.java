// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player connected to the server; its permission
// level comes from the server's op list and the messages it gets are printed to the console.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int containerCounter;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Changes the game mode; false when it already was that mode. */
    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.isCreative();
    }

    @Override
    public boolean mayBuild() {
        return !gameMode.getGameModeForPlayer().isBlockPlacingRestricted();
    }

    /** Opens the provider's menu (closing any open one) and posts the open event; empty when it made no menu. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, extraData -> {});
    }

    /** NeoForge: opens the menu and sends the block's position as the extra data the client's menu reads. */
    public OptionalInt openMenu(@Nullable MenuProvider provider, BlockPos pos) {
        return openMenu(provider, extraData -> extraData.writeBlockPos(pos));
    }

    /**
     * NeoForge: opens the provider's menu (closing any open one), posts the open event and, when the player's client is
     * linked, tells it to open the menu's screen with the extra data written here and sends it the menu's slots from then
     * on; empty when no menu was made.
     */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        NetworkRegistry.ClientLink link = NetworkRegistry.link(this);
        MenuType<?> type = link == null ? null : typeOf(menu);
        if (type != null) {
            RegistryFriendlyByteBuf extraData = new RegistryFriendlyByteBuf(server.registryAccess());
            extraDataWriter.accept(extraData);
            byte[] bytes = extraData.toByteArray();
            int containerId = containerCounter;
            Component title = provider.getDisplayName();
            link.runOnClient(() -> {
                ClientPacketListener connection = Minecraft.getInstance().getConnection();
                if (connection != null) connection.handleOpenScreen(containerId, type, title, bytes);
            });
            // The open menu's slots go to the client's menu of the same id (the client of the server's own player shares it).
            menu.setSynchronizer((changed, slot, stack) -> link.runOnClient(() -> {
                AbstractContainerMenu shown = link.clientPlayer().containerMenu;
                if (shown != changed && shown.containerId == containerId) shown.getSlot(slot).set(stack);
            }));
        }
        return OptionalInt.of(containerCounter);
    }

    /** The menu's type; null for a menu made without one, which has no screen to open. */
    @Nullable
    private static MenuType<?> typeOf(AbstractContainerMenu menu) {
        try {
            return menu.getType();
        } catch (UnsupportedOperationException noType) {
            return null;
        }
    }

    /** One server tick of the player: the open menu sends its changes to the client. */
    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
    }

    /** Closes the open menu and posts the close event. */
    @Override
    public void closeContainer() {
        AbstractContainerMenu closing = containerMenu;
        super.closeContainer();
        if (closing != inventoryMenu) NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, closing));
    }

    /** The op level the server's op list gives this player (0 when not an op). */
    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[to " + getScoreboardName() + "] " + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message);
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** Marks the player as gone (the player list takes it out of the level). */
    public void disconnect() {
        disconnected = true;
        closeContainer();
    }

    /** A command source acting as this player, with its permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, getPermissionLevel(), getScoreboardName(), server, this, serverLevel(), position());
    }
}
