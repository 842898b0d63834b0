/*
 * Adapts a scalar resource store to Ars Nouveau's source interface as an extract-only handler.
 * Every receive method reports zero or false. The stored amount, capacity and extraction come from
 * the wrapped store, and long values are clamped to int.
 */
package com.jalvinex.productivebeesgenesis.resource.ars;

import com.jalvinex.productivebeesgenesis.resource.ResourceScalarOutput;
import com.hollingsworth.arsnouveau.api.source.ISourceCap;

public final class ResourceSourceOutput implements ISourceCap {
    private final ResourceScalarOutput access;

    public ResourceSourceOutput(ResourceScalarOutput access) {
        this.access = access;
    }

    @Override
    public boolean canAcceptSource(int source) {
        return false;
    }

    @Override
    public boolean canProvideSource(int source) {
        return source > 0 && access.stored() > 0;
    }

    @Override
    public int getMaxExtract() {
        return access.canExtract() ? Integer.MAX_VALUE : 0;
    }

    @Override
    public int getMaxReceive() {
        return 0;
    }

    @Override
    public int getSource() {
        // The clamp makes a stored amount beyond int range report Integer.MAX_VALUE instead of
        // wrapping to a negative number.
        return (int) Math.min(Integer.MAX_VALUE, access.stored());
    }

    @Override
    public int getSourceCapacity() {
        return (int) Math.min(Integer.MAX_VALUE, access.capacity());
    }

    @Override
    public void setSource(int source) {
    }

    @Override
    public void setMaxSource(int maximum) {
    }

    @Override
    public int receiveSource(int offered, boolean simulate) {
        return 0;
    }

    @Override
    public int extractSource(int requested, boolean simulate) {
        // Both simulated and real extraction go to the wrapped store, which decides how much is
        // removed.
        return (int) access.extract(requested, simulate);
    }
}
