package com.jalvinex.productivebeesgenesis.resource;

import static com.jalvinex.productivebeesgenesis.resource.ResourceMenuSyncTest.openMenu;
import static com.jalvinex.productivebeesgenesis.resource.ResourceMenuSyncTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;
import com.jalvinex.productivebeesgenesis.resource.ResourceMenuSync.Request;
import com.jalvinex.productivebeesgenesis.resource.ResourceMenuSync.SelectEmcRecipient;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The EMC recipient button of a machine's resource panel, as its client sends it. */
class ResourceEmcRecipientSelectionTest {
    private static final BlockPos MACHINE = new BlockPos(1, 0, 1);

    @TempDir
    Path world;

    @Test
    void onlyTheOwnerOnAFreshViewWithProjectEChoosesTheMachinesEmcRecipient() {
        String installed = System.getProperty("host.mods");
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 0);
            ServerPlayer guest = host.join("Guest", 0);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.runAs("Alex", "pbgresources bind 1 0 1");
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
            ResourceHiveHost resources = ResourceHiveHost.existing(machine);
            ResourceAccount.Reference source = resources.reference();
            // Bea was chosen while she was on Alex's team; she has left it since.
            UUID bea = UUID.randomUUID();
            resources.setEmcRecipient(machine, bea);
            int menu = openMenu(alex, machine);
            UUID session = UUID.randomUUID();
            send(alex, new Request(menu, MACHINE, session, 1));

            // Without ProjectE there is no balance to send EMC to.
            send(alex, new SelectEmcRecipient(new Request(menu, MACHINE, session, 2), source, bea));
            assertEquals(bea, resources.emcRecipient(machine));
            System.setProperty("host.mods", installed == null ? "projecte" : installed + ",projecte");
            // Someone else at the machine, a click made on a view that is out of date (another
            // recipient, another account generation) or sent before the panel opened, change nothing.
            int guestMenu = openMenu(guest, machine);
            send(guest, new Request(guestMenu, MACHINE, session, 1));
            send(guest, new SelectEmcRecipient(new Request(guestMenu, MACHINE, session, 2), source, bea));
            send(alex, new SelectEmcRecipient(new Request(menu, MACHINE, session, 3), source, alex.getUUID()));
            send(alex, new SelectEmcRecipient(new Request(menu, MACHINE, session, 4),
                    new ResourceAccount.Reference(source.sourceId(), source.generation() + 1), bea));
            send(alex, new SelectEmcRecipient(new Request(menu, MACHINE, UUID.randomUUID(), 5), source, bea));
            assertEquals(bea, resources.emcRecipient(machine));

            // Bea is on no team of Alex's any more: the next recipient in turn is Alex himself.
            send(alex, new SelectEmcRecipient(new Request(menu, MACHINE, session, 5), source, bea));
            assertEquals(alex.getUUID(), resources.emcRecipient(machine));
        } finally {
            if (installed == null) System.clearProperty("host.mods");
            else System.setProperty("host.mods", installed);
        }
    }
}
