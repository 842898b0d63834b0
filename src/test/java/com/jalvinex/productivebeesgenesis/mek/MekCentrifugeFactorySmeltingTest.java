/*
 * Tests smelting compatibility on the basic centrifuge factory with a data pack of furnace
 * recipes. The first test compares a factory with the machine flag on against one without it: the
 * flagged one smelts poppies in one lane while a honeycomb, which has both a furnace and a
 * centrifuge recipe, is centrifuged in another. The second test writes the server config as off
 * before start and shows the poppy refused. It then sets the config value, posts a Reloading event
 * for that file and ticks once, after which the poppy is accepted and smelted.
 */
package com.jalvinex.productivebeesgenesis.mek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest;
import com.jalvinex.productivebeesgenesis.config.ModConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import mekanism.api.Action;
import mekanism.api.AutomationType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Smelting compatibility: a factory lane whose input has a furnace recipe smelts it, once the machine and the server allow it. */
class MekCentrifugeFactorySmeltingTest {
    @TempDir
    Path world;

    @Test
    void withSmeltingOnALaneSmeltsItsInputWhileCombsStillCentrifuge() throws IOException {
        Path pack = world.resolve("datapacks/smelting");
        Files.createDirectories(pack.resolve("data/test/recipe"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"\"}}");
        // The poppy smelts to paper in 200 ticks.
        Files.writeString(pack.resolve("data/test/recipe/poppy.json"), """
                {"type": "minecraft:smelting", "ingredient": {"item": "minecraft:poppy"}, "result": {"id": "minecraft:paper"}, "cookingtime": 200}""");
        // The vanilla honeycomb smelts too, but its centrifuge recipe wins.
        Files.writeString(pack.resolve("data/test/recipe/honeycomb.json"), """
                {"type": "minecraft:smelting", "ingredient": {"item": "minecraft:honeycomb"}, "result": {"id": "minecraft:copper_ingot"}, "cookingtime": 200}""");
        // The centrifuge recipe for the same honeycomb yields stone and 50 mB of water.
        Files.writeString(pack.resolve("data/test/recipe/plain.json"), """
                {"type": "productivebees:centrifuge", "ingredient": {"item": "minecraft:honeycomb"},
                 "outputs": [{"item": {"item": "minecraft:stone"}}], "fluid": {"fluid": "minecraft:water", "amount": 50}}""");
        try (TestHost host = new TestHost(world)) {
            host.run("setblock 0 64 0 productivebeesgenesis:basic_mek_centrifuge_factory");
            host.run("setblock 2 64 0 productivebeesgenesis:basic_mek_centrifuge_factory");
            var on = (TileEntityMekCentrifugeFactory) host.level().getBlockEntity(new BlockPos(0, 64, 0));
            var off = (TileEntityMekCentrifugeFactory) host.level().getBlockEntity(new BlockPos(2, 64, 0));
            // Only this factory's flag is set; no server config file is written in this test, and
            // the flag alone is enough here.
            on.productivebeesgenesis$getAe2StateHolder().setSmeltingCompatEnabled(true);
            // Switched off, the machine has no recipe for the poppy and its input slot refuses it.
            assertEquals(1, off.inputSlot(0).insertItem(stack("minecraft:poppy", 1), Action.EXECUTE, AutomationType.EXTERNAL).getCount());

            assertTrue(on.inputSlot(0).insertItem(stack("minecraft:poppy", 3), Action.EXECUTE, AutomationType.EXTERNAL).isEmpty());
            assertTrue(on.inputSlot(1).insertItem(stack("minecraft:honeycomb", 1), Action.EXECUTE, AutomationType.EXTERNAL).isEmpty());
            // 800 ticks, with the buffer filled before each, are enough for all three poppies.
            for (int tick = 0; tick < 800; tick++) {
                on.energyContainer().insert(on.energyContainer().getNeeded(), Action.EXECUTE, AutomationType.EXTERNAL);
                host.tick(1);
            }
            // Three poppies became three paper.
            assertEquals(List.of("0 minecraft:air", "3 minecraft:paper"), List.of(on.inputSlot(0).getStack().toString(),
                    on.primaryOutputSlot(0).getStack().toString()));
            // Stone, not copper, shows the centrifuge recipe was used.
            assertEquals(List.of("0 minecraft:air", "1 minecraft:stone"), List.of(on.inputSlot(1).getStack().toString(),
                    on.primaryOutputSlot(1).getStack().toString()));
        }
    }

    @Test
    void anInputSmeltsOnTheTickAfterThePublishedSmeltingCompatTurnsOn() throws IOException {
        MekApiaryTest.pack(world, Map.of("test/recipe/poppy.json", """
                {"type": "minecraft:smelting", "ingredient": {"item": "minecraft:poppy"}, "result": {"id": "minecraft:paper"}, "cookingtime": 200}"""));
        // The file is written before the host starts, so the server reads smelting as off from the
        // first tick.
        Files.writeString(Files.createDirectories(world.resolve("serverconfig")).resolve(ModConfig.MACHINES_FILE),
                "[centrifuge]\nsmeltingCompatEnabled = false\n");
        try (TestHost host = new TestHost(world)) {
            host.run("setblock 0 64 0 productivebeesgenesis:basic_mek_centrifuge_factory");
            var factory = (TileEntityMekCentrifugeFactory) host.level().getBlockEntity(new BlockPos(0, 64, 0));
            // The machine flag is on, but the server config still forbids smelting.
            factory.productivebeesgenesis$getAe2StateHolder().setSmeltingCompatEnabled(true);
            // The server's config still forbids smelting: the poppy is refused, and the machine remembers that answer.
            assertEquals(1, factory.inputSlot(0).insertItem(stack("minecraft:poppy", 1), Action.EXECUTE, AutomationType.EXTERNAL).getCount());

            // An operator turns smelting on in the config file; the loader reloads it and the server publishes it.
            ModConfig.SERVER.mekCentrifugeSmeltingCompatEnabled.set(true);
            // Only the machines file gets a Reloading event, posted on its container's bus as the
            // loader does when the file changes.
            for (var config : ConfigTracker.INSTANCE.configs(net.neoforged.fml.config.ModConfig.Type.SERVER)) {
                if (config.getFileName().equals(ModConfig.MACHINES_FILE)) config.getContainer().getEventBus().post(new ModConfigEvent.Reloading(config));
            }
            // The poppy is offered again only after one tick, which lets the server publish the
            // new value to the machine.
            host.tick(1);
            assertTrue(factory.inputSlot(0).insertItem(stack("minecraft:poppy", 1), Action.EXECUTE, AutomationType.EXTERNAL).isEmpty());
            // The loop stops as soon as paper appears, with 800 ticks as the cap.
            for (int tick = 0; tick < 800 && factory.primaryOutputSlot(0).isEmpty(); tick++) {
                factory.energyContainer().insert(factory.energyContainer().getNeeded(), Action.EXECUTE, AutomationType.EXTERNAL);
                host.tick(1);
            }
            assertEquals("1 minecraft:paper", factory.primaryOutputSlot(0).getStack().toString());
        }
    }

    private static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), count);
    }
}
