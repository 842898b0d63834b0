/*
 * Checks that a bee whose flower is an AE2 fluid key (1000 mB of lava) works only while a feeder
 * holds a storage cell with that fluid in it. The data pack, placement, feeding and output count
 * come from the MekApiaryTest helpers. The test then puts a filled 256k fluid cell into the second
 * feeder, runs one cycle and takes the cell away again.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvinex.productivebeesgenesis.TestHost;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;
import appeng.core.definitions.AEItems;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A container-flower bee whose flower is an ME key, in the Mekanism apiary (tag "ae2": AE2 installed). */
@Tag("ae2")
class MekApiaryMeCellFlowerTest {
    @TempDir
    Path world;

    @Test
    void aBeeWhoseFlowerIsAnAeKeyWorksWhileAFeederHoldsACellWithIt() throws IOException {
        Map<String, String> files = new HashMap<>(MekApiaryTest.STONE_BEE);
        // The flower resource is an ae_key for lava with an amount of 1000, and the cell below
        // holds exactly that amount.
        files.put("test/productivebees/magma_bee.json", """
                {"flowerType":"blocks","flowerResource":{"kind":"ae_key","type":"ae2:f","id":"minecraft:lava",
                 "data":{"id":"minecraft:lava"},"amount":"1000"}}""");
        files.put("test/recipe/magma_bee.json", """
                {"type":"productivebees:advanced_beehive","ingredient":"test:magma_bee",
                 "results":[{"item":{"item":"productivebees:honeycomb_milky"}}]}""");
        MekApiaryTest.pack(world, files);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = MekApiaryTest.place(host);
            // Stone goes into the first feeder and is not this bee's flower, so the bee can only
            // wait.
            MekApiaryTest.feed(apiary, MekApiaryTest.cagedBee("test:magma_bee"), MekApiaryTest.item("minecraft:stone", 1), 20_000L);
            host.tick(3);
            assertEquals(BeeState.WAITING_FLOWER, apiary.getBeeSlot(0).getState());

            // A fluid cell holding a bucket of lava, as an ME drive hands it out.
            ItemStack cell = AEItems.FLUID_CELL_256K.stack();
            StorageCell inventory = StorageCells.getCellInventory(cell, null);
            // MODULATE commits the insert, and persist then writes the cell's contents into the
            // item stack, which is what the feeder receives.
            inventory.insert(AEFluidKey.of(Fluids.LAVA), 1000, Actionable.MODULATE, IActionSource.empty());
            inventory.persist();
            IInventorySlot feeder = apiary.getFeederSlotManager().getSlots().get(1);
            feeder.insertItem(cell, Action.EXECUTE, AutomationType.EXTERNAL);
            // 405 ticks covers one 400-tick cycle plus the ticks the bee needs to start.
            host.tick(405);
            assertEquals(BeeState.WORKING, apiary.getBeeSlot(0).getState());
            // The recipe gives no min or max, and the assertion expects exactly one comb from the
            // cycle.
            assertEquals(1, MekApiaryTest.output(apiary, "productivebees:honeycomb_milky"));
            // The cell is only looked into; without it the bee waits again.
            assertEquals(1000L, StorageCells.getCellInventory(feeder.getStack(), null)
                    .extract(AEFluidKey.of(Fluids.LAVA), 2000, Actionable.SIMULATE, IActionSource.empty()));
            // Emptying the feeder removes the only lava the bee can see, and two ticks are enough
            // for it to go back to waiting.
            feeder.setEmpty();
            host.tick(2);
            assertEquals(BeeState.WAITING_FLOWER, apiary.getBeeSlot(0).getState());
        }
    }
}
