/*
 * Exercises the toggle payload for direct container output end to end: a player, two centrifuges
 * placed by command, and the switch read from each machine's state holder. A toggle only takes
 * effect when the sender has that same machine's menu open and the server config allows the
 * feature. Otherwise the switch keeps its default of enabled. openMenu must run before a toggle
 * for the press to count. toggle connects the player and sends the payload, and the server handles
 * it before sendToServer returns. The second test writes the machines config into the world's
 * serverconfig folder before the host is created.
 */
package com.jalvinex.productivebeesgenesis.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import mekanism.common.inventory.container.tile.MekanismTileContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectContainerOutputPayloadHandlerTest {
    /**
     * Matches the first setblock command; the second centrifuge at 3 0 1 is addressed by its own
     * position.
     */
    private static final BlockPos MACHINE = new BlockPos(1, 0, 1);

    @TempDir
    Path world;

    @Test
    void theMachineScreenTogglesDirectContainerOutputOfItsOwnMachine() {
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 0);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.run("setblock 3 0 1 productivebeesgenesis:mek_centrifuge");
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
            var state = machine.productivebeesgenesis$getAe2StateHolder();

            // Without the machine's menu open the button press is dropped.
            toggle(alex, MACHINE);
            // The switch starts enabled, so an ignored press leaves it true.
            assertTrue(state.isDirectContainerOutputEnabled());
            openMenu(alex, machine);
            // Alex holds the first machine's menu, so a toggle naming the other centrifuge is
            // ignored and that one stays enabled.
            toggle(alex, new BlockPos(3, 0, 1));
            assertTrue(((TileEntityMekCentrifuge) host.level().getBlockEntity(new BlockPos(3, 0, 1)))
                    .productivebeesgenesis$getAe2StateHolder().isDirectContainerOutputEnabled());
            // Now the payload's position matches the open menu: true flips to false, and the
            // toggle at 56 flips it back.
            toggle(alex, MACHINE);
            assertFalse(state.isDirectContainerOutputEnabled());
            // The switch is saved with the machine.
            assertFalse(machine.saveWithoutMetadata(host.level().registryAccess()).getBoolean("productivebeesgenesis_direct_container_output"));
            toggle(alex, MACHINE);
            assertTrue(state.isDirectContainerOutputEnabled());
        }
    }

    @Test
    void theToggleIsIgnoredWhileTheServerConfigForbidsDirectContainerOutput() throws IOException {
        Files.writeString(Files.createDirectories(world.resolve("serverconfig")).resolve(ModConfig.MACHINES_FILE),
                "[logistics]\ndirectContainerOutput = false\n");
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 0);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
            openMenu(alex, machine);
            host.tick(1);
            toggle(alex, MACHINE);
            // The menu is open and the position matches, yet the switch stays at its enabled
            // default because the config line above turns the feature off.
            assertTrue(machine.productivebeesgenesis$getAe2StateHolder().isDirectContainerOutputEnabled());
        }
    }

    /** The player right-clicks the machine: Mekanism opens the machine's menu. */
    private static void openMenu(ServerPlayer player, TileEntityMekCentrifuge machine) {
        // The anonymous provider builds a Mekanism tile container around the given centrifuge with
        // a null menu type, standing in for the menu a right-click would open.
        player.openMenu(new MenuProvider() {
            @Override public Component getDisplayName() { return Component.literal("machine"); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player opener) {
                return new MekanismTileContainer<>(null, id, inventory, machine);
            }
        });
    }

    /** The screen's button: the client sends the toggle and the server handles it at once. */
    private static void toggle(ServerPlayer player, BlockPos pos) {
        // Registers a connection for the player with an empty task consumer, so the payload sent
        // next has a route to the server handler.
        NetworkRegistry.connect(player, player, task -> { });
        PacketDistributor.sendToServer(new ToggleDirectContainerOutputPayload(pos));
    }
}
