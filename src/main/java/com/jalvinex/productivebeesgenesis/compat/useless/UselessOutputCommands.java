package com.jalvinex.productivebeesgenesis.compat.useless;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.sorrowmist.useless.content.blockentities.AdvancedAlloyFurnaceBlockEntity;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator commands for outputs of this mod's recipes that a Useless Mod advanced alloy furnace
 * has paid for (input and energy used) but could not deliver: {@code /pbguseless <pos> status
 * <output>} shows what the furnace holds for the output, {@code /pbguseless <pos> resolve <output>
 * <request> <delivered> <expected>} settles it once the operator has checked how much of the
 * expected amount really arrived. Registered by {@code UselessResourceRecipes} only when the
 * furnace offers this recovery.
 */
public final class UselessOutputCommands {
    private UselessOutputCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("pbguseless").requires(source -> source.hasPermission(2)).then(
                Commands.argument("pos", BlockPosArgument.blockPos()).then(
                        Commands.literal("status").then(
                                Commands.argument("output", IntegerArgumentType.integer(0))
                                        .executes(context -> execute(context, false)))).then(
                        Commands.literal("resolve").then(
                                Commands.argument("output", IntegerArgumentType.integer(0)).then(
                                        Commands.argument("request", UuidArgument.uuid()).then(
                                                Commands.argument("delivered", LongArgumentType.longArg(0)).then(
                                                        Commands.argument("expected", LongArgumentType.longArg(0))
                                                                .executes(context -> execute(context, true)))))))));
    }

    /** Returns 1 when the status was shown or the output was settled, else 0. */
    private static int execute(CommandContext<CommandSourceStack> context, boolean resolve) {
        CommandSourceStack source = context.getSource();
        try {
            BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
            // Players must stand within 8 blocks of the furnace and not be spectators; the console
            // and command blocks rely on the permission level alone.
            if (source.getEntity() instanceof ServerPlayer player
                    && (player.isSpectator() || player.distanceToSqr(pos.getCenter()) > 64.0D)) {
                throw new IllegalStateException("Machine access denied");
            }
            BlockEntity blockEntity = source.getLevel().getBlockEntity(pos);
            if (!(blockEntity instanceof AdvancedAlloyFurnaceBlockEntity furnace)) {
                throw new IllegalStateException("Not an advanced alloy furnace");
            }
            int output = IntegerArgumentType.getInteger(context, "output");
            if (resolve) {
                UUID request = UuidArgument.getUuid(context, "request");
                long delivered = LongArgumentType.getLong(context, "delivered");
                long expected = LongArgumentType.getLong(context, "expected");
                if (delivered > expected) {
                    throw new IllegalArgumentException("Delivered exceeds expected");
                }
                if (!furnace.resolvePaidOutput(output, request, delivered, expected)) {
                    throw new IllegalStateException("Stale or invalid paid output request");
                }
                ProductiveBeesGenesis.LOGGER.info("Useless furnace paid output {} at {} resolved by {}: request {}, delivered {} of {}",
                        output, pos, source.getTextName(), request, delivered, expected);
                source.sendSuccess(() -> Component.translatable("command.productivebeesgenesis.useless.resolved",
                        output, request.toString(), delivered, expected), true);
            }
            String status = furnace.paidOutputStatus(output);
            source.sendSuccess(() -> status == null
                    ? Component.translatable("command.productivebeesgenesis.useless.none", output)
                    : Component.translatable("command.productivebeesgenesis.useless.status", output, status), false);
            return 1;
        } catch (Exception failure) {
            source.sendFailure(Component.translatable("command.productivebeesgenesis.useless.failed",
                    String.valueOf(failure.getMessage())));
            return 0;
        }
    }
}
