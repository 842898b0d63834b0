/*
 * Drives one placed centrifuge through TestHost: each test writes recipe JSON into a data pack in
 * the temporary world folder, starts a host on it, places the block with a setblock command, and
 * feeds combs and energy through the machine's item slot, energy container or energy capability.
 * It then ticks the level and asserts on slots, tank, energy and lane progress. Save and load go
 * through reload, which writes the block entity's tag, lets the test edit it and reads it into a
 * new block entity at the same position, so tests must go on with the returned instance. Several
 * tests plant hand-built tags to check that owed work is settled before new work, and that data
 * the machine cannot read is kept unchanged while its lane waits.
 */
package com.jalvinex.productivebeesgenesis.mek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceReloadTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.energy.IStrictEnergyHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The single Mekanism honey centrifuge, placed and fed from outside as pipes, cables and players
 * would. It uses 50 J a tick and 200 ticks an operation (10000 J) and holds 20000 J. The bee
 * mod's recipe of the data pack turns a milky comb into 2 stone and 50 mB of water.
 */
class MekCentrifugeTest {
    /**
     * Every test places the machine here, and the setblock and pbgoutput commands repeat the same
     * 0 64 0, so these must change together.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0);
    /**
     * Milky comb recipe; the powdery and changed-output variants are made from it by string
     * replacement, so the ids the replace calls look for must stay spelled exactly as here.
     */
    private static final String MILKY = """
            {"type":"productivebees:centrifuge","ingredient":{"item":"productivebees:honeycomb_milky"},
             "outputs":[{"item":{"item":"minecraft:stone"},"min":2,"max":2}],
             "fluid":{"fluid":"minecraft:water","amount":50}}""";
    /**
     * Top-level key of the saved tag holding the committed output list; the undecodable-work test
     * overwrites it and expects it saved back unchanged.
     */
    private static final String SAVED_STATE = "productivebeesgenesis_pb_committed_pending";
    /**
     * Top-level key of the saved lane progress; the same test stores a string under it so the
     * value has a shape the machine cannot read.
     */
    private static final String PROGRESS = "productivebeesgenesis_pb_progress";

    /**
     * JUnit gives each test a fresh empty directory, which serves as the world folder whose
     * datapacks folder the host reads at start.
     */
    @TempDir
    Path world;

    /**
     * Worked numbers: 15000 J pay one full operation (10000 J) and 100 of the second's 200 ticks
     * (5000 J), so after 600 ticks one comb of three is used, its 2 stone and 50 mB are out, and
     * lane 0 stands at progress 100.
     */
    @Test
    void centrifugesCombsIntoTheRecipeOutputsAsFarAsItsEnergyPays() throws IOException {
        datapack("milky", MILKY);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            feed(centrifuge, comb("honeycomb_milky", 3));
            // A cable on the top side offers the energy through the machine's energy capability.
            IStrictEnergyHandler cable = host.level().getCapability(Capabilities.STRICT_ENERGY.block(), POS, Direction.UP);
            // A return of 0 means all 15000 J were accepted, which fits under the 20000 J
            // capacity.
            assertEquals(0L, cable.insertEnergy(15_000L, Action.EXECUTE));
            // 600 ticks are twice the 300 the energy pays for, so the stopping point comes from
            // energy, not from time.
            host.tick(600);

            // The half-done comb still counts in the slot: an unfinished operation has not used up
            // its input.
            assertEquals(2, centrifuge.inputSlot(0).getCount());
            assertTrue(centrifuge.primaryOutputSlot(0).getStack().is(Items.STONE));
            assertEquals(2, centrifuge.primaryOutputSlot(0).getCount());
            assertEquals(50, centrifuge.getFluidOutputTank().getFluidAmount());
            assertTrue(centrifuge.getFluidOutputTank().getFluid().is(Fluids.WATER));
            // The energy ran out half way through the second comb: its paid half stays, nothing more is made.
            assertEquals(0L, centrifuge.energyContainer().getEnergy());
            assertEquals(100, centrifuge.productivebeesgenesis$getPbProcessor().progress(0));
        }
    }

    /**
     * The recipe is changed and reloaded while the first comb stands at 100 of 200 ticks with
     * 15000 J left; the remaining 100 ticks (5000 J) finish it with stone, leaving 10000 J, which
     * then pays the second comb under the new recipe, whose honeycomb goes to the secondary slot
     * because the primary holds stone.
     */
    @Test
    void paidWorkSurvivesSaveAndLoadAndFinishesWithTheRecipeItStartedWith() throws IOException {
        datapack("milky", MILKY);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            feed(centrifuge, comb("honeycomb_milky", 2));
            centrifuge.energyContainer().insert(20_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(100);
            // Same file name, so the recipe is replaced in place; the server's resources reload
            // before the block entity does.
            datapack("milky", MILKY.replace("minecraft:stone", "minecraft:honeycomb"));
            ResourceReloadTest.reload(host);

            // The edit changes nothing: only the save and load round trip is under test here.
            centrifuge = reload(host, centrifuge, tag -> { });
            assertEquals(100, centrifuge.productivebeesgenesis$getPbProcessor().progress(0));
            host.tick(100);
            // The half-paid comb ends with the recipe it was paid under; the next comb takes the new one.
            assertEquals(1, centrifuge.inputSlot(0).getCount());
            assertTrue(centrifuge.primaryOutputSlot(0).getStack().is(Items.STONE));
            assertEquals(10_000L, centrifuge.energyContainer().getEnergy());
            host.tick(200);
            assertTrue(centrifuge.secondaryOutputSlot(0).getStack().is(Items.HONEYCOMB));
        }
    }

    /**
     * A planted smelting lane owes 3 stone and the shared energy record owes 500 J; in 201 ticks
     * that debt is settled and the one comb runs its 200 ticks, so the slot ends at 3 + 2 = 5
     * stone and the buffer at 20000 - 500 - 10000 = 9500 J.
     */
    @Test
    void retainedSmeltingWorkIsSettledBeforeTheLaneCentrifugesAgain() throws IOException {
        datapack("milky", MILKY);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            feed(centrifuge, comb("honeycomb_milky", 1));
            centrifuge.energyContainer().insert(20_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            // Saved while three smelted stone and 500 J of the shared smelting energy were still owed.
            CompoundTag lane = smeltingLane(UUID.randomUUID(), "output", false);
            lane.putLong("output_pending", 3L);
            lane.put("output", new ItemStack(Items.STONE).save(host.level().registryAccess()));
            CompoundTag energy = new CompoundTag();
            energy.putUUID("request", UUID.randomUUID());
            energy.putLong("pending", 500L);
            energy.putBoolean("unknown", false);
            energy.putString("failure", "IllegalStateException: energy debit failed");
            centrifuge = reload(host, centrifuge, tag -> tag.put(SmeltingWorkState.NBT_KEY, smeltingWork(lane, energy)));
            // Status lists what the machine still owes; the empty reply after the ticks shows
            // nothing is outstanding.
            String status = TestHost.text(host.run("pbgoutput 0 64 0 status"));
            assertTrue(status.contains("energy_pending, 500"), status);
            assertTrue(status.contains("output_pending"), status);

            // One tick past the 200 an operation needs, so the settlement and a full operation
            // both fit.
            host.tick(201);
            assertEquals("", TestHost.text(host.run("pbgoutput 0 64 0 status")));
            assertEquals(5, centrifuge.primaryOutputSlot(0).getCount());
            assertTrue(centrifuge.inputSlot(0).isEmpty());
            assertEquals(20_000L - 500L - 10_000L, centrifuge.energyContainer().getEnergy());
        }
    }

    /**
     * The planted smelting record has version 2, unknown set and no energy part; after retry-data
     * and 50 ticks the buffer is still at 20000 J, so the lane never started, and the tag saved
     * under the smelting key equals the planted one.
     */
    @Test
    void retryDataKeepsSmeltingDataThatStillDoesNotDecode() throws IOException {
        datapack("milky", MILKY);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            feed(centrifuge, comb("honeycomb_milky", 1));
            centrifuge.energyContainer().insert(20_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            CompoundTag unreadable = smeltingWork(smeltingLane(UUID.randomUUID(), "output", true), null);
            unreadable.putInt("version", 2);
            // A copy goes into the machine's tag so the original stays intact as the value the
            // saved tag is compared with.
            centrifuge = reload(host, centrifuge, tag -> tag.put(SmeltingWorkState.NBT_KEY, unreadable.copy()));

            // retry-data reads the held data again and reports what still fails; the smelting
            // record shows up under its message key.
            assertTrue(TestHost.text(host.run("pbgoutput 0 64 0 retry-data")).contains("output.invalid_smelting"));
            host.tick(50);
            assertEquals(20_000L, centrifuge.energyContainer().getEnergy());
            assertEquals(unreadable, centrifuge.saveWithoutMetadata(host.level().registryAccess()).get(SmeltingWorkState.NBT_KEY));
        }
    }

    /**
     * The machine is picked up while the second comb stands at 100 of 200 ticks with an empty
     * buffer (15000 J = 10000 + 5000), then placed from the item; the new block entity must hold
     * the same slot, tank and progress, and 5000 J more finish the comb, taking stone from 2 to 4.
     */
    @Test
    void aSneakingPlayerWithAWrenchTakesTheMachineWithItsContentsAndWork() throws IOException {
        datapack("milky", MILKY);
        // An item tag file under the c namespace makes the barrier count as a wrench in this
        // world.
        Path wrenches = world.resolve("datapacks/test/data/c/tags/item/tools");
        Files.createDirectories(wrenches);
        Files.writeString(wrenches.resolve("wrench.json"), "{\"values\":[\"minecraft:barrier\"]}");
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 0);
            // Two blocks from the machine along z, within reach of the block at POS.
            alex.setPos(0.5, 64, 2.5);
            TileEntityMekCentrifuge centrifuge = place(host);
            feed(centrifuge, comb("honeycomb_milky", 2));
            centrifuge.energyContainer().insert(15_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(300);

            // Sneaking while using the wrench on the machine is the case that picks it up.
            alex.setShiftKeyDown(true);
            alex.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BARRIER));
            assertEquals(InteractionResult.SUCCESS, use(alex));
            assertTrue(host.level().getBlockState(POS).isAir());
            // The removed machine gave its contents to the item and keeps none to drop again.
            assertTrue(centrifuge.inputSlot(0).isEmpty());
            assertTrue(centrifuge.getFluidOutputTank().isEmpty());

            // The machine item is looked up in the main inventory; orElseThrow fails the test if
            // the wrench use gave none.
            ItemStack machine = alex.getInventory().items.stream()
                    .filter(stack -> stack.is(MekCentrifugeContainerRegistrar.MEK_CENTRIFUGE_ITEM.get())).findFirst().orElseThrow();
            alex.setShiftKeyDown(false);
            alex.setItemInHand(InteractionHand.MAIN_HAND, machine);
            assertEquals(InteractionResult.SUCCESS, use(alex));
            TileEntityMekCentrifuge placed = (TileEntityMekCentrifuge) host.level().getBlockEntity(POS);
            assertEquals(1, placed.inputSlot(0).getCount());
            assertEquals(2, placed.primaryOutputSlot(0).getCount());
            assertEquals(50, placed.getFluidOutputTank().getFluidAmount());
            assertEquals(100, placed.productivebeesgenesis$getPbProcessor().progress(0));
            placed.energyContainer().insert(5_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(100);
            assertEquals(4, placed.primaryOutputSlot(0).getCount());
        }
    }

    // ==================== Rules the jobs rest on ====================

    @Test
    void pausedPaidWorkIsSavedAndResumesWhenTheSameCombComesBack() throws IOException {
        // Paid progress is kept while another comb runs: 5000 J pay half the milky comb, 10000 J
        // the powdery one, and after a save and load the last 5000 J finish the returned milky
        // comb, ending at 0 J, so the paid half was neither lost nor paid again.
        datapack("milky", MILKY);
        datapack("powdery", MILKY.replace("honeycomb_milky", "honeycomb_powdery").replace("minecraft:stone", "minecraft:honeycomb"));
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            feed(centrifuge, comb("honeycomb_milky", 1));
            centrifuge.energyContainer().insert(20_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(100);
            // The milky comb is taken out by hand at progress 100, half paid.
            ItemStack taken = centrifuge.inputSlot(0).extractItem(1, Action.EXECUTE, AutomationType.MANUAL);
            feed(centrifuge, comb("honeycomb_powdery", 1));
            host.tick(200);
            assertTrue(centrifuge.primaryOutputSlot(0).getStack().is(Items.HONEYCOMB));

            // 5000 J are left: enough for the half of the milky comb that was not paid yet.
            centrifuge = reload(host, centrifuge, tag -> { });
            feed(centrifuge, taken);
            host.tick(100);
            // Stone goes to the secondary slot because the primary holds the powdery comb's
            // honeycomb.
            assertTrue(centrifuge.secondaryOutputSlot(0).getStack().is(Items.STONE));
            assertEquals(0L, centrifuge.energyContainer().getEnergy());
        }
    }

    /**
     * With two output slots full of barrier and the third at 62 stone, the first comb's 2 stone
     * just fit (62 + 2 = 64); the next comb may not start, leaving 2 combs and 10000 J. Then the
     * item slot is emptied but the tank holds lava, which the water output cannot join, so nothing
     * starts either.
     */
    @Test
    void workStartsOnlyWhileItsLargestOutputFitsTheSlotsAndTank() throws IOException {
        datapack("milky", MILKY);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            centrifuge.primaryOutputSlot(0).setStack(new ItemStack(Items.BARRIER, 64));
            centrifuge.secondaryOutputSlot(0).setStack(new ItemStack(Items.BARRIER, 64));
            centrifuge.tertiaryOutputSlot(0).setStack(new ItemStack(Items.STONE, 62));
            feed(centrifuge, comb("honeycomb_milky", 3));
            centrifuge.energyContainer().insert(20_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(400);
            assertEquals(64, centrifuge.tertiaryOutputSlot(0).getCount());
            assertEquals(2, centrifuge.inputSlot(0).getCount());
            assertEquals(10_000L, centrifuge.energyContainer().getEnergy());

            centrifuge.tertiaryOutputSlot(0).setEmpty();
            centrifuge.getFluidOutputTank().setStack(new FluidStack(Fluids.LAVA, 100));
            host.tick(200);
            assertEquals(2, centrifuge.inputSlot(0).getCount());
            assertEquals(10_000L, centrifuge.energyContainer().getEnergy());
        }
    }

    /**
     * Two damaged forms are planted in turn: a committed output owing 4 of an item from a removed
     * mod, and a progress value stored as a string. Each time the lane takes no energy in 50
     * ticks, status reports invalid_smelting, and every damaged key is saved back exactly as
     * planted.
     */
    @Test
    void undecodableSavedWorkIsKeptReportedAndHoldsTheLane() throws IOException {
        datapack("milky", MILKY);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekCentrifuge centrifuge = place(host);
            feed(centrifuge, comb("honeycomb_milky", 1));
            centrifuge.energyContainer().insert(20_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            // Lane 0 owes 4 of an item whose mod was removed; on its own, the progress has an unknown shape.
            CompoundTag gone = new CompoundTag();
            gone.putString("id", "removedmod:ingot");
            gone.putInt("count", 1);
            CompoundTag owed = new CompoundTag();
            owed.put("stack", gone);
            owed.putLong("amount", 4L);
            // The committed record itself is well formed; only its one owed entry names an
            // unregistered item.
            CompoundTag output = committed();
            ListTag items = new ListTag();
            items.add(owed);
            output.put("items", items);
            // Each entry edits the saved tag: once on the machine's tag and once on an empty tag,
            // whose keys and values are then what the next save must contain.
            for (Consumer<CompoundTag> damage : List.<Consumer<CompoundTag>>of(
                    tag -> tag.put(SAVED_STATE, committedList(output)),
                    tag -> tag.putString(PROGRESS, "half"))) {
                centrifuge = reload(host, centrifuge, damage);
                host.tick(50);
                assertEquals(20_000L, centrifuge.energyContainer().getEnergy());
                assertTrue(TestHost.text(host.run("pbgoutput 0 64 0 status")).contains("output.invalid_smelting"));
                CompoundTag expected = new CompoundTag();
                damage.accept(expected);
                CompoundTag saved = centrifuge.saveWithoutMetadata(host.level().registryAccess());
                for (String key : expected.getAllKeys()) {
                    assertEquals(expected.get(key), saved.get(key));
                }
                // Both damaged keys are removed before the next round, so one form cannot hide or
                // cause the other's failure.
                centrifuge = reload(host, centrifuge, tag -> {
                    tag.remove(SAVED_STATE);
                    tag.remove(PROGRESS);
                });
            }
        }
    }

    // ==================== Shared steps ====================

    /** Adds a recipe file to a data pack in the world folder (read when the server starts or reloads). */
    private void datapack(String name, String json) throws IOException {
        // All recipes share one pack folder; pack.mcmeta is rewritten with the same content on
        // each call, so a second call with another name adds a second recipe.
        Path pack = world.resolve("datapacks/test");
        Files.createDirectories(pack.resolve("data/test/recipe"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"\"}}");
        // Writing an existing name replaces that recipe, which the recipe-reload test relies on.
        Files.writeString(pack.resolve("data/test/recipe/" + name + ".json"), json);
    }

    private static TileEntityMekCentrifuge place(TestHost host) {
        // The exact success text proves the block was set before its block entity is cast.
        assertEquals("commands.setblock.success [0, 64, 0]",
                TestHost.text(host.run("setblock 0 64 0 productivebeesgenesis:mek_centrifuge")));
        return (TileEntityMekCentrifuge) host.level().getBlockEntity(POS);
    }

    private static ItemStack comb(String name, int count) {
        // Names are taken in the productivebees namespace.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("productivebees", name));
        return new ItemStack(item, count);
    }

    /** Puts items into the input slot as a pipe would; all of them must go in. */
    private static void feed(TileEntityMekCentrifuge centrifuge, ItemStack stack) {
        // The remainder insertItem returns must be empty; any leftover fails the test.
        assertTrue(centrifuge.inputSlot(0).insertItem(stack, Action.EXECUTE, AutomationType.EXTERNAL).isEmpty());
    }

    /**
     * The machine's data written as the chunk saves it, optionally changed (the state a crash or an
     * older version left), and read back into a new block entity as the chunk loads it.
     */
    private static TileEntityMekCentrifuge reload(TestHost host, TileEntityMekCentrifuge centrifuge, Consumer<CompoundTag> edit) {
        // Full metadata adds the block entity's id and position, which loadStatic needs to build
        // the right type.
        CompoundTag tag = centrifuge.saveWithFullMetadata(host.level().registryAccess());
        edit.accept(tag);
        // The old block entity leaves the level before the loaded one is set at the same position;
        // callers must drop their reference to the old one.
        host.level().removeBlockEntity(POS);
        BlockEntity loaded = BlockEntity.loadStatic(POS, centrifuge.getBlockState(), tag, host.level().registryAccess());
        // loadStatic gives null when it cannot build a block entity from the tag.
        assertNotNull(loaded);
        host.level().setBlockEntity(loaded);
        return (TileEntityMekCentrifuge) loaded;
    }

    /** The player uses the held item on the machine's position, from above. */
    private static InteractionResult use(ServerPlayer player) {
        // The hit is on the top face of POS, at the centre of that face.
        return player.gameMode.useItemOn(player, player.serverLevel(), player.getItemInHand(InteractionHand.MAIN_HAND),
                InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(0.5, 65, 0.5), Direction.UP, POS, false));
    }

    /** Lane 0's saved committed output, holding nothing. */
    private static CompoundTag committed() {
        // Lane 0, version 1, with an empty items list and prepared false; the undecodable-work
        // test adds its one owed entry to this.
        CompoundTag lane = new CompoundTag();
        lane.putInt("version", 1);
        lane.put("items", new ListTag());
        lane.putBoolean("prepared", false);
        lane.putInt("lane", 0);
        return lane;
    }

    private static ListTag committedList(CompoundTag lane) {
        ListTag list = new ListTag();
        list.add(lane);
        return list;
    }

    private static CompoundTag smeltingLane(UUID request, String phase, boolean unknown) {
        // Both pending counts start at zero for the caller to change, and a failure text is always
        // present.
        CompoundTag lane = new CompoundTag();
        lane.putInt("lane", 0);
        lane.putUUID("request", request);
        lane.putInt("input_pending", 0);
        lane.putLong("output_pending", 0L);
        lane.putBoolean("unknown", unknown);
        lane.putString("phase", phase);
        lane.putString("failure", "IllegalStateException: smelting step failed");
        return lane;
    }

    private static CompoundTag smeltingWork(CompoundTag lane, CompoundTag energy) {
        CompoundTag work = new CompoundTag();
        // Version 1 wraps the lane list; the energy part is left out when null.
        work.putInt("version", 1);
        ListTag lanes = new ListTag();
        lanes.add(lane);
        work.put("lanes", lanes);
        if (energy != null) {
            work.put("energy", energy);
        }
        return work;
    }
}
