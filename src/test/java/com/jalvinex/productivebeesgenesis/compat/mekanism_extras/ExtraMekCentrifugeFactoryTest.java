/*
 * Writes a datapack with two centrifuge recipes before the world starts, then places the extras
 * centrifuge factory of each tier to check that its slot and tank counts follow the tier's process
 * count. An ABSOLUTE factory is then fed combs in three lanes and kept full of energy for 400
 * ticks, and each lane's slots and the first three fluid tanks are compared with what the recipes
 * yield.
 */
package com.jalvinex.productivebeesgenesis.compat.mekanism_extras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jerry.mekextras.common.tier.ExtraFactoryTier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.fluid.IExtendedFluidTank;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mekanism Extras installed (the "ae2" execution installs it from the JVM's start). */
@Tag("ae2")
class ExtraMekCentrifugeFactoryTest {
    @TempDir
    Path world;

    @Test
    void eachExtrasTierRunsItsLanesAndEachLaneMakesItsRecipesOutputs() throws IOException {
        // The pack goes into the world's datapacks folder before the host is created, so the world
        // loads its recipes when it starts.
        Path pack = world.resolve("datapacks/factory");
        Files.createDirectories(pack.resolve("data/test/recipe"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"\"}}");
        // min and max are both 2, so each milky comb yields exactly 2 stone plus 50 water.
        recipe(pack, "milky", "productivebees:honeycomb_milky", "{\"item\":{\"item\":\"minecraft:stone\"},\"min\":2,\"max\":2}", "minecraft:water", 50);
        // The outputs string holds two entries joined by a comma, stone and honeycomb, with no min
        // or max, so each comes out as a single item.
        recipe(pack, "powdery", "productivebees:honeycomb_powdery", "{\"item\":{\"item\":\"minecraft:stone\"}},{\"item\":{\"item\":\"minecraft:honeycomb\"}}",
                "minecraft:lava", 100);
        try (TestHost host = new TestHost(world)) {
            for (ExtraFactoryTier tier : ExtraFactoryTier.values()) {
                // Each tier sits at its own x two blocks apart (4, 6, 8, …), away from the factory
                // placed later at x 0.
                TileEntityExtraMekCentrifugeFactory factory = place(host, new BlockPos(4 + 2 * tier.ordinal(), 64, 0), tier);
                assertEquals(tier.processes, factory.processes(), tier.name());
                // Four slots per lane (input and three outputs) plus one more; a tier with 4
                // processes would give 17.
                assertEquals(4 * tier.processes + 1, factory.getInventorySlots(null).size(), tier.name());
                assertEquals(tier.processes, factory.getFluidTankCount(), tier.name());
            }
            TileEntityExtraMekCentrifugeFactory factory = place(host, new BlockPos(0, 64, 0), ExtraFactoryTier.ABSOLUTE);
            feed(factory, 0, "productivebees:honeycomb_milky", 2);
            feed(factory, 1, "productivebees:honeycomb_powdery", 1);
            // Lane 10 exists only if the ABSOLUTE tier has at least 11 processes.
            feed(factory, 10, "productivebees:honeycomb_milky", 1);
            for (int tick = 0; tick < 400; tick++) {
                // Energy is topped up to full before every tick, so power never limits how far the
                // combs get.
                factory.energyContainer().insert(factory.energyContainer().getNeeded(), Action.EXECUTE, AutomationType.EXTERNAL);
                host.tick(1);
            }

            // Lane 0's two milky combs give 2 × 2 = 4 stone and leave the input empty; lane 10's
            // single comb gives 2.
            assertEquals(List.of("0 minecraft:air", "4 minecraft:stone", "0 minecraft:air", "0 minecraft:air"), lane(factory, 0));
            assertEquals(List.of("0 minecraft:air", "1 minecraft:stone", "1 minecraft:honeycomb", "0 minecraft:air"), lane(factory, 1));
            assertEquals(List.of("0 minecraft:air", "2 minecraft:stone", "0 minecraft:air", "0 minecraft:air"), lane(factory, 10));
            List<String> tanks = new ArrayList<>();
            for (IExtendedFluidTank tank : factory.getFluidTanks()) {
                tanks.add(tank.getFluid().toString());
            }
            // The three milky combs in lanes 0 and 10 give 3 × 50 = 150 water, all in the first
            // tank, so fluid is not kept per lane; the powdery comb's 100 lava fills the second
            // tank and the third stays empty.
            assertEquals(List.of("150 minecraft:water", "100 minecraft:lava", "0 minecraft:empty"), tanks.subList(0, 3));
        }
    }

    private static void recipe(Path pack, String name, String input, String outputs, String fluid, int amount) throws IOException {
        Files.writeString(pack.resolve("data/test/recipe/" + name + ".json"), "{\"type\":\"productivebees:centrifuge\",\"ingredient\":{\"item\":\""
                + input + "\"},\"outputs\":[" + outputs + "],\"fluid\":{\"fluid\":\"" + fluid + "\",\"amount\":" + amount + "}}");
    }

    private static TileEntityExtraMekCentrifugeFactory place(TestHost host, BlockPos pos, ExtraFactoryTier tier) {
        host.run("setblock " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " productivebeesgenesis:"
                + tier.name().toLowerCase(Locale.ROOT) + "_mek_centrifuge_factory");
        // The cast fails if the setblock did not leave this factory's block entity at the
        // position.
        return (TileEntityExtraMekCentrifugeFactory) host.level().getBlockEntity(pos);
    }

    private static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), count);
    }

    /** Puts combs into a lane's input as a pipe would; all of them must fit. */
    private static void feed(TileEntityExtraMekCentrifugeFactory factory, int lane, String id, int count) {
        // insertItem returns what did not fit, so an empty remainder means the whole stack went
        // in.
        assertTrue(factory.inputSlot(lane).insertItem(stack(id, count), Action.EXECUTE, AutomationType.EXTERNAL).isEmpty());
    }

    /** The lane's input and its three outputs. */
    private static List<String> lane(TileEntityExtraMekCentrifugeFactory factory, int lane) {
        // ItemStack's string form is the count then the item id, matching the expected "4
        // minecraft:stone" entries.
        return List.of(factory.inputSlot(lane).getStack().toString(), factory.primaryOutputSlot(lane).getStack().toString(),
                factory.secondaryOutputSlot(lane).getStack().toString(), factory.tertiaryOutputSlot(lane).getStack().toString());
    }
}
