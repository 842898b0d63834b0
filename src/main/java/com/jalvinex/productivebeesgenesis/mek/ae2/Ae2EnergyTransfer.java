/*
 * Tracks one energy transfer across saves as a small state machine. beginExtract moves an idle
 * record to extract. A receipt from extracted or resolve converts FE to joules and moves it to
 * known. beginCredit and credited pay whole joules out through the credit phase, and the record
 * returns to idle once nothing is retained. Joules are held as an exact BigDecimal so fractions
 * survive saves, and data that fails to load is kept verbatim as unreadable, which blocks new work
 * and is written back unchanged by save.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class Ae2EnergyTransfer {
    private static final String NBT_KEY = "productivebeesgenesis_ae_energy_transfer";
    /**
     * Ceiling used when reporting joules as a long; stored joules may exceed it by at most one
     * rate unit, as resolveLegacyExtraction and loadState both enforce.
     */
    private static final BigDecimal MAX_JOULES = BigDecimal.valueOf(Long.MAX_VALUE);
    private static final java.util.Set<String> SOURCES = java.util.Set.of("applied_flux_fe", "ae_native");
    /**
     * Largest decimal scale a retained amount may have, built from the scales of
     * Double.MIN_VALUE's exact binary expansion and its shortest decimal form; convertedEnergy
     * rejects any product beyond it, so saved values pass loadState's scale check.
     */
    private static final int MAX_SAVED_SCALE = new BigDecimal(Double.MIN_VALUE).scale()
            + BigDecimal.valueOf(Double.MIN_VALUE).scale();
    /**
     * Caps the saved known_joules string so it is rejected before new BigDecimal parses it.
     */
    private static final int MAX_SAVED_ENERGY_LENGTH = 2048;

    /**
     * Created lazily by request(); beginExtract resets it so each new extraction gets a fresh id.
     */
    private UUID request;
    /**
     * null when idle, otherwise extract, known or credit.
     */
    private String phase;
    private String source = "";
    private long requestedFe;
    private double joulesPerFe;
    private BigDecimal knownJoules = BigDecimal.ZERO;
    private long beforeCredit;
    private long offeredCredit;
    /**
     * Raw saved tag that failed to load; while set, isPresent and requiresReconciliation are true
     * and resolve refuses every receipt.
     */
    private Tag unreadable;
    /**
     * Version-1 extract record still awaiting a receipt through resolve; it lives beside the
     * active fields and survives clearActive.
     */
    private CompoundTag legacyExtraction;

    public boolean isPresent() {
        return phase != null || unreadable != null;
    }

    public boolean requiresReconciliation() {
        return unreadable != null || "extract".equals(phase) || "credit".equals(phase);
    }

    /**
     * Returns null when idle or unreadable; otherwise the id is generated on first use, so save
     * always writes one for an active phase.
     */
    public UUID request() {
        if (!isPresent() || unreadable != null) return null;
        if (request == null) request = UUID.randomUUID();
        return request;
    }

    public String phase() {
        return unreadable == null ? phase : "invalid-data";
    }

    public String source() {
        return source;
    }

    public long requestedFe() {
        return requestedFe;
    }

    public long knownJoules() {
        // Truncates toward zero and clamps to Long.MAX_VALUE, so a residue of 0.75 joules reports
        // as 0.
        return knownJoules.signum() == 0 ? 0L : knownJoules.min(MAX_JOULES).longValue();
    }

    /**
     * Plain string of the exact retained amount, with no truncation or clamping.
     */
    public String retainedJoules() {
        return knownJoules.toPlainString();
    }

    BigDecimal retainedEnergy() {
        return knownJoules;
    }

    public long offeredCredit() {
        return offeredCredit;
    }

    public UUID legacyRequest() {
        return legacyExtraction == null ? null : legacyExtraction.getUUID("request");
    }

    public long legacyRequestedFe() {
        return legacyExtraction == null ? 0L : legacyExtraction.getLong("requested_fe");
    }

    public void beginExtract(String source, long requestedFe, double joulesPerFe) {
        // Because knownJoules() truncates, a fractional residue below one joule does not block a
        // new extraction; loadState likewise allows under one joule in extract phase.
        if (requiresReconciliation() || knownJoules() != 0L || !SOURCES.contains(source)
                || requestedFe <= 0L || !Double.isFinite(joulesPerFe) || joulesPerFe <= 0.0D) {
            throw new IllegalStateException("Energy transfer unavailable or invalid request");
        }
        this.source = source;
        this.requestedFe = requestedFe;
        this.joulesPerFe = joulesPerFe;
        this.request = null;
        this.phase = "extract";
    }

    public void extracted(long amount) {
        extracted(BigDecimal.valueOf(amount));
    }

    public void extracted(double amount) {
        if (!Double.isFinite(amount)) throw new IllegalStateException("Invalid energy receipt");
        // new BigDecimal keeps the exact binary value of the double rather than its shortest
        // decimal form.
        extracted(new BigDecimal(amount));
    }

    private void extracted(BigDecimal amount) {
        // The receipt must fall between 0 and the requested FE, and only while an extraction is
        // pending.
        if (!"extract".equals(phase) || amount.signum() < 0
                || amount.compareTo(BigDecimal.valueOf(requestedFe)) > 0) {
            throw new IllegalStateException("Invalid extracted energy: " + amount + "/" + requestedFe);
        }
        knownJoules = knownJoules.add(convertedEnergy(amount, joulesPerFe));
        // A zero receipt leaves nothing retained, so finishIfEmpty returns the record to idle.
        requestedFe = 0L;
        phase = "known";
        finishIfEmpty();
    }

    public long beginCredit(long beforeFe, long maxStored) {
        if (requiresReconciliation()) throw new IllegalStateException("Energy result requires reconciliation");
        // Only whole joules are offered: with 12.6 joules retained and a remaining capacity of 5,
        // the offer is 5; with a capacity of 100 it is 12.
        long offer = Math.min(knownJoules(), Ae2EnergyMath.remainingCapacity(beforeFe, maxStored));
        // With no room or no whole joule to give, the phase stays unchanged and 0 is returned.
        if (offer <= 0L) return 0L;
        this.beforeCredit = beforeFe;
        this.offeredCredit = offer;
        this.phase = "credit";
        return offer;
    }

    public void credited(long afterFe) {
        // The stored amount must have risen by between 0 and offeredCredit since beginCredit.
        if (!"credit".equals(phase) || afterFe < beforeCredit || afterFe - beforeCredit > offeredCredit) {
            throw new IllegalStateException("Invalid local energy receipt");
        }
        // Example: before 100, offered 12, after 110 subtracts 10, so 12.6 retained becomes 2.6
        // and the record stays known.
        knownJoules = knownJoules.subtract(BigDecimal.valueOf(afterFe - beforeCredit));
        beforeCredit = 0L;
        offeredCredit = 0L;
        phase = "known";
        finishIfEmpty();
    }

    public void resolve(UUID requestId, BigDecimal amount) {
        if (unreadable != null || requestId == null || amount == null || amount.signum() < 0)
            throw new IllegalArgumentException("Energy request identity or amount does not match");
        // The legacy id is checked first, so a legacy receipt is matched even while no active
        // request exists.
        if (requestId.equals(legacyRequest())) {
            resolveLegacyExtraction(amount);
            return;
        } else if (!requestId.equals(request())) {
            throw new IllegalArgumentException("Energy request identity or amount does not match");
        }
        if ("extract".equals(phase)) {
            // stripTrailingZeros lets 5.00 pass as whole FE while 5.5 is rejected.
            if ("applied_flux_fe".equals(source) && amount.stripTrailingZeros().scale() > 0) {
                throw new IllegalArgumentException("AppliedFlux receipt must contain whole FE");
            }
            extracted(amount);
        } else if ("credit".equals(phase)) {
            // longValueExact throws ArithmeticException on a fractional or out-of-range amount,
            // and addExact guards the sum passed to credited.
            long credited = amount.longValueExact();
            if (credited > offeredCredit) throw new IllegalArgumentException("Energy credit exceeds request");
            credited(Math.addExact(beforeCredit, credited));
        } else {
            throw new IllegalStateException("Energy request is already known");
        }
    }

    private void resolveLegacyExtraction(BigDecimal amount) {
        // An extract or credit still pending must be settled before the legacy receipt is merged
        // into the retained joules.
        if (requiresReconciliation()) throw new IllegalStateException("Resolve the current energy request before the legacy receipt");
        // The receipt may be at most twice the halved native request derived from
        // legacyRequestedFe.
        if (amount.compareTo(BigDecimal.valueOf(legacyNativeRequest(legacyRequestedFe()) * 2.0D)) > 0)
            throw new IllegalArgumentException("Legacy energy receipt exceeds the original AE request");
        double legacyJoulesPerFe = legacyExtraction.getDouble("joules_per_fe");
        BigDecimal retained = knownJoules.add(convertedEnergy(amount, legacyJoulesPerFe));
        // Retained joules may exceed MAX_JOULES by at most one legacy rate unit, the same bound
        // loadState enforces.
        if (retained.compareTo(MAX_JOULES.add(BigDecimal.valueOf(legacyJoulesPerFe))) > 0) {
            throw new IllegalStateException("Credit the retained energy before adding this legacy receipt");
        }
        // A zero receipt only drops the legacy record; a positive one adopts the legacy id and
        // rate as a known ae_native record.
        if (amount.signum() > 0) {
            request = legacyRequest();
            source = "ae_native";
            joulesPerFe = legacyJoulesPerFe;
            knownJoules = retained;
            requestedFe = 0L;
            phase = "known";
        }
        legacyExtraction = null;
        finishIfEmpty();
    }

    /**
     * Multiplies by the rate's shortest decimal form; the product's scale is the amount's scale
     * plus the rate's, and the check keeps it within MAX_SAVED_SCALE.
     */
    private static BigDecimal convertedEnergy(BigDecimal amount, double joulesPerFe) {
        BigDecimal exactRate = BigDecimal.valueOf(joulesPerFe);
        if (amount.scale() > MAX_SAVED_SCALE - exactRate.scale()) {
            throw new IllegalArgumentException("Energy receipt precision exceeds the saved format");
        }
        return amount.multiply(exactRate);
    }

    public void save(CompoundTag tag) {
        // Unreadable data is written back unchanged rather than replaced.
        if (unreadable != null) {
            tag.put(NBT_KEY, unreadable.copy());
            return;
        }
        // An idle transfer with no legacy record removes its key entirely.
        if (phase == null && legacyExtraction == null) {
            tag.remove(NBT_KEY);
            return;
        }
        CompoundTag saved = new CompoundTag();
        saved.putInt("version", 2);
        if (phase != null) {
            // request() assigns an id here if none has been generated yet.
            saved.putUUID("request", request());
            saved.putString("phase", phase);
            saved.putString("source", source);
            saved.putLong("requested_fe", requestedFe);
            saved.putDouble("joules_per_fe", joulesPerFe);
            // Stored as a plain decimal string so the exact fractional joules survive a reload.
            saved.putString("known_joules", knownJoules.toPlainString());
            saved.putLong("before_credit", beforeCredit);
            saved.putLong("offered_credit", offeredCredit);
        }
        if (legacyExtraction != null) {
            saved.put("legacy_extract", legacyExtraction.copy());
        }
        tag.put(NBT_KEY, saved);
    }

    public void load(CompoundTag tag) {
        // Clearing first means a missing key leaves the transfer idle.
        clear();
        Tag saved = tag.get(NBT_KEY);
        if (saved == null) return;
        try {
            if (!(saved instanceof CompoundTag state)
                    || !state.contains("version", Tag.TAG_INT)
                    || state.getInt("version") != 1 && state.getInt("version") != 2) {
                throw new IllegalArgumentException("Invalid energy transfer version");
            }
            if (state.contains("legacy_extract")) {
                // A legacy record is only valid inside version 2, must itself be version 1, and
                // may not nest another legacy record.
                if (state.getInt("version") != 2 || !(state.get("legacy_extract") instanceof CompoundTag legacy)
                        || !legacy.contains("version", Tag.TAG_INT) || legacy.getInt("version") != 1
                        || legacy.contains("legacy_extract")) {
                    throw new IllegalArgumentException("Invalid legacy energy transfer");
                }
                // A scratch instance validates the nested record through loadState without
                // touching this one's fields.
                Ae2EnergyTransfer version = new Ae2EnergyTransfer();
                version.loadState(legacy);
                if (!version.hasLegacyRoundingRisk()) {
                    throw new IllegalArgumentException("Legacy energy transfer does not match the rounding migration");
                }
                legacyExtraction = legacy.copy();
            }
            if (state.contains("phase")) {
                loadState(state);
            } else if (legacyExtraction == null || !java.util.Set.of("version", "legacy_extract").containsAll(state.getAllKeys())) {
                throw new IllegalArgumentException("Missing active energy transfer");
            }
            // A version-1 extract with rounding risk becomes the legacy record and the active side
            // turns into a known record with no request; finishIfEmpty clears that side when no
            // joules were retained.
            if (state.getInt("version") == 1 && hasLegacyRoundingRisk()) {
                legacyExtraction = state.copy();
                request = null;
                requestedFe = 0L;
                phase = "known";
                finishIfEmpty();
            }
        } catch (RuntimeException ex) {
            // Any RuntimeException, such as a malformed known_joules number, discards partial
            // state and keeps the raw tag.
            clear();
            unreadable = saved.copy();
        }
    }

    private void loadState(CompoundTag state) {
        // The type checks run before any read, and the length cap is checked before the string is
        // parsed.
        if (!state.hasUUID("request") || !state.contains("phase", Tag.TAG_STRING)
                || !state.contains("source", Tag.TAG_STRING) || !SOURCES.contains(state.getString("source"))
                || !state.contains("requested_fe", Tag.TAG_LONG)
                || !state.contains("joules_per_fe", Tag.TAG_DOUBLE)
                || !state.contains("known_joules", Tag.TAG_STRING)
                || state.getString("known_joules").length() > MAX_SAVED_ENERGY_LENGTH
                || !state.contains("before_credit", Tag.TAG_LONG)
                || !state.contains("offered_credit", Tag.TAG_LONG)) {
            throw new IllegalArgumentException("Invalid energy transfer header");
        }
        long savedRequestedFe = state.getLong("requested_fe");
        double savedJoulesPerFe = state.getDouble("joules_per_fe");
        BigDecimal savedKnownJoules = new BigDecimal(state.getString("known_joules"));
        long savedBeforeCredit = state.getLong("before_credit");
        long savedOfferedCredit = state.getLong("offered_credit");
        // Each phase has its own invariants: extract holds under one joule and no credit fields,
        // credit needs an offer no larger than the retained joules, and known needs a positive
        // balance.
        boolean valid = switch (state.getString("phase")) {
            case "extract" -> savedRequestedFe > 0L && savedKnownJoules.compareTo(BigDecimal.ONE) < 0
                    && savedBeforeCredit == 0L && savedOfferedCredit == 0L;
            case "credit" -> savedRequestedFe == 0L && savedOfferedCredit > 0L
                    && savedBeforeCredit >= 0L && savedOfferedCredit <= Long.MAX_VALUE - savedBeforeCredit
                    && savedKnownJoules.compareTo(BigDecimal.valueOf(savedOfferedCredit)) >= 0;
            case "known" -> savedRequestedFe == 0L && savedKnownJoules.signum() > 0
                    && savedBeforeCredit == 0L && savedOfferedCredit == 0L;
            default -> false;
        };
        // Every phase also needs a finite positive rate and a non-negative balance with a scale
        // from 0 to MAX_SAVED_SCALE, at most one rate unit above MAX_JOULES.
        if (!valid || !Double.isFinite(savedJoulesPerFe) || savedJoulesPerFe <= 0.0D
                || savedKnownJoules.signum() < 0 || savedKnownJoules.scale() < 0
                || savedKnownJoules.scale() > MAX_SAVED_SCALE
                || savedKnownJoules.compareTo(MAX_JOULES.add(BigDecimal.valueOf(savedJoulesPerFe))) > 0) {
            throw new IllegalArgumentException("Invalid energy transfer state");
        }
        // Fields are assigned only after every check passes, so a rejected record leaves them
        // cleared.
        request = state.getUUID("request");
        phase = state.getString("phase");
        source = state.getString("source");
        requestedFe = savedRequestedFe;
        joulesPerFe = savedJoulesPerFe;
        knownJoules = savedKnownJoules;
        beforeCredit = savedBeforeCredit;
        offeredCredit = savedOfferedCredit;
    }

    /**
     * True only for an ae_native extract whose halved request, doubled and compared in
     * BigDecimal.valueOf's decimal form, exceeds the requested FE.
     */
    private boolean hasLegacyRoundingRisk() {
        return "extract".equals(phase) && "ae_native".equals(source)
                && BigDecimal.valueOf(legacyNativeRequest(requestedFe) * 2.0D)
                        .compareTo(BigDecimal.valueOf(requestedFe)) > 0;
    }

    /**
     * Halves the request in double arithmetic and steps one double lower if twice the result
     * exceeds requestedFe; for 3 it returns 1.5, whose double is exactly 3, so no step is taken.
     */
    private static double legacyNativeRequest(long requestedFe) {
        double legacy = requestedFe / 2.0D;
        if (BigDecimal.valueOf(legacy).multiply(BigDecimal.valueOf(2L))
                .compareTo(BigDecimal.valueOf(requestedFe)) > 0) {
            legacy = Math.nextDown(legacy);
        }
        return legacy;
    }

    /**
     * Called after every balance change, so a record holding exactly zero joules never stays
     * active.
     */
    private void finishIfEmpty() {
        if (knownJoules.signum() == 0) clearActive();
    }

    /**
     * Unlike clearActive, this also drops the legacy record.
     */
    public void clear() {
        clearActive();
        legacyExtraction = null;
    }

    private void clearActive() {
        request = null;
        phase = null;
        source = "";
        requestedFe = 0L;
        joulesPerFe = 0.0D;
        knownJoules = BigDecimal.ZERO;
        beforeCredit = 0L;
        offeredCredit = 0L;
        // This also drops the unreadable tag, so load's catch sets it again after clearing.
        unreadable = null;
    }
}
