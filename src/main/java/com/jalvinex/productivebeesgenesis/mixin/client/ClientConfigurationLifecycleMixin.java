/*
 * Tells ProductiveBeesGenesisClient.WorldCacheLifecycle when the client's configuration-phase
 * connection starts and ends. beginConnection runs once the listener's constructor has finished.
 * endConnection runs at the start of onDisconnect, with the connection the listener holds.
 */
package com.jalvinex.productivebeesgenesis.mixin.client;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesisClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.CommonListenerCookie;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientConfigurationPacketListenerImpl.class)
public abstract class ClientConfigurationLifecycleMixin extends ClientCommonPacketListenerImpl {
    /**
     * Present so the class compiles against its superclass constructor. The target's own
     * constructor is what runs.
     */
    protected ClientConfigurationLifecycleMixin(Minecraft minecraft, Connection connection,
            CommonListenerCookie cookie) {
        super(minecraft, connection, cookie);
    }

    /**
     * Injected at RETURN, so it sees the fully built listener and gets the constructor's own
     * minecraft and connection arguments.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void productivebeesgenesis$beginConnection(Minecraft minecraft, Connection connection,
            CommonListenerCookie cookie, CallbackInfo ci) {
        ProductiveBeesGenesisClient.WorldCacheLifecycle.beginConnection(minecraft, connection);
    }

    @Inject(method = "onDisconnect", at = @At("HEAD"))
    private void productivebeesgenesis$endConnection(DisconnectionDetails details, CallbackInfo ci) {
        // Runs before vanilla handles the disconnect, while the connection is still set.
        ProductiveBeesGenesisClient.WorldCacheLifecycle.endConnection(this.connection);
    }
}
