/*
 * Drives the Mekanism apiary through its main jobs inside a TestHost world, one scenario per test
 * method. Each test first writes a data pack of bee definitions and recipes into a fresh temporary
 * world with pack. It then places the machine at POS, loads it through its slots and energy
 * container with feed, and advances the server with host.tick. Results are read from the output
 * slots, the tank, bee slot states and the text of console commands. The static helpers are
 * package-visible so the sibling apiary tests can reuse the same pack, cage, placement and reload
 * steps.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.RelativeSide;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.cache.CachedRecipe.OperationTracker.RecipeError;
import mekanism.common.lib.transmitter.TransmissionType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The apiary's jobs, each driven from the console, a player or the machine's own tick. */
public class MekApiaryTest {
    /**
     * It must match the coordinates that place uses in its setblock command and that the pbgoutput
     * commands name as "0 64 0".
     */
    static final BlockPos POS = new BlockPos(0, 64, 0);
    /** A bee whose flower is stone; its combs centrifuge into stone and 50 mB of water. */
    static final Map<String, String> STONE_BEE = Map.of(
            "test/productivebees/stone_bee.json", "{\"flowerType\":\"blocks\",\"flowerBlock\":\"minecraft:stone\"}",
            "test/recipe/stone_bee.json", """
                    {"type":"productivebees:advanced_beehive","ingredient":"test:stone_bee",
                     "results":[{"item":{"item":"productivebees:honeycomb_milky"},"min":2,"max":2}]}""",
            "test/recipe/milky.json", """
                    {"type":"productivebees:centrifuge","ingredient":{"item":"productivebees:honeycomb_milky"},
                     "outputs":[{"item":{"item":"minecraft:stone"}}],"fluid":{"fluid":"minecraft:water","amount":50}}""");

    /**
     * A new folder for each test, which pack writes into and TestHost opens as the world.
     */
    @TempDir
    Path world;

    /** Writes a data pack into the world folder: path under data/ -> JSON. */
    public static void pack(Path world, Map<String, String> files) {
        // Each map entry becomes a file. For example, "test/recipe/stone_bee.json" is written to
        // datapacks/apiary/data/test/recipe/stone_bee.json and so lands in namespace test.
        try {
            Path pack = world.resolve("datapacks/apiary");
            Files.createDirectories(pack);
            // A minimal pack.mcmeta, so the folder is read as a data pack.
            Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"\"}}");
            for (var file : files.entrySet()) {
                Path path = pack.resolve("data").resolve(file.getKey());
                // Keys hold nested folders, so each file's parents are created before it is
                // written.
                Files.createDirectories(path.getParent());
                Files.writeString(path, file.getValue());
            }
        } catch (IOException exception) {
            // The IOException is rethrown unchecked, so pack can be called from the static maps
            // and helpers without a throws clause.
            throw new UncheckedIOException(exception);
        }
    }

    static ItemStack item(String id, int count) {
        // The id is parsed and looked up in the item registry, and count becomes the stack size.
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), count);
    }

    /** A bee cage holding a configurable bee of the given type. */
    static ItemStack cagedBee(String type) {
        ItemStack cage = item("productivebees:bee_cage", 1);
        CompoundTag bee = new CompoundTag();
        bee.putString("id", "productivebees:configurable_bee");
        bee.putString("type", type);
        // The entity data holds the bee's id and its configurable type. The type is the name that
        // the pack's test/productivebees files and recipe ingredients use, such as test:stone_bee.
        cage.set(DataComponents.ENTITY_DATA, CustomData.of(bee));
        return cage;
    }

    static TileEntityMekApiary place(TestHost host) {
        // The block is placed with the setblock command. The cast expects the block entity that
        // appears at POS to be the apiary.
        host.run("setblock 0 64 0 productivebeesgenesis:mek_apiary");
        return (TileEntityMekApiary) host.level().getBlockEntity(POS);
    }

    /** What a hopper or player puts in: the caged bee, a flower in the first feeder, energy. */
    static void feed(TileEntityMekApiary apiary, ItemStack cage, ItemStack flower, long energy) {
        // The whole cage must be accepted, so the remainder has to be empty. A refused cage fails
        // the test here instead of showing up later as an idle bee.
        assertTrue(apiary.getCageInSlot().insertItem(cage, Action.EXECUTE, AutomationType.EXTERNAL).isEmpty());
        // The flower may be ItemStack.EMPTY, as one test passes, and the remainder of this insert
        // is not checked.
        apiary.getFeederSlotManager().getSlots().getFirst().insertItem(flower, Action.EXECUTE, AutomationType.EXTERNAL);
        // Energy is inserted as external automation. A test that passes 0 leaves the container
        // empty.
        apiary.productivebeesgenesis$getEnergyContainer().insert(energy, Action.EXECUTE, AutomationType.EXTERNAL);
    }

    /** Total count of the item over the output slots. */
    static int output(TileEntityMekApiary apiary, String id) {
        int count = 0;
        for (IInventorySlot slot : apiary.getOutputSlots()) {
            // Matching is by registry id only, so stacks of one item split over several slots are
            // added together whatever their components.
            if (BuiltInRegistries.ITEM.getKey(slot.getStack().getItem()).toString().equals(id)) count += slot.getCount();
        }
        return count;
    }

    /** The chunk is unloaded and loaded again: the machine comes back from its saved tag. */
    static TileEntityMekApiary reload(TestHost host, TileEntityMekApiary apiary) {
        // Saving with full metadata keeps the block entity's id and position, which loadStatic
        // needs to rebuild the right type from the tag.
        CompoundTag saved = apiary.saveWithFullMetadata(host.level().registryAccess());
        // The unload hook runs before removal, as a real chunk unload would. The old instance must
        // not be used after reload returns.
        apiary.onChunkUnloaded();
        host.level().removeBlockEntity(POS);
        BlockEntity loaded = BlockEntity.loadStatic(POS, host.level().getBlockState(POS), saved, host.level().registryAccess());
        // The new block entity replaces the old one in the level, so later ticks act on the
        // returned instance.
        host.level().setBlockEntity(loaded);
        return (TileEntityMekApiary) loaded;
    }

    @Test
    void cagedBeeWithItsFlowerAndEnergyMakesCombsAndHoney() throws IOException {
        pack(world, STONE_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 20_000L);
            // After 200 ticks the bee is working and its empty cage has reached the outputs, but
            // the 400-tick cycle is only half done.
            host.tick(200);
            assertEquals(BeeState.WORKING, apiary.getBeeSlot(0).getState());
            assertEquals(1, output(apiary, "productivebees:bee_cage"));
            assertEquals(0, output(apiary, "productivebees:honeycomb_milky"));
            // 200 plus 205 makes 405 ticks in all, past the end of the first cycle.
            host.tick(205);
            // One cycle of 400 ticks: the recipe's two combs, the comb's centrifuge fluid, 20 J a tick.
            assertEquals(2, output(apiary, "productivebees:honeycomb_milky"));
            assertEquals(50, apiary.getFluidTank().getFluidAmount());
            // A strict bound: more than 400 × 20 = 8000 J must have been drawn from the 20000 J
            // fed in.
            assertTrue(apiary.productivebeesgenesis$getEnergyContainer().getEnergy() < 20_000L - 400 * 20);
            // The status command prints the bee line as a translation key with its arguments, so
            // the test matches that raw text.
            assertTrue(TestHost.text(host.run("pbgoutput 0 64 0 status"))
                    .contains("output.bee [1, test:stone_bee, gui.productivebeesgenesis.apiary.state.working, 0, null]"));
        }
    }

    /** A resource bee: 100 FE into its apiary's account a cycle, beside its hive produce (the stone bee's combs). */
    static Map<String, String> voltBee() {
        // STONE_BEE is an immutable Map.of, so it is copied into a HashMap before more files are
        // added. The same copy step appears wherever a test extends it.
        Map<String, String> files = new HashMap<>(STONE_BEE);
        files.put("test/productivebees/volt_bee.json", "{\"flowerType\":\"blocks\",\"flowerBlock\":\"minecraft:stone\"}");
        // A resource_production recipe whose only output is 100 FE of energy a cycle, credited to
        // an account and not to a slot.
        files.put("test/recipe/volt_bee.json", """
                {"type":"productivebeesgenesis:resource_production","bee":"test:volt_bee",
                 "outputs":[{"kind":"energy","energy_type":"FE","amount":"100"}]}""");
        // The hive recipe gives the same two milky combs as the stone bee, so its fluid and item
        // output match the first test.
        files.put("test/recipe/volt_bee_hive.json", """
                {"type":"productivebees:advanced_beehive","ingredient":"test:volt_bee",
                 "results":[{"item":{"item":"productivebees:honeycomb_milky"},"min":2,"max":2}]}""");
        return files;
    }

    /** Binds the apiary to a new account of the player; returns the account id. */
    static String bind(TestHost host, String player) {
        // The player is put beside the apiary at POS before running the bind command as that
        // player.
        host.join(player, 2).setPos(0.5, 64, 1.5);
        String bound = TestHost.text(host.runAs(player, "pbgresources bind 0 64 0"));
        assertTrue(bound.startsWith("command.productivebeesgenesis.resource.bound"), bound);
        // The account id is the text between the first '[' and the first ','. For example, a reply
        // "command.productivebeesgenesis.resource.bound [abc, …]" yields "abc".
        return bound.substring(bound.indexOf('[') + 1, bound.indexOf(','));
    }

    @Test
    void resourceBeeCreditsTheBoundAccountBesideItsProduce() throws IOException {
        pack(world, voltBee());
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            // The binding is made before feeding, so the account exists when the first cycle ends.
            String account = bind(host, "alex");
            feed(apiary, cagedBee("test:volt_bee"), item("minecraft:stone", 1), 20_000L);
            host.tick(405);
            assertEquals(BeeState.WORKING, apiary.getBeeSlot(0).getState());
            // One cycle's credit of 100 energy is expected in the account.
            assertTrue(TestHost.text(host.runAs("alex", "pbgresources status " + account))
                    .contains("resource.available [productivebeesgenesis:energy, 100]"));
            assertEquals(2, output(apiary, "productivebees:honeycomb_milky"));
            assertEquals(50, apiary.getFluidTank().getFluidAmount());
        }
    }

    @Test
    void produceGoesStraightIntoTheCentrifugeOnTheEjectingSide() throws IOException {
        pack(world, STONE_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            // The item output side (right) ejects, as the side config screen switches it.
            apiary.configComponent.getConfig(TransmissionType.ITEM).setEjecting(true);
            // The right side is computed from the apiary's facing, so the centrifuge lands on the
            // ejecting face whatever direction the block was placed in.
            BlockPos right = POS.relative(RelativeSide.RIGHT.getDirection(apiary.getDirection()));
            host.run("setblock " + right.getX() + " " + right.getY() + " " + right.getZ() + " productivebeesgenesis:mek_centrifuge");
            TileEntityMekCentrifuge centrifuge = (TileEntityMekCentrifuge) host.level().getBlockEntity(right);
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 20_000L);
            host.tick(405);
            assertEquals(0, output(apiary, "productivebees:honeycomb_milky"));
            // The whole cycle's two combs must be in the centrifuge's first input slot, and none
            // left in the apiary.
            assertEquals("2 productivebees:honeycomb_milky", centrifuge.inputSlot(0).getStack().toString());
        }
    }

    @Test
    void pbUpgradesConvertDiscardAndSample() throws IOException {
        pack(world, STONE_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            ApiaryUpgradeHandler upgrades = apiary.getUpgradeHandler();
            // An upgrade the apiary does not take stays out of its upgrade slot.
            assertEquals(1, upgrades.getPbUpgradeInputSlot().insertItem(PbUpgradeType.PARALLEL.createStack(1), Action.EXECUTE, AutomationType.EXTERNAL).getCount());
            for (PbUpgradeType type : new PbUpgradeType[] {PbUpgradeType.ESSENCE_CONVERSION, PbUpgradeType.USELESS_BYPRODUCT,
                    PbUpgradeType.GENE_SAMPLER, PbUpgradeType.GENE_TYPE_ONLY, PbUpgradeType.GENE_FULL_PURITY}) {
                // One by one into the upgrade slot; the machine installs each on its next tick (four samplers: a gene every cycle).
                for (int i = 0; i < type.apiaryLimit(); i++) {
                    upgrades.getPbUpgradeInputSlot().insertItem(type.createStack(1), Action.EXECUTE, AutomationType.EXTERNAL);
                    host.tick(1);
                }
                // The installed count must reach each type's limit, and the type name is the
                // failure message.
                assertEquals(type.apiaryLimit(), apiary.getPbUpgradeInstalledCount(type), type.name());
            }
            // The bee is fed only after every upgrade is installed, so its first cycle already
            // runs with all of them.
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 20_000L);
            host.tick(405);
            // The combs became their centrifuge output, the honey was discarded, the type gene came out pure.
            assertEquals(0, output(apiary, "productivebees:honeycomb_milky"));
            // The two combs were turned into two stone, the centrifuge output of the milky comb
            // recipe.
            assertEquals(2, output(apiary, "minecraft:stone"));
            // The 50 mB of honey a cycle normally gives is gone, so the tank is still empty.
            assertEquals(0, apiary.getFluidTank().getFluidAmount());
            ItemStack gene = apiary.getOutputSlots().stream().map(IInventorySlot::getStack)
                    .filter(stack -> stack.is(item("productivebees:gene", 1).getItem())).findFirst().orElseThrow();
            // The found gene must match, components included, a type gene for test:stone_bee built
            // by Gene.getStack with the arguments shown.
            assertTrue(ItemStack.isSameItemSameComponents(gene, cy.jdkdigital.productivebees.common.item.Gene.getStack("type", "test:stone_bee", 1, 100)), gene.toString());
        }
    }

    @Test
    void workInProgressSurvivesSaveAndLoad() throws IOException {
        pack(world, STONE_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            // A comb block upgrade is inserted before the reload, so the test also shows that
            // installed upgrades come back from the saved tag.
            apiary.getUpgradeHandler().getPbUpgradeInputSlot().insertItem(PbUpgradeType.COMB_BLOCK.createStack(1), Action.EXECUTE, AutomationType.EXTERNAL);
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 20_000L);
            // After 300 ticks the bee is three quarters through its 400-tick cycle when the chunk
            // is reloaded.
            host.tick(300);
            TileEntityMekApiary loaded = reload(host, apiary);
            assertEquals("test:stone_bee", String.valueOf(loaded.getBeeSlot(0).getBeeType()));
            // The bee's ticks in the hive must carry over exactly, otherwise the cycle would end
            // at a different tick.
            assertEquals(apiary.getBeeSlot(0).getTicksInHive(), loaded.getBeeSlot(0).getTicksInHive());
            // 300 plus 105 makes 405 ticks, the same total after which the first test sees the
            // cycle finished.
            host.tick(105);
            // The cycle ends where it would have without the reload, with the comb block upgrade still installed.
            assertEquals(0, output(loaded, "productivebees:honeycomb_milky"));
            // With the comb block upgrade, the two honeycombs come out as two comb blocks instead.
            assertEquals(2, output(loaded, "productivebees:comb_milky"));
            assertEquals(1, output(loaded, "productivebees:bee_cage"));
            assertEquals(50, loaded.getFluidTank().getFluidAmount());
        }
    }

    @Test
    void sneakingPlayerWithAWrenchDismantlesTheApiaryWithItsContents() throws IOException {
        Map<String, String> files = new HashMap<>(STONE_BEE);
        // The c:tools/wrench item tag is pointed at barrier, so a barrier acts as the wrench in
        // this world.
        files.put("c/tags/item/tools/wrench.json", "{\"values\":[\"minecraft:barrier\"]}");
        pack(world, files);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 20_000L);
            // A full cycle first, so the machine holds produce, honey and spent energy worth
            // carrying over.
            host.tick(405);
            // The energy is recorded after the cycle and compared with the re-placed machine,
            // which is not ticked in between.
            long energy = apiary.productivebeesgenesis$getEnergyContainer().getEnergy();
            ServerPlayer alex = host.join("alex", 0);
            alex.setPos(0.5, 64, 1.5);
            alex.setItemInHand(InteractionHand.MAIN_HAND, item("minecraft:barrier", 1));
            // The hit is the centre of the block's top face.
            BlockHitResult hit = new BlockHitResult(new Vec3(0.5, 64.5, 0.5), net.minecraft.core.Direction.UP, POS, false);
            // Without sneaking the wrench is a normal use of the machine: it opens the machine's menu.
            assertEquals(InteractionResult.CONSUME, alex.gameMode.useItemOn(alex, host.level(), alex.getMainHandItem(), InteractionHand.MAIN_HAND, hit));
            // The same block entity is still at POS, so the normal use did not break or replace
            // the machine.
            assertSame(apiary, host.level().getBlockEntity(POS));
            alex.setShiftKeyDown(true);
            // Sneaking with the wrench dismantles the block, leaving air.
            assertEquals(InteractionResult.SUCCESS, alex.gameMode.useItemOn(alex, host.level(), alex.getMainHandItem(), InteractionHand.MAIN_HAND, hit));
            assertTrue(host.level().getBlockState(POS).isAir());
            ItemStack machine = ItemStack.EMPTY;
            for (int i = 0; i < alex.getInventory().getContainerSize(); i++) {
                // The whole player inventory is scanned and the last matching stack is kept,
                // wherever the dropped machine landed.
                if (alex.getInventory().getItem(i).is(ApiaryRegistrar.MEK_APIARY_ITEM.get())) machine = alex.getInventory().getItem(i);
            }
            assertFalse(machine.isEmpty());
            // Placed again, the machine holds the same bee, produce, honey and energy.
            TileEntityMekApiary placed = place(host);
            // The dropped item's data components are applied to the freshly placed apiary, which
            // is how the contents come back.
            placed.applyComponents(machine.getComponents());
            assertEquals("test:stone_bee", String.valueOf(placed.getBeeSlot(0).getBeeType()));
            assertEquals(2, output(placed, "productivebees:honeycomb_milky"));
            assertEquals(50, placed.getFluidTank().getFluidAmount());
            assertEquals(energy, placed.productivebeesgenesis$getEnergyContainer().getEnergy());
        }
    }

    @Test
    void interruptedUpgradeRecordBlocksBeesUntilTheOperatorSettlesIt() throws IOException {
        pack(world, STONE_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 20_000L);
            // A record an upgrade left behind when the server stopped mid-way, read back with the machine.
            UUID request = UUID.randomUUID();
            // The record has an empty source tag, the source_clear phase, a failure text, and is
            // not settled.
            CompoundTag record = new CompoundTag();
            record.putInt("version", 1);
            record.putUUID("request", request);
            record.put("source", new CompoundTag());
            record.putString("phase", "source_clear");
            record.putString("failure", "IllegalStateException: target refused");
            record.putBoolean("settled", false);
            CompoundTag saved = apiary.saveWithFullMetadata(host.level().registryAccess());
            saved.put(ApiaryUpgradeRecovery.NBT_KEY, record);
            // The edited tag is loaded into the same instance, not through reload, so the record
            // is read as part of the machine's own saved state.
            apiary.loadWithComponents(saved, host.level().registryAccess());
            // A full cycle's worth of ticks produces no combs while the record is unsettled.
            host.tick(405);
            assertEquals(0, output(apiary, "productivebees:honeycomb_milky"));
            String status = TestHost.text(host.run("pbgoutput 0 64 0 status"));
            assertTrue(status.contains("output.upgrade [" + request + ", source_clear, IllegalStateException: target refused]"), status);
            // The stored upgrade data can be queried by request id, and the test only checks the
            // prefix of the reply.
            assertTrue(TestHost.text(host.run("pbgoutput 0 64 0 upgrade-data " + request + " 1")).contains("output.upgrade_data [1, 1, "));
            host.run("pbgoutput 0 64 0 confirm-upgrade-settled " + request);
            // Confirming clears the block at once, before any tick.
            assertFalse(apiary.upgradeRecovery().blocked());
            host.tick(405);
            // After confirmation, a normal cycle gives the usual two combs.
            assertEquals(2, output(apiary, "productivebees:honeycomb_milky"));
        }
    }

    @Test
    void warningLightsFollowWhatTheBeesWaitFor() throws IOException {
        pack(world, STONE_BEE);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            // The checks are suppliers that are read later, so they follow the machine's state at
            // the time getAsBoolean is called.
            var noFlower = apiary.getWarningCheck(RecipeError.NOT_ENOUGH_INPUT);
            var noEnergy = apiary.getWarningCheck(RecipeError.NOT_ENOUGH_ENERGY);
            var outputFull = apiary.getWarningCheck(RecipeError.NOT_ENOUGH_OUTPUT_SPACE);
            // A barrier as the only flower and zero energy make two problems at once.
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:barrier", 1), 0L);
            host.tick(2);
            assertTrue(noFlower.getAsBoolean());
            // The energy warning stays off while the flower is missing, even with no energy at
            // all.
            assertFalse(noEnergy.getAsBoolean());
            // Stone in the second feeder is the stone bee's flower, so the flower warning clears
            // and the energy one now shows.
            apiary.getFeederSlotManager().getSlots().get(1).insertItem(item("minecraft:stone", 1), Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(2);
            assertFalse(noFlower.getAsBoolean());
            assertTrue(noEnergy.getAsBoolean());
            assertFalse(outputFull.getAsBoolean());
            for (IInventorySlot slot : apiary.getOutputSlots()) slot.setStack(item("minecraft:barrier", 64));
            // The output-full check answers at once, with no tick after the slots were filled.
            assertTrue(outputFull.getAsBoolean());
        }
    }

    @Test
    void beesWorkOnlyWhileAnOpenFeederHoldsTheirFlower() throws IOException {
        Map<String, String> files = new HashMap<>(STONE_BEE);
        // A bee without a flower rule takes #minecraft:flowers; one with a flowerTag takes its block or item tag.
        files.put("test/productivebees/plain_bee.json", "{\"flowerType\":\"blocks\"}");
        files.put("test/productivebees/tag_bee.json", "{\"flowerType\":\"blocks\",\"flowerTag\":\"test:sweet\"}");
        // The vanilla flowers block tag is set to poppy alone, and the test:sweet item tag holds
        // honeycomb, so each bee has one matching item.
        files.put("minecraft/tags/block/flowers.json", "{\"values\":[\"minecraft:poppy\"]}");
        files.put("test/tags/item/sweet.json", "{\"values\":[\"minecraft:honeycomb\"]}");
        pack(world, files);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            var feeders = apiary.getFeederSlotManager().getSlots();
            feed(apiary, cagedBee("test:plain_bee"), ItemStack.EMPTY, 20_000L);
            // A tick between cages lets each bee be moved in before the next cage is inserted,
            // filling bee slots 0, 1 and 2 in order.
            host.tick(1);
            apiary.getCageInSlot().insertItem(cagedBee("test:tag_bee"), Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(1);
            apiary.getCageInSlot().insertItem(cagedBee("test:stone_bee"), Action.EXECUTE, AutomationType.EXTERNAL);
            // The flowers lie in feeders the three bee slots do not open.
            feeders.get(3).insertItem(item("minecraft:poppy", 1), Action.EXECUTE, AutomationType.EXTERNAL);
            feeders.get(4).insertItem(item("minecraft:honeycomb", 1), Action.EXECUTE, AutomationType.EXTERNAL);
            feeders.get(5).insertItem(item("minecraft:stone", 1), Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(3);
            // With all flowers in feeders 3 to 5 and feeders 0 to 2 empty, none of the three bees
            // can start.
            for (int bee = 0; bee < 3; bee++) assertEquals(BeeState.WAITING_FLOWER, apiary.getBeeSlot(bee).getState(), "bee " + bee);
            // Each flower is copied into feeder i from feeder i+3, so bee i gets its own flower in
            // a feeder it opens. The copy gives each slot its own stack.
            for (int i = 0; i < 3; i++) feeders.get(i).setStack(feeders.get(i + 3).getStack().copy());
            host.tick(3);
            for (int bee = 0; bee < 3; bee++) assertEquals(BeeState.WORKING, apiary.getBeeSlot(bee).getState(), "bee " + bee);
            // Taking the flower away stops its bee.
            feeders.get(2).setEmpty();
            host.tick(3);
            // Only the stone bee in slot 2 lost its flower, so only it stops while the others keep
            // working.
            assertEquals(BeeState.WAITING_FLOWER, apiary.getBeeSlot(2).getState());
            assertEquals(BeeState.WORKING, apiary.getBeeSlot(0).getState());
        }
    }

    @Test
    void containerFlowerBeeWorksWhileAFeederHoldsItsFluid() throws IOException {
        Map<String, String> files = new HashMap<>(STONE_BEE);
        // The flower resource is 1000 mB of water, which a water bucket holds, and the stone fed
        // into the first feeder does not count.
        String rain = "{\"flowerType\":\"blocks\",\"flowerResource\":{\"kind\":\"fluid\",\"id\":\"minecraft:water\",\"amount\":\"1000\"}}";
        files.put("test/productivebees/rain_bee.json", rain);
        files.put("test/recipe/rain_bee.json", """
                {"type":"productivebees:advanced_beehive","ingredient":"test:rain_bee",
                 "results":[{"item":{"item":"productivebees:honeycomb_milky"}}]}""");
        pack(world, files);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            feed(apiary, cagedBee("test:rain_bee"), item("minecraft:stone", 1), 20_000L);
            host.tick(3);
            assertEquals(BeeState.WAITING_FLOWER, apiary.getBeeSlot(0).getState());
            // The bucket goes into the second feeder, and the bee starts once it can see the
            // water.
            apiary.getFeederSlotManager().getSlots().get(1).insertItem(item("minecraft:water_bucket", 1), Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(405);
            assertEquals(BeeState.WORKING, apiary.getBeeSlot(0).getState());
            // The recipe has no min or max, and the assertion expects exactly one comb for the
            // cycle.
            assertEquals(1, output(apiary, "productivebees:honeycomb_milky"));
            // The bucket is only looked at, not used up; without it the bee waits again.
            assertEquals(1, apiary.getFeederSlotManager().getSlots().get(1).getCount());
            apiary.getFeederSlotManager().getSlots().get(1).setEmpty();
            host.tick(2);
            assertEquals(BeeState.WAITING_FLOWER, apiary.getBeeSlot(0).getState());
        }
    }

    @Test
    void myriadCreationsBeeAddsACombOfAnotherBee() throws IOException {
        Map<String, String> files = new HashMap<>(STONE_BEE);
        // The bee is defined in the productivebees namespace, under the id the cage names.
        files.put("productivebees/productivebees/myriadcreations.json", "{\"flowerType\":\"blocks\",\"flowerBlock\":\"minecraft:stone\"}");
        files.put("productivebees/recipe/myriadcreations.json", """
                {"type":"productivebees:advanced_beehive","ingredient":"productivebees:myriadcreations",
                 "results":[{"item":{"item":"productivebees:honeycomb_powdery"}}]}""");
        // The only other bee whose produce is a honeycomb.
        files.put("test/productivebees/honey_bee.json", "{\"flowerType\":\"blocks\",\"flowerBlock\":\"minecraft:stone\"}");
        files.put("test/recipe/honey_bee.json", """
                {"type":"productivebees:advanced_beehive","ingredient":"test:honey_bee",
                 "results":[{"item":{"item":"minecraft:honeycomb"}}]}""");
        pack(world, files);
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            feed(apiary, cagedBee("productivebees:myriadcreations"), item("minecraft:stone", 1), 20_000L);
            host.tick(405);
            // One cycle gives the bee's own powdery comb plus one honeycomb, the produce of the
            // pack's only other honeycomb bee.
            assertEquals(1, output(apiary, "productivebees:honeycomb_powdery"));
            assertEquals(1, output(apiary, "minecraft:honeycomb"));
        }
    }

    @Test
    void resourceBeeWaitsForAnAccountAndForRoomForItsProduce() throws IOException {
        pack(world, voltBee());
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            // The volt bee enters slot 0, and after a tick the stone bee enters slot 1.
            feed(apiary, cagedBee("test:volt_bee"), item("minecraft:stone", 1), 20_000L);
            host.tick(1);
            apiary.getCageInSlot().insertItem(cagedBee("test:stone_bee"), Action.EXECUTE, AutomationType.EXTERNAL);
            host.tick(3);
            // No account (an apiary nobody placed has no owner to bind to): the resource bee stays idle, the normal bee works.
            assertNotEquals(BeeState.WORKING, apiary.getBeeSlot(0).getState());
            assertEquals(BeeState.WORKING, apiary.getBeeSlot(1).getState());
            // Owned, as a player's placing makes it, the apiary binds itself to its owner's account.
            ServerPlayer alex = host.join("alex", 0);
            // Setting the owner as a placing player would lets the machine find an account, and
            // the following ticks give it time to bind and start.
            apiary.setOwnerUUID(alex.getUUID());
            host.tick(25);
            assertEquals(BeeState.WORKING, apiary.getBeeSlot(0).getState());
            String list = TestHost.text(host.runAs("alex", "pbgresources list"));
            assertTrue(list.contains("resource.account ["), list);
            // The id is the 36 characters after the 18-character "resource.account [" prefix, 36
            // being the length of a UUID's text form.
            String account = list.substring(list.indexOf("resource.account [") + 18, list.indexOf("resource.account [") + 54);
            // Its combs and honey must fit the outputs before a cycle starts.
            List<ItemStack> taken = new ArrayList<>();
            for (IInventorySlot slot : apiary.getOutputSlots()) {
                taken.add(slot.getStack().copy());
                // Each output stack is saved as a copy before its slot is filled with 64 barriers,
                // so the slots can be restored exactly afterwards.
                slot.setStack(item("minecraft:barrier", 64));
            }
            host.tick(2);
            // With no room for its combs and honey, the bee waits before starting, and no energy
            // is credited ahead of the produce.
            assertEquals(BeeState.WAITING_OUTPUT, apiary.getBeeSlot(0).getState());
            assertFalse(TestHost.text(host.runAs("alex", "pbgresources status " + account)).contains("resource.available"));
            // Restoring the saved stacks frees the outputs, and one full cycle then credits the
            // account's 100 energy.
            for (int i = 0; i < taken.size(); i++) apiary.getOutputSlots().get(i).setStack(taken.get(i));
            host.tick(405);
            assertTrue(TestHost.text(host.runAs("alex", "pbgresources status " + account))
                    .contains("resource.available [productivebeesgenesis:energy, 100]"));
        }
    }
}
