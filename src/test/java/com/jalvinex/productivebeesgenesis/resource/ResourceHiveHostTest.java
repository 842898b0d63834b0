/*
 * Tests a centrifuge's resource account as it follows the machine's owner: placing and owning a
 * machine opens an account on its first produced comb, breaking the machine detaches it with the
 * balance kept, and claiming binds it to a new machine. Without an owner the machine holds its
 * combs and spends no energy. The helpers from ResourceCommandsTest write the recipe, feed combs
 * and run commands as a player.
 */
package com.jalvinex.productivebeesgenesis.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;

import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import mekanism.api.Action;
import mekanism.api.AutomationType;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs a TestHost on its own temporary world, with the stone-comb recipe written before
 * the host starts.
 */
class ResourceHiveHostTest {
    private static final String KEY = "command.productivebeesgenesis.resource.";

    @TempDir
    Path world;

    @Test
    void aPlacedMachineOpensAnAccountForItsOwnerThatOutlivesTheMachine() throws IOException {
        ResourceCommandsTest.energyRecipe(world);
        try (TestHost host = new TestHost(world)) {
            // Permission level 0, so this player has no bind command: the account here must come
            // from the machine's owner alone.
            ServerPlayer alex = host.join("Alex", 0);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(new BlockPos(1, 0, 1));
            // Mekanism records the player who placed the machine as its owner.
            machine.setOwnerUUID(alex.getUUID());
            ResourceCommandsTest.centrifuge(host, 1);
            // The comb's 20 ticks at 50 J were paid like any other work.
            assertEquals(19_000L, machine.energyContainer().getEnergy());
            // No bind was run; the host and its account exist because the machine had an owner
            // when it worked the comb.
            var source = ResourceHiveHost.existing(machine).reference().sourceId();
            // Alex sees the account, generation 1, at the machine's position, with no capacity
            // line, unlike the level-4 player in ResourceCommandsTest.
            assertEquals(List.of(KEY + "list [1, 1, 1]", KEY + "account [" + source + ", 1, minecraft:overworld 1, 0, 1]"),
                    ResourceCommandsTest.asPlayer(host, alex, "pbgresources list"));

            // Breaking the machine retires its binding; the balance stays with the account.
            host.run("setblock 1 0 1 minecraft:air");
            // Breaking the block moves generation 1 to 2 and marks the account detached, with the
            // 5000 FE kept.
            assertEquals(List.of(KEY + "account [" + source + ", 2, " + KEY + "detached]",
                    KEY + "available [productivebeesgenesis:energy, 5000]"),
                    ResourceCommandsTest.asPlayer(host, alex, "pbgresources status " + source));

            // The owner claims the account for the machine placed anew, which goes on crediting it.
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            // A new block entity is placed at the same position, with no owner until one is set.
            var placed = (TileEntityMekCentrifuge) host.level().getBlockEntity(new BlockPos(1, 0, 1));
            placed.setOwnerUUID(alex.getUUID());
            // Claiming needs the current generation 2 and moves it to 3.
            assertEquals(List.of(KEY + "bound [" + source + ", 3]"),
                    ResourceCommandsTest.asPlayer(host, alex, "pbgresources claim " + source + " 2 1 0 1"));
            ResourceCommandsTest.centrifuge(host, 1);
            // The second comb adds 5000 FE to the kept 5000, giving 10000 on the same account.
            assertEquals(List.of(KEY + "account [" + source + ", 3, minecraft:overworld 1, 0, 1]",
                    KEY + "available [productivebeesgenesis:energy, 10000]"),
                    ResourceCommandsTest.asPlayer(host, alex, "pbgresources status " + source));
        }
    }

    @Test
    void aMachineWithoutOwnerHoldsItsCombsAndSaysWhy() throws IOException {
        ResourceCommandsTest.energyRecipe(world);
        try (TestHost host = new TestHost(world)) {
            // Alex is an operator but never binds, and no owner is set, so the machine has no
            // account to credit.
            host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(new BlockPos(1, 0, 1));
            ItemStack comb = new ItemStack(ModItems.CONFIGURABLE_HONEYCOMB.get(), 2);
            comb.set(ModDataComponents.BEE_TYPE.get(), ResourceLocation.parse("productivebees:stone"));
            machine.inputSlot(0).insertItem(comb, Action.EXECUTE, AutomationType.EXTERNAL);
            machine.energyContainer().insert(20_000L, Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(100);
            // After 100 ticks, enough for both combs, both are still in the slot.
            assertEquals(2, machine.inputSlot(0).getStack().getCount());
            // None of the 20000 J was spent, so work is held back before any energy is paid.
            assertEquals(20_000L, machine.energyContainer().getEnergy());
            assertEquals(List.of("command.productivebeesgenesis.output.resources [resource.productivebeesgenesis.status.missing_owner, "
                    + "missing_owner, offline, null]"), host.runAs("Alex", "pbgoutput 1 0 1 status"));
        }
    }
}
