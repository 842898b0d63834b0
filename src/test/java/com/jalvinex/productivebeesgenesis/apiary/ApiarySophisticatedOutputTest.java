package com.jalvinex.productivebeesgenesis.apiary;

import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.POS;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.STONE_BEE;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.cagedBee;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.feed;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.item;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.output;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.pack;
import static com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest.place;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvinex.productivebeesgenesis.TestHost;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mekanism.api.RelativeSide;
import mekanism.common.lib.transmitter.TransmissionType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs with Sophisticated Core and Storage installed (surefire execution "jdte"), so their insert mixins are woven. */
@Tag("sophisticated")
class ApiarySophisticatedOutputTest {
    @TempDir
    Path world;

    @Test
    void combsEjectIntoASophisticatedBarrelPastItsFullStackOfTheSameCombs() throws IOException {
        pack(world, STONE_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            IItemHandler barrel = barrelWithAFullStackOfCombs(host, apiary);
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 20_000L);
            host.tick(420);

            // Offered slot by slot, the barrel would remember the combs its full first slot refused and turn them away
            // from its empty slots for the rest of the tick; its whole-inventory insert puts them in an empty slot.
            assertEquals(0, output(apiary, "productivebees:honeycomb_milky"));
            assertEquals(List.of("64 productivebees:honeycomb_milky", "1 productivebees:bee_cage", "2 productivebees:honeycomb_milky"),
                    contents(barrel));
        }
    }

    @Test
    void withDirectContainerOutputTheCombsGoStraightIntoTheBarrel() throws IOException {
        pack(world, STONE_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            IItemHandler barrel = barrelWithAFullStackOfCombs(host, apiary);
            apiary.toggleDirectContainerOutput();
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 20_000L);
            // Refused by the barrel, the combs would wait in the output slots for the ejector.
            for (int tick = 0; tick < 420; tick++) {
                host.tick(1);
                assertEquals(0, output(apiary, "productivebees:honeycomb_milky"), "tick " + tick);
            }
            assertEquals(List.of("64 productivebees:honeycomb_milky", "1 productivebees:bee_cage", "2 productivebees:honeycomb_milky"),
                    contents(barrel));
        }
    }

    /** Places a barrel on the apiary's ejecting item side, its first slot full of the combs the stone bee makes. */
    private static IItemHandler barrelWithAFullStackOfCombs(TestHost host, TileEntityMekApiary apiary) {
        apiary.configComponent.getConfig(TransmissionType.ITEM).setEjecting(true);
        Direction direction = RelativeSide.RIGHT.getDirection(apiary.getDirection());
        BlockPos pos = POS.relative(direction);
        host.run("setblock " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " sophisticatedstorage:barrel");
        IItemHandler barrel = host.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, direction.getOpposite());
        barrel.insertItem(0, item("productivebees:honeycomb_milky", 64), false);
        return barrel;
    }

    private static List<String> contents(IItemHandler handler) {
        List<String> stacks = new ArrayList<>();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (!handler.getStackInSlot(slot).isEmpty()) stacks.add(handler.getStackInSlot(slot).toString());
        }
        return stacks;
    }
}
