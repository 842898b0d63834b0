package com.jalvinex.productivebeesgenesis.apiary.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeType;
import com.jalvinex.productivebeesgenesis.client.ClientHost;
import com.jalvinex.productivebeesgenesis.client.screen.GuiMekCentrifugeFactory;
import com.jalvinex.productivebeesgenesis.client.screen.GuiMekMachine;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.client.gui.element.slot.GuiVirtualSlot;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("client")
class GuiPbUpgradeWindowTest {
    @Test
    void theFactorysUpgradeTabListsItsUpgradesAndRegistersTheirSlotHints() {
        try (ClientHost host = new ClientHost(world -> { })) {
            host.run("setblock 1 64 1 productivebeesgenesis:elite_mek_centrifuge_factory");
            host.use(ClientHost.MACHINE);
            host.until(GuiMekCentrifugeFactory.class);
            host.click(host.widget(GuiPbUpgradeTab.class));
            // One row per upgrade a centrifuge takes, installed count against its limit.
            host.untilShown("Bee Upgrades");
            assertTrue(host.shown("Parallel Upgrade: 0/4"), host.describe());
            // The grey copy of each upgrade's item texture is registered for the empty upgrade slot
            // (the item textures here are blank, so the greying itself shows nothing).
            assertTrue(host.minecraft.getTextureManager().getTexture(GuiPbUpgradeWindow.hint(PbUpgradeType.PARALLEL), null)
                    instanceof PbSlotHintTexture);
        }
    }

    @Test
    void theApiarysUpgradeTabShowsItsOwnUpgradesAndInstallsOneItTakes() {
        try (ClientHost host = new ClientHost(world -> { })) {
            host.run("setblock 1 64 1 productivebeesgenesis:mek_apiary");
            host.use(ClientHost.MACHINE);
            host.until(GuiMekMachine.class);
            host.click(host.widget(GuiPbUpgradeTab.class));
            // The apiary's rows and limits, none of the centrifuge-only upgrades.
            host.untilShown("Stack Upgrade: 0/4");
            assertFalse(host.shown("Parallel Upgrade"), host.describe());
            // The player clicks a stack upgrade into the window's input slot; the apiary installs it, and the window shows it.
            clickIn(host, PbUpgradeType.STACK);
            host.untilShown("Stack Upgrade: 1/4");
        }
    }

    @Test
    void theCentrifugesUpgradeTabInstallsAClickedUpgradeAndLeavesOneOverItsLimitUninstalled() {
        try (ClientHost host = new ClientHost(world -> { })) {
            host.run("setblock 1 64 1 productivebeesgenesis:mek_centrifuge");
            TileEntityMekCentrifuge machine = host.onServer(() -> (TileEntityMekCentrifuge) host.level().getBlockEntity(ClientHost.MACHINE));
            // Four stability upgrades, the centrifuge's limit, go in one by one through its upgrade slot.
            for (int i = 0; i < 4; i++) {
                host.onServer(() -> machine.getPbUpgradeInputSlot().insertItem(PbUpgradeType.STABILITY.createStack(1), Action.EXECUTE, AutomationType.EXTERNAL));
                host.until("the upgrade installed", () -> host.onServer(() -> machine.getPbUpgradeInputSlot().isEmpty()));
            }
            host.use(ClientHost.MACHINE);
            host.until(GuiMekMachine.class);
            host.click(host.widget(GuiPbUpgradeTab.class));
            host.untilShown(row(PbUpgradeType.STABILITY, 4));
            // The player clicks a productivity upgrade from the cursor into the window's input slot: installed, and shown.
            clickIn(host, PbUpgradeType.PRODUCTIVITY);
            host.untilShown(row(PbUpgradeType.PRODUCTIVITY, 1));
            assertEquals(1, host.onServer(() -> machine.getPbUpgradeInstalledCount(PbUpgradeType.PRODUCTIVITY)));
            // A fifth stability upgrade stays in the input slot, through the server's next ticks.
            clickIn(host, PbUpgradeType.STABILITY);
            host.until("the upgrade in the input slot", () -> host.onServer(() -> !machine.getPbUpgradeInputSlot().isEmpty()));
            long time = host.onServer(() -> host.level().getGameTime());
            host.until("two server ticks", () -> host.onServer(() -> host.level().getGameTime() > time + 1));
            assertEquals(4, host.onServer(() -> machine.getPbUpgradeInstalledCount(PbUpgradeType.STABILITY)));
            assertEquals(1, host.onServer(() -> machine.getPbUpgradeInputSlot().getCount()));
        }
    }

    /** The window's row of the upgrade with this installed count (of the centrifuge's 4). */
    private static String row(PbUpgradeType type, int count) {
        return type.createStack(1).getHoverName().getString() + ": " + count + "/4";
    }

    /** The player, holding one upgrade on the cursor, clicks the window's upgrade input slot (its first slot). */
    private static void clickIn(ClientHost host, PbUpgradeType type) {
        host.onServer(() -> {
            host.player.containerMenu.setCarried(type.createStack(1));
            return null;
        });
        host.click(host.widget(GuiVirtualSlot.class));
    }
}
