/*
 * Checks the Extras-tier centrifuge factory on a fresh world with a one-recipe data pack. The
 * first test has the factory's own tick push a lane's item and fluid outputs into a powered AE2
 * network. The second upgrades it to the supreme tier, which must keep lane contents, paid
 * progress, installed upgrades and the resource-host binding. The helpers run in a fixed order:
 * start writes the pack before the host exists, place sets the block, feed and work fill and run a
 * lane, and lane reads it back as strings.
 */
package com.jalvinex.productivebeesgenesis.compat.mekanism_extras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeType;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;

import appeng.api.config.Actionable;
import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.StorageCells;
import appeng.core.definitions.AEItems;
import appeng.me.Grid;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.common.upgrade.IUpgradeData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Extras-tier factory's own tick (ME push of its lanes) and tier upgrade (Mekanism Extras and AE2 installed by the "ae2" execution). */
@Tag("ae2")
class ExtraMekCentrifugeFactoryUpgradeTest {
    /**
     * The factory's block position; the setblock and bind commands in this class spell out the
     * same coordinates, 0 64 0.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    @TempDir
    Path world;

    @Test
    void eachTickPushesTheLanesOutputsIntoTheNetwork() throws IOException {
        try (TestHost host = start()) {
            TileEntityExtraMekCentrifugeFactory factory = place(host, "absolute");
            work(host, factory, 1);
            Grid grid = (Grid) ((IManagedGridNode) factory.productivebeesgenesis$getAe2GridNode()).getNode().getGrid();
            // The maximum is raised before injecting, so the whole 100000 can be stored and the
            // grid has power to move stacks.
            grid.getEnergyService().setMaxStoredPower(100_000);
            grid.getEnergyService().injectPower(100_000, Actionable.MODULATE);
            // An item cell and a fluid cell give the network room for the stone and the water;
            // without them there is nothing to push into.
            grid.getStorageService().mount(StorageCells.getCellInventory(AEItems.ITEM_CELL_256K.stack(), null));
            grid.getStorageService().mount(StorageCells.getCellInventory(AEItems.FLUID_CELL_256K.stack(), null));
            // Two milky combs make 2 x 2 = 4 stone and 2 x 50 = 100 mB of water, the amounts read
            // back from the network below.
            feed(factory, 10, 2);
            // Items go at once; a tank goes once no fluid came in for a while.
            work(host, factory, 500);

            KeyCounter stored = new KeyCounter();
            grid.getStorageService().getInventory().getAvailableStacks(stored);
            assertEquals(4, stored.get(AEItemKey.of(stack("minecraft:stone", 1))));
            assertEquals(100, stored.get(AEFluidKey.of(Fluids.WATER)));
            assertEquals(List.of("0 minecraft:air", "0 minecraft:air"), lane(factory, 10));
        }
    }

    @Test
    void tierUpgradeCarriesContentsPaidWorkUpgradesAndTheResourceHost() throws IOException {
        try (TestHost host = start()) {
            ServerPlayer alex = host.join("alex", 4);
            alex.setPos(0.5, 64, 2.5);
            TileEntityExtraMekCentrifugeFactory absolute = place(host, "absolute");
            String bound = host.runAs("alex", "pbgresources bind 0 64 0").getFirst();
            // One productivity upgrade rolls each operation's outputs twice, so one milky comb
            // makes 2 x 2 = 4 stone.
            absolute.getUpgradeHandler().insertItem(0, PbUpgradeType.PRODUCTIVITY.createStack(1), false);
            feed(absolute, 10, 2);
            // 260 ticks finish the first comb after 200 and leave the second 60 ticks into its
            // operation, which is why one comb remains here and progress reads 60 after the
            // upgrade.
            work(host, absolute, 260);
            List<String> last = lane(absolute, 10);
            assertEquals(List.of("1 productivebees:honeycomb_milky", "4 minecraft:stone"), last);

            // The snapshot is taken before the block is replaced; the new block entity starts
            // empty and gets everything from this data.
            IUpgradeData data = absolute.getUpgradeData(host.level().registryAccess());
            assertNotNull(data);
            host.run("setblock 0 64 0 productivebeesgenesis:supreme_mek_centrifuge_factory");
            TileEntityExtraMekCentrifugeFactory supreme = (TileEntityExtraMekCentrifugeFactory) host.level().getBlockEntity(POS);
            supreme.parseUpgradeData(host.level().registryAccess(), data);

            assertEquals(13, supreme.processes());
            assertEquals(last, lane(supreme, 10));
            // Paid progress moves over as it was, so 140 more ticks (60 + 140 = 200) finish the
            // second comb instead of restarting it.
            assertEquals(60, supreme.productivebeesgenesis$getPbProcessor().progress(10));
            assertEquals(1, supreme.getPbUpgradeInstalledCount(PbUpgradeType.PRODUCTIVITY));
            // The bind reply names the source id; finding it on the supreme machine's account
            // shows the same resource host came across.
            assertTrue(bound.contains(ResourceHiveHost.existing(supreme).account(supreme).reference().sourceId().toString()), bound);
            work(host, supreme, 140);
            // The second comb adds another 4 stone, 4 + 4 = 8, and leaves the input empty.
            assertEquals(List.of("0 minecraft:air", "8 minecraft:stone"), lane(supreme, 10));
        }
    }

    /** A data pack whose milky comb gives 2 stone and 50 mB of water. */
    private TestHost start() throws IOException {
        // Packs in the world's datapacks folder are read when the server starts, so the files are
        // written before the host is built.
        Path pack = world.resolve("datapacks/factory");
        Files.createDirectories(pack.resolve("data/test/recipe"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"\"}}");
        Files.writeString(pack.resolve("data/test/recipe/milky.json"), """
                {"type":"productivebees:centrifuge","ingredient":{"item":"productivebees:honeycomb_milky"},
                 "outputs":[{"item":{"item":"minecraft:stone"},"min":2,"max":2}],"fluid":{"fluid":"minecraft:water","amount":50}}""");
        return new TestHost(world);
    }

    private static TileEntityExtraMekCentrifugeFactory place(TestHost host, String tier) {
        host.run("setblock 0 64 0 productivebeesgenesis:" + tier + "_mek_centrifuge_factory");
        return (TileEntityExtraMekCentrifugeFactory) host.level().getBlockEntity(POS);
    }

    private static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), count);
    }

    private static void feed(TileEntityExtraMekCentrifugeFactory factory, int lane, int combs) {
        // The whole stack must be taken; a partial insert fails the test instead of leaving combs
        // behind unnoticed.
        assertTrue(factory.inputSlot(lane).insertItem(stack("productivebees:honeycomb_milky", combs), Action.EXECUTE,
                AutomationType.EXTERNAL).isEmpty());
    }

    /** Ticks the server, keeping the energy buffer full as a cable would. */
    private static void work(TestHost host, TileEntityExtraMekCentrifugeFactory factory, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            // getNeeded is exactly what the buffer lacks, so each tick starts full and tick counts
            // alone decide progress.
            factory.energyContainer().insert(factory.energyContainer().getNeeded(), Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(1);
        }
    }

    /** The lane's input and primary output. */
    private static List<String> lane(TileEntityExtraMekCentrifugeFactory factory, int lane) {
        // An ItemStack prints as count then item id, so an empty slot reads "0 minecraft:air".
        return List.of(factory.inputSlot(lane).getStack().toString(), factory.primaryOutputSlot(lane).getStack().toString());
    }
}
