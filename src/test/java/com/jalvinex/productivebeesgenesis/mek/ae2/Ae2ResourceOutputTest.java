/*
 * Checks that a mek centrifuge bound to a player's resource account, once on a powered AE2 grid,
 * moves the account's earnings into ME storage. The test writes a recipe paying FE and lava,
 * places and binds the machine, and gets the grid from the machine's own node. It then powers the
 * grid and mounts one fluid cell and one FE-only cell before running the centrifuge. Last, it
 * reads the grid inventory and checks the account is empty.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceCommandsTest;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageCells;
import appeng.core.definitions.AEItems;
import appeng.me.Grid;

import com.glodblock.github.appflux.common.me.key.FluxKey;
import com.glodblock.github.appflux.common.me.key.type.EnergyType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A centrifuge bound to a resource account, on an ME grid (tag "ae2": host.mods names AE2 and Applied Flux).
 * Its account's FE and an ME fluid key it earns go into the grid's storage as Applied Flux's FE key and AE2's
 * fluid key, through the machine's own node.
 */
@Tag("ae2")
class Ae2ResourceOutputTest {
    /**
     * Must match the setblock and bind coordinates below, since the grid and block entity are
     * looked up here.
     */
    private static final BlockPos POS = new BlockPos(1, 0, 1);

    /**
     * JUnit makes a fresh directory for each test, used as the world root and datapack location.
     */
    @TempDir
    Path world;

    @Test
    void aBoundMachinesResourcesGoIntoMeStorageAsTheirAeKeys() throws IOException {
        ResourceCommandsTest.energyRecipe(world);
        // Files.writeString creates or truncates, so this recipe replaces any file at that path
        // and pays 5000 FE and 250 lava per run.
        Files.writeString(world.resolve("datapacks/resource_test/data/resource_test/recipe/stone_energy.json"), """
                {"type": "productivebeesgenesis:resource_centrifuging", "bee": "productivebees:stone", "processing_time": 20,
                 "outputs": [{"kind": "energy", "energy_type": "FE", "amount": "5000"},
                             {"kind": "ae_key", "type": "ae2:f", "id": "minecraft:lava", "data": {"id": "minecraft:lava"}, "amount": "250"}]}""");
        try (TestHost host = new TestHost(world)) {
            host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.runAs("Alex", "pbgresources bind 1 0 1");
            // One tick comes before the capability lookup below, which then goes through the
            // machine's own node.
            host.tick(1);
            Grid grid = (Grid) host.level().getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, POS, Direction.UP)
                    .getGridNode(Direction.UP).getGrid();
            // AE2 storage operations draw grid power, so the grid gets a 100,000 buffer and fills
            // it before anything is mounted.
            grid.getEnergyService().setMaxStoredPower(100_000);
            grid.getEnergyService().injectPower(100_000, Actionable.MODULATE);
            // The 256k fluid cell is where the lava key can land.
            grid.getStorageService().mount(StorageCells.getCellInventory(AEItems.FLUID_CELL_256K.stack(), null));
            // The FE-only cell is where the FE key can land.
            grid.getStorageService().mount(fluxCell());
            ResourceCommandsTest.centrifuge(host, 2);
            host.tick(5);

            KeyCounter stored = new KeyCounter();
            grid.getStorageService().getInventory().getAvailableStacks(stored);
            // The asserted totals equal two runs of the recipe: 2 × 5000 = 10,000 FE and 2 × 250 =
            // 500 lava.
            assertEquals(10_000L, stored.get(FluxKey.of(EnergyType.FE)));
            assertEquals(500L, stored.get(AEFluidKey.of(Fluids.LAVA)));
            var machine = host.level().getBlockEntity(POS);
            // An empty available map shows nothing was left behind in the account.
            assertEquals(Map.of(), ResourceHiveHost.existing(machine).account(machine).available());
        }
    }

    /** An Applied Flux FE cell in the grid's drive: it keeps any amount of FE and nothing else. */
    private static MEStorage fluxCell() {
        // Shared by every call to the returned storage, so inserts and reads see the same counts.
        KeyCounter energy = new KeyCounter();
        return new MEStorage() {
            @Override
            public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
                // Returning 0 tells the grid this cell took none of that key, so lava can only go
                // to the fluid cell.
                if (!(what instanceof FluxKey)) return 0L;
                // A simulated insert reports the full amount without storing it, so the cell never
                // refuses FE.
                if (mode == Actionable.MODULATE) energy.add(what, amount);
                return amount;
            }

            @Override
            public void getAvailableStacks(KeyCounter out) {
                // Adds to the caller's counter rather than replacing it, so the grid can merge
                // this cell with others.
                out.addAll(energy);
            }

            @Override
            public Component getDescription() {
                return Component.literal("FE cell");
            }
        };
    }
}
