/*
 * Builds a per-player summary of a hive's resource account for display. capture checks that the
 * player can reach and access the block, resolves the host and its account, and then calls
 * summarize to sort the balances and cut one page of up to four rows. It then overlays a recipe or
 * ME status onto a READY result. Every failure maps the host's status string onto a State and
 * returns a summary with no rows. save and load carry the record through NBT, and load re-checks
 * the state ordinal, the row count and the tag size before the constructor checks them again.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Player-specific resource authority and exact bounded balance summary. */
public record ResourceOutputStatus(State state, boolean meEnabled, int totalKinds, List<ResourceStack> balances) {
    public static final int MAX_ROWS = 4;

    /**
     * Copies balances so later edits to the caller's list do not reach the record. It rejects more
     * than MAX_ROWS rows, and a totalKinds smaller than the rows shown, because balances is one
     * page out of totalKinds.
     */
    public ResourceOutputStatus {
        Objects.requireNonNull(state);
        var copy = List.copyOf(balances);
        if (totalKinds < copy.size() || copy.size() > MAX_ROWS) throw new IllegalArgumentException("Invalid resource summary");
        balances = copy;
    }

    /**
     * Only states reached after the account was read return true: READY, PAUSED, PARTIAL,
     * MISSING_RECIPE and every ME_ state.
     */
    public boolean accountReadable() {
        return switch (state) {
            case UNBOUND, UNAVAILABLE, PRIVATE, MISSING_OWNER, BINDING_UNAVAILABLE,
                    REFERENCE_CONFLICT, REFERENCE_OWNER_MISMATCH, REFERENCE_PAUSED -> false;
            default -> true;
        };
    }

    public static ResourceOutputStatus capture(BlockEntity blockEntity, ServerPlayer player) {
        return capture(blockEntity, player, 0);
    }

    public static ResourceOutputStatus capture(BlockEntity blockEntity, ServerPlayer player, int page) {
        // Any failed check returns PRIVATE with meEnabled false, revealing neither balances nor
        // the ME setting. The checks are: a different level, a removed or replaced block entity, a
        // spectator, a player beyond 4.0 blocks, or no access.
        if (blockEntity.getLevel() != player.serverLevel() || blockEntity.isRemoved()
                || player.serverLevel().getBlockEntity(blockEntity.getBlockPos()) != blockEntity
                || player.isSpectator() || !player.canInteractWithBlock(blockEntity.getBlockPos(), 4.0)
                || !ResourceHiveHost.canAccess(player, blockEntity)) return empty(State.PRIVATE, false);
        var host = ResourceHiveHost.existing(blockEntity);
        // A block with no host is reported as UNBOUND, with ME shown as enabled.
        if (host == null) return empty(State.UNBOUND, true);
        // Without a reference the account cannot be read, so host.status() picks the reason. An
        // empty status maps to UNBOUND, and unknown strings map to UNAVAILABLE.
        if (host.reference() == null) return empty(switch (host.status()) {
            case "" -> State.UNBOUND;
            case "missing_owner" -> State.MISSING_OWNER;
            case "binding_unavailable" -> State.BINDING_UNAVAILABLE;
            default -> State.UNAVAILABLE;
        }, host.meOutputEnabled());
        try {
            var account = host.account(blockEntity);
            // Non-owners need permission level 2; otherwise they get the same PRIVATE result as
            // the access checks above.
            if (!account.owner().equals(player.getUUID()) && !player.hasPermissions(2)) return empty(State.PRIVATE, false);
            var summary = summarize(account, host.meOutputEnabled(), page);
            // PAUSED and PARTIAL pass through unchanged; only a READY summary receives an overlay.
            if (summary.state() != State.READY) return summary;
            // A missing recipe status wins over any ME status. An empty or unknown ME status
            // leaves READY.
            var overlay = "missing_pb_recipe".equals(host.status()) ? State.MISSING_RECIPE : switch (host.meStatus()) {
                case "offline" -> State.ME_OFFLINE;
                case "missing_bridge" -> State.ME_MISSING_BRIDGE;
                case "full" -> State.ME_FULL;
                case "disabled" -> State.ME_DISABLED;
                case "unavailable" -> State.ME_UNAVAILABLE;
                default -> State.READY;
            };
            return new ResourceOutputStatus(overlay, summary.meEnabled(), summary.totalKinds(), summary.balances());
        } catch (IllegalStateException rejected) {
            var reason = switch (host.status()) {
                case "reference_conflict" -> State.REFERENCE_CONFLICT;
                case "reference_owner_mismatch" -> State.REFERENCE_OWNER_MISMATCH;
                case "reference_paused" -> State.REFERENCE_PAUSED;
                case "binding_unavailable" -> State.BINDING_UNAVAILABLE;
                default -> State.UNAVAILABLE;
            };
            return empty(reason, host.meOutputEnabled());
        }
    }

    static ResourceOutputStatus summarize(ResourceAccount account, boolean meEnabled) {
        return summarize(account, meEnabled, 0);
    }

    /**
     * Sorts keys by their string form so that pages stay in the same order, then skips
     * page*MAX_ROWS entries; page 2 skips 8 and shows kinds 9 to 12. The long cast keeps large
     * pages from overflowing. A negative page yields no rows but still reports totalKinds. The
     * state is PAUSED unless the account can extract from its reference, then PARTIAL if it has
     * isolated requests, else READY.
     */
    static ResourceOutputStatus summarize(ResourceAccount account, boolean meEnabled, int page) {
        var amounts = account.availableExact();
        var selected = page < 0 ? List.<ResourceStack>of() : amounts.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                .skip(Math.max(0, page) * (long) MAX_ROWS).limit(MAX_ROWS)
                .map(entry -> new ResourceStack(entry.getKey(), entry.getValue())).toList();
        var state = State.PAUSED;
        if (account.canExtract(account.reference())) state = account.hasIsolatedRequests() ? State.PARTIAL : State.READY;
        return new ResourceOutputStatus(state, meEnabled, amounts.size(), selected);
    }

    private static ResourceOutputStatus empty(State state, boolean meEnabled) {
        return new ResourceOutputStatus(state, meEnabled, 0, List.of());
    }

    /**
     * The state is stored by ordinal, so reordering State changes what stored tags mean. Each row
     * stores its key and an exact amount written against that key.
     */
    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.putInt("state", state.ordinal());
        tag.putBoolean("me", meEnabled);
        tag.putInt("kinds", totalKinds);
        var entries = new ListTag();
        for (var entry : balances) {
            var row = new CompoundTag();
            row.put("key", entry.key().save());
            ResourceExactAmounts.write(row, "amount", entry.key(), entry.exactAmount());
            entries.add(row);
        }
        tag.put("balances", entries);
        return tag;
    }

    /**
     * Rejects out-of-range ordinals, more than four rows, or tags over 8192 bytes before decoding
     * any row. getList with type 10 reads only compound rows.
     */
    public static ResourceOutputStatus load(CompoundTag tag) {
        int rawState = tag.getInt("state");
        if (rawState < 0 || rawState >= State.values().length) throw new IllegalArgumentException("Unknown resource state");
        var entries = tag.getList("balances", 10);
        if (entries.size() > MAX_ROWS || tag.sizeInBytes() > 8192) throw new IllegalArgumentException("Resource summary exceeds budget");
        var amounts = new ArrayList<ResourceStack>();
        for (var entryTag : entries) {
            var row = (CompoundTag) entryTag;
            var key = ResourceKey.load(row.getCompound("key"));
            amounts.add(new ResourceStack(key, ResourceExactAmounts.read(row, "amount", key)));
        }
        return new ResourceOutputStatus(State.values()[rawState], tag.getBoolean("me"), tag.getInt("kinds"), amounts);
    }

    /**
     * Ordinals are the saved form used by save and load, so the order of these constants must stay
     * fixed.
     */
    public enum State {
        UNBOUND,
        UNAVAILABLE,
        PRIVATE,
        READY,
        PAUSED,
        MISSING_RECIPE,
        MISSING_OWNER,
        BINDING_UNAVAILABLE,
        ME_OFFLINE,
        ME_MISSING_BRIDGE,
        ME_FULL,
        ME_DISABLED,
        PARTIAL,
        REFERENCE_CONFLICT,
        REFERENCE_OWNER_MISMATCH,
        REFERENCE_PAUSED,
        ME_UNAVAILABLE
    }
}
