/*
 * Checks that an apiary's produce leaves through its configured output side into the block beside
 * it. In these tests that means a chest for items and a Mekanism fluid tank for the tank's
 * contents. Setup comes from MekApiaryTest's helpers: pack writes the stone bee datapack, and
 * place puts the apiary at POS. feed loads a caged stone bee, one stone and 20,000 energy. After
 * 420 ticks, the output slots, the neighbour's slots and the apiary tank are compared. Other tests
 * toggle direct container output, which sends the combs into the chest without passing the output
 * slots, and reload the apiary to check that the switch survives saving.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.POS;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.STONE_BEE;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.cagedBee;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.feed;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.item;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.output;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.pack;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.place;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.reload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mekanism.api.RelativeSide;
import mekanism.common.lib.transmitter.TransmissionType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The apiary's produce leaves through its output sides into the blocks beside them, as the side
 * configuration screen's eject switches send it: items into a chest, honey into a fluid tank.
 */
class ApiaryNeighbourOutputTest {
    /**
     * JUnit supplies a fresh temporary world folder for each test.
     */
    @TempDir
    Path world;

    @Test
    void combsAndTheEmptiedCageEjectIntoTheChestOnTheItemOutputSide() throws IOException {
        pack(world, STONE_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            // Only item ejecting is turned on, so the fluid stays in the apiary's tank.
            apiary.configComponent.getConfig(TransmissionType.ITEM).setEjecting(true);
            // The chest goes on the apiary's right-hand side relative to its facing, which is the
            // side these tests treat as an output.
            IItemHandler chest = besideOn(host, apiary, RelativeSide.RIGHT, "minecraft:chest", Capabilities.ItemHandler.BLOCK);
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 20_000L);
            host.tick(420);

            assertEquals(0, output(apiary, "productivebees:honeycomb_milky"));
            assertEquals(0, output(apiary, "productivebees:bee_cage"));
            // After 420 ticks, the output slots hold no combs or cage, and the chest holds the 1
            // emptied cage and 2 combs.
            assertEquals(List.of("1 productivebees:bee_cage", "2 productivebees:honeycomb_milky"), contents(chest));
            // The honey has no eject switch on: it stays in the apiary.
            assertEquals(50, apiary.getFluidTank().getFluidAmount());
        }
    }

    @Test
    void withDirectContainerOutputTheCombsGoStraightIntoTheChestNotThroughTheOutputSlots() throws IOException {
        pack(world, STONE_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            apiary.configComponent.getConfig(TransmissionType.ITEM).setEjecting(true);
            IItemHandler chest = besideOn(host, apiary, RelativeSide.RIGHT, "minecraft:chest", Capabilities.ItemHandler.BLOCK);
            // What the screen's direct-container button (ToggleDirectContainerOutputPayload) switches.
            apiary.toggleDirectContainerOutput();
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 20_000L);
            // The ejector empties the output slots only every eleventh tick: combs made into them would be seen there.
            for (int tick = 0; tick < 420; tick++) {
                host.tick(1);
                // The check runs after every single tick, so a comb that sat in an output slot
                // even briefly would fail here.
                assertEquals(0, output(apiary, "productivebees:honeycomb_milky"), "tick " + tick);
            }
            assertEquals(List.of("1 productivebees:bee_cage", "2 productivebees:honeycomb_milky"), contents(chest));
        }
    }

    @Test
    void theDirectContainerSwitchKeepsItsSettingThroughSaveAndLoad() {
        // No datapack is needed because only the saved switch is tested.
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            apiary.toggleDirectContainerOutput();
            // reload returns a fresh block entity loaded from the saved data, not the object that
            // was toggled.
            TileEntityMekApiary loaded = reload(host, apiary);
            assertTrue(loaded.isDirectContainerOutputEnabled());
            // Switched off, it stays off: the AE state saved beside it (on by default) does not win.
            loaded.toggleDirectContainerOutput();
            assertFalse(reload(host, loaded).isDirectContainerOutputEnabled());
        }
    }

    @Test
    void honeyEjectsIntoTheFluidTankOnTheFluidOutputSide() throws IOException {
        pack(world, STONE_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            // Only fluid ejecting is on, so the combs stay in the output slots while the tank's
            // contents move.
            apiary.configComponent.getConfig(TransmissionType.FLUID).setEjecting(true);
            IFluidHandler tank = besideOn(host, apiary, RelativeSide.RIGHT, "mekanism:basic_fluid_tank", Capabilities.FluidHandler.BLOCK);
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 20_000L);
            host.tick(420);

            assertEquals(0, apiary.getFluidTank().getFluidAmount());
            // The neighbouring tank receives the full 50 mB that the apiary held in the item
            // tests, leaving the apiary tank at 0.
            assertEquals("50 minecraft:water", tank.getFluidInTank(0).toString());
            assertEquals(2, output(apiary, "productivebees:honeycomb_milky"));
        }
    }

    /** Places the block on the apiary's side and returns its handler, seen from the apiary. */
    private static <T> T besideOn(TestHost host, TileEntityMekApiary apiary, RelativeSide side, String block,
                                  BlockCapability<T, Direction> capability) {
        // The relative side is turned into an absolute direction using the apiary's facing.
        Direction direction = side.getDirection(apiary.getDirection());
        BlockPos pos = POS.relative(direction);
        host.run("setblock " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + block);
        // The handler is queried on the neighbour's face that points back at the apiary, the face
        // the apiary inserts through.
        T handler = host.level().getCapability(capability, pos, direction.getOpposite());
        // A null handler means the placed block exposes no such capability on that face. The
        // failure message names the block.
        assertNotNull(handler, block);
        return handler;
    }

    /**
     * Non-empty stacks are listed as "count item" strings and sorted, so the comparison ignores
     * which slot each stack landed in.
     */
    private static List<String> contents(IItemHandler handler) {
        List<String> stacks = new ArrayList<>();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                stacks.add(stack.toString());
            }
        }
        return stacks.stream().sorted().toList();
    }
}
