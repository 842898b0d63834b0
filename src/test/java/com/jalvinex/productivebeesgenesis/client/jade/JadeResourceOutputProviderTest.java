/*
 * Drives a client host through Jade's tooltip for two blocks: a stone block, which must give an
 * empty tooltip, and the bound centrifuge after it has produced, which must give three lines. Each
 * check first waits for the block to exist on the client and then for Jade's server data for that
 * position. The assertions therefore read a tooltip built from the server's reply, not one made
 * before that reply arrived.
 */
package com.jalvinex.productivebeesgenesis.client.jade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.client.ClientHost;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import snownee.jade.Jade;

@Tag("client-mods")
class JadeResourceOutputProviderTest {
    @Test
    void jadeShowsTheMachinesResourceStatusAndBalances() {
        try (ClientHost host = new ClientHost(ClientHost::energyRecipe)) {
            BlockPos machine = ClientHost.MACHINE;
            host.boundCentrifuge();
            // A block without a resource host: the server sends no resource data, so no lines.
            host.run("setblock 3 64 1 minecraft:stone");
            // Right after the command the client may not have the block yet, and looking at that
            // position too early would aim at air.
            host.until("the stone on the client", () -> !host.minecraft.level.getBlockState(new BlockPos(3, 64, 1)).isAir());
            Jade.lookAt(new BlockPos(3, 64, 1));
            host.until("Jade's server data", () -> Jade.hasServerData(new BlockPos(3, 64, 1)));
            // The tooltip exists but is empty because the server sent no resource lines for stone.
            assertEquals(List.of(), Jade.tooltip(new BlockPos(3, 64, 1)));

            host.produce(2);
            host.until("the machine on the client", () -> host.minecraft.level.getBlockEntity(machine) != null);
            Jade.lookAt(machine);
            host.until("Jade's server data", () -> Jade.hasServerData(machine));
            List<String> lines = Jade.tooltip(machine).stream().map(Component::getString).toList();
            assertEquals(3, lines.size(), lines.toString());
            assertEquals(Component.translatable("resource.productivebeesgenesis.me.enabled").getString(), lines.get(1));
            assertTrue(lines.get(2).contains("10K") && lines.get(2).contains("FE"), lines.toString());
        }
    }
}
