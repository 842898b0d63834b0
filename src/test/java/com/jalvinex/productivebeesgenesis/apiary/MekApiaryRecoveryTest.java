package com.jalvinex.productivebeesgenesis.apiary;

import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.STONE_BEE;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.cagedBee;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.feed;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.item;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.output;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.pack;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;

import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The apiary's saved state read back after a crash or from damaged data: what is unreadable is
 * kept and pauses its part, paid work that was in flight is resumed or held for the operator.
 */
class MekApiaryRecoveryTest {
    /** The stone bee and a ghost bee with the same flower that makes one ghostly comb a cycle. */
    static final Map<String, String> GHOST_BEE = new HashMap<>(STONE_BEE);

    static {
        GHOST_BEE.put("test/productivebees/ghost_bee.json", "{\"flowerType\":\"blocks\",\"flowerBlock\":\"minecraft:stone\"}");
        GHOST_BEE.put("test/recipe/ghost_bee.json", """
                {"type":"productivebees:advanced_beehive","ingredient":"test:ghost_bee",
                 "results":[{"item":{"item":"productivebees:honeycomb_ghostly"}}]}""");
    }

    @TempDir
    Path world;

    /** The bee a cage of this type puts into a slot. */
    static CompoundTag bee(String type) {
        CompoundTag bee = new CompoundTag();
        bee.putString("id", "productivebees:configurable_bee");
        bee.putString("type", type);
        return bee;
    }

    static CompoundTag pending(int slot, int count, String type) {
        CompoundTag pending = new CompoundTag();
        pending.putInt("slot", slot);
        pending.putInt("count", count);
        pending.put("bee", bee(type));
        return pending;
    }

    /** An empty saved ledger (version 3) of a three-bee apiary. */
    static CompoundTag ledger() {
        CompoundTag production = new CompoundTag();
        production.putInt("version", 3);
        production.putInt("live_slots", 3);
        production.put("pending", new ListTag());
        production.put("retained", new ListTag());
        production.put("held_groups", new ListTag());
        production.put("items", new ListTag());
        production.putLong("fluid_amount", 0L);
        return production;
    }

    /** Loads the machine from its own saved tag changed by {@code edit}, as a chunk load would. */
    static void loadEdited(TestHost host, TileEntityMekApiary apiary, java.util.function.Consumer<CompoundTag> edit) {
        HolderLookup.Provider provider = host.level().registryAccess();
        CompoundTag saved = apiary.saveWithFullMetadata(provider);
        edit.accept(saved);
        apiary.loadWithComponents(saved, provider);
    }

    static void withLedger(CompoundTag saved, CompoundTag production) {
        CompoundTag root = new CompoundTag();
        root.putInt("version", 1);
        root.put("production", production);
        root.put("stacks", new ListTag());
        saved.put(ApiaryOutputBuffer.nbtKey(), root);
    }

    @Test
    void unreadableSavedBeesAndFluidAreKeptAndPauseTheirPart() throws IOException {
        pack(world, STONE_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 40_000L);
            host.tick(2);
            // Bees saved by a larger machine (slot 5) and more honey than this tank holds.
            ListTag bees = new ListTag();
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot_index", 5);
            entry.put("bee", bee("test:stone_bee"));
            bees.add(entry);
            CompoundTag honey = new CompoundTag();
            honey.putString("id", "minecraft:water");
            honey.putInt("amount", 9_000);
            loadEdited(host, apiary, saved -> saved.put(ApiarySlotSerializer.KEY, bees));
            // A bee put in meanwhile stays in its cage: the slots it would go to are not known yet.
            apiary.getCageInSlot().insertItem(cagedBee("test:stone_bee"), Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(405);
            assertEquals(1, apiary.getCageInSlot().getCount());
            assertEquals(0, output(apiary, "productivebees:honeycomb_milky"));
            assertEquals(bees, apiary.saveWithFullMetadata(host.level().registryAccess()).get(ApiarySlotSerializer.KEY));
            assertTrue(TestHost.text(host.run("pbgoutput 0 64 0 retry-data")).contains("output.apiary [0, 0, 0, 0, 0, 64, false, true, false, "));
            assertEquals(bees, apiary.saveWithFullMetadata(host.level().registryAccess()).get(ApiarySlotSerializer.KEY));

            // Fluid: the bees work and their combs come out, but the honey waits with the unreadable tank kept.
            loadEdited(host, apiary, saved -> {
                ListTag one = new ListTag();
                CompoundTag resident = new CompoundTag();
                resident.putInt("slot_index", 0);
                resident.put("bee", bee("test:stone_bee"));
                one.add(resident);
                saved.put(ApiarySlotSerializer.KEY, one);
                saved.put(TileEntityMekApiary.FLUID_KEY, honey);
            });
            host.tick(405);
            // The caged bee went in beside the saved one once the bees read.
            assertEquals("test:stone_bee", String.valueOf(apiary.getBeeSlot(1).getBeeType()));
            assertEquals(4, output(apiary, "productivebees:honeycomb_milky"));
            assertEquals(0, apiary.getFluidTank().getFluidAmount());
            String status = TestHost.text(host.run("pbgoutput 0 64 0 status"));
            assertTrue(status.contains("output.apiary [0, 0, 100, 100, 0, 64, false, false, true, "), status);
            assertTrue(status.contains("gui.productivebeesgenesis.apiary.state.waiting_frozen_output"), status);
            assertEquals(honey, apiary.saveWithFullMetadata(host.level().registryAccess()).get(TileEntityMekApiary.FLUID_KEY));

            // Ledger: a paid-production tag this version cannot read stops the bees and is saved back as it was.
            CompoundTag future = ledger();
            future.putInt("version", 4);
            loadEdited(host, apiary, saved -> {
                saved.remove(TileEntityMekApiary.FLUID_KEY);
                withLedger(saved, future);
            });
            int combs = output(apiary, "productivebees:honeycomb_milky");
            host.tick(405);
            assertEquals(combs, output(apiary, "productivebees:honeycomb_milky"));
            assertEquals(BeeState.PRODUCTION_SUSPENDED, apiary.getBeeSlot(0).getState());
            status = TestHost.text(host.run("pbgoutput 0 64 0 status"));
            assertTrue(status.contains("output.production [null, , Invalid paid production; original preserved]"), status);
            assertEquals(future, apiary.saveWithFullMetadata(host.level().registryAccess())
                    .getCompound(ApiaryOutputBuffer.nbtKey()).getCompound("production"));
        }
    }

    @Test
    void outputsThatCannotTakeMoreHoldTheProduceAndStopTheBees() throws IOException {
        pack(world, GHOST_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 40_000L);
            host.tick(1);
            apiary.getCageInSlot().insertItem(cagedBee("test:ghost_bee"), Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(1);
            for (IInventorySlot slot : apiary.getOutputSlots()) slot.setStack(item("minecraft:barrier", 64));
            // 63 kinds of produce already wait in the buffer (combs of 63 bee types).
            ListTag stacks = new ListTag();
            for (int i = 0; i < ApiaryOutputBuffer.LIMIT - 1; i++) {
                ItemStack comb = new ItemStack(ModItems.CONFIGURABLE_HONEYCOMB.get());
                comb.set(ModDataComponents.BEE_TYPE, ResourceLocation.fromNamespaceAndPath("test", "bee_" + i));
                CompoundTag group = new CompoundTag();
                group.put("item", comb.save(host.level().registryAccess()));
                group.putInt("count", 5);
                stacks.add(group);
            }
            loadEdited(host, apiary, saved -> saved.getCompound(ApiaryOutputBuffer.nbtKey()).put("stacks", stacks));
            host.tick(405);
            // The milky combs took the last group; the ghostly ones, a 65th kind, stay frozen and stop every bee.
            String status = TestHost.text(host.run("pbgoutput 0 64 0 status"));
            assertTrue(status.contains("output.apiary [0, 1, 0, 0, 64, 64, false, false, false, 9, 9, 50, 8000]"), status);
            assertEquals(BeeState.WAITING_FROZEN_OUTPUT, apiary.getBeeSlot(0).getState());
            assertEquals(BeeState.WAITING_FROZEN_OUTPUT, apiary.getBeeSlot(1).getState());
            // Emptied outputs take the oldest groups; the frozen combs move into the buffer and the bees go on.
            for (IInventorySlot slot : apiary.getOutputSlots()) slot.setEmpty();
            host.tick(2);
            assertTrue(TestHost.text(host.run("pbgoutput 0 64 0 status")).contains("output.apiary [0, 0, 0, 0, 56, 64, false, false, false, 9, 9, 50, 8000]"));
            assertEquals(BeeState.WORKING, apiary.getBeeSlot(0).getState());
            assertEquals(BeeState.WORKING, apiary.getBeeSlot(1).getState());

            // The tank: of the next cycle's 50 mB only 20 fit; 30 wait, and the bees with them.
            apiary.getFluidTank().setStack(new FluidStack(Fluids.WATER, TileEntityMekApiary.TANK_CAPACITY - 20));
            host.tick(400);
            assertEquals(TileEntityMekApiary.TANK_CAPACITY, apiary.getFluidTank().getFluidAmount());
            assertTrue(TestHost.text(host.run("pbgoutput 0 64 0 status")).contains("output.apiary [0, 0, 30, 30, "));
            assertEquals(BeeState.WAITING_FROZEN_OUTPUT, apiary.getBeeSlot(0).getState());
            // A bucketful taken out lets the rest in, and the bees go on.
            apiary.getFluidTank().extract(1000, Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(2);
            assertEquals(TileEntityMekApiary.TANK_CAPACITY - 1000 + 30, apiary.getFluidTank().getFluidAmount());
            assertEquals(BeeState.WORKING, apiary.getBeeSlot(0).getState());
            assertEquals(BeeState.WORKING, apiary.getBeeSlot(1).getState());
        }
    }

    @Test
    void paidWorkInFlightAtTheCrashResumesOrWaitsForTheOperator() throws IOException {
        pack(world, STONE_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 40_000L);
            host.tick(1);
            apiary.getCageInSlot().insertItem(cagedBee("test:stone_bee"), Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(1);
            // Saved mid-way: slot 1's cycle was generating, slot 0's was converting its flower when it failed.
            UUID converting = UUID.randomUUID();
            CompoundTag production = ledger();
            ListTag pending = new ListTag();
            pending.add(pending(0, 1, "test:stone_bee"));
            pending.add(pending(1, 1, "test:stone_bee"));
            production.put("pending", pending);
            CompoundTag held = new CompoundTag();
            held.putUUID("request", converting);
            held.putIntArray("active", new int[] {0});
            held.putBoolean("retained", false);
            held.putString("phase", "conversion");
            held.putString("failure", "IllegalStateException: Feeder flower changed before conversion");
            ListTag heldGroups = new ListTag();
            heldGroups.add(held);
            production.put("held_groups", heldGroups);
            production.putUUID("request", UUID.randomUUID());
            production.putIntArray("active", new int[] {1});
            production.putString("phase", "generation");
            production.putString("failure", "");
            production.putBoolean("retained_request", false);
            loadEdited(host, apiary, saved -> withLedger(saved, production));
            host.tick(3);
            assertEquals(2, output(apiary, "productivebees:honeycomb_milky"));
            assertEquals(BeeState.PRODUCTION_SUSPENDED, apiary.getBeeSlot(0).getState());
            assertEquals(BeeState.WORKING, apiary.getBeeSlot(1).getState());
            String status = TestHost.text(host.run("pbgoutput 0 64 0 status"));
            assertTrue(status.contains("output.production [" + converting + ", conversion, IllegalStateException"), status);
            assertTrue(status.contains("output.bee [1, test:stone_bee, gui.productivebeesgenesis.apiary.state.production_suspended, 1, test:stone_bee]"), status);
            // The operator confirms the conversion's outcome was settled: its cycle is dropped and the bee works on.
            host.run("pbgoutput 0 64 0 confirm-production-settled " + converting);
            host.tick(2);
            assertEquals(BeeState.WORKING, apiary.getBeeSlot(0).getState());
            assertFalse(TestHost.text(host.run("pbgoutput 0 64 0 status")).contains("output.production"));
            assertEquals(2, output(apiary, "productivebees:honeycomb_milky"));
        }
    }

    @Test
    void cyclesPaidForABeeThatLeftAreProducedAsItsOwn() throws IOException {
        pack(world, GHOST_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 40_000L);
            host.tick(1);
            // Slot 0 still owed three cycles to a ghost bee that was replaced by the stone bee.
            CompoundTag production = ledger();
            ListTag pending = new ListTag();
            pending.add(pending(0, 3, "test:ghost_bee"));
            production.put("pending", pending);
            loadEdited(host, apiary, saved -> withLedger(saved, production));
            host.tick(3);
            assertEquals(3, output(apiary, "productivebees:honeycomb_ghostly"));
            assertEquals(0, output(apiary, "productivebees:honeycomb_milky"));
            assertEquals(BeeState.WORKING, apiary.getBeeSlot(0).getState());
            host.tick(400);
            assertEquals(2, output(apiary, "productivebees:honeycomb_milky"));
            assertEquals(3, output(apiary, "productivebees:honeycomb_ghostly"));
        }
    }

    @Test
    void upgradeThatFailedBeforeTouchingTheMachineSettlesByItself() throws IOException {
        pack(world, STONE_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            // A bee still in its cage, waiting for the next tick.
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 20_000L);
            UUID request = UUID.randomUUID();
            loadEdited(host, apiary, saved -> {
                // The upgrade saved the machine as it was, then failed before clearing it.
                CompoundTag record = new CompoundTag();
                record.putInt("version", 1);
                record.putUUID("request", request);
                record.put("source", saved.copy());
                record.putString("phase", "source_clear");
                record.putString("failure", "IllegalStateException: target refused");
                record.putBoolean("settled", false);
                saved.put(ApiaryUpgradeRecovery.NBT_KEY, record);
            });
            assertTrue(apiary.upgradeRecovery().blocked());
            host.tick(1);
            assertFalse(apiary.upgradeRecovery().blocked());
            host.tick(405);
            assertEquals(2, output(apiary, "productivebees:honeycomb_milky"));
        }
    }
}
