/*
 * Registers a "machine" subcommand that prints one chat line holding a JSON snapshot of the block
 * at a loaded position: its dimension, coordinates, game tick and block id. For block entities
 * implementing IAe2OutputHostBase, it adds the diagnostics from Ae2IntegrationLoader. An optional
 * requestId is checked and added to the line's tag.
 */
package com.jalvinex.productivebeesgenesis.command;

import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2IntegrationLoader;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2OutputHostBase;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;

final class MachineDiagnostics
{
    private MachineDiagnostics()
    {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command()
    {
        // Both branches call report, and the branch without an id passes an empty string, which
        // report treats as no id. getLoadedBlockPos rejects unloaded positions before report runs.
        return Commands.literal("machine")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(context -> report(context.getSource(), BlockPosArgument.getLoadedBlockPos(context, "pos"), ""))
                        .then(Commands.argument("requestId", StringArgumentType.word())
                                .executes(context -> report(
                                        context.getSource(),
                                        BlockPosArgument.getLoadedBlockPos(context, "pos"),
                                        StringArgumentType.getString(context, "requestId")))));
    }

    private static int report(CommandSourceStack source, BlockPos pos, String requestId)
    {
        // An empty id skips the check, and any other id needs exactly 32 hex characters. A return
        // of 0 reports failure to Brigadier.
        if (!requestId.isEmpty() && !requestId.matches("[0-9a-fA-F]{32}"))
        {
            source.sendFailure(Component.literal("requestId must contain 32 hexadecimal characters"));
            return 0;
        }

        BlockEntity blockEntity = source.getLevel().getBlockEntity(pos);
        JsonObject payload = new JsonObject();
        payload.addProperty("dimension", source.getLevel().dimension().location().toString());
        payload.addProperty("x", pos.getX());
        payload.addProperty("y", pos.getY());
        payload.addProperty("z", pos.getZ());
        // The tick is written as a decimal string, not as a JSON number.
        payload.addProperty("gameTick", Long.toString(source.getLevel().getGameTime()));
        payload.addProperty("block", BuiltInRegistries.BLOCK.getKey(source.getLevel().getBlockState(pos).getBlock()).toString());
        payload.addProperty("supported", blockEntity instanceof IAe2OutputHostBase);
        if (blockEntity instanceof IAe2OutputHostBase host)
        {
            payload.add("ae2", Ae2IntegrationLoader.machineDiagnostics(host));
        }
        else
        {
            payload.addProperty("error", "unsupported_machine");
        }

        // With an id, the line starts "PBG_MACHINE_" plus the id, followed by a space and the
        // JSON. Passing false keeps the message from being broadcast to operators.
        String tag = requestId.isEmpty() ? "PBG_MACHINE" : "PBG_MACHINE_" + requestId;
        source.sendSuccess(() -> Component.literal(tag + " " + payload), false);
        return 1;
    }
}
