// Stand-in for Minecraft's net.minecraft.commands.Commands: the server's command dispatcher with the host's own
// commands (stop, join/leave of a named player, execute as, setblock, give, reload), to which mods add theirs through
// RegisterCommandsEvent.
package net.minecraft.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public class Commands {
    private static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER =
            new SimpleCommandExceptionType(Component.translatable("argument.player.unknown"));
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection) {
        dispatcher.register(literal("stop").requires(source -> source.hasPermission(4)).executes(context -> {
            context.getSource().sendSuccess(() -> Component.translatable("commands.stop.stopping"), true);
            context.getSource().getServer().halt(false);
            return 1;
        }));
        dispatcher.register(literal("join").requires(source -> source.hasPermission(4))
                .then(argument("name", StringArgumentType.word())
                        .executes(context -> join(context.getSource(), StringArgumentType.getString(context, "name"), 0))
                        .then(argument("opLevel", IntegerArgumentType.integer(0, 4))
                                .executes(context -> join(context.getSource(), StringArgumentType.getString(context, "name"),
                                        IntegerArgumentType.getInteger(context, "opLevel"))))));
        dispatcher.register(literal("leave").requires(source -> source.hasPermission(4))
                .then(argument("name", StringArgumentType.word()).executes(context -> {
                    ServerPlayer player = player(context.getSource(), StringArgumentType.getString(context, "name"));
                    context.getSource().getServer().getPlayerList().remove(player);
                    context.getSource().sendSuccess(() -> Component.translatable("multiplayer.player.left", player.getName()), false);
                    return 1;
                })));
        // Only "execute as <name> run <command>" exists here, and it takes a player name rather
        // than an entity selector. The game's execute has many more subcommands.
        dispatcher.register(literal("execute").requires(source -> source.hasPermission(2))
                .then(literal("as").then(argument("name", StringArgumentType.word())
                        .then(literal("run").then(argument("command", StringArgumentType.greedyString()).executes(context -> {
                            ServerPlayer player = player(context.getSource(), StringArgumentType.getString(context, "name"));
                            return dispatcher.execute(StringArgumentType.getString(context, "command"), context.getSource().withEntity(player));
                        }))))));
        // Unlike the game's setblock, the block is given only as an id, so it is placed in its
        // default state. Block-state properties and block-entity data cannot be given.
        dispatcher.register(literal("setblock").requires(source -> source.hasPermission(2))
                .then(argument("pos", BlockPosArgument.blockPos()).then(argument("block", ResourceLocationArgument.id()).executes(context -> {
                    BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
                    ResourceLocation id = ResourceLocationArgument.getId(context, "block");
                    Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
                    if (block == null) {
                        context.getSource().sendFailure(Component.translatable("argument.block.id.invalid", id.toString()));
                        return 0;
                    }
                    if (!context.getSource().getLevel().setBlockAndUpdate(pos, block.defaultBlockState())) {
                        context.getSource().sendFailure(Component.translatable("commands.setblock.failed"));
                        return 0;
                    }
                    context.getSource().sendSuccess(() -> Component.translatable("commands.setblock.success", pos.getX(), pos.getY(), pos.getZ()), true);
                    return 1;
                }))));
        // Unlike the game's give, the target is one player named by a single word rather than a
        // selector, and the item is an id with no components.
        dispatcher.register(literal("give").requires(source -> source.hasPermission(2))
                .then(argument("name", StringArgumentType.word()).then(argument("item", ResourceLocationArgument.id())
                        .executes(context -> give(context.getSource(), StringArgumentType.getString(context, "name"),
                                ResourceLocationArgument.getId(context, "item"), 1))
                        .then(argument("count", IntegerArgumentType.integer(1))
                                .executes(context -> give(context.getSource(), StringArgumentType.getString(context, "name"),
                                        ResourceLocationArgument.getId(context, "item"), IntegerArgumentType.getInteger(context, "count")))))));
        dispatcher.register(literal("reload").requires(source -> source.hasPermission(2)).executes(context -> {
            MinecraftServer server = context.getSource().getServer();
            context.getSource().sendSuccess(() -> Component.translatable("commands.reload.success"), true);
            server.reloadResources(server.getPackRepository().getSelectedIds()).exceptionally(error -> {
                context.getSource().sendFailure(Component.translatable("commands.reload.failure"));
                return null;
            });
            return 1;
        }));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, selection));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** A named player (offline-mode UUID from the name) joins the overworld with the given op level. */
    private static int join(CommandSourceStack source, String name, int opLevel) {
        MinecraftServer server = source.getServer();
        if (server.getPlayerList().getPlayerByName(name) != null) {
            source.sendFailure(Component.translatable("multiplayer.disconnect.duplicate_login"));
            return 0;
        }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (opLevel > 0) server.getPlayerList().op(profile, opLevel);
        else server.getPlayerList().deop(profile);
        ServerPlayer player = server.getPlayerList().placeNewPlayer(new ServerPlayer(server, server.overworld(), profile));
        source.sendSuccess(() -> Component.translatable("multiplayer.player.joined", player.getName()), false);
        return 1;
    }

    /** Puts count of the item into the named player's inventory (what does not fit is lost). */
    private static int give(CommandSourceStack source, String name, ResourceLocation id, int count) throws CommandSyntaxException {
        ServerPlayer player = player(source, name);
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null) {
            source.sendFailure(Component.translatable("argument.item.id.invalid", id.toString()));
            return 0;
        }
        ItemStack stack = new ItemStack(item, count);
        Component itemName = stack.getHoverName();
        // Here whatever does not fit is discarded, whereas the game drops the rest at the player's
        // feet as an item entity.
        player.getInventory().add(stack);
        source.sendSuccess(() -> Component.translatable("commands.give.success.single", count, itemName, player.getName()), true);
        return 1;
    }

    private static ServerPlayer player(CommandSourceStack source, String name) throws CommandSyntaxException {
        ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
        if (player == null) throw ERROR_UNKNOWN_PLAYER.create();
        return player;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs one command line (a leading slash is allowed); syntax errors and failures are replied to the source. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // The error's own message (a translation stays one), then where the input went wrong.
            MutableComponent message = e.getRawMessage() instanceof Component component ? component.copy()
                    : Component.literal(e.getRawMessage().getString());
            String context = e.getContext();
            // The game shows the input up to the cursor followed by a "here" marker. This stub
            // instead appends the cursor position and the context as plain text.
            source.sendFailure(context == null ? message : message.append(" at position " + e.getCursor() + ": " + context));
        } catch (RuntimeException e) {
            // The game puts the exception's message only in the hover text of a plain
            // "command.failed" reply. Here the exception's string form goes straight into the
            // reply.
            source.sendFailure(Component.translatable("command.failed", String.valueOf(e)));
        }
        return 0;
    }

    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }
}
