package com.jalvinex.productivebeesgenesis.mek.ae2;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;

import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;
import appeng.core.definitions.AEItems;
import appeng.me.Grid;

import java.nio.file.Files;
import java.nio.file.Path;

import mekanism.api.Action;
import mekanism.api.AutomationType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Ae2ScratchTest {
    @TempDir Path world;

    @Test
    void scratch() throws Exception {
        Path pack = world.resolve("datapacks/test");
        Files.createDirectories(pack.resolve("data/test/recipe"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"\"}}");
        Files.writeString(pack.resolve("data/test/recipe/milky.json"), """
            {"type":"productivebees:centrifuge","ingredient":{"item":"productivebees:honeycomb_milky"},
             "outputs":[{"item":{"item":"minecraft:stone"},"min":2,"max":2}],
             "fluid":{"fluid":"minecraft:water","amount":50}}""");
        System.out.println("AE2 loaded " + Ae2IntegrationLoader.isAe2Loaded());
        try (TestHost host = new TestHost(world)) {
            host.run("setblock 0 64 0 productivebeesgenesis:mek_centrifuge");
            TileEntityMekCentrifuge c = (TileEntityMekCentrifuge) host.level().getBlockEntity(new BlockPos(0, 64, 0));
            host.tick(1);
            IManagedGridNode node = (IManagedGridNode) c.productivebeesgenesis$getAe2GridNode();
            System.out.println("node " + node + " live " + (node == null ? null : node.getNode()));
            Grid grid = (Grid) node.getNode().getGrid();
            grid.getEnergyService().setMaxStoredPower(10000);
            grid.getEnergyService().injectPower(10000, appeng.api.config.Actionable.MODULATE);
            StorageCell cell = StorageCells.getCellInventory(AEItems.ITEM_CELL_256K.stack(), null);
            StorageCell fcell = StorageCells.getCellInventory(AEItems.FLUID_CELL_256K.stack(), null);
            grid.getStorageService().mount(cell);
            grid.getStorageService().mount(fcell);
            ItemStack comb = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("productivebees", "honeycomb_milky")), 3);
            c.inputSlot(0).insertItem(comb, Action.EXECUTE, AutomationType.EXTERNAL);
            c.energyContainer().insert(20_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(450);
            KeyCounter out = new KeyCounter();
            grid.getStorageService().getInventory().getAvailableStacks(out);
            out.forEach(e -> System.out.println("ME " + e.getKey() + " " + e.getLongValue()));
            System.out.println("slots " + c.primaryOutputSlot(0).getStack() + " tank " + c.getFluidOutputTank().getFluidAmount() + " input " + c.inputSlot(0).getStack());
            System.out.println("diag " + host.run("pbg machine 0 64 0"));
            System.out.println("energy " + c.energyContainer().getEnergy() + " grid " + grid.getEnergyService().getStoredPower());
        }
    }
}
