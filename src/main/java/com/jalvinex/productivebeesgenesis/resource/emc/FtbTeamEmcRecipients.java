/*
 * Decides whether two player IDs count as one EMC recipient. Identical IDs always match. Otherwise
 * FTB Teams is asked, but only when the mod is loaded, its manager is loaded and the manager
 * belongs to this server. Any reflective, runtime or linkage failure is treated as different
 * teams.
 */
package com.jalvinex.productivebeesgenesis.resource.emc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

/**
 * Keeps the optional FTB Teams API outside the common machine class.
 *
 * <p>The optional mod is resolved lazily through reflection and only queried on the
 * server thread.</p>
 */
final class FtbTeamEmcRecipients {
    private FtbTeamEmcRecipients() {
    }

    static boolean sameTeam(MinecraftServer server, UUID first, UUID second) {
        // A call from another thread throws instead of returning false, so callers must run this
        // on the server thread.
        if (!server.isSameThread()) {
            throw new IllegalStateException("EMC team query requires the server thread");
        }
        if (first.equals(second)) {
            return true;
        }
        // This check comes before any use of Api, so its Class.forName lookups never run when the
        // mod is absent.
        if (!ModList.get().isLoaded("ftbteams")) {
            return false;
        }
        try {
            // The api method is static, so the receiver is null.
            var api = Api.API.invoke(null);
            if (!Boolean.TRUE.equals(Api.LOADED.invoke(api))) {
                return false;
            }
            var manager = Api.MANAGER.invoke(api);
            // The identity comparison rejects a manager that belongs to another server instance.
            return manager != null
                    && Api.SERVER.invoke(manager) == server
                    && Boolean.TRUE.equals(Api.SAME_TEAM.invoke(manager, first, second));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // A failed query is logged with a cooldown and treated as different teams.
            Throwable cause = exception instanceof InvocationTargetException invocation
                    ? invocation.getCause()
                    : exception;
            // Unwrapping the InvocationTargetException logs the exception thrown inside FTB Teams.
            // A failed Api initializer arrives here as ExceptionInInitializerError, which is a
            // LinkageError.
            com.jalvinex.productivebeesgenesis.util.LogThrottle.warnWithCooldown(
                    "emc_ftb_team",
                    10_000L,
                    "FTB EMC recipient query failed; retaining machine balance",
                    cause);
            return false;
        }
    }

    private static final class Api {
        private static final Method API;
        private static final Method LOADED;
        private static final Method MANAGER;
        private static final Method SERVER;
        private static final Method SAME_TEAM;

        static {
            // The lookups run once, on first use of Api. If they fail, later uses throw
            // NoClassDefFoundError, another LinkageError that sameTeam catches.
            try {
                var apiClass = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI");
                var apiInterface = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI$API");
                var managerClass = Class.forName("dev.ftb.mods.ftbteams.api.TeamManager");
                API = apiClass.getMethod("api");
                LOADED = apiInterface.getMethod("isManagerLoaded");
                MANAGER = apiInterface.getMethod("getManager");
                SERVER = managerClass.getMethod("getServer");
                SAME_TEAM = managerClass.getMethod("arePlayersInSameTeam", UUID.class, UUID.class);
            } catch (ReflectiveOperationException exception) {
                throw new ExceptionInInitializerError(exception);
            }
        }
    }
}
