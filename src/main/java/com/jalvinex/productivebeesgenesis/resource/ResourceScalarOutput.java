/*
 * Exposes one resource key on an output port as an extractable store, with an exact BigInteger
 * view and a long view. Every query first goes through account(). That returns null after
 * invalidate(), when the key's native type may not output on the port, when the account refuses
 * extraction for the port reference, or when the key is unavailable. A null account reads as zero
 * stored, zero capacity and no extraction. Extraction is capped at the available amount and
 * changes the account only when not simulating.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.math.BigInteger;
import java.util.Objects;

/** Exact view of one resource key on a resource output port. */
public final class ResourceScalarOutput {
    /**
     * Not final because invalidate() clears it, which makes account() return null from then on.
     */
    private ResourceOutputAccess port;
    private final ResourceKey key;

    public ResourceScalarOutput(ResourceOutputAccess port, ResourceKey key) {
        this.port = Objects.requireNonNull(port);
        this.key = Objects.requireNonNull(key);
        if (!ResourceTypes.declared(key)) {
            throw new IllegalArgumentException("Unsupported native resource identity");
        }
    }

    public void invalidate() {
        port = null;
    }

    private ResourceAccount account() {
        ResourceAccount account = port == null ? null : port.account();
        ResourceNativeType nativeType = ResourceNativeType.of(key);
        // Native types are checked against the port first; a native key with a null port is
        // rejected here too.
        if (nativeType != null && (port == null || !port.outputAllowed(nativeType))) {
            return null;
        }
        return account != null
                && account.canExtract(port.reference(), key)
                && ResourceTypes.available(key)
                ? account
                : null;
    }

    public long stored() {
        // Clamps before converting so longValueExact never throws; a stored amount of 2^70 reports
        // Long.MAX_VALUE.
        return storedExact().min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact();
    }

    public BigInteger storedExact() {
        ResourceAccount account = account();
        return account == null
                ? BigInteger.ZERO
                : account.availableExact().getOrDefault(key, BigInteger.ZERO);
    }

    public BigInteger extractExact(BigInteger amount, boolean simulate) {
        ResourceAccount account = account();
        if (account == null || amount.signum() <= 0) {
            return BigInteger.ZERO;
        }
        // Requesting 500 with 300 available yields 300, and only those 300 are removed when not
        // simulating.
        BigInteger actual = amount.min(account.availableExact().getOrDefault(key, BigInteger.ZERO));
        if (!simulate && actual.signum() > 0) {
            account.extractExact(port.reference(), key, actual);
        }
        return actual;
    }

    public long capacity() {
        // Capacity comes from the port, but reads as 0 whenever the account check fails.
        return account() == null ? 0L : port.capacity();
    }

    public boolean canExtract() {
        return account() != null;
    }

    public long extract(long amount, boolean simulate) {
        ResourceAccount account = account();
        if (account == null || amount <= 0L) {
            return 0L;
        }
        // The long path reads the account's long-valued map rather than the exact one.
        long actual = Math.min(amount, account.available().getOrDefault(key, 0L));
        if (!simulate && actual > 0L) {
            account.extract(port.reference(), key, actual);
        }
        return actual;
    }
}
