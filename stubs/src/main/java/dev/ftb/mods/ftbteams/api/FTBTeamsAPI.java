// Stand-in for FTB Teams' API entry (dev.ftb.mods.ftbteams.api.FTBTeamsAPI and its FTBTeamsAPI.API), only the members
// this mod reads through reflection. Initialised by the host loader (META-INF/host-libraries): when FTB Teams counts as
// installed (host.mods names ftbteams), a server's team manager is loaded once the server has started, unloaded when it
// stops, and the server has the party commands of TeamManager.
package dev.ftb.mods.ftbteams.api;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class FTBTeamsAPI {
    private static volatile TeamManager manager;
    private static final API INSTANCE = new API() {
        @Override public boolean isManagerLoaded() { return manager != null; }
        @Override public TeamManager getManager() { return manager; }
    };

    static {
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> {
            if (ModList.get().isLoaded("ftbteams")) manager = new TeamManager(event.getServer());
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> {
            if (manager != null && manager.getServer() == event.getServer()) manager = null;
        });
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> {
            if (ModList.get().isLoaded("ftbteams")) TeamManager.register(event.getDispatcher());
        });
    }

    private FTBTeamsAPI() {}

    public static API api() {
        return INSTANCE;
    }

    public interface API {
        boolean isManagerLoaded();

        TeamManager getManager();
    }
}
