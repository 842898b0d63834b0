package com.jalvinex.productivebeesgenesis.network;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the payloads of this package that nothing else registers. The resource payloads
 * register themselves (ResourceMenuSync, ResourceCatalogSync, ResourceSideConfigSync).
 */
public final class ModPayloads {

    private ModPayloads() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(RegisterPayloadHandlersEvent.class, ModPayloads::register);
    }

    private static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version: client and server must register the same string to connect.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(ToggleDirectContainerOutputPayload.TYPE, ToggleDirectContainerOutputPayload.CODEC,
            DirectContainerOutputPayloadHandler::handle);
        registrar.playToServer(CycleAeOutputPayload.TYPE, CycleAeOutputPayload.CODEC, CycleAeOutputPayload::handle);
        registrar.playToServer(OpenAeInputConfigPayload.TYPE, OpenAeInputConfigPayload.CODEC,
            OpenAeInputConfigPayload::handle);
        registrar.playToServer(EditAeInputConfigPayload.TYPE, EditAeInputConfigPayload.CODEC,
            EditAeInputConfigPayload::handle);
        // The client start installs the receiver (the open ME input window); until then settings are dropped.
        registrar.playToClient(AeInputSettingsPayload.TYPE, AeInputSettingsPayload.CODEC,
            (payload, context) -> AeInputSettingsPayload.receiver.accept(payload));
        registrar.playToServer(FilterConfigSyncPayload.TYPE, FilterConfigSyncPayload.CODEC, FilterConfigSyncPayload::handle);
        // The client screen installs the receiver; until then results are dropped.
        registrar.playToClient(FilterConfigResultPayload.TYPE, FilterConfigResultPayload.CODEC,
            (payload, context) -> FilterConfigResultPayload.receiver.accept(payload));
    }
}
