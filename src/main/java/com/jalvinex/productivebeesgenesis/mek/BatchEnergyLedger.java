package com.jalvinex.productivebeesgenesis.mek;

import mekanism.common.capabilities.energy.MachineEnergyContainer;

/**
 * Marks a batch of accelerated smelting ticks on the current thread. While it is open, each
 * smelting debit goes straight to the container; {@link #used} gives the batch's net energy
 * change.
 */
final class BatchEnergyLedger implements AutoCloseable {
    private static final ThreadLocal<BatchEnergyLedger> ACTIVE = new ThreadLocal<>();

    private final MachineEnergyContainer<?> container;
    private final long before;

    private BatchEnergyLedger(MachineEnergyContainer<?> container) {
        this.container = container;
        this.before = container.getEnergy();
    }

    /** The ledger open on this thread, or null outside a batch. */
    static BatchEnergyLedger active() {
        return ACTIVE.get();
    }

    /** Opens a ledger for the container; batches do not nest. */
    static BatchEnergyLedger open(MachineEnergyContainer<?> container) {
        if (ACTIVE.get() != null) {
            throw new IllegalStateException("Batch energy ledger already open");
        }
        BatchEnergyLedger ledger = new BatchEnergyLedger(container);
        ACTIVE.set(ledger);
        return ledger;
    }

    /** Energy taken from the container since the ledger opened (negative if it gained energy). */
    long used() {
        return before - container.getEnergy();
    }

    @Override
    public void close() {
        if (ACTIVE.get() == this) {
            ACTIVE.remove();
        }
    }
}
