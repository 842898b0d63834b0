/*
 * Reports server resource reloads and shutdown steps to ResourceRuntime. Each reload is bracketed:
 * beginReload runs before the vanilla reload, and finishReload runs later, either on the server
 * thread when the returned future completes or at once if the reload throws before returning a
 * future. A reload counts as successful only if it completed without error and
 * ProductiveBeesGenesis accepted the new recipe manager. Shutdown reports cover an orderly stop
 * after NeoForge's stopping hook, the start and end of stopServer, and save failures.
 */
package com.jalvinex.productivebeesgenesis.mixin.beehive;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.resource.ResourceRuntime;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public abstract class ResourceServerLifecycleMixin {
    /**
     * WrapMethod wraps the whole reloadResources body, and operation.call runs the vanilla method;
     * require = 1 makes applying the mixin fail if the method is not found.
     */
    @WrapMethod(method = "reloadResources", require = 1)
    private CompletableFuture<Void> productivebeesgenesis$reload(Collection<String> packIds,
            Operation<CompletableFuture<Void>> operation) {
        MinecraftServer server = (MinecraftServer) (Object) this;
        // Mark the reload as in flight before vanilla starts it.
        ResourceRuntime.beginReload(server);
        try {
            return operation.call(packIds)
                    .whenCompleteAsync((result, error) -> {
                boolean succeeded = false;
                // If acceptRecipeManager throws, succeeded stays false and finishReload still
                // runs. The exception then completes the future returned to the caller.
                try {
                    if (error == null) {
                        // Pick up the reloaded recipes on the server thread.
                        ProductiveBeesGenesis.acceptRecipeManager(server.getRecipeManager(), false);
                        succeeded = true;
                    }
                } finally {
                    ResourceRuntime.finishReload(server, succeeded);
                }
            }, server);
        } catch (RuntimeException | Error failure) {
            // The reload failed before handing back a future, so close it here.
            ResourceRuntime.finishReload(server, false);
            // Rethrown so the caller still sees the failure after the reload has been closed.
            throw failure;
        }
    }

    @Inject(method = "runServer", at = @At(
            value = "INVOKE",
            target = "Lnet/neoforged/neoforge/server/ServerLifecycleHooks;handleServerStopping(Lnet/minecraft/server/MinecraftServer;)V",
            shift = At.Shift.AFTER,
            remap = false
    ))
    private void productivebeesgenesis$orderlyStop(CallbackInfo ci) {
        // Runs right after NeoForge's server-stopping hook.
        ResourceRuntime.observeOrderlyStop((MinecraftServer) (Object) this);
    }

    @Inject(method = "stopServer", at = @At("HEAD"))
    private void productivebeesgenesis$beginWorldClose(CallbackInfo ci) {
        // The second argument tells ResourceRuntime whether stopServer has finished: false at its
        // start, true at its return.
        ResourceRuntime.observeWorldClose((MinecraftServer) (Object) this, false);
    }

    @Inject(method = "stopServer", at = @At("RETURN"))
    private void productivebeesgenesis$completedWorldClose(CallbackInfo ci) {
        ResourceRuntime.observeWorldClose((MinecraftServer) (Object) this, true);
    }

    /**
     * Without a shift, this runs just before each Logger.error(String, Throwable) call inside
     * stopServer, which is where it logs failures.
     */
    @Inject(method = "stopServer", at = @At(
            value = "INVOKE",
            target = "Lorg/slf4j/Logger;error(Ljava/lang/String;Ljava/lang/Throwable;)V",
            remap = false
    ))
    private void productivebeesgenesis$worldCloseFailed(CallbackInfo ci) {
        ResourceRuntime.observeWorldSaveFailure((MinecraftServer) (Object) this);
    }

    @Inject(method = "reportChunkSaveFailure", at = @At("HEAD"))
    private void productivebeesgenesis$chunkSaveFailed(CallbackInfo ci) {
        ResourceRuntime.observeWorldSaveFailure((MinecraftServer) (Object) this);
    }
}
