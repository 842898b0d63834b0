/*
 * Runs the mod's machines against AE2 networks inside TestHost. Each test places a machine, finds
 * the grid of its own node through the in-world grid node capability, powers that grid and mounts
 * storage cells or hand-written MEStorage drives, then ticks and asserts on what moved between the
 * machine and network storage. Reload plants saved tags so a machine starts mid-transfer, with an
 * owed ledger, a full pending buffer, or a filter it cannot read, and the pbgoutput and pbg
 * machine commands read status, retry held data and resolve cut-short transfers. A joined player
 * opens the machine's menu and sends the AE configuration payloads through send. Pushes and pulls
 * back off in wall-clock time, so several tests use tickUntil or a sleep instead of a fixed tick
 * count.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.apiary.TileEntityMekApiary;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifugeFactory;
import com.jalvinex.productivebeesgenesis.network.CycleAeOutputPayload;
import com.jalvinex.productivebeesgenesis.network.EditAeInputConfigPayload;
import com.jalvinex.productivebeesgenesis.network.EditAeInputConfigPayload.Setting;
import com.jalvinex.productivebeesgenesis.network.OpenAeInputConfigPayload;
import com.jalvinex.productivebeesgenesis.util.PbCombItemRefs;
import com.jalvinex.productivebeesgenesis.util.PbDataComponents;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;
import appeng.core.definitions.AEItems;
import appeng.me.Grid;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Machines on an ME network, with AE2 installed (tag "ae2": its own JVM started with host.mods=ae2).
 * The stand-in host joins no cables, so each machine's node is a grid of its own; AE2 reaches it
 * through the machine's grid node capability, as a cable placed beside it would, and the test
 * gives that grid power and storage cells as energy cells and drives would. A milky comb
 * centrifuges in 200 ticks at 50 J a tick into 2 stone and 50 mB of water; the machine holds 20000 J.
 */
@Tag("ae2")
class Ae2MachineTest {
    /**
     * Every machine goes here; AT and the setblock and pbg machine commands repeat 1 0 1, so all
     * must change together.
     */
    private static final BlockPos POS = new BlockPos(1, 0, 1);
    /**
     * Prefix for the machine's pbgoutput subcommands used below: status, retry-data, resolve-input
     * and resolve-energy.
     */
    private static final String AT = "pbgoutput 1 0 1 ";

    /**
     * JUnit gives each test a fresh directory, used as the world folder the host reads its data
     * pack from.
     */
    @TempDir
    Path world;

    /**
     * A caged stone bee with stone in the first feeder makes two milky combs a cycle; with a
     * powered grid and cells, the combs and 50 mB of water reach ME storage and no milky comb is
     * left in the apiary's output slots.
     */
    @Test
    void anApiaryOnAGridSendsItsCombsAndFluidIntoMeStorage() throws IOException {
        datapack();
        try (TestHost host = new TestHost(world)) {
            // The apiary is placed and ticked once before its block entity is read and its grid
            // looked up.
            assertEquals("commands.setblock.success [1, 0, 1]",
                    TestHost.text(host.run("setblock 1 0 1 productivebeesgenesis:mek_apiary")));
            host.tick(1);
            TileEntityMekApiary apiary = (TileEntityMekApiary) host.level().getBlockEntity(POS);
            Grid grid = grid(host, 100_000);
            mountCells(grid);
            // A caged stone bee in the cage slot (slot 0) and its flower in the first feeder (slot 12), as a hopper puts them.
            ItemStack cage = item("productivebees:bee_cage").toStack(1);
            CompoundTag bee = new CompoundTag();
            bee.putString("id", "productivebees:configurable_bee");
            bee.putString("type", "test:stone_bee");
            cage.set(DataComponents.ENTITY_DATA, CustomData.of(bee));
            assertTrue(apiary.getInventorySlots(null).get(0).insertItem(cage, Action.EXECUTE, AutomationType.EXTERNAL).isEmpty());
            apiary.getInventorySlots(null).get(12).insertItem(item("minecraft:stone").toStack(1), Action.EXECUTE, AutomationType.EXTERNAL);
            // The pushes into the grid back off in wall time after a slow one.
            tickUntil(host, () -> stored(grid, item("productivebees:honeycomb_milky")) == 2L
                    && stored(grid, AEFluidKey.of(Fluids.WATER)) == 50L);

            // One 400-tick cycle: two milky combs and the comb's 50 mB of water, paid from grid power.
            assertEquals(2L, stored(grid, item("productivebees:honeycomb_milky")));
            assertEquals(50L, stored(grid, AEFluidKey.of(Fluids.WATER)));
            assertTrue(apiary.getOutputSlots().stream().noneMatch(slot -> slot.getStack().is(item("productivebees:honeycomb_milky").getItem())));
        }
    }

    /**
     * No energy is put in by hand, yet the machine ends full and the comb done, so all of it came
     * through the grid; the outputs leave both the slot and the tank for ME storage.
     */
    @Test
    void aCentrifugeOnAGridIsPaidFromGridPowerAndSendsItsOutputsIntoMeStorage() throws IOException {
        datapack();
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            // Only 10000 AE, so drawing 6000 AE leaves 4000, a value no full or empty grid would
            // show.
            Grid grid = grid(host, 10_000);
            mountCells(grid);
            feed(centrifuge, "productivebees:honeycomb_milky", 1);
            // The pushes into the grid back off in wall time after a slow one.
            tickUntil(host, () -> stored(grid, item("minecraft:stone")) == 2L && stored(grid, AEFluidKey.of(Fluids.WATER)) == 50L);

            assertEquals(2L, stored(grid, item("minecraft:stone")));
            assertEquals(50L, stored(grid, AEFluidKey.of(Fluids.WATER)));
            assertTrue(centrifuge.primaryOutputSlot(0).isEmpty());
            assertTrue(centrifuge.getFluidOutputTank().isEmpty());
            assertEquals(20_000L, centrifuge.energyContainer().getEnergy());
            // 20000 J for the buffer and 10000 J of work: 12000 FE at 2.5 J each, 6000 AE at 2 FE each.
            assertEquals(4_000.0, grid.getEnergyService().getStoredPower(), 1e-9);
        }
    }

    /**
     * The saved whitelist names only the milky comb: the slot fills to 64 from the 100 in the
     * cell, leaving 36, while the 100 plain honeycombs, which the pack can also centrifuge, stay
     * untouched.
     */
    @Test
    void theInputFilterPullsWhatItNamesFromMeIntoTheLane() throws IOException {
        datapack();
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            // The fingerprint is the AE item key's saved tag as a string, the form a saved filter
            // row holds.
            String milky = fingerprint(host, "productivebees:honeycomb_milky");
            // Item input switched on and a whitelist naming the milky comb, as the AE input window saves them.
            centrifuge = reload(host, centrifuge, tag -> {
                tag.putBoolean("productivebeesgenesis_ae_item_input", true);
                tag.put("productivebeesgenesis_ae_input_filter", whitelist(milky));
            });
            // One tick lets the reloaded block entity make its node before grid looks it up.
            host.tick(1);
            Grid grid = grid(host, 100_000);
            StorageCell cell = mountCells(grid);
            cell.insert(item("productivebees:honeycomb_milky"), 100, Actionable.MODULATE, IActionSource.empty());
            cell.insert(item("minecraft:honeycomb"), 100, Actionable.MODULATE, IActionSource.empty());
            // An effectively final copy for the lambda, since centrifuge was reassigned by reload.
            TileEntityMekCentrifuge pulling = centrifuge;
            tickUntil(host, () -> pulling.inputSlot(0).getCount() == 64);

            assertTrue(centrifuge.inputSlot(0).getStack().is(item("productivebees:honeycomb_milky").getItem()));
            assertEquals(64, centrifuge.inputSlot(0).getCount());
            assertEquals(36L, stored(grid, item("productivebees:honeycomb_milky")));
            assertEquals(100L, stored(grid, item("minecraft:honeycomb")));
        }
    }

    /**
     * Before the grid has power the node exists but is offline; once powered and ticked, its
     * actual and cached states are both active and no pending transfer blocks it.
     */
    @Test
    void pbgMachinePrintsTheStateOfTheMachinesGridNode() throws IOException {
        try (TestHost host = new TestHost(world)) {
            place(host);
            JsonObject unpowered = diagnostics(host);
            assertTrue(unpowered.get("installed").getAsBoolean());
            assertTrue(unpowered.get("nodePresent").getAsBoolean());
            assertFalse(unpowered.get("powered").getAsBoolean());
            assertEquals(Ae2GridNodeManager.NODE_OFFLINE, unpowered.get("actualNodeState").getAsInt());

            grid(host, 100_000);
            host.tick(1);
            JsonObject active = diagnostics(host);
            assertTrue(active.get("powered").getAsBoolean());
            assertTrue(active.get("meetsChannelRequirements").getAsBoolean());
            assertEquals(Ae2GridNodeManager.NODE_ACTIVE, active.get("actualNodeState").getAsInt());
            assertEquals(Ae2GridNodeManager.NODE_ACTIVE, active.get("cachedNodeState").getAsInt());
            assertFalse(active.get("pendingBlocked").getAsBoolean());
        }
    }

    /**
     * Each CycleAeOutputPayload flips one push: the first ITEM send turns item push off, so the
     * first comb's 2 stone stay while its water goes out; a second ITEM send turns it back on and
     * a FLUID send turns fluid push off, so all 4 stone reach ME and the second comb's 50 mB stay
     * in the tank.
     */
    @Test
    void theMeOutputButtonsSwitchTheItemAndFluidPushOffAndOn() throws IOException {
        datapack();
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 0);
            TileEntityMekCentrifuge centrifuge = place(host);
            Grid grid = grid(host, 100_000);
            mountCells(grid);
            // The payloads are sent with the machine's menu open, as from its window.
            openMenu(alex, centrifuge);
            send(alex, new CycleAeOutputPayload(POS, CycleAeOutputPayload.OutputType.ITEM));
            feed(centrifuge, "productivebees:honeycomb_milky", 1);
            host.tick(201);
            assertEquals(2, centrifuge.primaryOutputSlot(0).getCount());
            assertEquals(0L, stored(grid, item("minecraft:stone")));
            assertEquals(50L, stored(grid, AEFluidKey.of(Fluids.WATER)));

            send(alex, new CycleAeOutputPayload(POS, CycleAeOutputPayload.OutputType.ITEM));
            send(alex, new CycleAeOutputPayload(POS, CycleAeOutputPayload.OutputType.FLUID));
            feed(centrifuge, "productivebees:honeycomb_milky", 1);
            // 230 ticks give the 200-tick operation time to finish and both waiting stone batches
            // time to be pushed.
            host.tick(230);
            assertTrue(centrifuge.primaryOutputSlot(0).isEmpty());
            assertEquals(4L, stored(grid, item("minecraft:stone")));
            assertEquals(50, centrifuge.getFluidOutputTank().getFluidAmount());
            assertEquals(50L, stored(grid, AEFluidKey.of(Fluids.WATER)));
        }
    }

    /**
     * Three lanes each get one milky comb and finish in the same tick; the recorder sees a single
     * real insert of 6 stone instead of three of 2, the grid holds 6, and every lane's output slot
     * is empty.
     */
    @Test
    void aFactorysEqualLaneOutputsGoIntoMeAsOneInsert() throws IOException {
        datapack();
        try (TestHost host = new TestHost(world)) {
            // The reply is not checked here; the cast below fails if no factory was placed.
            host.run("setblock 1 0 1 productivebeesgenesis:basic_mek_centrifuge_factory");
            TileEntityMekCentrifugeFactory factory = (TileEntityMekCentrifugeFactory) host.level().getBlockEntity(POS);
            // Direct ME output switched on in the factory's window and saved.
            factory = reload(host, factory, tag -> tag.putBoolean("productivebeesgenesis_centrifuge_direct_ae_output", true));
            host.tick(1);
            Grid grid = grid(host, 100_000);
            List<String> inserts = new ArrayList<>();
            // The recorder accepts nothing, so everything it records still has to land in the
            // cells mounted next.
            grid.getStorageService().mount(recording(inserts));
            mountCells(grid);
            for (int lane = 0; lane < 3; lane++) {
                assertTrue(factory.inputSlot(lane).insertItem(item("productivebees:honeycomb_milky").toStack(1),
                        Action.EXECUTE, AutomationType.EXTERNAL).isEmpty());
            }
            host.tick(201);

            // The three lanes finish in the same tick; their stone is queued and inserted at the tick's end, once.
            assertEquals(6L, stored(grid, item("minecraft:stone")));
            assertEquals(List.of(item("minecraft:stone") + " 6"), inserts);
            for (int lane = 0; lane < 3; lane++) {
                assertTrue(factory.primaryOutputSlot(lane).isEmpty());
            }
        }
    }

    /**
     * A drive that throws after really handing out 64 combs leaves the machine not knowing what
     * arrived: status lists the request with its id, the node is pending-blocked, the slot stays
     * empty and 36 stay in the drive. A wrong id is refused; the listed id with 64 puts the combs
     * back, so drive plus slot total 100 again.
     */
    @Test
    void anExtractTheNetworkCutShortHoldsTheInputUntilResolveInput() throws IOException {
        datapack();
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            centrifuge = reload(host, centrifuge, tag -> tag.putBoolean("productivebeesgenesis_ae_item_input", true));
            host.tick(1);
            Grid grid = grid(host, 100_000);
            // The cell is not mounted itself; only the wrapper below reaches it.
            StorageCell cell = StorageCells.getCellInventory(AEItems.ITEM_CELL_256K.stack(), null);
            cell.insert(item("productivebees:honeycomb_milky"), 100, Actionable.MODULATE, IActionSource.empty());
            // A drive that loses its connection in the middle of handing items out: they are gone, the call throws.
            boolean[] failing = {true};
            grid.getStorageService().mount(new MEStorage() {
                @Override
                public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
                    return cell.insert(what, amount, mode, source);
                }

                @Override
                public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
                    long taken = cell.extract(what, amount, mode, source);
                    // The items already left the cell before the throw, so the drive really loses
                    // them while the caller sees a failure.
                    if (failing[0] && mode == Actionable.MODULATE) throw new IllegalStateException("drive disconnected");
                    return taken;
                }

                @Override
                public void getAvailableStacks(KeyCounter out) {
                    cell.getAvailableStacks(out);
                }

                @Override
                public Component getDescription() {
                    return Component.literal("drive");
                }
            });
            // Three ticks let the pull be tried and fail; afterwards the drive stops throwing.
            host.tick(3);
            failing[0] = false;

            // Group 1 captures the 36-character request id that resolve-input must repeat; the
            // other fields are the phase, the counts and the item, as status prints them.
            Matcher open = Pattern.compile("output\\.input \\[([0-9a-f-]{36}), extract, 0, 64, \\{id:\"productivebees:honeycomb_milky\"}]")
                    .matcher(TestHost.text(host.run(AT + "status")));
            assertTrue(open.find());
            assertTrue(diagnostics(host).get("pendingBlocked").getAsBoolean());
            // Twenty more ticks show the open request stops further pulls: nothing arrives and
            // nothing more leaves the drive.
            host.tick(20);
            assertTrue(centrifuge.inputSlot(0).isEmpty());
            assertEquals(36L, stored(grid, item("productivebees:honeycomb_milky")));

            assertTrue(TestHost.text(host.run(AT + "resolve-input " + UUID.randomUUID() + " 64"))
                    .contains("output.failed [Input request identity does not match]"));
            // The operator found that all 64 left the drive: they go back to the network.
            assertEquals(List.of(), host.run(AT + "resolve-input " + open.group(1) + " 64"));
            host.tick(1);
            // Back in the network, or already pulled again once the input backoff ran out: none lost, none doubled.
            assertEquals(100L, stored(grid, item("productivebees:honeycomb_milky")) + centrifuge.inputSlot(0).getCount());
            assertFalse(diagnostics(host).get("pendingBlocked").getAsBoolean());
        }
    }

    /**
     * The planted transfer is in phase extract for 1000 FE at 2.5 J per FE, with nothing known to
     * have arrived, and while it is open no grid energy is taken. Resolving with 1001, more than
     * was asked, fails; 400 FE credit 400 × 2.5 = 1000 J, and the grid then pays the other 19000
     * J, which is 7600 FE or 3800 AE, leaving 96200 AE.
     */
    @Test
    void anEnergyPullCutShortHoldsTheGridEnergyUntilResolveEnergy() throws IOException {
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            UUID request = UUID.randomUUID();
            // Saved while 1000 FE were being taken from the grid: nobody knows how much arrived.
            centrifuge = reload(host, centrifuge, tag -> {
                CompoundTag transfer = new CompoundTag();
                transfer.putInt("version", 2);
                transfer.putUUID("request", request);
                transfer.putString("phase", "extract");
                transfer.putString("source", "ae_native");
                transfer.putLong("requested_fe", 1_000L);
                transfer.putDouble("joules_per_fe", 2.5);
                transfer.putString("known_joules", "0");
                transfer.putLong("before_credit", 0L);
                transfer.putLong("offered_credit", 0L);
                tag.put("productivebeesgenesis_ae_energy_transfer", transfer);
            });
            host.tick(1);
            Grid grid = grid(host, 100_000);
            // Five ticks on a powered grid: the buffer stays at 0 and the grid at 100000, so the
            // open transfer holds back new energy pulls.
            host.tick(5);
            assertEquals(0L, centrifuge.energyContainer().getEnergy());
            assertEquals(100_000.0, grid.getEnergyService().getStoredPower(), 1e-9);
            assertTrue(TestHost.text(host.run(AT + "status"))
                    .contains("output.energy [" + request + ", extract, ae_native, 1000, 0, 0]"));

            assertTrue(TestHost.text(host.run(AT + "resolve-energy " + request + " 1001"))
                    .contains("output.failed"));
            // 400 FE arrived: 1000 J are the machine's; the grid fills the rest of the buffer.
            host.run(AT + "resolve-energy " + request + " 400");
            host.tick(1);
            assertEquals(20_000L, centrifuge.energyContainer().getEnergy());
            // 19000 J / 2.5 J per FE / 2 FE per AE = 3800 AE taken from the grid.
            assertEquals(100_000.0 - 19_000 / 2.5 / 2, grid.getEnergyService().getStoredPower(), 1e-9);
            assertEquals("", TestHost.text(host.run(AT + "status")));
        }
    }

    // ==================== Faults in the rules and error paths ====================

    @Test
    void theOutputLedgerDeliversWhatIsOwedAndKeepsUnreadableDataWhileThePushWaits() throws IOException {
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            String stone = fingerprint(host, "minecraft:stone");
            // Saved after 7 stone left the output slot for the network and before the network took them.
            centrifuge = reload(host, centrifuge, tag -> tag.put("productivebeesgenesis_ae_output_ledger",
                    ledger(stone, 7L)));
            host.tick(1);
            Grid grid = grid(host, 100_000);
            mountCells(grid);
            host.tick(2);
            assertEquals(7L, stored(grid, item("minecraft:stone")));

            // The reloaded machine has a new node, so its grid is looked up again below and given
            // fresh power and cells.
            centrifuge = reload(host, centrifuge, tag -> tag.put("productivebeesgenesis_ae_output_ledger",
                    StringTag.valueOf("written by a newer version")));
            // Stone in the output slot is pushed in other tests; here it must stay because the
            // ledger cannot be read.
            centrifuge.primaryOutputSlot(0).setStack(new ItemStack(item("minecraft:stone").getItem(), 5));
            host.tick(1);
            grid = grid(host, 100_000);
            mountCells(grid);
            host.tick(5);
            assertEquals(5, centrifuge.primaryOutputSlot(0).getCount());
            assertEquals(0L, stored(grid, item("minecraft:stone")));
            assertEquals(List.of("command.productivebeesgenesis.output.invalid_ledger"), host.run(AT + "retry-data"));
            assertEquals(StringTag.valueOf("written by a newer version"),
                    saved(host, centrifuge).get("productivebeesgenesis_ae_output_ledger"));
        }
    }

    /**
     * Each plain honeycomb gives 1 stone and 15000 mB; two combs' 30000 mB would pass the 20000 mB
     * tank, so the third starts only after ME took water out. 630 ticks cover three 200-tick
     * operations plus time for the pushes.
     */
    @Test
    void aTankTooFullForTheNextOutputIsEmptiedIntoMe() throws IOException {
        datapack();
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            Grid grid = grid(host, 100_000);
            mountCells(grid);
            feed(centrifuge, "minecraft:honeycomb", 3);
            host.tick(630);

            // 15000 mB a comb into a 20000 mB tank: the second comb's water must leave for the third to start.
            assertEquals(3L, stored(grid, item("minecraft:stone")));
            assertTrue(centrifuge.inputSlot(0).isEmpty());
        }
    }

    /**
     * Simulated inserts report full acceptance but the real one throws, so the water handed over
     * must come back: after 25 ticks the tank is at 20000 mB again.
     */
    @Test
    void waterTheNetworkFailsToStoreGoesBackIntoTheTank() throws IOException {
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            Grid grid = grid(host, 100_000);
            // A storage that offers room, then fails when the water is really handed over.
            grid.getStorageService().mount(new MEStorage() {
                @Override
                public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
                    if (mode == Actionable.MODULATE) throw new IllegalStateException("storage failed");
                    return amount;
                }

                @Override
                public Component getDescription() {
                    return Component.literal("failing");
                }
            });
            centrifuge.getFluidOutputTank().setStack(new FluidStack(Fluids.WATER, 20000));
            host.tick(25);
            assertEquals(20000, centrifuge.getFluidOutputTank().getFluidAmount());
        }
    }

    /**
     * The saved filter carries version 2; it is held as deferred, stops every pull, and is neither
     * replaced when the AE input window opens nor changed in the next save.
     */
    @Test
    void anUnreadableSavedInputFilterStopsThePullAndIsKeptAsItWas() throws IOException {
        datapack();
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 0);
            TileEntityMekCentrifuge centrifuge = place(host);
            CompoundTag future = whitelist(fingerprint(host, "productivebees:honeycomb_milky"));
            future.putInt("version", 2);
            centrifuge = reload(host, centrifuge, tag -> {
                tag.putBoolean("productivebeesgenesis_ae_item_input", true);
                tag.put("productivebeesgenesis_ae_input_filter", future.copy());
            });
            host.tick(1);
            Grid grid = grid(host, 100_000);
            StorageCell cell = mountCells(grid);
            // The slot could take plain honeycomb, so an empty slot and 100 left in the cell show
            // that no pull ran.
            cell.insert(item("minecraft:honeycomb"), 100, Actionable.MODULATE, IActionSource.empty());
            // Opening the AE input window must not replace the saved filter with an empty one.
            openMenu(alex, centrifuge);
            send(alex, new OpenAeInputConfigPayload(POS));
            host.tick(30);

            assertTrue(centrifuge.inputSlot(0).isEmpty());
            assertEquals(100L, stored(grid, item("minecraft:honeycomb")));
            assertTrue(diagnostics(host).get("deferredInputFilter").getAsBoolean());
            assertEquals(List.of("command.productivebeesgenesis.output.input_filter"), host.run(AT + "retry-data"));
            assertEquals(future, saved(host, centrifuge).get("productivebeesgenesis_ae_input_filter"));
        }
    }

    /**
     * Every edit in the first group is refused, so the settings saved before and after compare
     * equal; the last edit, in reach and in range, turns item input on, which shows the refusals
     * came from the values and the distance.
     */
    @Test
    void anMeInputEditOutOfReachOrOutOfRangeChangesNothing() throws IOException {
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 0);
            TileEntityMekCentrifuge centrifuge = place(host);
            openMenu(alex, centrifuge);
            send(alex, new OpenAeInputConfigPayload(POS));
            Ae2OutputStateHolder state = centrifuge.productivebeesgenesis$getAe2StateHolder();
            CompoundTag opened = new CompoundTag();
            state.saveSettings(opened);
            // Refused values: mode 3, item input 2 where 1 means on, a row index equal to
            // MAX_ROWS, a negative reserve, and a bee type and a tag that are not valid resource
            // ids because of spaces and capitals.
            send(alex, edit(Setting.MODE, 0, 3L, ""));
            send(alex, edit(Setting.ITEM_INPUT, 0, 2L, ""));
            send(alex, edit(Setting.ROW_AMOUNT, Ae2InputFilter.MAX_ROWS, 5L, ""));
            send(alex, edit(Setting.ROW_RESERVE, 0, -1L, ""));
            send(alex, edit(Setting.ROW_BEE_TYPE, 0, 0L, "Stone Bee"));
            send(alex, edit(Setting.TAG_FILTER, 0, 0L, "#c:ores #Not A Tag"));
            // Nothing on the cursor: no row to set.
            send(alex, edit(Setting.ROW_ITEM, 0, 0L, ""));
            // Nine blocks away the machine is out of reach.
            alex.setPos(10.5, 0, 1.5);
            send(alex, edit(Setting.ITEM_INPUT, 0, 1L, ""));
            CompoundTag after = new CompoundTag();
            state.saveSettings(after);
            assertEquals(opened, after);

            // Back within reach, one block up and one block off the machine.
            alex.setPos(1.5, 1, 2.5);
            send(alex, edit(Setting.ITEM_INPUT, 0, 1L, ""));
            assertTrue(state.isAeItemInputEnabled());
        }
    }

    /**
     * 64 entries, each owing one comb back to the network, fill the pending buffer's MAX_ENTRIES
     * kinds; while the only drive takes nothing in, no milky combs are pulled. Once a drive with
     * room is mounted, the owed combs go back and the slot fills to 64, leaving 36.
     */
    @Test
    void aFullPendingBufferTakesNoNewKindOutOfTheNetworkUntilItsItemsWentBack() throws IOException {
        datapack();
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            // Saved with one comb of each of 64 bee types owed back to the network: the buffer's limit of kinds.
            ListTag pending = new ListTag();
            for (int kind = 0; kind < Ae2PendingItemBuffer.MAX_ENTRIES; kind++) {
                CompoundTag entry = new CompoundTag();
                // Each entry's fingerprint is its comb's AE key tag; the bee type differs per
                // entry, so each is a kind of its own.
                entry.putString("fingerprint", AEItemKey.of(beeComb("test:bee_" + kind)).toTag(host.level().registryAccess()).toString());
                entry.putLong("amount", 0L);
                entry.putLong("return_amount", 1L);
                entry.putInt("retries", 0);
                pending.add(entry);
            }
            centrifuge = reload(host, centrifuge, tag -> {
                tag.putBoolean("productivebeesgenesis_ae_item_input", true);
                tag.put("productivebeesgenesis_ae_pending_items", pending);
            });
            host.tick(1);
            Grid grid = grid(host, 100_000);
            StorageCell cell = StorageCells.getCellInventory(AEItems.ITEM_CELL_256K.stack(), null);
            cell.insert(item("productivebees:honeycomb_milky"), 100, Actionable.MODULATE, IActionSource.empty());
            // A drive full to the brim: it hands out its milky combs but takes nothing in.
            grid.getStorageService().mount(new MEStorage() {
                @Override
                public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
                    return cell.extract(what, amount, mode, source);
                }

                @Override
                public void getAvailableStacks(KeyCounter out) {
                    cell.getAvailableStacks(out);
                }

                @Override
                public Component getDescription() {
                    return Component.literal("full drive");
                }
            });
            host.tick(5);
            assertTrue(centrifuge.inputSlot(0).isEmpty());
            assertEquals(100L, stored(grid, item("productivebees:honeycomb_milky")));

            // A second drive with room: the owed combs go back, then the milky combs come in.
            StorageCell room = StorageCells.getCellInventory(AEItems.ITEM_CELL_256K.stack(), null);
            grid.getStorageService().mount(room);
            TileEntityMekCentrifuge pulling = centrifuge;
            // bee_63 is the last of the 64 owed kinds; its arrival together with a full slot ends
            // the wait.
            tickUntil(host, () -> pulling.inputSlot(0).getCount() == 64 && stored(grid, AEItemKey.of(beeComb("test:bee_63"))) == 1L);
            assertEquals(1L, stored(grid, AEItemKey.of(beeComb("test:bee_63"))));
            assertEquals(64, centrifuge.inputSlot(0).getCount());
            assertEquals(36L, stored(grid, item("productivebees:honeycomb_milky")));
        }
    }

    /**
     * A refused kind is held back in wall time: after the item cell is mounted, five ticks still
     * leave the 5 stone in the slot, and only after a 600 ms sleep do they reach ME.
     */
    @Test
    void anOutputKindTheNetworkRefusedIsOfferedAgainOnlyAfterItsBackoff() throws IOException, InterruptedException {
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            Grid grid = grid(host, 100_000);
            // No item cell yet: the network refuses the stone.
            grid.getStorageService().mount(StorageCells.getCellInventory(AEItems.FLUID_CELL_256K.stack(), null));
            centrifuge.primaryOutputSlot(0).setStack(item("minecraft:stone").toStack(5));
            host.tick(25);
            assertEquals(5, centrifuge.primaryOutputSlot(0).getCount());

            grid.getStorageService().mount(StorageCells.getCellInventory(AEItems.ITEM_CELL_256K.stack(), null));
            host.tick(5);
            assertEquals(5, centrifuge.primaryOutputSlot(0).getCount());
            // A refusal holds the kind back for a quarter of a second, doubling with each further one.
            Thread.sleep(600);
            host.tick(25);
            assertTrue(centrifuge.primaryOutputSlot(0).isEmpty());
            assertEquals(5L, stored(grid, item("minecraft:stone")));
        }
    }

    // ==================== Shared steps ====================

    /** Ticks until the condition holds, for at most ten seconds: the pulls back off in wall time after a slow or failed one. */
    private static void tickUntil(TestHost host, BooleanSupplier condition) {
        // Ten seconds in nanoseconds; nanoTime is monotonic, so clock changes cannot shorten or
        // stretch the wait.
        long deadline = System.nanoTime() + 10_000_000_000L;
        // Returns quietly on timeout; callers assert afterwards, so a timeout shows as a failed
        // assertion.
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            host.tick(1);
            // A one-millisecond pause per tick lets wall time pass so wall-clock backoffs can
            // expire.
            LockSupport.parkNanos(1_000_000L);
        }
    }

    /**
     * A data pack with the milky comb's centrifuge recipe, one for the plain honeycomb (stone and
     * 15000 mB of water), and a stone bee (flower: stone) whose hive makes two milky combs.
     */
    private void datapack() throws IOException {
        // All files share one pack folder written before the host starts.
        Path pack = world.resolve("datapacks/test");
        Files.createDirectories(pack.resolve("data/test/recipe"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"\"}}");
        Files.writeString(pack.resolve("data/test/recipe/milky.json"), """
                {"type":"productivebees:centrifuge","ingredient":{"item":"productivebees:honeycomb_milky"},
                 "outputs":[{"item":{"item":"minecraft:stone"},"min":2,"max":2}],
                 "fluid":{"fluid":"minecraft:water","amount":50}}""");
        // The bee definition under data/test/productivebees matches the test:stone_bee type the
        // apiary test puts in its cage.
        Files.createDirectories(pack.resolve("data/test/productivebees"));
        Files.writeString(pack.resolve("data/test/productivebees/stone_bee.json"),
                "{\"flowerType\":\"blocks\",\"flowerBlock\":\"minecraft:stone\"}");
        // min and max are both 2, so each hive cycle gives exactly two milky combs.
        Files.writeString(pack.resolve("data/test/recipe/stone_bee.json"), """
                {"type":"productivebees:advanced_beehive","ingredient":"test:stone_bee",
                 "results":[{"item":{"item":"productivebees:honeycomb_milky"},"min":2,"max":2}]}""");
        Files.writeString(pack.resolve("data/test/recipe/honeycomb.json"), """
                {"type":"productivebees:centrifuge","ingredient":{"item":"minecraft:honeycomb"},
                 "outputs":[{"item":{"item":"minecraft:stone"}}],"fluid":{"fluid":"minecraft:water","amount":15000}}""");
    }

    /** Places the centrifuge and lets it tick once, which makes its grid node. */
    private static TileEntityMekCentrifuge place(TestHost host) {
        assertEquals("commands.setblock.success [1, 0, 1]",
                TestHost.text(host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge")));
        host.tick(1);
        return (TileEntityMekCentrifuge) host.level().getBlockEntity(POS);
    }

    /** The grid AE2 finds through the machine's node capability, given energy cells holding {@code power} AE. */
    private static Grid grid(TestHost host, double power) {
        // The node host is found through the capability at POS on the top side, as an adjacent
        // cable would find it, and the grid is taken from the node on that side.
        Grid grid = (Grid) host.level().getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, POS, Direction.UP)
                .getGridNode(Direction.UP).getGrid();
        // The maximum is raised before injecting, so the injected power has room to be stored.
        grid.getEnergyService().setMaxStoredPower(power);
        grid.getEnergyService().injectPower(power, Actionable.MODULATE);
        return grid;
    }

    /** Puts an item cell and a fluid cell into the grid's drive; returns the item cell. */
    private static StorageCell mountCells(Grid grid) {
        // A null save provider gives cells that live only in memory.
        StorageCell items = StorageCells.getCellInventory(AEItems.ITEM_CELL_256K.stack(), null);
        grid.getStorageService().mount(items);
        grid.getStorageService().mount(StorageCells.getCellInventory(AEItems.FLUID_CELL_256K.stack(), null));
        return items;
    }

    /** A storage mounted before the cells that takes nothing and records each real item insert as "key amount". */
    private static MEStorage recording(List<String> inserts) {
        return new MEStorage() {
            @Override
            public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
                // Only real (MODULATE) item inserts are recorded; simulations and fluids are
                // skipped.
                if (mode == Actionable.MODULATE && what instanceof AEItemKey) inserts.add(what + " " + amount);
                // Returning 0 accepts nothing, so the whole amount still goes to the cells.
                return 0L;
            }

            @Override
            public Component getDescription() {
                return Component.literal("recorder");
            }
        };
    }

    private static long stored(Grid grid, AEKey key) {
        // KeyCounter.get gives 0 for a key it never saw, so an absent item counts as 0.
        KeyCounter counter = new KeyCounter();
        grid.getStorageService().getInventory().getAvailableStacks(counter);
        return counter.get(key);
    }

    private static AEItemKey item(String id) {
        // The id is looked up in the item registry and the key made from a one-item stack; the
        // count is not part of an AE key.
        return AEItemKey.of(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))));
    }

    /** A configurable honeycomb of the given bee type. */
    private static ItemStack beeComb(String beeType) {
        ItemStack comb = new ItemStack(PbCombItemRefs.honeycomb());
        // The bee type is a data component on the shared comb item, so combs of different types
        // are different AE keys.
        comb.set(PbDataComponents.beeType(), ResourceLocation.parse(beeType));
        return comb;
    }

    private static String fingerprint(TestHost host, String id) {
        return item(id).toTag(host.level().registryAccess()).toString();
    }

    private static void feed(TileEntityMekCentrifuge centrifuge, String id, int count) {
        // The remainder insertItem returns must be empty; any leftover fails the test.
        assertTrue(centrifuge.inputSlot(0).insertItem(item(id).toStack(count), Action.EXECUTE, AutomationType.EXTERNAL).isEmpty());
    }

    private static CompoundTag whitelist(String fingerprint) {
        // One whitelist row in slot 0 inside a version 1 filter; the unreadable-filter test
        // changes the version to 2.
        CompoundTag row = new CompoundTag();
        row.putInt("slot", 0);
        row.putString("fingerprint", fingerprint);
        ListTag rows = new ListTag();
        rows.add(row);
        CompoundTag filter = new CompoundTag();
        filter.putInt("version", 1);
        filter.putString("mode", "WHITELIST");
        filter.put("rows", rows);
        return filter;
    }

    private static ListTag ledger(String fingerprint, long amount) {
        // One ledger entry: the fingerprinted item and the amount owed to the network.
        CompoundTag entry = new CompoundTag();
        entry.putString("fingerprint", fingerprint);
        entry.putLong("amount", amount);
        ListTag list = new ListTag();
        list.add(entry);
        return list;
    }

    private static JsonObject diagnostics(TestHost host) {
        // The first reply line is PBG_MACHINE followed by JSON; the prefix is cut off and only the
        // ae2 object is returned.
        String reply = host.run("pbg machine 1 0 1").getFirst();
        return JsonParser.parseString(reply.substring("PBG_MACHINE ".length())).getAsJsonObject().getAsJsonObject("ae2");
    }

    private static CompoundTag saved(TestHost host, BlockEntity machine) {
        // Without metadata the tag holds only the machine's own data, the keys the tests compare.
        return machine.saveWithoutMetadata(host.level().registryAccess());
    }

    /**
     * The machine's data as its chunk saves it, changed (as a machine configured earlier, or one a
     * crash left behind), and read back as the chunk loads it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> T reload(TestHost host, T machine, Consumer<CompoundTag> edit) {
        // Full metadata adds the id and position loadStatic needs to build the right type.
        CompoundTag tag = machine.saveWithFullMetadata(host.level().registryAccess());
        edit.accept(tag);
        // The old machine gets the same unload call a chunk unload gives it, before it leaves the
        // level.
        machine.onChunkUnloaded();
        host.level().removeBlockEntity(POS);
        BlockEntity loaded = BlockEntity.loadStatic(POS, machine.getBlockState(), tag, host.level().registryAccess());
        host.level().setBlockEntity(loaded);
        // The cast to T is unchecked, which the annotation silences; the loaded entity's type
        // comes from the saved id.
        return (T) loaded;
    }

    /** The player right-clicks the machine: Mekanism opens its menu. */
    private static void openMenu(ServerPlayer player, TileEntityMekanism machine) {
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.literal("machine");
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inventory, Player opener) {
                return new MekanismTileContainer<>(null, id, inventory, machine);
            }
        });
    }

    private static EditAeInputConfigPayload edit(Setting setting, int row, long value, String text) {
        // Every edit targets the machine at POS.
        return new EditAeInputConfigPayload(POS, setting, row, value, text);
    }

    /** The player's client sends the payload; the server, on its own thread, handles it at once. */
    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Registers the player's connection with the network registry, with a task callback that
        // does nothing, before the payload is sent.
        NetworkRegistry.connect(player, player, task -> { });
        PacketDistributor.sendToServer(payload);
    }
}
