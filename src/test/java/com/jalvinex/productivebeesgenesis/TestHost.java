package com.jalvinex.productivebeesgenesis;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/**
 * A dedicated server on a temporary world, started the way the console starts it: the loader
 * constructs the mod, then console lines run as commands and their replies are collected.
 */
public final class TestHost implements AutoCloseable {
    public final MinecraftServer server;
    private final List<String> replies = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final CommandSourceStack console;

    public TestHost(Path world) {
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        server = new MinecraftServer(world, true);
        server.startServer();
        console = new CommandSourceStack(message -> {
            replies.add(raw(message));
            texts.add(message.getString());
        }, 4, "Server", server);
    }

    /** Runs one console line and returns the replies it sent, as translation key and args (see {@link #raw}). */
    public List<String> run(String command) {
        replies.clear();
        texts.clear();
        server.getCommands().performPrefixedCommand(console, command);
        return List.copyOf(replies);
    }

    /** Runs one console line and returns the replies as the console prints them (translated text). */
    public List<String> runText(String command) {
        run(command);
        return List.copyOf(texts);
    }

    /**
     * A component as translation key and args, untranslated: "key [arg, arg]" (component args the same way),
     * literal text as is, siblings appended.
     */
    public static String raw(Component component) {
        StringBuilder out = new StringBuilder();
        if (component.getContents() instanceof TranslatableContents translation) {
            out.append(translation.getKey());
            Object[] args = translation.getArgs();
            for (int i = 0; i < args.length; i++) {
                out.append(i == 0 ? " [" : ", ");
                out.append(args[i] instanceof Component arg ? raw(arg) : String.valueOf(args[i]));
                if (i == args.length - 1) out.append(']');
            }
        } else {
            component.getContents().visit(text -> {
                out.append(text);
                return Optional.empty();
            });
        }
        for (Component sibling : component.getSiblings()) out.append(raw(sibling));
        return out.toString();
    }

    /** Runs one line as the named player, through the host's {@code execute as}. */
    public List<String> runAs(String player, String command) {
        return run("execute as " + player + " run " + command);
    }

    /** A named player joins with the given op level. */
    public ServerPlayer join(String name, int opLevel) {
        run("join " + name + " " + opLevel);
        return server.getPlayerList().getPlayerByName(name);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    public ServerLevel level() {
        return server.overworld();
    }

    /** The replies as one text, for contains-checks. */
    public static String text(List<String> replies) {
        return String.join("\n", replies);
    }

    @Override
    public void close() {
        if (server.isRunning()) run("stop");
        server.shutdown();
    }
}
