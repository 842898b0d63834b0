/*
 * Tests the pbgoutput recovery command and the held-output records of the Mekanism centrifuge. An
 * ejection that throws mid-insert leaves its items in a record that survives a reload until an
 * operator resolves it. A record saved in an unknown version blocks ejection and is written back
 * unchanged. The command refuses blocks without custody, the wrong machine type and spectator
 * players, and confirm-source-settled ends or unlocks records whose source debit is in doubt. The
 * helpers build records, splice them into the machine's saved tag and reload it, and register a
 * storage capability on the block at the machine's right side.
 */
package com.jalvinex.productivebeesgenesis.logistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.RelativeSide;
import mekanism.common.lib.transmitter.TransmissionType;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OutputRecoveryCommandsTest {
    /**
     * Replies are compared as a translation key followed by their arguments in brackets, so this
     * prefix starts each expected reply.
     */
    private static final String KEY = "command.productivebeesgenesis.output.";
    private static final BlockPos MACHINE = new BlockPos(1, 0, 1);

    @TempDir
    Path world;

    @Test
    void anEjectionThatFailsMidInsertIsHeldUntilAnOperatorResolvesIt() {
        try (TestHost host = new TestHost(world)) {
            host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
            // The right side relative to the machine's facing is where storageAtOutput puts the
            // storage; its name shows up in the status destination as eject/<side>/0.
            String right = RelativeSide.RIGHT.getDirection(machine.getDirection()).getSerializedName();
            // The storage beside the output crashes on its first real insert, after the simulation said yes.
            Storage storage = storageAtOutput(host, machine);
            machine.getConfig().getConfig(TransmissionType.ITEM).setEjecting(true);
            // The honeycombs go straight into the output slot with internal automation, so no
            // recipe has to run.
            machine.primaryOutputSlot(0).insertItem(new ItemStack(Items.HONEYCOMB, 8), Action.EXECUTE, AutomationType.INTERNAL);
            host.tick(12);

            // The slot is empty, yet the storage stored nothing because its insert threw first;
            // the 8 are now held only in the custody record.
            assertTrue(machine.primaryOutputSlot(0).isEmpty());
            OutputCustody held = OutputCustody.of(machine).requests().getFirst();
            UUID request = held.sequence();
            String at = "pbgoutput 1 0 1 ";
            // Status lists the request id, the held amount 8, the destination and the exception's
            // class and message.
            assertEquals(KEY + "status [" + request + ", 8, eject/" + right + "/0, IllegalStateException: storage crashed]", host.runAs("Alex", at + "status").getFirst());
            assertEquals(List.of(KEY + "failed [Unknown output request]"), host.runAs("Alex", at + "resolve " + UUID.randomUUID() + " 3"));
            // At most the 8 that were held could have arrived, so a resolution of 9 is refused.
            assertEquals(List.of(KEY + "failed [Stale or invalid output resolution]"), host.runAs("Alex", at + "resolve " + request + " 9"));
            // The held output is saved with the machine: after the chunk is loaded again it is still there.
            reload(host, machine.saveWithFullMetadata(host.level().registryAccess()));
            // reload installs a new block entity, so the machine is fetched again instead of using
            // the old reference.
            machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
            assertEquals(request, OutputCustody.of(machine).requests().getFirst().sequence());
            // Resolving with 3 records that 3 of the 8 arrived, so 8 - 3 = 5 go back to the output
            // slot.
            host.runAs("Alex", at + "resolve " + request + " 3");
            // The 5 the storage did not take go back to the machine's output, and from there out again.
            host.tick(12);
            assertEquals(List.of(), OutputCustody.of(machine).requests());
            // The storage's first real insert already threw, so this second one succeeds and the
            // storage ends with 5.
            assertEquals(5, storage.stack.getCount());
        }
    }

    @Test
    void anUnreadableHeldRecordBlocksEjectionAndIsKeptAsItWas() {
        try (TestHost host = new TestHost(world)) {
            host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
            Storage storage = storageAtOutput(host, machine);
            // With crashed set up front every insert succeeds, so only the unreadable record can
            // stop ejection.
            storage.crashed = true;
            // The machine's saved data carries a held-output record this version cannot read.
            CompoundTag saved = machine.saveWithFullMetadata(host.level().registryAccess());
            CompoundTag unreadable = new CompoundTag();
            // Version 2 is one the machine cannot read, so the whole record counts as unreadable.
            unreadable.putInt("version", 2);
            saved.put("productivebeesgenesis_output_custody", unreadable);
            reload(host, saved);
            machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
            machine.getConfig().getConfig(TransmissionType.ITEM).setEjecting(true);
            machine.primaryOutputSlot(0).insertItem(new ItemStack(Items.HONEYCOMB, 8), Action.EXECUTE, AutomationType.INTERNAL);
            host.tick(12);

            // All 8 stay in the output and the storage receives none.
            assertEquals(8, machine.primaryOutputSlot(0).getStack().getCount());
            assertTrue(storage.stack.isEmpty());
            // An unreadable record reports no request id, zero held and an empty destination.
            String held = KEY + "status [null, 0, , Invalid output custody; original data preserved]";
            // retry-data answers with the same status line, since the record still cannot be read.
            assertEquals(List.of(held), host.runAs("Alex", "pbgoutput 1 0 1 retry-data"));
            // The saved tag holds exactly the injected compound, so none of the unread data is
            // lost.
            assertEquals(unreadable, machine.saveWithFullMetadata(host.level().registryAccess())
                    .getCompound("productivebeesgenesis_output_custody"));
        }
    }

    @Test
    void recoveryNeedsAMachineWithCustodyAndAPlayerAtIt() {
        try (TestHost host = new TestHost(world)) {
            var alex = host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            // A stone block has no custody component, which gives the first failure.
            host.run("setblock 2 0 2 minecraft:stone");
            assertEquals(List.of(KEY + "failed [Output owner has no custody component]"), host.runAs("Alex", "pbgoutput 2 0 2 status"));
            // upgrade-data applies only to apiaries, so the centrifuge is refused whatever request
            // id is given.
            assertEquals(List.of(KEY + "failed [Not an apiary]"),
                    host.runAs("Alex", "pbgoutput 1 0 1 upgrade-data " + UUID.randomUUID() + " 1"));
            // Console sources rely on the permission level alone; players must stand at the machine.
            assertEquals(List.of(), host.run("pbgoutput 1 0 1 status"));
            // Only the game mode changes, and the same op player is refused from then on.
            alex.setGameMode(GameType.SPECTATOR);
            assertEquals(List.of(KEY + "failed [Machine access denied]"), host.runAs("Alex", "pbgoutput 1 0 1 status"));
        }
    }

    @Test
    void confirmSourceSettledEndsASharedInsertCutShortAndFreesAnUncertainOneForResolve() {
        try (TestHost host = new TestHost(world)) {
            host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
            Storage storage = storageAtOutput(host, machine);
            // The storage accepts every insert here, so only held output can stop ejection.
            storage.crashed = true;
            machine.getConfig().getConfig(TransmissionType.ITEM).setEjecting(true);
            String at = "pbgoutput 1 0 1 ";
            // Saved while the machine's combs went into ME storage in one shared insert: whether their
            // sources were debited is unknown, so the machine holds its output back.
            UUID shared = UUID.randomUUID();
            CompoundTag record = custody(host, shared);
            // Both flags mark the record as a shared insert whose source debit is unknown.
            record.putBoolean("shared", true);
            record.putBoolean("source_debit_unknown", true);
            machine = reload(host, machine, record);
            machine.primaryOutputSlot(0).insertItem(new ItemStack(Items.HONEYCOMB, 8), Action.EXECUTE, AutomationType.INTERNAL);
            host.tick(12);
            // All 8 stay in the output slot while the record is open.
            assertEquals(8, machine.primaryOutputSlot(0).getCount());
            assertEquals(List.of(KEY + "failed [Unknown output request]"),
                    host.runAs("Alex", at + "confirm-source-settled " + UUID.randomUUID()));
            // The operator checked the sources against the network: the record ends and output flows again.
            assertEquals(List.of(), host.runAs("Alex", at + "confirm-source-settled " + shared));
            host.tick(12);
            // Once the record ends, the following ticks eject all 8 into the storage.
            assertEquals(8, storage.stack.getCount());

            // An insert whose outcome was unknown: the 8 it held stay suspended, and resolve waits
            // until the operator has confirmed their sources; a second confirmation is stale.
            UUID uncertain = UUID.randomUUID();
            record = custody(host, uncertain);
            // A source debit of 8 without the shared flag makes a single insert of uncertain
            // outcome.
            record.putLong("source_debit", 8L);
            machine = reload(host, machine, record);
            // The second status line gives the debit, 8, and false while its sources are
            // unconfirmed.
            assertEquals(KEY + "source_debit [8, false]", host.runAs("Alex", at + "status").get(1));
            assertEquals(List.of(KEY + "failed [Stale or invalid output resolution]"),
                    host.runAs("Alex", at + "resolve " + uncertain + " 8"));
            // The first confirmation is accepted with one reply line; repeating it is then stale.
            assertEquals(1, host.runAs("Alex", at + "confirm-source-settled " + uncertain).size());
            assertEquals(List.of(KEY + "failed [Stale or invalid source settlement]"),
                    host.runAs("Alex", at + "confirm-source-settled " + uncertain));
            // After confirmation, resolve takes the 8 and replies with nothing.
            assertEquals(List.of(), host.runAs("Alex", at + "resolve " + uncertain + " 8"));
        }
    }

    /** A held-output record of 8 honeycombs for the machine's saved data. */
    private static CompoundTag custody(TestHost host, UUID request) {
        // Version 1 is the readable format; the amount 8 is stored as a long beside a single
        // honeycomb stack, not as that stack's count.
        CompoundTag record = new CompoundTag();
        record.putInt("version", 1);
        record.putUUID("sequence", request);
        record.putLong("amount", 8L);
        record.putString("destination", "ae2-shared-item");
        record.putString("failure", "");
        record.putBoolean("resolved", false);
        record.put("item", new ItemStack(Items.HONEYCOMB).save(host.level().registryAccess()));
        return record;
    }

    /** The machine saved with this held-output record, and its chunk loaded again. */
    private static TileEntityMekCentrifuge reload(TestHost host, TileEntityMekCentrifuge machine, CompoundTag record) {
        CompoundTag saved = machine.saveWithFullMetadata(host.level().registryAccess());
        // The custody key replaces whatever record the machine saved itself.
        saved.put("productivebeesgenesis_output_custody", record);
        reload(host, saved);
        return (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
    }

    /** The chunk holding the machine is saved and loaded again. */
    private static void reload(TestHost host, CompoundTag saved) {
        var state = host.level().getBlockState(MACHINE);
        // loadStatic builds a new block entity from the tag, and setBlockEntity puts it in place
        // of the old one at the same position and state.
        host.level().setBlockEntity(BlockEntity.loadStatic(MACHINE, state, saved, host.level().registryAccess()));
    }

    /** Another mod's storage block beside the machine's item output face. */
    private static Storage storageAtOutput(TestHost host, TileEntityMekCentrifuge machine) {
        // The storage goes on the machine's right side, the same face the status line names as the
        // ejection target.
        BlockPos target = MACHINE.relative(RelativeSide.RIGHT.getDirection(machine.getDirection()));
        host.run("setblock " + target.getX() + " " + target.getY() + " " + target.getZ() + " minecraft:honeycomb_block");
        Storage storage = new Storage();
        // The provider answers only for this level and position, so any other honeycomb block gets
        // no handler.
        new RegisterCapabilitiesEvent().registerBlock(Capabilities.ItemHandler.BLOCK,
                (level, pos, state, entity, side) -> level == host.level() && pos.equals(target) ? storage : null,
                Blocks.HONEYCOMB_BLOCK);
        return storage;
    }

    /** One slot of storage; its first real insert crashes unless {@code crashed} is set. */
    private static final class Storage implements IItemHandler {
        ItemStack stack = ItemStack.EMPTY;
        boolean crashed;

        @Override public int getSlots() { return 1; }
        @Override public ItemStack getStackInSlot(int slot) { return stack; }
        @Override public ItemStack insertItem(int slot, ItemStack offered, boolean simulate) {
            // A different item is handed back whole; an empty slot or the same item is accepted.
            if (!stack.isEmpty() && !ItemStack.isSameItemSameComponents(stack, offered)) return offered;
            // A simulation changes nothing and reports that the whole offer fits.
            if (!simulate) {
                // The first real insert sets crashed and then throws, so a retry after it
                // succeeds.
                if (!crashed) {
                    crashed = true;
                    throw new IllegalStateException("storage crashed");
                }
                // Later real inserts add the whole offer to the held count.
                stack = offered.copyWithCount(stack.getCount() + offered.getCount());
            }
            return ItemStack.EMPTY;
        }
        /**
         * Nothing can be pulled back out of this storage.
         */
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }
        @Override public int getSlotLimit(int slot) { return 64; }
        @Override public boolean isItemValid(int slot, ItemStack offered) { return true; }
    }
}
