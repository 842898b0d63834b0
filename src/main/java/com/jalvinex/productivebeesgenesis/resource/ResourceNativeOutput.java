/*
 * Pushes a hive's native resources (Mekanism chemicals, FE, and the source, soul, experience and
 * lightning keys) into neighbouring blocks. tick() rebuilds its candidate keys when the account's
 * available map changes, picks the next ejectable key round-robin, claims an output slot from
 * ResourceRuntime, rotates to the next enabled face and calls transfer(). transfer() sizes the
 * amount with a Receiver simulation, then commits it through ResourceHostApi.transfer,
 * revalidating the side and the receiver around execute. nextAttempt throttles work: 1 tick after
 * a transfer that moved something, 4 when nothing moved or nothing was selectable, 40 after an
 * exception.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.api.resource.ResourceHostApi;
import com.jalvinex.productivebeesgenesis.resource.air.ResourceAirOutput;
import com.jalvinex.productivebeesgenesis.resource.ars.ResourceArsIntegration;
import com.jalvinex.productivebeesgenesis.resource.experience.ResourceExperienceIntegration;
import com.jalvinex.productivebeesgenesis.resource.lightning.ResourceLightningIntegration;
import com.jalvinex.productivebeesgenesis.resource.souls.ResourceSoulIntegration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mekanism.api.Action;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class ResourceNativeOutput {

    /**
     * Adapter over a neighbour's capability: simulate and execute return the accepted amount,
     * which callers pass through checked(), and validate throws if the capability now found at the
     * target is a different object.
     */
    public interface Receiver {
        long simulate(long amount);

        long execute(long amount);

        void validate();
    }

    private static final Direction[] SIDES = Direction.values();
    private final ResourceOutputAccess access;
    /**
     * Compared by reference, so any new map instance from the account triggers a key-set check;
     * null forces a full rebuild.
     */
    private Map<ResourceKey, Long> observed;
    private List<ResourceKey> keys = List.of();
    /**
     * Grows across ticks; floorMod keeps the index within range even if the int overflows and
     * turns negative.
     */
    private int cursor;

    /**
     * Per key, the face index to try first on the next transfer of that key.
     */
    private final Map<ResourceKey, Integer> faces = new HashMap<>();
    /**
     * Game time before which tick() returns at once; 0 makes the next tick run.
     */
    private long nextAttempt;
    /**
     * Keeps a run of failures to a single log entry; cleared after the next transfer that does not
     * throw.
     */
    private boolean reportedFailure;

    ResourceNativeOutput(ResourceOutputAccess access) {
        this.access = access;
    }

    /**
     * Drops the runtime claim and all caches, so the next tick rebuilds keys from scratch.
     */
    void invalidate() {
        if (access.getLevel() instanceof ServerLevel level) {
            ResourceRuntime.releaseNativeOutput(level.getServer(), this);
        }
        observed = null;
        keys = List.of();
        faces.clear();
    }

    /**
     * Resetting both makes the next tick run immediately and recheck the key set, even if the
     * account returns the same map instance.
     */
    void changed() {
        nextAttempt = 0L;
        observed = null;
    }

    void tick() {
        BlockEntity entity = access.sourceHost();
        if (entity == null) {
            if (access.getLevel() instanceof ServerLevel level) {
                ResourceRuntime.releaseNativeOutput(level.getServer(), this);
            }
            return;
        }
        if (!(entity.getLevel() instanceof ServerLevel level)) {
            return;
        }
        long gameTime = level.getGameTime();

        if (gameTime < nextAttempt) {
            return;
        }

        ResourceAccount account = access.account();
        Map<ResourceKey, Long> available = account == null ? Map.of() : account.available();
        if (observed != available) {
            // The list is only rebuilt when the key set differs; amount changes alone just update
            // observed.
            if (observed == null || !observed.keySet().equals(available.keySet())) {
                ArrayList<ResourceKey> next = new ArrayList<>();
                for (ResourceKey key : available.keySet()) {
                    ResourceNativeType type = ResourceNativeType.of(key);
                    // Unknown keys give a null type and AIR keys are excluded, so neither is ever
                    // picked by this loop.
                    if (type != null && type != ResourceNativeType.AIR) {
                        next.add(key);
                    }
                }
                keys = List.copyOf(next);
                // Forget face rotation for keys that vanished so the map does not keep stale
                // entries.
                faces.keySet().retainAll(next);
            }
            observed = available;
        }

        // A null account gives an empty map and so an empty key list, which means account is
        // non-null past this point.
        if (keys.isEmpty()) {
            ResourceRuntime.releaseNativeOutput(level.getServer(), this);
            nextAttempt = gameTime + 4L;
            return;
        }

        ResourceHiveHost host = ResourceHiveHost.existing(entity);
        ResourceKey selected = null;

        // Round-robin over the known keys, starting where the previous tick stopped.
        for (int i = 0; i < Math.min(32, keys.size()); i++) {
            // cursor++ makes the next tick start after the key just tried: with 3 keys and cursor
            // 5, index 2 is tried and cursor becomes 6, which maps to index 0. At most 32 keys are
            // examined per tick.
            ResourceKey key = keys.get(Math.floorMod(cursor++, keys.size()));
            ResourceNativeType type = ResourceNativeType.of(key);
            if (host.nativeEject(entity, type) && host.nativeMask(entity, type) != 0 && account.canExtract(access.reference(), key)) {
                selected = key;
                break;
            }
        }

        if (selected == null) {
            ResourceRuntime.releaseNativeOutput(level.getServer(), this);
            nextAttempt = gameTime + 4L;
            return;
        }

        // If the claim is refused, nextAttempt is untouched, so the key is retried on the next
        // tick.
        if (!ResourceRuntime.claimNativeOutput(level.getServer(), this)) {
            return;
        }

        ResourceNativeType type = ResourceNativeType.of(selected);
        // Find the next enabled output face for this key, rotating per key.
        int face = faces.getOrDefault(selected, 0);
        // Tries up to six faces; if none is enabled, six steps bring face back to its start and
        // transfer() then returns 0 because that side is not an output.
        for (int i = 0; i < SIDES.length; i++) {
            if (stateOutput(entity, type, SIDES[face])) break;
            face = (face + 1) % SIDES.length;
        }
        // Stores the face after the one used: using DOWN (index 0) stores 1, so this key starts at
        // UP next time.
        faces.put(selected, (face + 1) % SIDES.length);
        Direction side = SIDES[face];

        // When the soul neighbour can pull by itself, nothing is pushed and the check repeats next
        // tick.
        if (type == ResourceNativeType.SOUL && ResourceSoulIntegration.canPull(level, entity.getBlockPos().relative(side))) {
            nextAttempt = gameTime + 1L;
            return;
        }

        try {
            long accepted = transfer(entity, selected, side);
            nextAttempt = gameTime + (accepted > 0L ? 1L : 4L);
            reportedFailure = false;
        } catch (RuntimeException | LinkageError exception) {
            nextAttempt = gameTime + 40L;
            if (!reportedFailure) {
                reportedFailure = true;
                ProductiveBeesGenesis.LOGGER.error("扩展资源原生输出暂不可用，位置 {}，资源 {}；保留资产", entity.getBlockPos(), selected, exception);
            }
        }
    }

    /**
     * Dry check with no resource moved: the side must be a native output, the key available, the
     * neighbour chunk loaded, and a simulated 1 unit accepted. AIR additionally needs ejection
     * enabled in the host config.
     */
    public static boolean canReceive(BlockEntity entity, ResourceKey key, Direction side) {
        ResourceNativeType type = ResourceNativeType.of(key);
        ResourceHiveHost host = ResourceHiveHost.existing(entity);
        if (type == null || host == null || !host.nativeOutput(entity, type, side) || !(entity.getLevel() instanceof ServerLevel level) || !ResourceRuntime.available(level.getServer(), key)) return false;
        if (type == ResourceNativeType.AIR && !host.nativeConfig().eject(type)) return false;
        var pos = entity.getBlockPos().relative(side);
        // Block to chunk coordinates by arithmetic shift: x = -1 gives chunk -1, x = 17 gives 1.
        // Unloaded chunks are never queried.
        if (!level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return false;
        if (type == ResourceNativeType.SOUL && ResourceSoulIntegration.canPull(level, pos)) return true;
        Receiver receiver = receiver(level, entity, key, side);
        return receiver != null && checked(receiver.simulate(1L), 1L) > 0L;
    }

    private static boolean stateOutput(BlockEntity entity, ResourceNativeType type, Direction side) {
        return ResourceHiveHost.existing(entity).nativeOutput(entity, type, side);
    }

    /**
     * Runs only on the server thread. The amount is capped at the smaller of the key's transfer
     * limit and the account balance (limit 1000 with 250 available gives 250). The simulated
     * acceptance becomes the offer, and the callback throws to abort if the side or the receiver
     * changed before or after execute.
     */
    public static long transfer(BlockEntity entity, ResourceKey key, Direction side) {
        if (!(entity.getLevel() instanceof ServerLevel level) || !level.getServer().isSameThread()) return 0L;
        ResourceNativeType type = ResourceNativeType.of(key);
        ResourceHiveHost host = ResourceHiveHost.existing(entity);
        if (type == null || host == null || !host.nativeOutput(entity, type, side) || !ResourceRuntime.available(level.getServer(), key)) return 0L;
        ResourceAccount account = host.account(entity);
        if (!account.canExtract(host.reference(), key)) return 0L;
        long cap = Math.min(ResourceTypes.transferLimit(key), account.available().getOrDefault(key, 0L));
        if (cap <= 0L) return 0L;
        Receiver receiver = receiver(level, entity, key, side);
        if (receiver == null) return 0L;
        long probe = checked(receiver.simulate(cap), cap);
        // Confirms the capability looked up for the simulation is still the one in place.
        receiver.validate();
        if (probe == 0L) return 0L;
        return ResourceHostApi.transfer(entity, key, probe, offer -> {
            if (!host.nativeOutput(entity, type, side)) throw new IllegalStateException("Native output side changed");
            receiver.validate();
            long committed = checked(receiver.execute(offer.amount()), offer.amount());
            receiver.validate();
            if (!host.nativeOutput(entity, type, side)) throw new IllegalStateException("Native output side changed during transfer");
            return committed;
        });
    }

    /**
     * Rejects receiver answers below zero or above the offered amount: simulate(250) returning 300
     * throws, which tick() turns into a 40-tick backoff.
     */
    public static long checked(long amount, long limit) {
        if (amount < 0L || amount > limit) throw new IllegalStateException("Invalid native resource acceptance");
        return amount;
    }

    /**
     * Returns null when the neighbour chunk is not loaded, no handler exists, or the type matches
     * no branch. input is the neighbour's own face: pushing EAST reaches it through its WEST side.
     */
    private static Receiver receiver(ServerLevel level, BlockEntity entity, ResourceKey key, Direction side) {
        var pos = entity.getBlockPos().relative(side);
        if (!level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return null;
        Direction input = side.getOpposite();
        ResourceNativeType type = ResourceNativeType.of(key);
        if (type == ResourceNativeType.SOURCE) return ResourceArsIntegration.receiver(level, pos, input);
        if (type == ResourceNativeType.SOUL) return ResourceSoulIntegration.receiver(level, pos, input);
        if (type == ResourceNativeType.EXPERIENCE) return ResourceExperienceIntegration.receiver(level, pos, input);
        if (type == ResourceNativeType.LIGHTNING) return ResourceLightningIntegration.receiver(level, pos, input, key);
        if (type == ResourceNativeType.AIR) return ResourceAirOutput.receiver(level, pos, input);
        if (type == ResourceNativeType.ENERGY) {
            BlockCapability<IEnergyStorage, Direction> cap = Capabilities.EnergyStorage.BLOCK;
            IEnergyStorage receiver = level.getCapability(cap, pos, input);
            return receiver == null || !receiver.canReceive() ? null : new Receiver() {
                @Override
                public long simulate(long amount) {
                    // The FE API takes int, so simulation clamps to Integer.MAX_VALUE; execute
                    // uses toIntExact, which throws ArithmeticException for larger amounts.
                    return receiver.receiveEnergy((int) Math.min(Integer.MAX_VALUE, amount), true);
                }

                @Override
                public long execute(long amount) {
                    return receiver.receiveEnergy(Math.toIntExact(amount), false);
                }

                @Override
                public void validate() {
                    // Identity check: a replaced neighbour or reissued capability counts as
                    // changed.
                    if (level.getCapability(cap, pos, input) != receiver) throw new IllegalStateException("FE receiver changed");
                }
            };
        }
        if (type != ResourceNativeType.CHEMICAL) return null;
        var cap = mekanism.common.capabilities.Capabilities.CHEMICAL.block();
        IChemicalHandler receiver = level.getCapability(cap, pos, input);
        // Resolves the chemical from the id carried by the key; an unknown or empty-type chemical
        // yields no receiver.
        Chemical chemical = MekanismAPI.CHEMICAL_REGISTRY.get(ResourceTypes.chemicalId(key));
        return receiver == null || chemical == null || chemical.isEmptyType() ? null : new Receiver() {
            private long insert(long amount, Action action) {
                ChemicalStack original = new ChemicalStack(chemical, amount);
                ChemicalStack remainder = receiver.insertChemical(original, action);
                // The remainder must be non-null, within 0..amount, and empty or of the same
                // chemical. Accepted is the difference: offering 100 with 30 left over gives 70.
                if (remainder == null || remainder.getAmount() < 0L || remainder.getAmount() > amount || !(remainder.isEmpty() || remainder.getChemical() == chemical)) {
                    throw new IllegalStateException("Invalid chemical remainder");
                }
                return amount - remainder.getAmount();
            }

            @Override
            public long simulate(long amount) {
                return insert(amount, Action.SIMULATE);
            }

            @Override
            public long execute(long amount) {
                return insert(amount, Action.EXECUTE);
            }

            @Override
            public void validate() {
                if (level.getCapability(cap, pos, input) != receiver) throw new IllegalStateException("Chemical receiver changed");
            }
        };
    }
}
