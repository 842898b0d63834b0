/*
 * Routes EMC produced by a resource host into a ProjectE player's personal balance. state and
 * canReceive decide whether the host's chosen recipient passes the team check, is online and has a
 * knowledge capability, and snapshot packs that status for a menu. cycle rotates the recipient
 * through the owner and online teammates. transfer credits the balance inside
 * ResourceHostApi.transferExact, rechecks the recipient before and after the write, and queues the
 * player's UUID in a per-server pending map. sync works through that map on the server thread
 * every tenth tick to push balance and scoreboard updates, and clear discards a server's queue.
 */
package com.jalvinex.productivebeesgenesis.resource.emc;

import com.jalvinex.productivebeesgenesis.api.resource.ResourceHostApi;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceMenuSync;
import com.jalvinex.productivebeesgenesis.resource.ResourceOutputAccess;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;
import com.mojang.authlib.GameProfile;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import mekanism.common.lib.security.ISecurityTile;

import moze_intel.projecte.api.capabilities.IKnowledgeProvider;
import moze_intel.projecte.api.capabilities.PECapabilities;
import moze_intel.projecte.utils.PlayerHelper;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ResourceEmcPlayerOutput {
    /**
     * Keyed by server identity; each inner entry maps a credited player's UUID to the earliest
     * tick at which their display sync may run, so 0 means the next pass. The LinkedHashMap makes
     * sync visit players in the order they were first credited.
     */
    private static final Map<MinecraftServer, Map<UUID, Long>> PENDING_SYNC = new IdentityHashMap<>();

    private ResourceEmcPlayerOutput() {
    }

    /**
     * Checks run in a fixed order: the resource record and server level, then the team, then
     * online status, then the capability. An offline player outside the team therefore reports
     * NOT_IN_TEAM rather than OFFLINE.
     */
    public static State state(BlockEntity host) {
        ResourceHiveHost resource = ResourceHiveHost.existing(host);
        if (resource == null || resource.reference() == null
                || !(host.getLevel() instanceof ServerLevel level)) {
            return State.UNAVAILABLE;
        }
        UUID recipient = resource.emcRecipient(host);
        if (!FtbTeamEmcRecipients.sameTeam(level.getServer(), resource.account(host).owner(), recipient)) {
            return State.NOT_IN_TEAM;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(recipient);
        if (player == null || player.isRemoved()) {
            return State.OFFLINE;
        }
        return player.getCapability(PECapabilities.KNOWLEDGE_CAPABILITY) == null
                ? State.UNAVAILABLE
                : State.READY;
    }

    /**
     * A host with a resource reference defers to state. Any other host falls back to a Mekanism
     * security owner, who must be online and have a knowledge capability; this path has no team
     * check.
     */
    public static boolean canReceive(BlockEntity host) {
        ResourceHiveHost resource = ResourceHiveHost.existing(host);
        if (resource != null && resource.reference() != null) {
            return state(host) == State.READY;
        }
        if (!(host.getLevel() instanceof ServerLevel level) || !(host instanceof ISecurityTile security)
                || security.getOwnerUUID() == null) {
            return false;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(security.getOwnerUUID());
        return player != null && !player.isRemoved()
                && player.getCapability(PECapabilities.KNOWLEDGE_CAPABILITY) != null;
    }

    /**
     * Only confirms that a recipient can be resolved; it does not check whether that player is
     * online or eligible.
     */
    public static boolean hasRecipient(BlockEntity host) {
        ResourceHiveHost resource = ResourceHiveHost.existing(host);
        return resource != null && resource.reference() != null
                && host.getLevel() instanceof ServerLevel;
    }

    /**
     * Expects hasRecipient to be true, because the resource and level are used without null checks
     * or type checks.
     */
    public static ResourceMenuSync.EmcRecipient snapshot(BlockEntity host, ServerPlayer actor) {
        ResourceHiveHost resource = ResourceHiveHost.existing(host);
        UUID recipient = resource.emcRecipient(host);
        MinecraftServer server = ((ServerLevel) host.getLevel()).getServer();
        ServerPlayer online = server.getPlayerList().getPlayer(recipient);
        GameProfile profile = server.getProfileCache() == null
                ? null : server.getProfileCache().get(recipient).orElse(null);
        // The display name falls back from the online profile to the profile cache and then to the
        // raw UUID string.
        String name = recipient.toString();
        if (online != null) {
            name = online.getGameProfile().getName();
        } else if (profile != null) {
            name = profile.getName();
        }
        UUID owner = resource.account(host).owner();
        // Changing requires the actor to be the owner or have permission level 2, and the account
        // must allow EMC extraction. When the recipient is already the owner, at least one other
        // online teammate must exist, or cycling would have nowhere to go.
        boolean canChange = (owner.equals(actor.getUUID()) || actor.hasPermissions(2))
                && resource.account(host).canExtract(resource.reference(), ResourceTypes.EMC)
                && (!owner.equals(recipient) || server.getPlayerList().getPlayers().stream()
                .anyMatch(candidate -> !owner.equals(candidate.getUUID())
                        && FtbTeamEmcRecipients.sameTeam(server, owner, candidate.getUUID())));
        // The state is sent lower-cased, so NOT_IN_TEAM becomes "not_in_team".
        return new ResourceMenuSync.EmcRecipient(
                recipient, name, state(host).name().toLowerCase(Locale.ROOT), canChange);
    }

    /**
     * Captures the live host, player and capability objects once, so validate can later compare
     * them by identity; returns null unless the state is READY.
     */
    private static Target target(BlockEntity host) {
        if (state(host) != State.READY) {
            return null;
        }
        ResourceHiveHost resource = ResourceHiveHost.existing(host);
        UUID recipient = resource.emcRecipient(host);
        ServerPlayer player = ((ServerLevel) host.getLevel()).getServer()
                .getPlayerList().getPlayer(recipient);
        IKnowledgeProvider knowledge = player.getCapability(PECapabilities.KNOWLEDGE_CAPABILITY);
        return knowledge == null ? null : new Target(resource, recipient, player, knowledge);
    }

    /**
     * Returns zero when there is no host or no ready recipient. Otherwise the callback either
     * credits the whole offered amount and returns it, or throws.
     */
    public static BigInteger transfer(ResourceOutputAccess source, BigInteger amount) {
        BlockEntity host = source.sourceHost();
        if (host == null) {
            return BigInteger.ZERO;
        }
        Target target = target(host);
        if (target == null) {
            return BigInteger.ZERO;
        }
        MinecraftServer server = ((ServerLevel) host.getLevel()).getServer();
        return ResourceHostApi.transferExact(host, ResourceTypes.EMC, amount, offer -> {
            validate(source, host, target);
            BigInteger before = target.knowledge.getEmc();
            // A missing or negative balance is rejected before anything is written.
            if (before == null || before.signum() < 0) {
                throw new IllegalStateException("Invalid ProjectE player balance");
            }
            BigInteger after = before.add(offer.amount());
            // putIfAbsent keeps any retry tick already scheduled by sync, while a new entry
            // becomes eligible on the next sync pass.
            PENDING_SYNC.computeIfAbsent(server, ignored -> new LinkedHashMap<>())
                    .putIfAbsent(target.recipient, 0L);
            target.knowledge.setEmc(after);
            // The second validate catches a recipient, owner or team change that happened while
            // setEmc ran.
            validate(source, host, target);
            // The capability is fetched again and compared with the expected sum. For example, a
            // balance of 100 and an offer of 50 must read back as 150, so a provider that clamps
            // or ignores the write causes an exception instead of a reported credit.
            IKnowledgeProvider reloaded = target.player.getCapability(
                    PECapabilities.KNOWLEDGE_CAPABILITY);
            if (!after.equals(reloaded.getEmc())) {
                throw new IllegalStateException("ProjectE player credit was not exact");
            }
            return offer.amount();
        });
    }

    /**
     * Host, resource record and player are compared by reference, so a different ServerPlayer
     * instance for the same UUID fails. The recipient must also still be selected, not removed,
     * carrying the capability and in the owner's team.
     */
    private static void validate(ResourceOutputAccess source, BlockEntity host, Target target) {
        MinecraftServer server = ((ServerLevel) host.getLevel()).getServer();
        if (source.sourceHost() != host || ResourceHiveHost.existing(host) != target.host
                || !target.recipient.equals(target.host.emcRecipient(host))
                || server.getPlayerList().getPlayer(target.recipient) != target.player
                || target.player.isRemoved()
                || target.player.getCapability(PECapabilities.KNOWLEDGE_CAPABILITY) == null
                || !FtbTeamEmcRecipients.sameTeam(
                server, target.host.account(host).owner(), target.recipient)) {
            throw new IllegalStateException("EMC recipient changed during credit");
        }
    }

    /**
     * Works like a compare-and-set: a click based on a stale recipient returns false. The order is
     * the owner first, then online teammates sorted by profile name. For example, owner O with
     * teammates Bob and Amy gives [O, Amy, Bob], and cycling from Bob wraps back to O.
     */
    public static boolean cycle(BlockEntity host, UUID expectedCurrent) {
        ResourceHiveHost resource = ResourceHiveHost.existing(host);
        if (resource == null || !resource.emcRecipient(host).equals(expectedCurrent)) {
            return false;
        }
        MinecraftServer server = ((ServerLevel) host.getLevel()).getServer();
        UUID owner = resource.account(host).owner();
        ArrayList<UUID> order = new ArrayList<>();
        order.add(owner);
        server.getPlayerList().getPlayers().stream()
                .filter(player -> !owner.equals(player.getUUID())
                        && !player.isRemoved()
                        && FtbTeamEmcRecipients.sameTeam(server, owner, player.getUUID()))
                .sorted(Comparator.comparing(player -> player.getGameProfile().getName()))
                .forEach(player -> order.add(player.getUUID()));
        // With no teammates online and the owner already selected, there is nothing to change.
        if (order.size() == 1 && owner.equals(expectedCurrent)) {
            return false;
        }
        // A recipient missing from the list, such as a teammate who went offline, gives index -1,
        // so (−1 + 1) % size selects the owner.
        int index = order.indexOf(expectedCurrent);
        resource.setEmcRecipient(host, order.get((index + 1) % order.size()));
        return true;
    }

    /**
     * Must run on the server thread, and does work only on ticks divisible by 10.
     */
    public static void sync(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("EMC sync requires the server thread");
        }
        Map<UUID, Long> pending = PENDING_SYNC.get(server);
        if (pending == null || server.getTickCount() % 10 != 0) {
            return;
        }
        long now = server.getTickCount();
        Iterator<Map.Entry<UUID, Long>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Players who are offline are dropped from the queue; their credit was already applied
            // in transfer.
            if (player == null) {
                iterator.remove();
                continue;
            }
            // The entry's value is a retry tick, and the entry waits until that tick is reached.
            if (now < entry.getValue()) {
                continue;
            }
            // An entry is removed only after both the client sync and the scoreboard update
            // succeed, or when the capability is gone.
            try {
                IKnowledgeProvider knowledge = player.getCapability(
                        PECapabilities.KNOWLEDGE_CAPABILITY);
                if (knowledge == null) {
                    iterator.remove();
                } else {
                    knowledge.syncEmc(player);
                    PlayerHelper.updateScore(
                            player, PlayerHelper.SCOREBOARD_EMC, knowledge.getEmc());
                    iterator.remove();
                }
            } catch (RuntimeException | LinkageError exception) {
                // Retry the display sync later; the credit itself is already applied.
                entry.setValue(now + 100L);
                // After a failure the entry waits 100 ticks, so a failure at tick 200 is retried
                // on the pass at tick 300. Warnings share one throttle key.
                LogThrottle.warnWithCooldown(
                        "emc_player_sync", 10_000L,
                        "ProjectE EMC display sync failed; credited amount will not be replayed",
                        exception);
            }
        }
        // Removing the empty inner map lets the next credit create a fresh one.
        if (pending.isEmpty()) {
            PENDING_SYNC.remove(server);
        }
    }

    /**
     * Drops every queued display sync for the server; the credits themselves are unaffected.
     */
    public static void clear(MinecraftServer server) {
        PENDING_SYNC.remove(server);
    }

    /**
     * Only READY lets target, and so transfer, proceed.
     */
    public enum State {
        READY, OFFLINE, NOT_IN_TEAM, UNAVAILABLE
    }

    /**
     * Holds the objects captured before crediting; validate compares them with fresh lookups.
     */
    private record Target(
            ResourceHiveHost host,
            UUID recipient,
            ServerPlayer player,
            IKnowledgeProvider knowledge
    ) {
    }
}
