/*
 * Exercises the tiered centrifuge factory against one data pack of four comb recipes: lane, slot
 * and tank counts per tier, per-lane outputs with one tank per fluid, and PB upgrades up to four
 * of each kind. It also covers tier upgrades and wrench dismantling that keep contents, paid
 * progress and upgrades, save and load, direct ME output, lanes that wait for room, energy per
 * comb matching the single centrifuge, and unreadable saved PB data that holds the machine. Every
 * test calls start first, so the pack exists before the server loads. work keeps energy full tick
 * by tick, lane and tanks turn machine state into strings, and reload and load rebuild the block
 * entity at POS from its saved tag.
 */
package com.jalvinex.productivebeesgenesis.mek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeType;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.tier.FactoryTier;
import mekanism.common.upgrade.IUpgradeData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MekCentrifugeFactoryTest {
    /**
     * Most factories go here, and load and use both act on this position.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    @TempDir
    Path world;

    @Test
    void eachTierRunsItsLanesAndEachLaneMakesItsRecipesOutputs() throws IOException {
        try (TestHost host = start()) {
            // Each tier gets its own column at x = 4 + 2 x ordinal, away from POS and from each
            // other.
            for (FactoryTier tier : FactoryTier.values()) {
                BlockPos pos = new BlockPos(4 + 2 * tier.ordinal(), 64, 0);
                TileEntityMekCentrifugeFactory factory = place(host, pos, tier);
                assertEquals(tier.processes, factory.processes(), tier.name());
                // Four slots per lane (input and three outputs) plus one more, so a basic factory
                // with 3 lanes has 13.
                assertEquals(4 * tier.processes + 1, factory.getInventorySlots(null).size(), tier.name());
                // Each lane brings one fluid tank.
                assertEquals(tier.processes, factory.getFluidTankCount(), tier.name());
            }
            TileEntityMekCentrifugeFactory factory = place(host, POS, FactoryTier.BASIC);
            feed(factory, 0, "productivebees:honeycomb_milky", 2);
            feed(factory, 1, "productivebees:honeycomb_powdery", 1);
            feed(factory, 2, "productivebees:honeycomb_milky", 1);
            // 400 ticks let lane 0 run its two combs one after another at 200 each, while the
            // other lanes finish theirs alongside.
            work(host, factory, 400);

            // Two milky combs give 2 x 2 = 4 stone.
            assertEquals(List.of("0 minecraft:air", "4 minecraft:stone", "0 minecraft:air", "0 minecraft:air"), lane(factory, 0));
            assertEquals(List.of("0 minecraft:air", "1 minecraft:stone", "1 minecraft:honeycomb", "0 minecraft:air"), lane(factory, 1));
            assertEquals(List.of("0 minecraft:air", "2 minecraft:stone", "0 minecraft:air", "0 minecraft:air"), lane(factory, 2));
            // One tank per fluid: the milky lanes share the water tank, the lava has its own.
            assertEquals(List.of("150 minecraft:water", "100 minecraft:lava", "0 minecraft:empty"), tanks(factory));
        }
    }

    @Test
    void pbUpgradesMultiplyRollsOperationsAndChances() throws IOException {
        try (TestHost host = start()) {
            TileEntityMekCentrifugeFactory factory = place(host, POS, FactoryTier.BASIC);
            // The slot refuses what the factory does not install, such as the apiary's stack upgrade.
            assertEquals(1, factory.getUpgradeHandler().insertItem(0, PbUpgradeType.STACK.createStack(1), false).getCount());
            for (PbUpgradeType type : List.of(PbUpgradeType.PRODUCTIVITY, PbUpgradeType.STABILITY, PbUpgradeType.PARALLEL)) {
                for (int i = 0; i < 5; i++) {
                    factory.getUpgradeHandler().insertItem(0, type.createStack(1), false);
                    host.tick(1);
                }
                // The fifth is over the limit of 4 and stays in the slot.
                assertEquals(4, factory.getPbUpgradeInstalledCount(type), type.name());
                // The leftover fifth is taken out so the slot is empty for the next type.
                assertEquals(1, factory.getUpgradeHandler().extractItem(0, 64, false).getCount(), type.name());
            }
            feed(factory, 0, "productivebees:honeycomb_ghostly", 5);
            work(host, factory, 200);

            // One cycle runs all five inputs (4 parallel upgrades), each rolled five times
            // (4 productivity upgrades) at 80 % + 4 x 5 % = 100 %.
            assertEquals(List.of("0 minecraft:air", "25 minecraft:stone", "0 minecraft:air", "0 minecraft:air"), lane(factory, 0));
        }
    }

    @Test
    void tierUpgradeCarriesContentsPaidWorkUpgradesAndTheResourceHost() throws IOException {
        try (TestHost host = start()) {
            ServerPlayer alex = host.join("alex", 4);
            alex.setPos(0.5, 64, 2.5);
            TileEntityMekCentrifugeFactory basic = place(host, POS, FactoryTier.BASIC);
            String bound = host.runAs("alex", "pbgresources bind 0 64 0").getFirst();
            // One productivity upgrade doubles the rolls, so each milky comb yields 4 stone.
            basic.getUpgradeHandler().insertItem(0, PbUpgradeType.PRODUCTIVITY.createStack(1), false);
            feed(basic, 0, "productivebees:honeycomb_milky", 2);
            feed(basic, 1, "productivebees:honeycomb_powdery", 1);
            // 260 ticks finish the first comb at 200 and leave the second 60 ticks in; lane 1's
            // powdery comb is done by then.
            work(host, basic, 260);
            List<List<String>> lanes = List.of(lane(basic, 0), lane(basic, 1), lane(basic, 2));
            List<String> tanks = tanks(basic);
            // Stored energy is kept to check that the upgrade carries it unchanged.
            long energy = basic.energyContainer().getEnergy();
            assertEquals(List.of("1 productivebees:honeycomb_milky", "4 minecraft:stone", "0 minecraft:air", "0 minecraft:air"), lanes.getFirst());

            // What Mekanism's tier installer (absent from the stand-in) does: take the upgrade data,
            // put the next tier's block in place, hand the data to the new machine.
            IUpgradeData data = basic.getUpgradeData(host.level().registryAccess());
            assertNotNull(data);
            // setblock swaps in the advanced block with an empty block entity, which
            // parseUpgradeData then fills.
            host.run("setblock 0 64 0 productivebeesgenesis:advanced_mek_centrifuge_factory");
            TileEntityMekCentrifugeFactory advanced = (TileEntityMekCentrifugeFactory) host.level().getBlockEntity(POS);
            advanced.parseUpgradeData(host.level().registryAccess(), data);

            // The advanced tier has 5 lanes against the basic's 3, so only the first three are
            // compared.
            assertEquals(5, advanced.processes());
            assertEquals(lanes, List.of(lane(advanced, 0), lane(advanced, 1), lane(advanced, 2)));
            assertEquals(60, advanced.productivebeesgenesis$getPbProcessor().progress(0));
            // The advanced factory has more tanks, so only its first three are compared with the
            // old ones.
            assertEquals(tanks, tanks(advanced).subList(0, 3));
            assertEquals(energy, advanced.energyContainer().getEnergy());
            assertEquals(1, advanced.getPbUpgradeInstalledCount(PbUpgradeType.PRODUCTIVITY));
            ResourceHiveHost resourceHost = ResourceHiveHost.existing(advanced);
            assertTrue(bound.contains(resourceHost.account(advanced).reference().sourceId().toString()), bound);
            work(host, advanced, 140);
            // 60 + 140 = 200 finishes the second comb, 4 + 4 = 8 stone.
            assertEquals(List.of("0 minecraft:air", "8 minecraft:stone", "0 minecraft:air", "0 minecraft:air"), lane(advanced, 0));
        }
    }

    @Test
    void dismantledFactoryItemKeepsItsDataAndPlacingItRestoresTheMachine() throws IOException {
        try (TestHost host = start()) {
            ServerPlayer alex = host.join("alex", 4);
            alex.setPos(0.5, 64, 2.5);
            TileEntityMekCentrifugeFactory factory = place(host, POS, FactoryTier.BASIC);
            factory.getUpgradeHandler().insertItem(0, PbUpgradeType.PRODUCTIVITY.createStack(1), false);
            feed(factory, 0, "productivebees:honeycomb_milky", 2);
            work(host, factory, 260);

            // Sneaking with the barrier, a wrench through the pack's tag, dismantles the factory.
            alex.setShiftKeyDown(true);
            alex.setItemInHand(InteractionHand.MAIN_HAND, stack("minecraft:barrier", 1));
            assertEquals(InteractionResult.SUCCESS, use(alex));
            // Dismantling leaves air at POS, and the machine item, one basic factory, is expected
            // in inventory slot 1.
            assertTrue(host.level().getBlockState(POS).isAir());
            ItemStack machine = alex.getInventory().items.get(1);
            assertEquals("1 productivebeesgenesis:basic_mek_centrifuge_factory", machine.toString());

            alex.setShiftKeyDown(false);
            // Not sneaking, the same hit now places the held machine item back at POS, which is
            // air after dismantling.
            alex.setItemInHand(InteractionHand.MAIN_HAND, machine);
            assertEquals(InteractionResult.SUCCESS, use(alex));
            TileEntityMekCentrifugeFactory placed = (TileEntityMekCentrifugeFactory) host.level().getBlockEntity(POS);
            assertEquals(List.of("1 productivebees:honeycomb_milky", "4 minecraft:stone", "0 minecraft:air", "0 minecraft:air"), lane(placed, 0));
            assertEquals(60, placed.productivebeesgenesis$getPbProcessor().progress(0));
            assertEquals(1, placed.getPbUpgradeInstalledCount(PbUpgradeType.PRODUCTIVITY));
            // The one finished milky comb left 50 mB of water in the first tank.
            assertEquals("50 minecraft:water", tanks(placed).getFirst());
            work(host, placed, 140);
            assertEquals(List.of("0 minecraft:air", "8 minecraft:stone", "0 minecraft:air", "0 minecraft:air"), lane(placed, 0));
        }
    }

    @Test
    void savedAndLoadedFactoryResumesItsPaidWork() throws IOException {
        try (TestHost host = start()) {
            TileEntityMekCentrifugeFactory factory = place(host, POS, FactoryTier.BASIC);
            feed(factory, 0, "productivebees:honeycomb_milky", 2);
            // Without upgrades one comb gives 2 stone; 260 ticks leave the second comb 60 ticks
            // into its operation.
            work(host, factory, 260);

            TileEntityMekCentrifugeFactory loaded = reload(host, factory);
            assertEquals(List.of("1 productivebees:honeycomb_milky", "2 minecraft:stone", "0 minecraft:air", "0 minecraft:air"), lane(loaded, 0));
            assertEquals(60, loaded.productivebeesgenesis$getPbProcessor().progress(0));
            // 139 ticks bring progress to 199 of 200, so the comb is still in the input; the next
            // tick finishes it.
            work(host, loaded, 139);
            assertEquals("1 productivebees:honeycomb_milky", lane(loaded, 0).getFirst());
            work(host, loaded, 1);
            assertEquals(List.of("0 minecraft:air", "4 minecraft:stone", "0 minecraft:air", "0 minecraft:air"), lane(loaded, 0));
            // Two milky combs give 2 x 50 = 100 mB of water.
            assertEquals("100 minecraft:water", tanks(loaded).getFirst());
        }
    }

    /**
     * Direct ME output (AE2 present): the outputs of the lanes go to the machine's ME network
     * instead of its slots and tanks; while the network stores nothing they stay in the lanes.
     */
    @Test
    @Tag("ae2")
    void directMeOutputSendsTheLanesOutputsToTheNetworkOrKeepsThemInTheLanes() throws IOException {
        try (TestHost host = start()) {
            TileEntityMekCentrifugeFactory factory = place(host, POS, FactoryTier.BASIC);
            Ae2OutputStateHolder state = factory.productivebeesgenesis$getAe2StateHolder();
            // Direct ME output is on while the two other AE output switches are off.
            state.setCentrifugeDirectAeOutputEnabled(true);
            state.setAeItemOutputEnabled(false);
            state.setAeFluidOutputEnabled(false);
            feed(factory, 0, "productivebees:honeycomb_milky", 2);
            feed(factory, 1, "productivebees:honeycomb_powdery", 1);
            // 201 ticks finish lane 0's first comb and lane 1's comb; the network has no cells
            // yet, so their outputs stay in the lane slots and tanks.
            work(host, factory, 201);
            Grid grid = (Grid) ((IManagedGridNode) factory.productivebeesgenesis$getAe2GridNode()).getNode().getGrid();
            // The grid gets power only; without storage nothing has left the lanes.
            grid.getEnergyService().setMaxStoredPower(100_000);
            grid.getEnergyService().injectPower(100_000, Actionable.MODULATE);
            assertEquals(List.of("1 productivebees:honeycomb_milky", "2 minecraft:stone", "0 minecraft:air", "0 minecraft:air"), lane(factory, 0));
            assertEquals(List.of("50 minecraft:water", "100 minecraft:lava", "0 minecraft:empty"), tanks(factory));

            grid.getStorageService().mount(StorageCells.getCellInventory(AEItems.ITEM_CELL_256K.stack(), null));
            grid.getStorageService().mount(StorageCells.getCellInventory(AEItems.FLUID_CELL_256K.stack(), null));
            // Lane 2 gets one milky comb to run while storage is present.
            feed(factory, 2, "productivebees:honeycomb_milky", 1);
            // A finished operation's outputs reach the network with the next tick's handoff.
            work(host, factory, 201);
            KeyCounter stored = new KeyCounter();
            grid.getStorageService().getInventory().getAvailableStacks(stored);
            // Lane 0's second comb and lane 2's comb give 2 + 2 = 4 stone in the network; the 2
            // stone made before the cells were mounted stay in lane 0's slot.
            assertEquals(4, stored.get(AEItemKey.of(stack("minecraft:stone", 1))));
            assertEquals(100, stored.get(AEFluidKey.of(Fluids.WATER)));
            assertEquals(List.of("0 minecraft:air", "2 minecraft:stone", "0 minecraft:air", "0 minecraft:air"), lane(factory, 0));
            assertEquals(List.of("0 minecraft:air", "0 minecraft:air", "0 minecraft:air", "0 minecraft:air"), lane(factory, 2));
        }
    }

    /**
     * A lane whose output finds no room (full item slots, no tank free for its fluid) does not
     * start and keeps its input while the other lanes go on; room made later, also after a reload,
     * lets it work with nothing lost.
     */
    @Test
    void laneWithoutRoomForItsOutputWaitsWithoutLossUntilRoomIsMade() throws IOException {
        try (TestHost host = start()) {
            TileEntityMekCentrifugeFactory factory = place(host, POS, FactoryTier.BASIC);
            // All three of lane 0's outputs are filled, so its recipe output finds no room.
            for (IInventorySlot output : List.of(factory.primaryOutputSlot(0), factory.secondaryOutputSlot(0), factory.tertiaryOutputSlot(0))) {
                output.setStack(stack("minecraft:chest", 128));
            }
            feed(factory, 0, "productivebees:honeycomb_milky", 1);
            feed(factory, 1, "productivebees:honeycomb_powdery", 1);
            feed(factory, 2, "productivebees:honeycomb_ghostly", 1);
            work(host, factory, 220);
            // Lane 0 keeps its comb, and progress 0 shows it never started, while lane 1 ran.
            assertEquals("1 productivebees:honeycomb_milky", lane(factory, 0).getFirst());
            assertEquals(List.of("0 minecraft:air", "1 minecraft:stone", "1 minecraft:honeycomb", "0 minecraft:air"), lane(factory, 1));
            assertEquals(0, factory.productivebeesgenesis$getPbProcessor().progress(0));
            // Emptying only the primary slot is enough, since the milky recipe has a single item
            // output.
            factory.primaryOutputSlot(0).extractItem(128, Action.EXECUTE, AutomationType.EXTERNAL);
            work(host, factory, 200);
            assertEquals(List.of("0 minecraft:air", "2 minecraft:stone", "128 minecraft:chest", "128 minecraft:chest"), lane(factory, 0));
            // sorted orders by fluid id: ghostly's flowing water, powdery's lava and milky's
            // water, each in its own tank.
            assertEquals(List.of("100 minecraft:flowing_water", "100 minecraft:lava", "50 minecraft:water"), sorted(tanks(factory)));

            // Three tanks, each bound to a fluid: a fourth fluid waits.
            feed(factory, 1, "minecraft:honeycomb", 1);
            work(host, factory, 220);
            assertEquals("1 minecraft:honeycomb", lane(factory, 1).getFirst());

            // The waiting lane is carried across a reload.
            TileEntityMekCentrifugeFactory loaded = reload(host, factory);
            for (IExtendedFluidTank tank : loaded.getFluidTanks()) {
                // Draining the water tank frees it for another fluid.
                if (tank.getFluid().getFluid() == Fluids.WATER) {
                    tank.extract(tank.getFluidAmount(), Action.EXECUTE, AutomationType.EXTERNAL);
                }
            }
            work(host, loaded, 200);
            // Lane 1 now holds 1 + 1 = 2 stone, from the powdery comb and the plain honeycomb,
            // next to the powdery comb's honeycomb.
            assertEquals(List.of("0 minecraft:air", "2 minecraft:stone", "1 minecraft:honeycomb", "0 minecraft:air"), lane(loaded, 1));
            // The freed tank now holds the flowing lava.
            assertEquals(List.of("100 minecraft:flowing_lava", "100 minecraft:flowing_water", "100 minecraft:lava"), sorted(tanks(loaded)));
        }
    }

    /** A comb costs every factory lane what it costs the single centrifuge, at any tier. */
    @Test
    void everyTierPaysTheSingleCentrifugesEnergyPerComb() throws IOException {
        try (TestHost host = start()) {
            // The single centrifuge sits apart at z = 4.
            host.run("setblock 0 64 4 productivebeesgenesis:mek_centrifuge");
            TileEntityMekCentrifuge single = (TileEntityMekCentrifuge) host.level().getBlockEntity(new BlockPos(0, 64, 4));
            assertTrue(single.inputSlot(0).insertItem(stack("productivebees:honeycomb_milky", 1), Action.EXECUTE, AutomationType.EXTERNAL).isEmpty());
            // All three machines start full and are not topped up again, so what each lacks after
            // the ticks is what it spent.
            single.energyContainer().setEnergy(single.energyContainer().getMaxEnergy());
            TileEntityMekCentrifugeFactory basic = place(host, POS, FactoryTier.BASIC);
            TileEntityMekCentrifugeFactory ultimate = place(host, new BlockPos(2, 64, 0), FactoryTier.ULTIMATE);
            for (TileEntityMekCentrifugeFactory factory : List.of(basic, ultimate)) {
                feed(factory, 0, "productivebees:honeycomb_milky", 1);
                factory.energyContainer().setEnergy(factory.energyContainer().getMaxEnergy());
            }
            // host.tick is called directly instead of work, so no energy is added during the 201
            // ticks.
            host.tick(201);

            // The single machine's spend on one comb is the figure each factory must match.
            long perComb = single.energyContainer().getMaxEnergy() - single.energyContainer().getEnergy();
            assertTrue(single.inputSlot(0).getStack().isEmpty());
            for (TileEntityMekCentrifugeFactory factory : List.of(basic, ultimate)) {
                assertEquals("0 minecraft:air", lane(factory, 0).getFirst());
                assertEquals(perComb, factory.energyContainer().getMaxEnergy() - factory.energyContainer().getEnergy());
            }
        }
    }

    /**
     * Saved PB data the factory cannot read (an upgrade type it does not know, paid work of a
     * newer format) is kept as it was and holds the machine: no new work and no tier upgrade
     * until an operator resolves it.
     */
    @Test
    void unreadableSavedPbDataIsKeptAndHoldsWorkAndTierUpgrades() throws IOException {
        try (TestHost host = start()) {
            TileEntityMekCentrifugeFactory factory = place(host, POS, FactoryTier.BASIC);
            // Each pass makes one saved PB compound unreadable, either the upgrade counts or the
            // paid work record.
            for (String key : List.of(FactoryPbUpgradeDelegate.COUNTS_KEY, PbRecipeProcessor.PAID_WORK_KEY)) {
                CompoundTag saved = factory.saveWithFullMetadata(host.level().registryAccess());
                // getCompound returns the nested tag itself when it is present, so the edit below
                // also lands in saved.
                CompoundTag unreadable = saved.getCompound(key);
                // The counts get an upgrade type the factory does not know; the paid work gets
                // version 3.
                unreadable.putInt(key.equals(FactoryPbUpgradeDelegate.COUNTS_KEY) ? "OVERCLOCK" : "version", 3);
                // Each pass saves the original factory again, so only one compound is unreadable
                // at a time.
                TileEntityMekCentrifugeFactory loaded = load(host, saved);
                feed(loaded, 0, "productivebees:honeycomb_milky", 1);
                work(host, loaded, 220);

                // The comb stays unprocessed and no stone appears.
                assertEquals(List.of("1 productivebees:honeycomb_milky", "0 minecraft:air", "0 minecraft:air", "0 minecraft:air"), lane(loaded, 0), key);
                // No upgrade data is given, which holds back a tier upgrade.
                assertNull(loaded.getUpgradeData(host.level().registryAccess()), key);
                // The saved tag keeps the unreadable compound exactly as it was loaded.
                assertEquals(unreadable, loaded.saveWithFullMetadata(host.level().registryAccess()).get(key), key);
            }
        }
    }

    // ==================== Shared steps ====================

    /**
     * Starts the server with a pack of centrifuge recipes (milky: 2 stone and 50 mB water;
     * powdery: stone, honeycomb and 100 mB lava; ghostly: stone at 80 % and flowing water; the
     * vanilla honeycomb: stone and flowing lava) that also makes the barrier a wrench.
     */
    private TestHost start() throws IOException {
        Path pack = world.resolve("datapacks/factory");
        Files.createDirectories(pack.resolve("data/test/recipe"));
        Files.createDirectories(pack.resolve("data/c/tags/item/tools"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"\"}}");
        // The barrier joins the c:tools/wrench tag, which the dismantle test relies on.
        Files.writeString(pack.resolve("data/c/tags/item/tools/wrench.json"), "{\"values\":[\"minecraft:barrier\"]}");
        // min and max both 2 make each milky roll give exactly 2 stone.
        recipe(pack, "milky", "productivebees:honeycomb_milky", "{\"item\":{\"item\":\"minecraft:stone\"},\"min\":2,\"max\":2}", "minecraft:water", 50);
        recipe(pack, "powdery", "productivebees:honeycomb_powdery", "{\"item\":{\"item\":\"minecraft:stone\"}},{\"item\":{\"item\":\"minecraft:honeycomb\"}}",
                "minecraft:lava", 100);
        // A 0.8 chance is the 80 % that the upgrade test starts from.
        recipe(pack, "ghostly", "productivebees:honeycomb_ghostly", "{\"item\":{\"item\":\"minecraft:stone\"},\"chance\":0.8}", "minecraft:flowing_water", 100);
        recipe(pack, "plain", "minecraft:honeycomb", "{\"item\":{\"item\":\"minecraft:stone\"}}", "minecraft:flowing_lava", 100);
        return new TestHost(world);
    }

    private static void recipe(Path pack, String name, String input, String outputs, String fluid, int amount) throws IOException {
        // The outputs text goes into the JSON array as is, so it can hold several comma-separated
        // entries, as powdery's does.
        Files.writeString(pack.resolve("data/test/recipe/" + name + ".json"), "{\"type\":\"productivebees:centrifuge\",\"ingredient\":{\"item\":\""
                + input + "\"},\"outputs\":[" + outputs + "],\"fluid\":{\"fluid\":\"" + fluid + "\",\"amount\":" + amount + "}}");
    }

    private static TileEntityMekCentrifugeFactory place(TestHost host, BlockPos pos, FactoryTier tier) {
        // The lower-case tier name forms the block id; Locale.ROOT keeps the lower-casing the same
        // under any system locale.
        host.run("setblock " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " productivebeesgenesis:"
                + tier.name().toLowerCase(Locale.ROOT) + "_mek_centrifuge_factory");
        return (TileEntityMekCentrifugeFactory) host.level().getBlockEntity(pos);
    }

    private static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), count);
    }

    /** Puts combs into a lane's input as a pipe would; all of them must fit. */
    private static void feed(TileEntityMekCentrifugeFactory factory, int lane, String id, int count) {
        // External automation goes through the same checks a pipe would, so a refused comb fails
        // the assertion.
        assertTrue(factory.inputSlot(lane).insertItem(stack(id, count), Action.EXECUTE, AutomationType.EXTERNAL).isEmpty());
    }

    /** Ticks the server, keeping the energy buffer full as a cable would. */
    private static void work(TestHost host, TileEntityMekCentrifugeFactory factory, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            // The buffer is filled before each tick, so energy does not hold a lane back.
            factory.energyContainer().insert(factory.energyContainer().getNeeded(), Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(1);
        }
    }

    /** The lane's input and its three outputs. */
    private static List<String> lane(TileEntityMekCentrifugeFactory factory, int lane) {
        return List.of(factory.inputSlot(lane).getStack().toString(), factory.primaryOutputSlot(lane).getStack().toString(),
                factory.secondaryOutputSlot(lane).getStack().toString(), factory.tertiaryOutputSlot(lane).getStack().toString());
    }

    private static List<String> tanks(TileEntityMekCentrifugeFactory factory) {
        List<String> tanks = new ArrayList<>();
        for (IExtendedFluidTank tank : factory.getFluidTanks()) {
            // A fluid stack prints as amount and fluid id; an empty tank reads "0
            // minecraft:empty".
            tanks.add(tank.getFluid().toString());
        }
        return tanks;
    }

    private static List<String> sorted(List<String> values) {
        // Each string is compared from its first space on, so tanks sort by fluid id and the
        // amount is ignored.
        return values.stream().sorted((a, b) -> a.substring(a.indexOf(' ')).compareTo(b.substring(b.indexOf(' ')))).toList();
    }

    /** The chunk saves the machine and loads it back as a new block entity. */
    private static TileEntityMekCentrifugeFactory reload(TestHost host, TileEntityMekCentrifugeFactory factory) {
        return load(host, factory.saveWithFullMetadata(host.level().registryAccess()));
    }

    private static TileEntityMekCentrifugeFactory load(TestHost host, CompoundTag saved) {
        // loadStatic rebuilds the entity from the tag with the block state at POS;
        // addAndRegisterBlockEntity puts it into the chunk in the old one's place.
        BlockEntity loaded = BlockEntity.loadStatic(POS, host.level().getBlockState(POS), saved, host.level().registryAccess());
        host.level().getChunkAt(POS).addAndRegisterBlockEntity(loaded);
        return (TileEntityMekCentrifugeFactory) loaded;
    }

    /** The player uses the held item on the factory's position, from above. */
    private static InteractionResult use(ServerPlayer player) {
        // The hit is on the top face of POS, at its centre.
        return player.gameMode.useItemOn(player, player.serverLevel(), player.getItemInHand(InteractionHand.MAIN_HAND),
                InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(0.5, 65, 0.5), Direction.UP, POS, false));
    }
}
