/*
 * Links a supported hive, apiary or centrifuge block entity to a resource account held in the
 * server's ResourceRuntime account store, and keeps that link's settings as a serializable
 * attachment. Static entry points create, reclaim, retire and carry over the link: bind, claim,
 * ensureMechanical, removed, and prepareUpgrade with Upgrade.apply. Most instance operations first
 * pass through account(...), which rejects unbound, removed or replaced block entities and caches
 * the position binding. A malformed saved tag is kept verbatim in preservedInvalid, and binding,
 * claiming and upgrading are then refused. Per-side native output settings live alongside, with
 * energy handed to ResourceMekEnergyConfig whenever that class manages the owner.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.api.resource.ResourceHostAdapter;
import com.jalvinex.productivebeesgenesis.api.resource.ResourceHostApi;
import com.jalvinex.productivebeesgenesis.apiary.BeeSlot;
import com.jalvinex.productivebeesgenesis.apiary.TileEntityMekApiary;
import com.jalvinex.productivebeesgenesis.inventory.TieredInputSlot;
import com.jalvinex.productivebeesgenesis.mek.IMekCentrifugeTile;
import com.jalvinex.productivebeesgenesis.mek.PbRecipeContext;
import com.jalvinex.productivebeesgenesis.resource.ResourceAccount.Binding;
import com.jalvinex.productivebeesgenesis.resource.ResourceAccount.Reference;

import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntity;
import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntityAbstract;
import cy.jdkdigital.productivebees.common.block.entity.CentrifugeBlockEntity;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import mekanism.api.inventory.IInventorySlot;
import mekanism.api.security.IBlockSecurityUtils;
import mekanism.common.lib.security.ISecurityTile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Per-block-entity resource host state; the annotation lets the static register handler receive
 * the registry event that publishes TYPE.
 */
@EventBusSubscriber(modid = "productivebeesgenesis")
public final class ResourceHiveHost implements INBTSerializable<CompoundTag> {
    /**
     * Built with the no-argument constructor, so a fresh attachment is unbound, has the default
     * capacity, has ME output enabled and has status "".
     */
    public static final AttachmentType<ResourceHiveHost> TYPE = AttachmentType.serializable(ResourceHiveHost::new).build();
    /**
     * Base buffer limit for each non-EMC resource; built-in hosts multiply it by a slot tier, so a
     * multiplier of 4 gives 4,000,000.
     */
    public static final long DEFAULT_CAPACITY = 1_000_000L;
    /**
     * Account identity (source id plus generation); null means the host is unbound.
     */
    private Reference reference;
    /**
     * Cached binding, together with the type it was computed for; account() rebuilds it whenever
     * the type, packed position or dimension no longer match.
     */
    private Binding accountBinding;
    private BlockEntityType<?> bindingType;
    /**
     * Selected output, compared as the pair (port, packed position) by isOutput; outputPosition
     * only counts while outputPort is non-null.
     */
    private UUID outputPort;
    private long outputPosition;
    private long capacity = DEFAULT_CAPACITY;
    /**
     * One-shot flag for the capacity raise in account(); claim and deserializeNBT reset it, so the
     * raise runs again after either.
     */
    private boolean mechanicalCapacityResolved;
    /**
     * Copy of a rejected saved tag; while set, serializeNBT writes it back unchanged and bind,
     * claim and upgrade all refuse.
     */
    private CompoundTag preservedInvalid;
    /**
     * Short status code shown for the host, such as "binding_unavailable" or "reference_conflict".
     */
    private String status = "";
    /**
     * Only reported through meOutputEnabled(), which also requires meOutputMigrated.
     */
    private boolean meOutputEnabled = true;
    /**
     * Null means EMC goes to the account owner; see emcRecipient(...).
     */
    private UUID emcRecipient;
    /**
     * Set to false on load when an output port was saved without an "me_output" key;
     * migrateMeOutput then switches ME output off once.
     */
    private boolean meOutputMigrated = true;
    private String meStatus = "offline";
    /**
     * Game time before which no new bind or recovery is tried: 20 ticks after a bind attempt, 40
     * after a recovery attempt.
     */
    private long nextBindAttempt;
    /**
     * Old identities left behind when a missing account was replaced; capped at 4 both here and
     * when loading.
     */
    private final List<CompoundTag> unresolvedReferences = new ArrayList<>();
    /**
     * Account found on the previous recovery attempt; a different result lets recovery skip the
     * 40-tick wait.
     */
    private ResourceAccount lastRecoveryAccount;
    /**
     * Package-visible per-account caches; claim, recovery and loading clear them so they are
     * rebuilt for the current identity.
     */
    ResourceCentrifugeProcessor centrifugeProcessor;
    private ResourceProductionMonitor productionMonitor;
    /**
     * Parsed side settings; invalidNativeConfig holds a raw tag that failed to parse, which
     * disables every native output query.
     */
    private ResourceSideConfig nativeConfig = new ResourceSideConfig();
    private Tag invalidNativeConfig;
    ResourceOutputAccess outputAccess;
    /**
     * Saved ME node state; serializeNBT refreshes it from outputAccess before writing.
     */
    CompoundTag meNodeData = new CompoundTag();
    /**
     * Set by prepareUpgrade; it stops removed() from dropping the reference even when the retired
     * account is empty. It is not saved.
     */
    private boolean upgradePrepared;

    public ResourceSideConfig nativeConfig() {
        return nativeConfig;
    }

    /**
     * Both kinds of rejected data count: an invalid host tag or an invalid native tag makes
     * outputs false, eject false and mask 0, and setNativeOutput throw.
     */
    public boolean nativeConfigValid() {
        return preservedInvalid == null && invalidNativeConfig == null;
    }

    /**
     * A rejected tag is returned as a copy so it survives a save and load round trip unchanged.
     */
    public Tag nativeConfigData() {
        return invalidNativeConfig == null ? nativeConfig.save() : invalidNativeConfig.copy();
    }

    /**
     * On a non-compound root, or one rejected by ResourceSideConfig.load, the raw data is kept as
     * invalid and the previous nativeConfig stays in memory but is ignored. Either way, output
     * access and capabilities are refreshed so neighbours query again.
     */
    public void readNativeConfig(BlockEntity owner, Tag data) {
        try {
            if (!(data instanceof CompoundTag root)) {
                throw new IllegalArgumentException("Invalid native resource side root");
            }
            nativeConfig = ResourceSideConfig.load(root);
            invalidNativeConfig = null;
        } catch (IllegalArgumentException invalid) {
            invalidNativeConfig = data.copy();
        }
        // Only does anything when the newly read settings are valid and still carry a pending
        // energy migration.
        migrateNativeEnergy(owner);
        if (outputAccess != null) {
            outputAccess.configurationChanged();
        }
        owner.invalidateCapabilities();
    }

    /**
     * Energy goes through the Mekanism side config when it manages the owner; every other type
     * uses nativeConfig. Both still need valid native data.
     */
    public boolean nativeOutput(BlockEntity owner, ResourceNativeType type, Direction face) {
        if (type == ResourceNativeType.ENERGY && ResourceMekEnergyConfig.manages(owner)) {
            return nativeConfigValid() && ResourceMekEnergyConfig.output(owner, face);
        }
        return nativeConfigValid() && nativeConfig.output(owner, type, face);
    }

    /**
     * Copies the stored ENERGY mask and eject flag into ResourceMekEnergyConfig once, then clears
     * the pending flag. The owner is marked changed so that completion is saved and the copy is
     * not repeated on the next load.
     */
    void migrateNativeEnergy(BlockEntity owner) {
        if (nativeConfigValid() && nativeConfig.energyMigrationPending()
                && ResourceMekEnergyConfig.manages(owner)) {
            ResourceMekEnergyConfig.set(owner, nativeConfig.mask(ResourceNativeType.ENERGY),
                    nativeConfig.eject(ResourceNativeType.ENERGY));
            nativeConfig.energyMigrationComplete();
            owner.setChanged();
        }
    }

    public boolean nativeEject(BlockEntity owner, ResourceNativeType type) {
        if (!nativeConfigValid()) return false;
        if (type == ResourceNativeType.ENERGY && ResourceMekEnergyConfig.manages(owner)) {
            return ResourceMekEnergyConfig.eject(owner);
        }
        return nativeConfig.eject(type);
    }

    public int nativeMask(BlockEntity owner, ResourceNativeType type) {
        if (!nativeConfigValid()) return 0;
        if (type == ResourceNativeType.ENERGY && ResourceMekEnergyConfig.manages(owner)) {
            return ResourceMekEnergyConfig.mask(owner);
        }
        return nativeConfig.mask(type);
    }

    /**
     * For energy on a managed owner, the Mekanism config is written first. Refresh and save only
     * happen when nativeConfig.set reports a change, so an identical setting leaves capabilities
     * untouched.
     */
    public void setNativeOutput(BlockEntity owner, ResourceNativeType type, int mask, boolean eject) {
        if (!nativeConfigValid()) throw new IllegalStateException("Invalid native resource configuration");
        if (!type.available()) throw new IllegalArgumentException("Native resource dependency missing");
        if (type == ResourceNativeType.ENERGY && ResourceMekEnergyConfig.manages(owner)) {
            ResourceMekEnergyConfig.set(owner, mask, eject);
        }
        if (nativeConfig.set(type, mask, eject)) {
            if (outputAccess != null) outputAccess.configurationChanged();
            owner.invalidateCapabilities();
            changed(owner);
        }
    }

    /**
     * Created lazily. Paths that change or drop the reference null it, so statistics restart for
     * the new identity.
     */
    public ResourceProductionMonitor productionMonitor() {
        if (productionMonitor == null) productionMonitor = new ResourceProductionMonitor();
        return productionMonitor;
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                ResourceLocation.parse("productivebeesgenesis:resource_host"), () -> TYPE);
    }

    /**
     * True for the four built-in kinds, or for any block entity that has a registered adapter.
     */
    public static boolean supports(BlockEntity hive) {
        return builtIn(hive) || ResourceHostApi.adapter(hive) != null;
    }

    private static boolean builtIn(BlockEntity hive) {
        return hive instanceof AdvancedBeehiveBlockEntity || hive instanceof TileEntityMekApiary
                || hive instanceof CentrifugeBlockEntity || isMekCentrifuge(hive);
    }

    public static boolean isMekCentrifuge(BlockEntity hive) {
        return hive instanceof IMekCentrifugeTile;
    }

    /**
     * Productive Bees hives and centrifuges are open to any player; the Mekanism apiary and
     * centrifuge go through Mekanism block security. Other hosts ask their adapter, and an
     * unregistered host is refused.
     */
    public static boolean canAccess(ServerPlayer player, BlockEntity hive) {
        if (builtIn(hive)) {
            return !(hive instanceof TileEntityMekApiary || isMekCentrifuge(hive))
                    || IBlockSecurityUtils.INSTANCE.canAccess(player, hive.getLevel(), hive.getBlockPos(), hive);
        }
        ResourceHostAdapter adapter = ResourceHostApi.adapter(hive);
        return adapter != null && adapter.canAccess(player, hive);
    }

    /**
     * Built-ins use DEFAULT_CAPACITY times the tier multiplier of the first output slot (the first
     * secondary output for a Mekanism centrifuge), clamped to at least 1. A multiplier of 0 gives
     * 1,000,000 and a multiplier of 8 gives 8,000,000. multiplyExact throws ArithmeticException on
     * overflow.
     */
    public static long capacityFor(BlockEntity hive) {
        IInventorySlot output = null;
        if (hive instanceof TileEntityMekApiary tile && !tile.getOutputSlots().isEmpty()) {
            output = tile.getOutputSlots().getFirst();
        } else if (isMekCentrifuge(hive) && hive instanceof PbRecipeContext recipes) {
            output = recipes.secondaryOutputSlot(0);
        }
        if (builtIn(hive)) {
            return Math.multiplyExact(DEFAULT_CAPACITY, output instanceof TieredInputSlot tier
                    ? Math.max(1, tier.productivebeesgenesis$getCachedMultiplier()) : 1);
        }
        ResourceHostAdapter adapter = ResourceHostApi.adapter(hive);
        if (adapter == null) throw new IllegalStateException("Unregistered resource host");
        // Adapter capacities below 1 are rejected rather than clamped.
        long value = adapter.capacity(hive);
        if (value < 1) throw new IllegalArgumentException("Invalid resource host capacity");
        return value;
    }

    /**
     * Each built-in kind checks its own slots; for the Productive Bees centrifuge that is item
     * slot 1. Adapters are asked only for hosts that are not built in, so a built-in host with
     * empty slots returns false.
     */
    public static boolean hasBees(BlockEntity hive) {
        if (hive instanceof AdvancedBeehiveBlockEntity beehive) return beehive.getOccupantCount() != 0;
        if (hive instanceof TileEntityMekApiary mke) {
            for (BeeSlot slot : mke.getBeeSlots()) if (!slot.isEmpty()) return true;
        }
        if (isMekCentrifuge(hive) && hive instanceof PbRecipeContext recipes) {
            for (int i = 0; i < recipes.processes(); i++) if (!recipes.inputSlot(i).isEmpty()) return true;
        }
        if (hive instanceof CentrifugeBlockEntity centrifuge) return !centrifuge.getItemHandler().getStackInSlot(1).isEmpty();
        ResourceHostAdapter adapter = builtIn(hive) ? null : ResourceHostApi.adapter(hive);
        return adapter != null && adapter.hasLiveWork(hive);
    }

    /**
     * Among built-ins, only the Mekanism apiary and Mekanism centrifuge count as ready, so bind
     * and claim throw for plain hives and centrifuges.
     */
    public static boolean ready(BlockEntity hive) {
        if (builtIn(hive)) return hive instanceof TileEntityMekApiary || isMekCentrifuge(hive);
        ResourceHostAdapter adapter = ResourceHostApi.adapter(hive);
        return adapter != null && adapter.ready(hive);
    }

    private static void changed(BlockEntity hive) {
        if (hive instanceof AdvancedBeehiveBlockEntityAbstract abstractHive) abstractHive.setNonSuperChanged();
        else hive.setChanged();
    }

    /**
     * Returns null instead of creating the attachment, unlike getData.
     */
    public static ResourceHiveHost existing(BlockEntity hive) {
        return hive.getExistingDataOrNull(TYPE);
    }

    /**
     * Returns null unless the host is a mechanical kind that is live on the server thread at its
     * own position; otherwise the attachment is created if needed. Invalid data is returned
     * untouched, a bound host runs recovery, and an unbound host binds to its security owner.
     */
    public static ResourceHiveHost ensureMechanical(BlockEntity hive) {
        // By precedence, the first clause is true only when the host is neither a Mekanism apiary
        // nor a Mekanism centrifuge.
        if (!(hive instanceof TileEntityMekApiary) && !isMekCentrifuge(hive)
                || !(hive.getLevel() instanceof ServerLevel level)
                || !level.getServer().isSameThread() || hive.isRemoved()
                || level.getBlockEntity(hive.getBlockPos()) != hive) return null;
        ResourceHiveHost host = hive.getData(TYPE);
        if (host.preservedInvalid != null) return host;
        if (host.reference != null) {
            host.recoverMechanicalReference(hive, level);
            return host;
        }
        if (!(hive instanceof ISecurityTile security) || security.getOwnerUUID() == null) {
            host.status("missing_owner");
            return host;
        }
        long time = level.getGameTime();
        if (time < host.nextBindAttempt) return host;
        // Set before trying, so a failed bind also waits; an attempt at time 100 allows the next
        // one at 120.
        host.nextBindAttempt = time + 20L;
        try {
            bind(hive, security.getOwnerUUID(), capacityFor(hive));
            host.status("");
        } catch (IllegalStateException unavailable) {
            host.status("binding_unavailable");
        }
        return host;
    }

    /**
     * Returns at once while the stored account still matches both the reference and this
     * position's binding. Otherwise it either reclaims the same owner's unbound account or, when
     * the account is gone, moves the host to a new account.
     */
    private void recoverMechanicalReference(BlockEntity hive, ServerLevel level) {
        if (!(hive instanceof ISecurityTile security) || security.getOwnerUUID() == null) return;
        ResourceAccounts accounts = ResourceRuntime.accounts(level.getServer()).accounts();
        ResourceAccount account = accounts.find(reference.sourceId());
        Binding binding = binding(hive);
        if (account != null && account.reference().equals(reference) && binding.equals(account.binding())) return;
        long time = level.getGameTime();
        // Throttle example: an attempt at 200 sets 240. A call at 210 that finds the same account
        // returns, but one that finds a different account, or none where there was one, proceeds.
        if (time < nextBindAttempt && account == lastRecoveryAccount) return;
        lastRecoveryAccount = account;
        nextBindAttempt = time + 40L;
        // No recovery is tried while the account store reports invalid data or a persistence
        // failure.
        if (accounts.hasInvalidData() || !accounts.persistenceFailure().isEmpty()) {
            status = "binding_unavailable";
            return;
        }
        if (account != null) {
            // An unbound account of the same owner is reclaimed when it still has the
            // stored reference or its next generation.
            if (!account.owner().equals(security.getOwnerUUID())) {
                status = "reference_owner_mismatch";
                return;
            }
            Reference currentReference = account.reference();
            // Accepts an account exactly one generation ahead: stored 5 and account 6 is
            // reclaimed, while account 7 is a conflict. The MAX_VALUE check keeps the +1 from
            // overflowing.
            boolean deployedFromCurrentKey = reference.generation() < Long.MAX_VALUE
                    && currentReference.generation() == reference.generation() + 1L;
            if (account.binding() != null
                    || !currentReference.equals(reference) && !deployedFromCurrentKey) {
                status = "reference_conflict";
                return;
            }
            try {
                Reference oldReference = reference;
                // claim resolves to this same attachment and resets its caches, so reference
                // afterwards holds the claimed value that the log records as the new one.
                claim(hive, security.getOwnerUUID(), currentReference);
                ProductiveBeesGenesis.LOGGER.info(
                        "已恢复拆装机器的资源账户，维度 {}，位置 {}，引用 {} → {}；余额和已付工作保持在原账户",
                        level.dimension().location(), hive.getBlockPos(), oldReference, reference);
            } catch (IllegalStateException rejected) {
                // A refused claim is reported as paused while the account holds isolated requests
                // or a production or transfer ticket; otherwise it is a conflict.
                status = account.hasIsolatedRequests() || account.productionTicket() != null
                        || account.transferTicket() != null ? "reference_paused" : "reference_conflict";
            }
            return;
        }
        // The account is missing: remember the old identity and continue under a new account.
        if (unresolvedReferences.size() >= 4) {
            status = "binding_unavailable";
            return;
        }
        Reference oldReference = reference;
        CompoundTag unresolved = new CompoundTag();
        unresolved.putUUID("source", oldReference.sourceId());
        unresolved.putLong("generation", oldReference.generation());
        unresolved.putString("reason", "missing_account");
        try {
            // The old identity is recorded only after create succeeds, so a rejected create leaves
            // the list and reference as they were. The old account's balances are not moved.
            ResourceAccount replacement = accounts.create(security.getOwnerUUID(), binding);
            unresolvedReferences.add(unresolved);
            reference = replacement.reference();
            // Per-account state is reset, but capacity is kept.
            productionMonitor = null;
            accountBinding = binding;
            bindingType = hive.getType();
            outputPort = null;
            emcRecipient = null;
            centrifugeProcessor = null;
            if (outputAccess != null) outputAccess.invalidate();
            outputAccess = null;
            status = "reference_recovered";
            changed(hive);
            ResourceOutputAccess.find(hive);
            ProductiveBeesGenesis.LOGGER.warn(
                    "资源引用已隔离并恢复后续生产，位置 {}，旧引用 {}，新引用 {}；未迁移或补发旧账户资产",
                    hive.getBlockPos(), oldReference, reference);
        } catch (IllegalStateException rejected) {
            status = "binding_unavailable";
        }
    }

    public boolean meOutputEnabled() {
        return meOutputMigrated && meOutputEnabled;
    }

    /**
     * Switches legacy ME output off once. It is skipped for invalid data, because
     * setMeOutputEnabled goes through account(), which would throw.
     */
    public void migrateMeOutput(BlockEntity owner) {
        if (!meOutputMigrated && preservedInvalid == null) setMeOutputEnabled(owner, false);
    }

    public String meStatus() { return meStatus; }

    public void meStatus(String value) { meStatus = value; }

    /**
     * account(...) only validates here, throwing when the host has no usable account. The early
     * return avoids marking the host changed when nothing differs after migration.
     */
    public void setMeOutputEnabled(BlockEntity expected, boolean enabled) {
        account(expected);
        if (meOutputMigrated && meOutputEnabled == enabled) return;
        meOutputEnabled = enabled;
        meOutputMigrated = true;
        changed(expected);
    }

    /**
     * Requires capacity of at least 1 and a live, ready host on the server. An already bound host
     * or one with invalid data throws. The binding cache is left empty for account() to fill.
     */
    public static Reference bind(BlockEntity hive, UUID owner, long capacity) {
        if (capacity < 1
                || !(hive.getLevel() instanceof ServerLevel level)
                || hive.isRemoved()
                || level.getBlockEntity(hive.getBlockPos()) != hive
                || !ready(hive)) {
            throw new IllegalStateException("PB resource host is not ready");
        }
        ResourceHiveHost host = hive.getData(TYPE);
        if (host.preservedInvalid != null || host.reference != null) throw new IllegalStateException("PB resource host is already bound or has invalid data");
        ResourceAccount account = ResourceRuntime.accounts(level.getServer()).accounts().create(owner, binding(hive));
        host.reference = account.reference();
        host.productionMonitor = null;
        host.emcRecipient = null;
        host.capacity = capacity;
        changed(hive);
        ResourceOutputAccess.find(hive);
        return host.reference;
    }

    /**
     * Moves an existing account onto this hive. The target must be live and ready and either
     * unbound or holding the same source at a generation no higher than id's.
     */
    public static Reference claim(BlockEntity hive, UUID owner, Reference id) {
        if (!(hive.getLevel() instanceof ServerLevel level)
                || hive.isRemoved()
                || level.getBlockEntity(hive.getBlockPos()) != hive
                || !ready(hive)) {
            throw new IllegalStateException("PB resource host is not ready");
        }
        ResourceAccount account = ResourceRuntime.accounts(level.getServer()).accounts().find(id.sourceId());
        if (account == null) throw new IllegalStateException("Unknown resource account");
        ResourceHiveHost host = hive.getData(TYPE);
        if (host.preservedInvalid != null
                || host.reference != null && (!host.reference.sourceId().equals(id.sourceId())
                || host.reference.generation() > id.generation())) {
            throw new IllegalStateException("Target hive already has a resource reference");
        }
        // Capacity is recomputed for the target rather than taken from the account; with 1,000,000
        // room, a balance of 1,000,001 in any non-EMC resource aborts the claim.
        long newCapacity = capacityFor(hive);
        // Every non-EMC balance must fit into the target buffer.
        for (Map.Entry<ResourceKey, java.math.BigInteger> item
                : account.availableExact().entrySet()) {
            if (!ResourceTypes.EMC.equals(item.getKey())
                    && item.getValue().compareTo(java.math.BigInteger.valueOf(newCapacity)) > 0) {
                throw new IllegalStateException("Target resource buffer is too small");
            }
        }
        host.reference = account.claim(owner, id, binding(hive));
        // Clearing the binding cache and capacity flag makes the next account() call rebuild the
        // binding and re-run the capacity raise.
        host.accountBinding = null;
        host.bindingType = null;
        host.mechanicalCapacityResolved = false;
        host.centrifugeProcessor = null;
        host.productionMonitor = null;
        host.emcRecipient = null;
        host.outputPort = null;
        host.capacity = newCapacity;
        host.status = "";
        changed(hive);
        ResourceOutputAccess.find(hive);
        return host.reference;
    }

    /**
     * The caller's reference must equal the stored one, which guards against acting on a stale
     * view. account(hive) validates before the account detaches, and local links are cleared only
     * after that succeeds.
     */
    public Reference detach(BlockEntity hive, UUID owner, Reference current) {
        if (!Objects.equals(reference, current)) throw new IllegalStateException("Stale resource reference");
        Reference detached = account(hive).detach(owner, current);
        reference = null;
        outputPort = null;
        productionMonitor = null;
        emcRecipient = null;
        status = "";
        changed(hive);
        return detached;
    }

    /**
     * True for an absent or unbound host and false for invalid data. A bound host also needs to be
     * live, with an account that matches its reference and binding and allows extraction.
     */
    public static boolean canUpgrade(BlockEntity hive) {
        ResourceHiveHost host = existing(hive);
        if (host == null) return true;
        if (host.preservedInvalid != null) return false;
        if (host.reference == null) return true;
        if (!(hive.getLevel() instanceof ServerLevel level)
                || hive.isRemoved()
                || level.getBlockEntity(hive.getBlockPos()) != hive) {
            return false;
        }
        ResourceAccount account = ResourceRuntime.accounts(level.getServer()).accounts().find(host.reference.sourceId());
        return account != null && account.reference().equals(host.reference)
                && java.util.Objects.equals(account.binding(), binding(hive))
                && account.canExtract(host.reference);
    }

    /**
     * Returns null when there is no attachment. An unbound host yields an Upgrade that restores
     * settings only; a bound one must allow extraction and is flagged so removed() keeps its
     * reference for apply.
     */
    public static Upgrade prepareUpgrade(BlockEntity previous) {
        ResourceHiveHost host = existing(previous);
        if (host == null) return null;
        if (host.preservedInvalid != null) throw new IllegalStateException("Invalid resource host data");
        if (host.reference == null) return new Upgrade(previous, host);
        if (!host.account(previous).canExtract(host.reference)) {
            throw new IllegalStateException("Resolve unfinished resource requests before upgrading");
        }
        host.upgradePrepared = true;
        return new Upgrade(previous, host);
    }

    /**
     * True only for two distinct live objects at the same level, position and type whose valid
     * hosts share one non-null reference.
     */
    public static boolean sameLiveReference(BlockEntity first, BlockEntity second) {
        if (first == second || second == null || second.isRemoved()
                || first.getLevel() != second.getLevel()
                || first.getType() != second.getType()
                || !first.getBlockPos().equals(second.getBlockPos())) {
            return false;
        }
        ResourceHiveHost left = existing(first);
        ResourceHiveHost right = existing(second);
        return left != null && right != null && left.preservedInvalid == null
                && right.preservedInvalid == null && left.reference != null
                && left.reference.equals(right.reference);
    }

    /**
     * Retires the account only when it still matches this host's reference and binding.
     * Upgrade.apply later expects the retired account to be unbound and one generation on.
     */
    public static void removed(BlockEntity hive) {
        if (!supports(hive) || !(hive.getLevel() instanceof ServerLevel level)) return;
        ResourceHiveHost host = existing(hive);
        if (host != null) {
            host.productionMonitor = null;
        }
        if (host == null || host.reference == null || host.preservedInvalid != null) return;
        ResourceAccounts authority = ResourceRuntime.accounts(level.getServer()).accounts();
        ResourceAccount account = authority.find(host.reference.sourceId());
        if (account == null || !account.reference().equals(host.reference)
                || !Objects.equals(account.binding(), binding(hive))) return;
        host.reference = account.retire(host.reference, binding(hive));
        host.accountBinding = null;
        host.bindingType = null;
        // Outside an upgrade, an account that retireEmpty accepts is dropped entirely, along with
        // output, EMC and ME node settings.
        if (!host.upgradePrepared && authority.retireEmpty(account.reference())) {
            host.reference = null;
            host.outputPort = null;
            host.emcRecipient = null;
            host.meNodeData = new CompoundTag();
        }
    }

    /**
     * Throws unless the host is valid, bound and live at its own position. The account itself
     * comes from the store's bound lookup for this reference and binding.
     */
    public ResourceAccount account(BlockEntity hive) {
        if (preservedInvalid != null || reference == null
                || !(hive.getLevel() instanceof ServerLevel level) || hive.isRemoved()
                || level.getBlockEntity(hive.getBlockPos()) != hive) {
            throw new IllegalStateException("Invalid PB resource host reference");
        }
        ResourceLocation dimension = level.dimension().location();
        long position = hive.getBlockPos().asLong();
        BlockEntityType<?> type = hive.getType();
        if (accountBinding == null || bindingType != type
                || accountBinding.packedPosition() != position
                || !accountBinding.dimension().equals(dimension)) {
            accountBinding = binding(hive);
            bindingType = type;
        }
        ResourceAccount account = ResourceRuntime.accounts(level.getServer()).accounts()
                .bound(reference, accountBinding);
        // Mechanical hosts raise a capacity of at least the default to their
        // current multiplier once.
        if (!mechanicalCapacityResolved && (hive instanceof TileEntityMekApiary || isMekCentrifuge(hive))) {
            if (capacity >= DEFAULT_CAPACITY) {
                long requiredCapacity = Math.max(capacity, capacityFor(hive));
                if (requiredCapacity != capacity) {
                    capacity = requiredCapacity;
                    changed(hive);
                }
            }
            mechanicalCapacityResolved = true;
        }
        return account;
    }

    /**
     * Needs a non-null level. The identity is the dimension, packed position and the registry key
     * of the block entity type.
     */
    static Binding binding(BlockEntity hive) {
        return new Binding(hive.getLevel().dimension().location(), hive.getBlockPos().asLong(),
                BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(hive.getType()));
    }

    public PbResourceCatalog catalog(ServerLevel level) {
        return ResourceRuntime.pbCatalog(level);
    }

    /**
     * Converts the long amounts to exact ones and applies the same checks.
     */
    public boolean fits(ResourceAccount account, Map<ResourceKey, Long> requested) {
        return fitsExact(account, ResourceExactAmounts.copy(requested));
    }

    /**
     * Per non-EMC key, reserved plus requested must stay within capacity. With capacity 1,000,000
     * and 900,000 reserved, a request of 100,000 fits but 100,001 does not. EMC has no buffer
     * limit here, and the account still has the final say through canReserve.
     */
    public boolean fitsExact(ResourceAccount account, Map<ResourceKey, BigInteger> requested) {
        Map<ResourceKey, BigInteger> used = account.reservedCapacity();
        for (Map.Entry<ResourceKey, BigInteger> item : requested.entrySet()) {
            if (ResourceTypes.EMC.equals(item.getKey())) continue;
            BigInteger capacityBound = BigInteger.valueOf(capacity);
            if (used.getOrDefault(item.getKey(), BigInteger.ZERO).add(item.getValue())
                    .compareTo(capacityBound) > 0) return false;
        }
        return account.canReserve(reference, requested);
    }

    /**
     * account(host) is called only for its check, so an unbound host cannot select an output. The
     * same port and position is a no-op that does not mark the host changed.
     */
    void selectOutput(BlockEntity host, UUID port, BlockPos position) {
        // Fails when the host has no valid account.
        account(host);
        if (Objects.equals(outputPort, port) && outputPosition == position.asLong()) return;
        outputPort = port;
        outputPosition = position.asLong();
        changed(host);
    }

    /**
     * Always false while the host data is invalid.
     */
    boolean isOutput(UUID port, BlockPos position) {
        return preservedInvalid == null && Objects.equals(outputPort, port)
                && outputPosition == position.asLong();
    }

    public long capacity() {
        return capacity;
    }

    /**
     * Falls back to the account owner, so it needs a valid account.
     */
    public UUID emcRecipient(BlockEntity hive) {
        return emcRecipient == null ? account(hive).owner() : emcRecipient;
    }

    /**
     * Storing the owner as null keeps the recipient following whoever owns the account. A null
     * uuid throws NullPointerException.
     */
    public void setEmcRecipient(BlockEntity hive, UUID uuid) {
        UUID stored = account(hive).owner().equals(Objects.requireNonNull(uuid)) ? null : uuid;
        if (Objects.equals(stored, emcRecipient)) return;
        emcRecipient = stored;
        changed(hive);
    }

    public Reference reference() {
        return reference;
    }

    public String status() {
        return status;
    }

    public void status(String value) {
        status = value;
    }

    /**
     * Invalid data is written back byte for byte. Reference-dependent keys appear only while
     * bound, and "me_output" only once migrated, so unmigrated legacy data is still unmigrated
     * after reloading.
     */
    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        if (preservedInvalid != null) return preservedInvalid.copy();
        if (outputAccess != null) meNodeData = outputAccess.savedMeNode();
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", 1);
        if (invalidNativeConfig != null || !nativeConfig.isDefault()) {
            tag.put("native_output", nativeConfigData());
        }
        if (reference != null) {
            tag.putUUID("source", reference.sourceId());
            tag.putLong("generation", reference.generation());
            tag.putLong("capacity", capacity);
            if (meOutputMigrated) tag.putBoolean("me_output", meOutputEnabled);
            if (emcRecipient != null) tag.putUUID("emc_recipient", emcRecipient);
            if (!meNodeData.isEmpty()) tag.put("me_node", meNodeData.copy());
            if (outputPort != null) {
                tag.putUUID("output_port", outputPort);
                tag.putLong("output_position", outputPosition);
            }
        }
        if (!unresolvedReferences.isEmpty()) {
            ListTag unresolved = new ListTag();
            unresolvedReferences.forEach(value -> unresolved.add(value.copy()));
            tag.put("unresolved_references", unresolved);
        }
        return tag;
    }

    /**
     * Every field is reset first so nothing from the previous state survives, and the old output
     * access is invalidated. Any RuntimeException during validation keeps the whole tag in
     * preservedInvalid and sets status to "invalid_host_data".
     */
    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        productionMonitor = null;
        reference = null;
        nativeConfig = new ResourceSideConfig();
        invalidNativeConfig = null;
        accountBinding = null;
        bindingType = null;
        mechanicalCapacityResolved = false;
        outputPort = null;
        preservedInvalid = null;
        centrifugeProcessor = null;
        if (outputAccess != null) outputAccess.invalidate();
        outputAccess = null;
        meNodeData = new CompoundTag();
        status = "";
        meOutputEnabled = true;
        emcRecipient = null;
        meOutputMigrated = true;
        meStatus = "offline";
        nextBindAttempt = 0L;
        lastRecoveryAccount = null;
        unresolvedReferences.clear();
        try {
            // Checked against the full set of accepted key names by ResourceAccountData.keys.
            ResourceAccountData.keys(tag, Set.of("version", "source", "generation", "capacity", "output_port", "output_position", "me_output", "me_node", "emc_recipient", "unresolved_references", "native_output"));
            // A tag without "source" may hold only version, native_output and
            // unresolved_references, so "capacity" alone is incomplete. An empty tag passes this
            // check but then fails the version check.
            if (!tag.contains("source")
                    && !Set.of("version", "native_output", "unresolved_references").containsAll(tag.getAllKeys())) {
                throw new IllegalArgumentException("Incomplete resource host reference");
            }
            if (!tag.contains("version", Tag.TAG_INT) || tag.getInt("version") != 1) {
                throw new IllegalArgumentException("Unknown resource host version");
            }
            // A bad native_output only disables native settings; it does not invalidate the host.
            if (tag.contains("native_output")) {
                try {
                    if (!(tag.get("native_output") instanceof CompoundTag side)) {
                        throw new IllegalArgumentException("Invalid native output tag");
                    }
                    nativeConfig = ResourceSideConfig.load(side);
                } catch (IllegalArgumentException invalid) {
                    invalidNativeConfig = tag.get("native_output").copy();
                }
            }
            if (tag.contains("unresolved_references")) {
                // At most 4 entries, all compounds. An empty list is accepted whatever its element
                // type.
                if (!(tag.get("unresolved_references") instanceof ListTag unresolved)
                        || unresolved.size() > 4 || !unresolved.isEmpty()
                        && unresolved.getElementType() != Tag.TAG_COMPOUND) {
                    throw new IllegalArgumentException("Invalid unresolved resource references");
                }
                for (Tag value : unresolved) {
                    // The cast is safe because the element type was checked above.
                    CompoundTag identity = (CompoundTag) value;
                    ResourceAccountData.keys(identity, Set.of("source", "generation", "reason"));
                    // Each entry needs a UUID source, a generation of at least 1, and a reason of
                    // either "missing_account" or "foreign_binding".
                    if (!identity.hasUUID("source") || !identity.contains("generation", Tag.TAG_LONG)
                            || identity.getLong("generation") < 1
                            || !identity.contains("reason", Tag.TAG_STRING)
                            || !Set.of("missing_account", "foreign_binding")
                                    .contains(identity.getString("reason"))) {
                        throw new IllegalArgumentException("Invalid unresolved resource identity");
                    }
                    unresolvedReferences.add(identity.copy());
                }
            }
            if (tag.contains("source")) {
                if (!tag.hasUUID("source") || !tag.contains("generation", Tag.TAG_LONG)
                        || !tag.contains("capacity", Tag.TAG_LONG) || tag.getLong("capacity") < 1) {
                    throw new IllegalArgumentException("Invalid resource host reference");
                }
                reference = new Reference(tag.getUUID("source"), tag.getLong("generation"));
                capacity = tag.getLong("capacity");
                if (tag.contains("emc_recipient")) {
                    if (!tag.hasUUID("emc_recipient")) {
                        throw new IllegalArgumentException("Invalid EMC recipient");
                    }
                    emcRecipient = tag.getUUID("emc_recipient");
                }
                if (tag.contains("me_node")) {
                    // The ME node is capped at 8 KiB, as measured by sizeInBytes.
                    if (!tag.contains("me_node", Tag.TAG_COMPOUND)
                            || tag.getCompound("me_node").sizeInBytes() > 8 * 1024) {
                        throw new IllegalArgumentException("Invalid resource ME node");
                    }
                    meNodeData = tag.getCompound("me_node").copy();
                }
                if (tag.contains("me_output")) {
                    if (!tag.contains("me_output", Tag.TAG_BYTE)) {
                        throw new IllegalArgumentException("Invalid resource ME switch");
                    }
                    meOutputEnabled = tag.getBoolean("me_output");
                }
                if (tag.contains("output_port") || tag.contains("output_position")) {
                    if (!tag.hasUUID("output_port")
                            || !tag.contains("output_position", Tag.TAG_LONG)) {
                        throw new IllegalArgumentException("Invalid resource output reference");
                    }
                    outputPort = tag.getUUID("output_port");
                    outputPosition = tag.getLong("output_position");
                    // A saved port without "me_output" marks legacy data for migrateMeOutput.
                    meOutputMigrated = tag.contains("me_output");
                }
            }
        } catch (RuntimeException invalid) {
            preservedInvalid = tag.copy();
            status = "invalid_host_data";
        }
    }

    /**
     * Single-use carrier of a host's saved state from a removed block entity to its replacement at
     * the same position.
     */
    public static final class Upgrade {
        private final BlockEntity previous;
        private final Reference original;
        private final CompoundTag snapshot;
        private boolean applied;

        /**
         * The snapshot is serialized here, after prepareUpgrade has set upgradePrepared; original
         * is null for an unbound host.
         */
        private Upgrade(BlockEntity previous, ResourceHiveHost host) {
            this.previous = previous;
            original = host.reference;
            snapshot = host.serializeNBT(previous.getLevel().registryAccess());
        }

        public void apply(BlockEntity replacement) {
            // Requires an unused upgrade, a ready replacement of the same Mekanism-centrifuge
            // kind, a different but removed predecessor at the same level and position, and a live
            // replacement on the server.
            if (applied || !ready(replacement)
                    || isMekCentrifuge(previous) != isMekCentrifuge(replacement)
                    || previous == replacement
                    || !previous.isRemoved()
                    || previous.getLevel() != replacement.getLevel()
                    || !previous.getBlockPos().equals(replacement.getBlockPos())
                    || !(replacement.getLevel() instanceof ServerLevel level)
                    || replacement.isRemoved()
                    || level.getBlockEntity(replacement.getBlockPos()) != replacement) {
                throw new IllegalStateException("Invalid or already used resource upgrade");
            }
            // An unbound snapshot only restores settings, and only when the target has neither a
            // reference nor invalid data.
            if (original == null) {
                ResourceHiveHost existing = ResourceHiveHost.existing(replacement);
                if (existing != null && (existing.preservedInvalid != null || existing.reference != null)) {
                    throw new IllegalStateException("Resource upgrade target is already bound");
                }
                ResourceHiveHost restored = new ResourceHiveHost();
                restored.deserializeNBT(level.registryAccess(), snapshot);
                replacement.setData(TYPE, restored);
                applied = true;
                changed(replacement);
                return;
            }
            ResourceAccount current = ResourceRuntime.accounts(level.getServer()).accounts()
                    .find(original.sourceId());
            // Example: original generation 5 needs an unbound account at generation 6. Generation
            // 7, or any binding, is rejected; incrementExact throws at MAX_VALUE.
            if (current == null || current.binding() != null
                    || current.reference().generation()
                    != Math.incrementExact(original.generation())) {
                throw new IllegalStateException("Resource upgrade source was not retired exactly once");
            }
            ResourceHiveHost existing = ResourceHiveHost.existing(replacement);
            // The target may already hold the original reference, but no other reference and no
            // invalid data.
            if (existing != null && (existing.preservedInvalid != null
                    || existing.reference != null && !existing.reference.equals(original))) {
                throw new IllegalStateException("Resource upgrade target is already bound");
            }
            ResourceHiveHost restored = new ResourceHiveHost();
            restored.deserializeNBT(level.registryAccess(), snapshot);
            // The snapshot's reference is replaced by the claim result for the new binding, while
            // its saved capacity is kept.
            restored.reference = current.claim(current.owner(), current.reference(),
                    binding(replacement));
            applied = true;
            replacement.setData(TYPE, restored);
            changed(replacement);
            ResourceOutputAccess.find(replacement);
        }
    }
}
