package com.jalvinex.productivebeesgenesis.client.screen;

import com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest;
import com.jalvinex.productivebeesgenesis.client.ClientHost;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;

import java.nio.file.Path;
import java.util.Map;

import mekanism.api.Action;
import mekanism.api.AutomationType;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** A player plays the honey centrifuge from its screen: the menu's slots and energy as the client sees them. */
@Tag("client")
class MachineScreenSlotsTest {
    @Test
    void aCombClickedIntoTheCentrifugeIsWorkedWhileTheScreenShowsItsOutputAndEnergy() {
        try (ClientHost host = new ClientHost(MachineScreenSlotsTest::milkyRecipe)) {
            host.run("give Dev productivebees:honeycomb_milky");
            host.run("setblock 1 64 1 productivebeesgenesis:mek_centrifuge");
            host.use(ClientHost.MACHINE);
            GuiMekMachine<?> screen = host.until(GuiMekMachine.class);
            var machine = (TileEntityMekCentrifuge) host.onServer(() -> host.level().getBlockEntity(ClientHost.MACHINE));
            var shown = (TileEntityMekCentrifuge) screen.getMenu().getTileEntity();
            // The server's menu sends the player's inventory: a click picks the comb up, a click on the input puts it in.
            Slot hotbar = host.inventorySlot(0);
            host.until("the comb in the hotbar", hotbar::hasItem);
            host.click(hotbar);
            host.until("the comb on the cursor", () -> !screen.getMenu().getCarried().isEmpty());
            host.click(screen.getMenu().getInventoryContainerSlots().getFirst());
            host.until("the comb in the machine", () -> host.onServer(() -> machine.inputSlot(0).getCount()) == 1);

            // Powered, it works the comb: the screen draws the stone in the primary output and holds the server's energy.
            host.onServer(() -> machine.energyContainer().insert(machine.energyContainer().getMaxEnergy(), Action.EXECUTE, AutomationType.EXTERNAL));
            host.until("stone drawn in the primary output", () -> host.lastFrame().drawnItems().stream().anyMatch(item ->
                    item.stack().is(Items.STONE) && item.x() == screen.getLeft() + 116 && item.y() == screen.getTop() + 17));
            host.until("the input worked", () -> host.onServer(() -> machine.inputSlot(0).isEmpty()));
            host.until("the client's energy at the server's", () -> shown.energyContainer().getEnergy() > 0
                    && shown.energyContainer().getEnergy() == host.onServer(() -> machine.energyContainer().getEnergy()));
        }
    }

    /** Each milky comb centrifuges into two stone. */
    private static void milkyRecipe(Path world) {
        MekApiaryTest.pack(world, Map.of("combs/recipe/milky.json", """
                {"type":"productivebees:centrifuge","ingredient":{"item":"productivebees:honeycomb_milky"},
                 "outputs":[{"item":{"item":"minecraft:stone"},"min":2,"max":2}],"fluid":{"fluid":"minecraft:water","amount":50}}"""));
    }
}
