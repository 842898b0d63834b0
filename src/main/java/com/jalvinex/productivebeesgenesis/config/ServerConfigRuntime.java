/*
 * Gathers this mod's SERVER configs for whichever server or remote connection owns the current
 * session. Once all three server specs have loaded, it builds one Snapshot of balance, capacity,
 * bee overrides and the two feature flags, and publishes it on the session's executor. Beginning
 * or ending a session resets every published setting to defaults. onConfig does the costly
 * preparation outside LOCK and uses a revision counter, so only the newest preparation becomes
 * pending. publish then drains that pending snapshot; server sessions first wait for
 * finishServerStart to mark them ready.
 */
package com.jalvinex.productivebeesgenesis.config;

import com.jalvinex.productivebeesgenesis.MyriadCreationsEventHandler;
import com.jalvinex.productivebeesgenesis.logistics.ExternalLogisticsSettings;
import com.jalvinex.productivebeesgenesis.mek.DevModeManager;
import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeFactoryHelper;
import com.jalvinex.productivebeesgenesis.util.BeeConfigApplier;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import mekanism.common.CommonWorldTickHandler;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;

/// Collects the three server config specs of the active server or connection and publishes complete settings.
public final class ServerConfigRuntime {
    /**
     * Guards every Session field and each swap of current; resetPublished and publish also touch
     * the published settings only while holding it.
     */
    private static final Object LOCK = new Object();

    /**
     * Volatile so onConfig can take a lock-free first look; anything it changes is checked again
     * under LOCK.
     */
    private static volatile Session current;

    private ServerConfigRuntime() {}

    public static void beginServer(MinecraftServer server) {
        synchronized (LOCK) {
            // Server sessions start not ready, and nothing is published until finishServerStart.
            // Publishes go through the server's execute, so they run on the server thread.
            current = new Session(server, server::execute, true);
            resetPublished();
        }
    }

    public static boolean beginConnection(Connection connection, Executor executor) {
        // A memory connection is skipped and leaves any existing session, such as a server
        // session, in place.
        if (connection.isMemoryConnection()) return false;
        synchronized (LOCK) {
            // Beginning the same connection again does nothing, so settings already published for
            // it are not reset.
            if (current != null && current.owner == connection) return false;
            current = new Session(connection, executor, false);
            resetPublished();
            return true;
        }
    }

    public static void finishServerStart(MinecraftServer server) {
        Session session;
        synchronized (LOCK) {
            session = current;
            // Ignores a server that does not own the current session, for example a start call
            // that arrives after endServer.
            if (session == null || session.owner != server) return;
            session.ready = true;
            // Without a pending snapshot, only readiness is recorded, and onConfig schedules the
            // publish later; the scheduled flag keeps at most one publish task queued.
            if (session.pending == null || session.scheduled) return;
            session.scheduled = true;
        }
        // The task is submitted after leaving LOCK; publish takes the lock itself.
        session.executor.execute(() -> publish(session));
    }

    public static void endServer(MinecraftServer server) {
        end(server);
    }

    public static boolean endConnection(Connection connection) {
        return connection != null && end(connection);
    }

    private static boolean end(Object owner) {
        synchronized (LOCK) {
            // Only the owner that began the session can end it, so a late end from an earlier
            // server or connection cannot wipe a newer session.
            if (current == null || current.owner != owner) return false;
            current = null;
            resetPublished();
            return true;
        }
    }

    /**
     * Puts every consumer back to defaults, with both feature toggles on, so values from one
     * session are not carried into the next.
     */
    private static void resetPublished() {
        BalanceConfig.reset();
        FactoryTierConfigService.resetToDefaults();
        MyriadCreationsEventHandler.publishEnabled(true);
        MekCentrifugeFactoryHelper.publishSmeltingCompatConfig(true);
        ExternalLogisticsSettings.invalidate();
        DevModeManager.reset();
    }

    public static void onConfig(net.neoforged.fml.config.ModConfig config, boolean remote) {
        if (config == null || !"productivebeesgenesis".equals(config.getModId())) return;
        if (config.getType() != net.neoforged.fml.config.ModConfig.Type.SERVER || !ModConfig.isServerSpec(config.getSpec())) return;
        if (config.getLoadedConfig() == null) return;

        Session session = current;
        // Connection sessions accept only remote configs that have no file path; server sessions
        // accept both local and remote ones.
        if (session == null || !session.server && (!remote || isFileConfig(config))) return;

        long generation;
        BalanceConfig.Update balance;
        synchronized (LOCK) {
            if (current != session) return;
            // A server session ignores a remote copy of a spec it has not yet loaded locally, so
            // each spec's first load there must be local.
            if (session.server && remote && !session.received.contains(config.getSpec())) return;
            session.received.add(config.getSpec());
            // The received set must hold three distinct specs, so the first two loads return here
            // and the third load, or any later reload, continues.
            if (session.received.size() != 3 || !ModConfig.areServerSpecsLoaded()) return;

            // If another call passes this point while this one prepares without the lock, its
            // higher revision makes this call drop its result at the second check.
            generation = ++session.revision;
            balance = session.prepared;
        }

        // Cross-field fixes run only for server sessions; balance preparation takes the previously
        // prepared update as its input.
        boolean limitsFixed = session.server && ModConfig.validateAndFixCrossFields();
        BalanceConfig.Update preparedBalance = BalanceConfig.prepare(balance, remote, session.server);
        limitsFixed |= preparedBalance.changed();
        var capacity = FactoryTierConfigSnapshot.from(ModConfig.SERVER);
        var bees = BeeConfigApplier.captureOverrides();
        boolean myriad = ModConfig.SERVER.myriadCreationsEnabled.get();
        boolean smelting = ModConfig.SERVER.mekCentrifugeSmeltingCompatEnabled.get();

        boolean scheduled;
        synchronized (LOCK) {
            // The result is stale if the session ended or a newer revision started.
            if (current != session || generation != session.revision) return;
            session.prepared = preparedBalance;
            // 容量基线在会话内只采集一次，之后复用。
            if (session.capacity == null) session.capacity = capacity;
            session.pending = new Snapshot(preparedBalance, session.capacity, bees, myriad, smelting);
            // Connection sessions are ready from construction; server sessions schedule here only
            // after finishServerStart has run.
            scheduled = session.ready && !session.scheduled;
            session.scheduled |= scheduled;
        }

        if (scheduled) session.executor.execute(() -> publish(session));
        // Saves only when validation or balance preparation changed values, and only while this
        // session is still current.
        if (limitsFixed && current == session) ModConfig.saveServerSpecs();
    }

    private static boolean isFileConfig(net.neoforged.fml.config.ModConfig config) {
        try {
            // A config counts as file-backed unless getFullPath throws IllegalStateException.
            config.getFullPath();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private static void publish(Session session) {
        synchronized (LOCK) {
            if (current != session) return;
            // Takes the newest pending snapshot, so several onConfig results that land before this
            // task runs are published once.
            Snapshot snapshot = session.pending;
            session.pending = null;
            session.scheduled = false;

            BalanceConfig.publish(snapshot.balance());
            FactoryTierConfigService.publish(snapshot.capacity());
            MyriadCreationsEventHandler.publishEnabled(snapshot.enabled());
            MekCentrifugeFactoryHelper.publishSmeltingCompatConfig(snapshot.smelting());
            snapshot.bees().apply();
            MyriadCreationsEventHandler.invalidateFilterCache();
            ExternalLogisticsSettings.invalidate();
            // Only server sessions raise Mekanism's flag to flush tag and recipe caches.
            if (session.server) CommonWorldTickHandler.flushTagAndRecipeCaches = true;
            // Kept so reapplyBeeOverrides can replay this snapshot's bee overrides.
            session.published = snapshot;
        }
    }

    /// 为同一个已发布快照补发 Bee 覆写；不触发校验、保存或快照替换。
    public static void reapplyBeeOverrides() {
        Session session;
        Snapshot snapshot;
        synchronized (LOCK) {
            session = current;
            if (session == null || session.published == null) return;
            snapshot = session.published;
        }
        // Runs on the session executor and skips the work if the session or its published snapshot
        // changed meanwhile; a newer publish has already applied its own overrides.
        session.executor.execute(() -> {
            synchronized (LOCK) {
                if (current != session || session.published != snapshot) return;
                snapshot.bees().apply();
            }
        });
    }

    private static final class Session {
        private final Object owner;
        private final Executor executor;
        private final boolean server;
        /**
         * Distinct server specs seen in this session; the count has to reach three before anything
         * is prepared.
         */
        private final Set<Object> received = new HashSet<>();
        /**
         * True while a publish task is queued; publish resets it.
         */
        private boolean scheduled;
        private boolean ready;
        /**
         * Increased by each onConfig call that gets past the spec check; used to discard older
         * preparations.
         */
        private long revision;
        /**
         * Balance update from the last accepted preparation, passed into the next
         * BalanceConfig.prepare.
         */
        private BalanceConfig.Update prepared;
        private FactoryTierConfigSnapshot capacity;
        private Snapshot pending;
        private Snapshot published;

        private Session(Object owner, Executor executor, boolean server) {
            this.owner = owner;
            this.executor = executor;
            this.server = server;
            // Connection sessions can publish at once; server sessions wait for finishServerStart.
            ready = !server;
        }
    }

    private record Snapshot(
        BalanceConfig.Update balance,
        FactoryTierConfigSnapshot capacity,
        BeeConfigApplier.Snapshot bees,
        boolean enabled,
        boolean smelting
    ) {}
}
