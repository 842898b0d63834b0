package com.jalvinex.productivebeesgenesis.mek.ae2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.jalvinex.productivebeesgenesis.mek.DeferredItemOutput;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The one door from the rest of the mod into the AE2 integration. Every entry checks
 * {@link #isAe2Loaded()} before any class that names an AE2 type is touched, and no signature here
 * names one, so this class (and its event handlers) load without AE2.
 *
 * <p>On the game bus it flushes the shared direct item inserts queued during a server tick at the
 * tick's end and drops them when the server stops; on the mod bus ({@link ModEvents}) it offers the
 * machines' grid nodes to AE2 cables.
 */
@EventBusSubscriber(modid = "productivebeesgenesis")
public final class Ae2IntegrationLoader {
    private Ae2IntegrationLoader() {
    }

    public static boolean isAe2Loaded() {
        return ModList.get().isLoaded("ae2");
    }

    /** Queues grouped item output for this tick's shared ME insert; false when it cannot be queued. */
    public static boolean deferItemOutput(DeferredItemOutput output) {
        return isAe2Loaded() && Ae2DeferredItemOutputs.enqueue(output);
    }

    /** The machine's AE2 diagnostics as JSON; {@code installed} is false without AE2. */
    public static JsonElement machineDiagnostics(IAe2OutputHostBase host) {
        if (!isAe2Loaded() || host.productivebeesgenesis$getAe2StateHolder() == null) {
            JsonObject json = new JsonObject();
            json.addProperty("installed", isAe2Loaded());
            return json;
        }
        return Ae2MachineDiagnostics.read(host);
    }

    /**
     * One server tick of the machine's ME work: resource output, item and fluid push, ledger
     * delivery and (for input hosts) input pulling, scaled by the batch of accelerated ticks.
     */
    public static void pushOutputsAndPullInputs(IAe2OutputHostBase host, int batchTimer) {
        if (isAe2Loaded() && host != null) {
            Ae2OutputPusher.pushAndPull(host, Math.max(1, batchTimer));
        }
    }

    /** True when produce can go straight into the host's ME network now. */
    public static boolean canInsertGenerated(IAe2OutputHostBase host) {
        return isAe2Loaded() && host != null && Ae2OutputPusher.canInsertGenerated(host);
    }

    /** Inserts produce into the host's network; returns what it took (0 without AE2 or a usable node). */
    public static long insertGeneratedItem(IAe2OutputHostBase host, ItemStack template, long amount) {
        return isAe2Loaded() && host != null ? Ae2OutputPusher.insertGeneratedItem(host, template, amount) : 0L;
    }

    public static long insertGeneratedFluid(IAe2OutputHostBase host, FluidStack template, long amount) {
        return isAe2Loaded() && host != null ? Ae2OutputPusher.insertGeneratedFluid(host, template, amount) : 0L;
    }

    /** All block entities ticked by now, so the inserts they queued this tick go out together. */
    @SubscribeEvent
    public static void flushDeferredItemOutputs(ServerTickEvent.Post event) {
        if (isAe2Loaded()) {
            Ae2DeferredItemOutputs.flush(event.getServer());
        }
    }

    @SubscribeEvent
    public static void cancelDeferredItemOutputs(ServerStoppedEvent event) {
        if (isAe2Loaded()) {
            Ae2DeferredItemOutputs.cancel(event.getServer());
        }
    }

    /** Mod-bus handlers of the integration. */
    @EventBusSubscriber(modid = "productivebeesgenesis", bus = EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        private ModEvents() {
        }

        @SubscribeEvent
        public static void registerCapabilities(RegisterCapabilitiesEvent event) {
            if (isAe2Loaded()) {
                Ae2GridNodeManager.registerCapabilities(event);
            }
        }
    }
}
