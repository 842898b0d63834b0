package com.jalvinex.productivebeesgenesis.command;

import net.minecraft.commands.Commands;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The root {@code /pbg} command for operators (permission level 2): {@code /pbg machine <pos>
 * [requestId]} prints the machine diagnostics as JSON.
 */
@EventBusSubscriber(modid = "productivebeesgenesis")
public final class GenesisCommands
{
    private GenesisCommands()
    {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event)
    {
        event.getDispatcher().register(Commands.literal("pbg")
                .requires(source -> source.hasPermission(2))
                .then(MachineDiagnostics.command()));
    }
}
