package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Upgrade transaction record retained inside the Apiary BlockEntity NBT.
 *
 * <p>It records request identity, lifecycle phase, the source snapshot and any failure.
 * {@link #complete()} removes the entire record. Accessors treat records that do not
 * match the expected layout and version as invalid.</p>
 */
public final class ApiaryUpgradeRecovery {

    static final String NBT_KEY = "productivebeesgenesis_upgrade_recovery";
    private static final Set<String> FIELDS =
            Set.of("version", "request", "source", "phase", "failure", "settled");

    private final TileEntityMekApiary tile;
    private Tag raw;
    private boolean executing;

    ApiaryUpgradeRecovery(TileEntityMekApiary tile) {
        this.tile = tile;
    }

    public boolean blocked() {
        // A record that is present but unreadable also blocks, and only complete() clears it, so
        // corrupt data cannot be silently overwritten by begin().
        return raw != null && (!readable() || !((CompoundTag) raw).getBoolean("settled"));
    }

    public UUID request() {
        return readable() ? ((CompoundTag) raw).getUUID("request") : null;
    }

    public String phase() {
        return readable() ? ((CompoundTag) raw).getString("phase") : "invalid";
    }

    public String failure() {
        return readable() ? ((CompoundTag) raw).getString("failure") : "Invalid retained upgrade data";
    }

    /**
     * Returns a copy of the compound persisted in the Apiary tile NBT, without
     * revalidating or sanitizing it, or an empty compound when no record exists.
     */
    public Tag snapshot() {
        return raw == null ? new CompoundTag() : raw.copy();
    }

    void save(CompoundTag tag) {
        if (raw != null) tag.put(NBT_KEY, raw.copy());
    }

    void load(CompoundTag tag) {
        Tag stored = tag.get(NBT_KEY);
        // The stored tag is copied so that later edits to the record never alias the caller's NBT.
        // A reload always means no apply is in progress.
        raw = stored == null ? null : stored.copy();
        executing = false;
    }

    void begin(UUID uuid, CompoundTag source, String phase) {
        // A settled record is simply replaced. An unsettled or unreadable one must first be
        // acknowledged or completed.
        if (blocked()) throw new IllegalStateException("Previous upgrade still requires settlement");
        CompoundTag recovery = new CompoundTag();
        recovery.putInt("version", 1);
        recovery.putUUID("request", uuid);
        recovery.put("source", source.copy());
        recovery.putString("phase", phase);
        recovery.putString("failure", "");
        recovery.putBoolean("settled", false);
        raw = recovery;
        executing = true;
        tile.setChanged();
    }

    void stage(String phase) {
        if (!executing || !readable()) throw new IllegalStateException("No upgrade is being applied");
        ((CompoundTag) raw).putString("phase", phase);
        tile.setChanged();
    }

    /** Marks the source as cleared and ends the executing state. */
    void sourceCleared() {
        // This has to run before executing is cleared, because stage() throws when nothing is
        // executing.
        stage("source_cleared");
        executing = false;
    }

    /** Commits settlement by removing the recovery record. */
    void complete() {
        raw = null;
        executing = false;
        tile.setChanged();
    }

    /** Finishes only for the current request once its source has been cleared. */
    void transferred(UUID uuid) {
        // An unreadable record makes request() null, so this throws instead of completing.
        if (!uuid.equals(request()) || !phase().equals("source_cleared")) throw new IllegalStateException("Upgrade source was not completely released");
        complete();
    }

    /**
     * Settles a failed, non-executing record in the "source_clear" phase when the tile's
     * current full state, including production progress, equals the retained source snapshot.
     */
    boolean settleIntactSource(HolderLookup.Provider lookup) {
        // Only failed records qualify, so an empty failure string means there is nothing to
        // settle.
        if (!blocked() || !readable() || executing || !phase().equals("source_clear") || failure().isEmpty()) return false;
        CompoundTag current = tile.saveWithFullMetadata(lookup);
        // The tile's own recovery record is stripped so it cannot make the comparison with the
        // source snapshot fail.
        current.remove(NBT_KEY);
        CompoundTag raw = (CompoundTag) this.raw;
        CompoundTag sourceCopy = raw.getCompound("source").copy();
        // Normalize the retained production snapshot through a load/save round trip so it
        // compares against the tile's current state in the same form.
        if (sourceCopy.get(ApiaryOutputBuffer.nbtKey()) instanceof CompoundTag buffer
                && buffer.get("production") instanceof CompoundTag production) {
            // This is a scratch state used only for normalization. The no-op callback keeps
            // loading it from notifying anything.
            ApiaryProductionState state = new ApiaryProductionState(tile.getBeeSlotCount(), () -> {});
            state.load(lookup, production);
            buffer.put("production", state.save(lookup));
        }
        if (!current.equals(sourceCopy)) return false;
        raw.putBoolean("settled", true);
        tile.setChanged();
        ProductiveBeesGenesis.LOGGER.info("蜂箱升级源端已按完整原快照自动恢复，位置 {}，请求 {}，原故障 {}",
                tile.getBlockPos(), request(), failure());
        return true;
    }

    void fail(Throwable e) {
        // Only the first failure is kept, and later failures do not overwrite it.
        if (raw instanceof CompoundTag recovery && recovery.getString("failure").isEmpty()) {
            String message = e.getClass().getSimpleName() + ": " + e.getMessage();
            // The stored message is capped at 512 characters. A null exception message appears as
            // "null".
            recovery.putString("failure", message.substring(0, Math.min(512, message.length())));
        }
        executing = false;
        tile.setChanged();
    }

    /**
     * Marks the blocked, non-executing record of the given request as settled.
     * Must be called on the server thread of the tile's current host.
     */
    public void acknowledgeSettled(UUID uuid) {
        // The host checks apply only while the tile has a level. A tile with no level skips them.
        if (tile.getLevel() != null && (tile.getLevel().isClientSide || tile.getLevel().getServer() == null
                || !tile.getLevel().getServer().isSameThread() || tile.isRemoved()
                || tile.getLevel().getBlockEntity(tile.getBlockPos()) != tile)) {
            throw new IllegalStateException("Upgrade recovery requires its current server host");
        }
        if (executing || !blocked() || uuid == null || !uuid.equals(request())) {
            throw new IllegalStateException("Stale, invalid or executing upgrade request");
        }
        ((CompoundTag) raw).putBoolean("settled", true);
        tile.setChanged();
    }

    private boolean readable() {
        // The key set must match FIELDS exactly, so any extra or missing field makes the whole
        // record invalid.
        return raw instanceof CompoundTag recovery
                && FIELDS.equals(recovery.getAllKeys())
                && recovery.contains("version", net.minecraft.nbt.Tag.TAG_INT)
                && recovery.getInt("version") == 1
                && recovery.hasUUID("request")
                && recovery.contains("source", net.minecraft.nbt.Tag.TAG_COMPOUND)
                && recovery.contains("phase", net.minecraft.nbt.Tag.TAG_STRING)
                && recovery.contains("failure", net.minecraft.nbt.Tag.TAG_STRING)
                && recovery.contains("settled", net.minecraft.nbt.Tag.TAG_BYTE)
                && (recovery.getByte("settled") == 0 || recovery.getByte("settled") == 1);
    }
}
