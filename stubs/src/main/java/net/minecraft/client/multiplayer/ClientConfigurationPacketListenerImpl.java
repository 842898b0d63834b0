// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl: the client's listener for a connection's configuration phase; only the members this mod hooks.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;

public class ClientConfigurationPacketListenerImpl extends ClientCommonPacketListenerImpl {
    public ClientConfigurationPacketListenerImpl(Minecraft minecraft, Connection connection, CommonListenerCookie cookie) {
        super(minecraft, connection, cookie);
    }

    /** The connection closed; the host keeps no state to tear down here. */
    public void onDisconnect(DisconnectionDetails details) {
    }
}
