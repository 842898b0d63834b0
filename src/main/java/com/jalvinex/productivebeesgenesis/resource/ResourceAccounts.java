/*
 * Holds every resource account of one server, keyed by a random source id in insertion order. Each
 * access is checked against the creating thread and a closed flag. Every mutation passes through
 * beforeChange, which refuses work once the set is isolated, runs the owner callback and then
 * advances the revision. A running storage reservation tracks the estimated saved size of all
 * accounts against a byte budget, so growth is rejected before it is applied. load rebuilds the
 * set from NBT and cancels unstarted reservations; if any runtime failure occurs it empties the
 * set and keeps the raw data, so save returns that data unchanged.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

/** Complete server-owned resource-account set. */
public final class ResourceAccounts {
    /**
     * Cap enforced both by create and by load on the saved list length.
     */
    public static final int MAX_ACCOUNTS = 512;
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes, the upper bound accepted for storageLimit.
     */
    static final long MAX_FILE_NBT_BYTES = 64L * 1024L * 1024L;
    /**
     * Fixed size of an empty store; it is the starting reservation and the lowest budget the
     * constructor accepts.
     */
    private static final long STORAGE_BASE = storageBase();

    /**
     * Captured at construction; checkThread rejects calls from any other thread.
     */
    private final Thread ownerThread;
    /**
     * LinkedHashMap keeps creation or load order, so snapshot and save list accounts in a stable
     * order.
     */
    private final Map<UUID, ResourceAccount> accounts = new LinkedHashMap<>();
    private final Runnable changed;
    private final long storageLimit;
    private long revision;
    private long reservedStorage = STORAGE_BASE;
    /**
     * Non-null only after a failed load; the set is then isolated and save returns a copy of this
     * tag.
     */
    private CompoundTag preservedData;
    /**
     * An empty string means healthy; any other value makes beforeChange throw.
     */
    private String persistenceFailure = "";
    private boolean closed;

    public ResourceAccounts(Runnable changed) {
        this(changed, MAX_FILE_NBT_BYTES);
    }

    /**
     * Package-visible so callers can choose a smaller budget, which must lie in [STORAGE_BASE,
     * MAX_FILE_NBT_BYTES].
     */
    ResourceAccounts(Runnable changed, long storageLimit) {
        this.ownerThread = Thread.currentThread();
        this.changed = Objects.requireNonNull(changed);
        if (storageLimit < STORAGE_BASE || storageLimit > MAX_FILE_NBT_BYTES)
            throw new IllegalArgumentException("Invalid resource storage budget");
        this.storageLimit = storageLimit;
    }

    /**
     * Builds the shape save produces with no accounts, wrapped under "data" with the current data
     * version, to measure the fixed overhead.
     */
    private static long storageBase() {
        var data = new CompoundTag();
        data.putInt("version", 1);
        data.putLong("revision", 0L);
        data.put("accounts", new ListTag());
        var wrapper = new CompoundTag();
        wrapper.put("data", data);
        NbtUtils.addCurrentDataVersion(wrapper);
        return wrapper.sizeInBytes();
    }

    /** Persisted size currently reserved by the account set. */
    long reservedStorage() { checkThread(); return reservedStorage; }

    /**
     * Swaps the account's old budget for the new one. For example, reserved 1000, old budget 200
     * and updated 350 give 1150. The limit check runs before beforeChange, so a rejected growth
     * leaves the revision and callback untouched.
     */
    void admitStorage(ResourceAccount account, long updated) {
        long nextTotal = reservedStorage - account.storageBudget + updated;
        if (nextTotal > storageLimit) throw new IllegalStateException("Resource account save capacity reached");
        beforeChange(account);
        reservedStorage = nextTotal;
        account.storageBudget = updated;
    }

    /**
     * Recomputes the budget with no limit check and no beforeChange; load uses it after
     * cancellations shrink an account. It adds the same extra 4 used by create and load.
     */
    void releaseStorage(ResourceAccount account) {
        long updated = ResourceAccountData.storageBudget(account) + 4L;
        reservedStorage += updated - account.storageBudget;
        account.storageBudget = updated;
    }

    /** Server-wide revision counter, incremented on every change. */
    public long revision() { checkThread(); return revision; }

    /** Diagnostic for a persistence/mutation failure that isolates the set. */
    public String persistenceFailure() { checkThread(); return persistenceFailure; }
    public boolean hasInvalidData() { checkThread(); return preservedData != null; }

    /** Creates one source account with a fresh unique id. */
    public ResourceAccount create(UUID creatorId, ResourceAccount.Binding binding) {
        checkThread();
        Objects.requireNonNull(creatorId); Objects.requireNonNull(binding);
        // The count limit and the binding clash are checked before an id is drawn or any state
        // changes.
        if (accounts.size() >= MAX_ACCOUNTS) throw new IllegalStateException("Resource account limit reached");
        checkBindingFree(binding, null);
        UUID id;
        // Redraws on the rare id collision so the map key stays unique.
        do { id = UUID.randomUUID(); } while (accounts.containsKey(id));
        var created = new ResourceAccount(this, id, creatorId, binding);
        // admitStorage may throw on the budget; the account is then never added to the map.
        admitStorage(created, ResourceAccountData.storageBudget(created) + 4L);
        accounts.put(id, created);
        return created;
    }

    /** Removes an idle source without changing any other account. */
    public boolean retireEmpty(ResourceAccount.Reference reference) {
        checkThread();
        ResourceAccount account = accounts.get(reference.sourceId());
        // The whole reference must equal the account's current one, so a reference from an earlier
        // generation is refused.
        if (account == null || !account.reference().equals(reference))
            throw new IllegalStateException("Stale account retirement");
        // Only fully idle accounts are removed; any binding, balance, energy, job or suspension
        // returns false with no change.
        if (account.binding != null || !account.available.isEmpty()
                || account.retainedEnergyJoules.signum() > 0
                || account.production != null || account.transfer != null
                || !account.centrifugeWork.isEmpty()
                || !account.suspendedLanes.isEmpty() || !account.suspendedTransfers.isEmpty()
                || !account.suspension.isEmpty()) return false;
        // beforeChange runs first, so an isolated set throws before anything is removed.
        beforeChange(account);
        accounts.remove(account.id);
        account.releaseSnapshots();
        reservedStorage -= account.storageBudget;
        return true;
    }
    /**
     * Compares identity, so a retired account object fails even if another object holds the same
     * id.
     */
    void checkLive(ResourceAccount account) {
        checkThread();
        if (accounts.get(account.id) != account) throw new IllegalStateException("Retired resource account");
    }

    public int size() { checkThread(); return accounts.size(); }
    /**
     * An immutable copy; later additions or removals do not show up in it.
     */
    public List<ResourceAccount> snapshot() { checkThread(); return List.copyOf(accounts.values()); }
    public ResourceAccount find(UUID sourceId) { checkThread(); return accounts.get(sourceId); }

    /** Returns the account matching the reference and binding, or throws if it is unknown or stale. */
    public ResourceAccount bound(ResourceAccount.Reference reference, ResourceAccount.Binding binding) {
        checkThread();
        ResourceAccount account = accounts.get(reference.sourceId());
        // A null binding always throws, even when the stored account is also unbound.
        if (account == null || account.generation != reference.generation()
                || !Objects.equals(account.binding, binding) || binding == null)
            throw new IllegalStateException("Unknown or stale resource binding");
        return account;
    }

    /**
     * Linear scan. Two bindings clash when dimension and packed position are equal. exceptAccount
     * is skipped so an account can keep its own binding, and a null exceptAccount skips nothing.
     */
    void checkBindingFree(ResourceAccount.Binding binding, UUID exceptAccount) {
        checkThread();
        for (ResourceAccount account : accounts.values()) {
            if (account.id.equals(exceptAccount) || account.binding == null) continue;
            if (binding.dimension().equals(account.binding.dimension())
                    && binding.packedPosition() == account.binding.packedPosition())
                throw new IllegalStateException("A resource source already owns this binding");
        }
    }

    /**
     * Once closed, every call fails, reads included.
     */
    void checkThread() {
        if (Thread.currentThread() != ownerThread || closed)
            throw new IllegalStateException("Resource account accessed outside its owning server lifecycle");
    }

    void beforeChange(ResourceAccount account) {
        checkThread();
        if (preservedData != null || !persistenceFailure.isEmpty())
            throw new IllegalStateException("Resource accounts are isolated: " + persistenceFailure);
        // incrementExact throws on overflow before the callback runs, so the revision never wraps.
        long nextRevision = Math.incrementExact(revision);
        // Notify the owner before committing the new revision.
        changed.run();
        revision = nextRevision;
        // Snapshots are invalidated only after the new revision is committed.
        account.invalidateSnapshots();
    }

    /**
     * Until confirmPersistence clears it, every later beforeChange throws with this text.
     */
    void failPersistence(String failure) {
        checkThread();
        persistenceFailure = Objects.requireNonNull(failure);
    }

    void confirmPersistence() {
        checkThread();
        // A failure from an invalid load cannot be cleared here; only a healthy set is restored.
        if (preservedData == null) persistenceFailure = "";
    }

    public CompoundTag save() {
        checkThread();
        // Returns a copy so callers cannot alter the preserved data; an isolated set saves its
        // original input unchanged.
        if (preservedData != null) return preservedData.copy();
        var data = new CompoundTag();
        data.putInt("version", 1);
        data.putLong("revision", revision);
        var list = new ListTag();
        accounts.values().forEach(account -> list.add(ResourceAccountData.save(account)));
        data.put("accounts", list);
        return data;
    }

    public static ResourceAccounts load(CompoundTag data, Runnable changed) {
        var result = new ResourceAccounts(changed);
        try {
            ResourceAccountData.keys(data, Set.of("version", "revision", "accounts"));
            if (!data.contains("version", Tag.TAG_INT) || data.getInt("version") != 1
                    || !(data.get("accounts") instanceof ListTag list)
                    || list.size() > MAX_ACCOUNTS || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND)
                throw new IllegalArgumentException("Invalid resource account store");
            result.revision = ResourceAccountData.number(data, "revision");
            if (result.revision < 0L) throw new IllegalArgumentException("Invalid account revision");
            for (Tag tag : list) {
                CompoundTag record = (CompoundTag) tag;
                ResourceAccount account = ResourceAccountData.load(result, record);
                // The binding is checked before the record is added, so it is compared only with
                // earlier records.
                if (account.binding != null) result.checkBindingFree(account.binding, null);
                if (result.accounts.putIfAbsent(account.id, account) != null)
                    throw new IllegalArgumentException("Duplicate resource source identity");
                // During load, reservations are summed without being compared to storageLimit.
                account.storageBudget = ResourceAccountData.storageBudget(account) + 4L;
                result.reservedStorage += account.storageBudget;
            }
            var cancelled = new LinkedHashMap<UUID, Integer>();
            for (ResourceAccount account : result.accounts.values()) {
                // Runs after all records are in, so each count is taken on a fully loaded set.
                int count = ResourceAccountData.cancelUnstartedReservations(account);
                if (count > 0) {
                    result.releaseStorage(account);
                    cancelled.put(account.id, count);
                }
            }
            if (!cancelled.isEmpty()) {
                // Record the cancellations as a change so they are saved.
                result.revision = Math.incrementExact(result.revision);
                result.changed.run();
                int total = cancelled.values().stream().mapToInt(Integer::intValue).sum();
                ProductiveBeesGenesis.LOGGER.info(
                        "资源账户加载完成，撤销 {} 个未启动预约（source=数量）：{}；预约未进入 STARTED，未消费输入或能量，原余额与已付工作保持不变",
                        total, cancelled);
            }
        } catch (RuntimeException failure) {
            // Any runtime failure, including from a half-loaded record, drops all accounts parsed
            // so far.
            result.accounts.clear();
            result.preservedData = data.copy();
            result.persistenceFailure = failure.toString();
        }
        return result;
    }

    /** Releases all snapshots and permanently closes this set. */
    public void close() {
        checkThread();
        // Snapshots are released before the closed flag is set, because checkThread would reject
        // later calls.
        accounts.values().forEach(ResourceAccount::releaseSnapshots);
        closed = true;
    }
}
