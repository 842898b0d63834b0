/*
 * Tests a machine panel's network messages as a player's client sends them: a Request opens a
 * session on the player's open menu, and each later Action or CloseWindow must carry that menu id,
 * the session id, a higher sequence number and the account's current reference. The test turns the
 * ME output toggle and ejects FE into an energy block in front of the machine. The helpers
 * openMenu and send are public static because the EMC recipient test uses them.
 */
package com.jalvinex.productivebeesgenesis.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs a TestHost on its own temporary world, with the recipe written before the host
 * starts.
 */
public class ResourceMenuSyncTest {
    private static final BlockPos MACHINE = new BlockPos(1, 0, 1);

    @TempDir
    Path world;

    @Test
    void theMachinePanelTogglesMeOutputAndEjectsOnlyForItsOwnSession() throws IOException {
        ResourceCommandsTest.energyRecipe(world);
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 0);
            ServerPlayer guest = host.join("Guest", 0);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.runAs("Alex", "pbgresources bind 1 0 1");
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
            ResourceHiveHost resources = ResourceHiveHost.existing(machine);
            ResourceAccount.Reference source = resources.reference();
            // The block on the machine's facing side is where ejected energy goes, per the comment
            // on the eject below.
            BlockPos front = MACHINE.relative(machine.getDirection());
            // 100000 FE of room and rate, so the whole 10000 FE balance fits in one push.
            EnergyStorage battery = new EnergyStorage(100_000, 100_000);
            host.run("setblock " + front.getX() + " 0 " + front.getZ() + " minecraft:honeycomb_block");
            // Gives the honeycomb block an energy capability only at the front position of this
            // host's level, returning null elsewhere.
            new RegisterCapabilitiesEvent().registerBlock(Capabilities.EnergyStorage.BLOCK,
                    (level, pos, state, entity, side) -> level == host.level() && pos.equals(front) ? battery : null,
                    Blocks.HONEYCOMB_BLOCK);
            // Two combs credit 10000 FE to the account that the eject empties later.
            ResourceCommandsTest.centrifuge(host, 2);

            int menu = openMenu(alex, machine);
            UUID session = UUID.randomUUID();
            // An action needs an open session: the panel's first request opens it.
            send(alex, new ResourceMenuSync.Action(new ResourceMenuSync.Request(menu, MACHINE, session, 1), source, null, true));
            assertTrue(resources.meOutputEnabled());
            send(alex, new ResourceMenuSync.Request(menu, MACHINE, session, 1));
            // Sequence 2 is above the Request's 1 in the now open session, so this toggle turns ME
            // output off.
            send(alex, new ResourceMenuSync.Action(new ResourceMenuSync.Request(menu, MACHINE, session, 2), source, null, true));
            assertFalse(resources.meOutputEnabled());
            // A replayed or older sequence, and an action naming another account generation, change nothing.
            send(alex, new ResourceMenuSync.Action(new ResourceMenuSync.Request(menu, MACHINE, session, 2), source, null, true));
            send(alex, new ResourceMenuSync.Action(new ResourceMenuSync.Request(menu, MACHINE, session, 3),
                    new ResourceAccount.Reference(source.sourceId(), 2), null, true));
            assertFalse(resources.meOutputEnabled());

            // Someone else at the same machine may look but not act on Alex's account.
            int guestMenu = openMenu(guest, machine);
            // The guest opens a session on their own menu, with sequence numbers counted
            // separately from Alex's.
            send(guest, new ResourceMenuSync.Request(guestMenu, MACHINE, session, 1));
            send(guest, new ResourceMenuSync.Action(new ResourceMenuSync.Request(guestMenu, MACHINE, session, 2), source, ResourceTypes.FE, false));
            // The guest's eject of FE from Alex's account moved nothing into the battery.
            assertEquals(0, battery.getEnergyStored());

            // Ejecting one kind by hand pushes it out of the machine's energy face.
            send(alex, new ResourceMenuSync.Action(new ResourceMenuSync.Request(menu, MACHINE, session, 4), source, ResourceTypes.FE, false));
            // All 10000 FE from two combs went into the battery, and the account's balance is
            // empty.
            assertEquals(10_000, battery.getEnergyStored());
            assertEquals(Map.of(), resources.account(machine).available());

            send(alex, new ResourceMenuSync.CloseWindow(new ResourceMenuSync.Request(menu, MACHINE, session, 5)));
            // After CloseWindow the session is closed, so even a higher sequence toggles nothing.
            send(alex, new ResourceMenuSync.Action(new ResourceMenuSync.Request(menu, MACHINE, session, 6), source, null, true));
            assertFalse(resources.meOutputEnabled());
        }
    }

    /** The player right-clicks the machine: Mekanism opens the machine's menu. */
    public static int openMenu(ServerPlayer player, TileEntityMekanism machine) {
        player.openMenu(new MenuProvider() {
            @Override public Component getDisplayName() { return Component.literal("machine"); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player opener) {
                // A Mekanism tile container over the given machine, the menu a right-click on the
                // machine would give.
                return new MekanismTileContainer<>(null, id, inventory, machine);
            }
        });
        // openMenu makes this the player's current menu, so its id is what each Request must carry
        // to be matched to this player's open panel.
        return player.containerMenu.containerId;
    }

    /** The player's client sends the payload; the server handles it at once, being on its own thread. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // The client side of the link is not run: its replies only feed the screen.
        NetworkRegistry.connect(player, player, task -> { });
        // After the connect above, this send is handled at once, so a test can check the machine's
        // state on the next line.
        PacketDistributor.sendToServer(payload);
    }
}
