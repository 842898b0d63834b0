/*
 * Exposes one scalar output as a single-tank soul handler that can be drained but never filled.
 * Long values from the output are clamped to the int range for the tank queries.
 */
package com.jalvinex.productivebeesgenesis.resource.souls;

import com.jalvinex.productivebeesgenesis.resource.ResourceScalarOutput;
import com.buuz135.industrialforegoingsouls.capabilities.ISoulHandler;

public final class ResourceSoulOutput implements ISoulHandler {
    private final ResourceScalarOutput access;

    public ResourceSoulOutput(ResourceScalarOutput access) { this.access = access; }

    public int getSoulTanks() { return 1; }
    /**
     * A stored amount of 5000000000 is reported as 2147483647; any tank index other than 0 reports
     * 0.
     */
    public int getSoulInTank(int tank) { return tank == 0 ? (int) Math.min(Integer.MAX_VALUE, access.stored()) : 0; }
    public int getTankCapacity(int tank) { return tank == 0 ? (int) Math.min(Integer.MAX_VALUE, access.capacity()) : 0; }
    /**
     * Filling always accepts nothing, whatever the action.
     */
    @Override public int fill(int amount, Action action) { return 0; }
    /**
     * A null action returns 0 without touching the output; otherwise the long result of extract is
     * cast to int.
     */
    public int drain(int amount, Action action) { return action == null ? 0 : (int) access.extract(amount, action.simulate()); }
}
