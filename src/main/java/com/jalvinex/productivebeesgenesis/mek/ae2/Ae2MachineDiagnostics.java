/*
 * Builds a JSON snapshot of one host's AE2 state for diagnostics: input flags, pending-buffer
 * block, input backoff, node states and grid-node health.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;

import com.google.gson.JsonObject;

final class Ae2MachineDiagnostics {
    private Ae2MachineDiagnostics() {
    }

    static JsonObject read(IAe2OutputHostBase host) {
        Ae2OutputStateHolder state = host.productivebeesgenesis$getAe2StateHolder();
        Ae2PushStateHolder push = state.getPushState();
        JsonObject json = new JsonObject();
        json.addProperty("installed", true);
        json.addProperty("itemInputEnabled", state.isAeItemInputEnabled());
        json.addProperty("inputPullEnabled", state.isInputPullEnabled());
        json.addProperty("deferredInputFilter", state.hasDeferredInputFilter());
        json.addProperty("pendingBlocked", state.getPendingItemBuffer().isBlocked());
        // The remaining backoff is clamped at zero and written as a string, so the full long value
        // is kept in the JSON.
        long remaining = push.getInputBackoff().getBackoffEndNanos() - System.nanoTime();
        json.addProperty("inputBackoffActive", remaining > 0L);
        json.addProperty("inputBackoffRemainingNanos", Long.toString(Math.max(0L, remaining)));
        json.addProperty("actualNodeState", Ae2GridNodeManager.getGridNodeState(host));
        json.addProperty("cachedNodeState", push.peekCachedNodeState());
        // Node fields are read only from an IManagedGridNode with a node. Otherwise powered,
        // booted and meetsChannelRequirements all report false.
        IGridNode node = host.productivebeesgenesis$getAe2GridNode() instanceof IManagedGridNode managed
                ? managed.getNode() : null;
        json.addProperty("nodePresent", node != null);
        json.addProperty("powered", node != null && node.isPowered());
        json.addProperty("booted", node != null && node.hasGridBooted());
        json.addProperty("meetsChannelRequirements", node != null && node.meetsChannelRequirements());
        return json;
    }
}
