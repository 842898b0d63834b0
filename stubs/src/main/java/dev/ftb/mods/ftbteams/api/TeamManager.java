// Stand-in for FTB Teams' dev.ftb.mods.ftbteams.api.TeamManager: the teams of a running server, only the members this
// mod reads through reflection, and FTB Teams' party commands, run as a player: `ftbteams party create <name>` makes a
// party with the player in it, `ftbteams party join <name>` puts the player in one. A player in no party is a team of
// their own. Parties last while the server runs.
package dev.ftb.mods.ftbteams.api;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class TeamManager {
    private final MinecraftServer server;
    private final Map<UUID, String> parties = new HashMap<>();

    TeamManager(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean arePlayersInSameTeam(UUID first, UUID second) {
        return first.equals(second) || parties.containsKey(first) && parties.get(first).equals(parties.get(second));
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("ftbteams").then(Commands.literal("party")
                .then(Commands.literal("create").then(Commands.argument("name", StringArgumentType.word())
                        .executes(context -> party(context, true))))
                .then(Commands.literal("join").then(Commands.argument("name", StringArgumentType.word())
                        .executes(context -> party(context, false))))));
    }

    /** The player creates the named party, or joins it; a player in a party already does neither. */
    private static int party(CommandContext<CommandSourceStack> context, boolean create) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String name = StringArgumentType.getString(context, "name");
        TeamManager manager = FTBTeamsAPI.api().getManager();
        String refusal = manager == null ? "The team manager is not loaded"
                : manager.parties.containsKey(player.getUUID()) ? "You are in a party already"
                : create == manager.parties.containsValue(name) ? (create ? "There is a party " : "There is no party ") + name
                : null;
        if (refusal != null) {
            context.getSource().sendFailure(Component.literal(refusal));
            return 0;
        }
        manager.parties.put(player.getUUID(), name);
        context.getSource().sendSuccess(() -> Component.literal(player.getScoreboardName()
                + (create ? " created the party " : " joined the party ") + name), false);
        return 1;
    }
}
