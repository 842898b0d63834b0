package com.jalvinex.productivebeesgenesis.mixin;

import com.jalvinex.productivebeesgenesis.config.ServerConfigMigrationService;
import com.jalvinex.productivebeesgenesis.config.ServerConfigRuntime;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = ServerLifecycleHooks.class, remap = false)
public abstract class ServerConfigLifecycleMixin {

    /**
     * Prepares the server configs around the about-to-start hook and ends the
     * config runtime again if anything in it fails.
     */
    @WrapMethod(method = "handleServerAboutToStart", require = 1)
    private static void productivebeesgenesis$prepareConfigs(MinecraftServer server,
                                                             Operation<Void> original) {
        try {
            // The runtime begins before migration, and both run before the wrapped hook, so the
            // hook sees prepared configs.
            ServerConfigRuntime.beginServer(server);
            ServerConfigMigrationService.prepareForServer(server);
            original.call(server);
            // Mark the start finished only after the wrapped hook returned.
            ServerConfigRuntime.finishServerStart(server);
        } catch (RuntimeException | Error failure) {
            // Any failure, even from beginServer, ends the runtime; a cleanup failure is attached
            // as suppressed so the original one propagates.
            try {
                ServerConfigRuntime.endServer(server);
            } catch (RuntimeException | Error cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
            // Rethrows the original failure so the server start still fails.
            throw failure;
        }
    }
}
