package com.jalvinex.productivebeesgenesis.client;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalvinex.productivebeesgenesis.config.ServerConfigRuntime;

import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.CommonListenerCookie;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The server-config scope of a client's connection, which opens as the game configures the connection on joining and closes as it leaves. */
@Tag("client")
class ClientConnectionScopeTest {
    @Test
    void configuringAServerConnectionOpensItsScopeAndDisconnectingClosesIt() {
        try (ClientHost host = new ClientHost(world -> {})) {
            // A server's connection (singleplayer's is a memory connection, which keeps the integrated server's scope).
            Connection connection = new Connection(false);
            ClientConfigurationPacketListenerImpl configuration = new ClientConfigurationPacketListenerImpl(host.minecraft, connection,
                    new CommonListenerCookie());
            // Beginning a connection that already owns the scope changes nothing.
            assertFalse(ServerConfigRuntime.beginConnection(connection, host.minecraft), "the connection's scope is open");

            configuration.onDisconnect(new DisconnectionDetails(Component.literal("Disconnected")));
            assertFalse(ServerConfigRuntime.endConnection(connection), "the connection's scope is closed");
        }
    }
}
