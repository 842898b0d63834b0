/*
 * Checks the factory's status command after a crash state is restored. One milky comb goes into
 * each of three lanes. The saved block entity is then edited to hold an unknown payment for stored
 * lane 1, an unknown smelting step for stored lane 2, and unknown shared smelting energy, and it
 * is reloaded. Status must list exactly those items. Power alone must not restart work. After the
 * operator settles each item by its request id, every lane turns its comb into stone.
 */
package com.jalvinex.productivebeesgenesis.mek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import mekanism.api.Action;
import mekanism.api.AutomationType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * {@code /pbgoutput <pos> status} on a centrifuge factory: each lane that holds unsettled work is
 * listed by its number (from 1), the smelting debt shared by all lanes on a line of its own; a
 * lane with nothing to settle is not listed.
 */
class MekCentrifugeLaneStatusTest {
    private static final BlockPos POS = new BlockPos(0, 64, 0);
    /**
     * Status replies come back as a translation key plus bracketed arguments, so expected lines
     * are built from this prefix.
     */
    private static final String OUTPUT = "command.productivebeesgenesis.output.";

    @TempDir
    Path world;

    @Test
    void statusListsTheHeldLanesByNumberUntilTheOperatorSettlesThem() throws IOException {
        // The datapack holds one centrifuge recipe: a milky comb gives exactly 2 stone and 50 mB
        // water.
        Path pack = world.resolve("datapacks/status");
        Files.createDirectories(pack.resolve("data/test/recipe"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"\"}}");
        Files.writeString(pack.resolve("data/test/recipe/milky.json"), """
                {"type":"productivebees:centrifuge","ingredient":{"item":"productivebees:honeycomb_milky"},
                 "outputs":[{"item":{"item":"minecraft:stone"},"min":2,"max":2}],
                 "fluid":{"fluid":"minecraft:water","amount":50}}""");
        try (TestHost host = new TestHost(world)) {
            host.run("setblock 0 64 0 productivebeesgenesis:basic_mek_centrifuge_factory");
            TileEntityMekCentrifugeFactory factory = (TileEntityMekCentrifugeFactory) host.level().getBlockEntity(POS);
            // Each of the three lanes gets one comb, and the insert must leave nothing over.
            for (int lane = 0; lane < 3; lane++) {
                ItemStack comb = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("productivebees:honeycomb_milky")));
                assertTrue(factory.inputSlot(lane).insertItem(comb, Action.EXECUTE, AutomationType.EXTERNAL).isEmpty());
            }
            // Saved after a crash: lane 2's energy debit and lane 3's smelting step ended unknown,
            // and so did the smelting energy all lanes share.
            UUID payment = UUID.randomUUID();
            UUID smelting = UUID.randomUUID();
            UUID shared = UUID.randomUUID();
            // The tag is edited and loaded into a new block entity, which replaces the one in the
            // level, so `factory` is rebound to it.
            CompoundTag saved = factory.saveWithFullMetadata(host.level().registryAccess());
            // Lanes are stored from 0 and listed from 1: stored lane 1 shows as 2 in the payment
            // line, and stored lane 2 shows as lane [3].
            saved.put("productivebeesgenesis_pb_committed_pending", committedPayment(1, payment));
            saved.put(SmeltingWorkState.NBT_KEY, smeltingWork(2, smelting, shared));
            BlockEntity loaded = BlockEntity.loadStatic(POS, host.level().getBlockState(POS), saved, host.level().registryAccess());
            host.level().setBlockEntity(loaded);
            factory = (TileEntityMekCentrifugeFactory) loaded;

            // Expected order is the payment, then the shared smelting energy (500,
            // energy_unknown), then the lane's smelting step (processing_unknown, 0 output
            // pending).
            assertEquals(List.of(
                    OUTPUT + "centrifuge_payment [2, " + payment + ", 50]",
                    OUTPUT + "smelting [" + OUTPUT + "smelting_shared, " + shared + ", energy_unknown, 500, IllegalStateException: debit failed]",
                    OUTPUT + "smelting [gui.productivebeesgenesis.centrifuge_lane.lane [3], " + smelting
                            + ", processing_unknown, 0, IllegalStateException: smelting step failed]"),
                    host.run("pbgoutput 0 64 0 status"));
            // After 210 fully powered ticks, the first lane still holds its comb even though it
            // was never listed, so the unsettled work holds back lanes with nothing of their own
            // to settle.
            work(host, factory, 210);
            assertEquals("1 productivebees:honeycomb_milky", factory.inputSlot(0).getStack().toString());

            host.run("pbgoutput 0 64 0 confirm-smelting-settled " + shared);
            host.run("pbgoutput 0 64 0 confirm-smelting-settled " + smelting);
            // An unknown id is rejected as stale and leaves the real payment pending; confirming
            // the real id afterwards returns no lines.
            assertEquals(List.of(OUTPUT + "failed [Stale or unknown centrifuge payment]"),
                    host.run("pbgoutput 0 64 0 confirm-centrifuge-payment " + UUID.randomUUID()));
            assertEquals(List.of(), host.run("pbgoutput 0 64 0 confirm-centrifuge-payment " + payment));
            // Once everything is settled, 201 ticks let each lane finish its comb into the
            // recipe's fixed 2 stone.
            work(host, factory, 201);
            for (int lane = 0; lane < 3; lane++) {
                assertEquals("2 minecraft:stone", factory.primaryOutputSlot(lane).getStack().toString(), "lane " + (lane + 1));
            }
        }
    }

    /** Ticks the server, keeping the energy buffer full as a cable would. */
    private static void work(TestHost host, TileEntityMekCentrifugeFactory factory, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            // Topping up by exactly `getNeeded()` each tick keeps the buffer full, so a lack of
            // energy cannot explain a stalled lane.
            factory.energyContainer().insert(factory.energyContainer().getNeeded(), Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(1);
        }
    }

    /** The lane's committed output, holding nothing but a 50 J payment whose outcome is unknown. */
    private static ListTag committedPayment(int lane, UUID request) {
        // This builds one committed-output entry with no items, not prepared, and a payment of 50
        // energy under the given request id. It is wrapped in a list because the saved key holds a
        // list of entries.
        CompoundTag payment = new CompoundTag();
        payment.putString("failure", "IllegalStateException: debit failed");
        payment.putUUID("request", request);
        payment.putLong("energy", 50L);
        CompoundTag committed = new CompoundTag();
        committed.putInt("version", 1);
        committed.put("items", new ListTag());
        committed.putBoolean("prepared", false);
        committed.put("payment", payment);
        committed.putInt("lane", lane);
        ListTag list = new ListTag();
        list.add(committed);
        return list;
    }

    /** A lane's smelting step of unknown outcome and 500 J of shared smelting energy of unknown outcome. */
    private static CompoundTag smeltingWork(int lane, UUID request, UUID shared) {
        // The lane entry is marked unknown in the processing phase, with nothing pending on input
        // or output; status shows it as processing_unknown and 0.
        CompoundTag completion = new CompoundTag();
        completion.putInt("lane", lane);
        completion.putUUID("request", request);
        completion.putInt("input_pending", 0);
        completion.putLong("output_pending", 0L);
        completion.putBoolean("unknown", true);
        completion.putString("phase", "processing");
        completion.putString("failure", "IllegalStateException: smelting step failed");
        // The energy entry is shared rather than tied to a lane: 500 pending of unknown outcome
        // under its own request id.
        CompoundTag energy = new CompoundTag();
        energy.putUUID("request", shared);
        energy.putLong("pending", 500L);
        energy.putBoolean("unknown", true);
        energy.putString("failure", "IllegalStateException: debit failed");
        ListTag lanes = new ListTag();
        lanes.add(completion);
        CompoundTag work = new CompoundTag();
        work.putInt("version", 1);
        work.put("lanes", lanes);
        work.put("energy", energy);
        return work;
    }
}
