/*
 * Tests the centrifuge's native outputs: FE pushed into batteries on faces the owner enables, and
 * chemicals pulled by neighbours on faces the owner allows. Each test writes a recipe into a
 * temporary world, starts the host with mekanism appended to host.mods, and binds the machine to
 * Alex. It then changes side settings through menu packets that share one session UUID and rising
 * sequence numbers. The energy test also shows that a repeated sequence number, or a change for a
 * kind whose mod isn't installed, leaves the configuration as it was.
 */
package com.jalvinex.productivebeesgenesis.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import mekanism.api.Action;
import mekanism.api.MekanismAPI;
import mekanism.api.RelativeSide;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.EnergyStorage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceNativeOutputTest {
    /**
     * Same coordinates as the "1 0 1" in the setblock and bind commands.
     */
    private static final BlockPos MACHINE = new BlockPos(1, 0, 1);
    /**
     * The sided chemical capability, looked up on the machine per face to stand in for a pipe.
     */
    private static final BlockCapability<IChemicalHandler, Direction> CHEMICAL = mekanism.common.capabilities.Capabilities.CHEMICAL.block();

    @TempDir
    Path world;

    private String installed;

    /** The machines are Mekanism machines: Mekanism is installed beside this mod. */
    @BeforeEach
    void installMekanism() {
        installed = System.getProperty("host.mods");
        // Keeps any existing list and adds mekanism; restoreMods puts the old value back.
        System.setProperty("host.mods", installed == null ? "mekanism" : installed + ",mekanism");
    }

    @AfterEach
    void restoreMods() {
        if (installed == null) System.clearProperty("host.mods");
        else System.setProperty("host.mods", installed);
    }

    @Test
    void withEjectOnTheMachinePushesAccountEnergyIntoTheNeighbourOnItsEnergyFace() throws IOException {
        // From the assertions, each comb yields 5,000 FE: four combs give 20,000 and one gives
        // 5,000.
        ResourceCommandsTest.energyRecipe(world);
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.runAs("Alex", "pbgresources bind 1 0 1");
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
            // Front is the block the machine faces; left is found from that facing through
            // RelativeSide, so both follow the machine's rotation.
            BlockPos front = MACHINE.relative(machine.getDirection());
            BlockPos left = MACHINE.relative(RelativeSide.LEFT.getDirection(machine.getDirection()));
            // Capacity 100,000 and a 3,000 limit per transfer call, which caps each push.
            EnergyStorage frontBattery = new EnergyStorage(100_000, 3_000);
            EnergyStorage leftBattery = new EnergyStorage(100_000, 3_000);
            // Both neighbours sit at y 0, level with the machine, and become honeycomb blocks so
            // the provider below applies to them.
            for (BlockPos pos : new BlockPos[] {front, left}) host.run("setblock " + pos.getX() + " 0 " + pos.getZ() + " minecraft:honeycomb_block");
            // Returns each battery only at its own position in the host's level, so a push that
            // reaches a battery came out of that face.
            new RegisterCapabilitiesEvent().registerBlock(Capabilities.EnergyStorage.BLOCK, (level, pos, state, entity, side) ->
                    level != host.level() ? null : pos.equals(front) ? frontBattery : pos.equals(left) ? leftBattery : null,
                    Blocks.HONEYCOMB_BLOCK);
            ResourceCommandsTest.centrifuge(host, 4);
            ResourceAccount account = ResourceHiveHost.existing(machine).account(machine);
            // A new machine keeps its energy until its owner turns eject on.
            assertEquals(Map.of(ResourceTypes.FE, 20_000L), account.available());

            int menu = ResourceMenuSyncTest.openMenu(alex, machine);
            UUID session = UUID.randomUUID();
            ResourceMenuSyncTest.send(alex, new ResourceSideConfigSync.Query(new ResourceMenuSync.Request(menu, MACHINE, session, 1)));
            // Face masks hold one bit per RelativeSide ordinal; this one enables only the front.
            int frontFace = 1 << RelativeSide.FRONT.ordinal();
            // Arguments after the request: kind by ordinal, face mask, and eject on or off.
            ResourceMenuSyncTest.send(alex, new ResourceSideConfigSync.Change(new ResourceMenuSync.Request(menu, MACHINE, session, 2),
                    ResourceNativeType.ENERGY.ordinal(), frontFace, true));
            // Each push is limited by what the battery takes at once.
            host.tick(1);
            // One tick moves 3,000, the battery's per-call limit.
            assertEquals(3_000, frontBattery.getEnergyStored());
            host.tick(10);
            // The remaining 17,000 needs at most six more pushes of 3,000, so ten ticks empty the
            // account into the front battery.
            assertEquals(20_000, frontBattery.getEnergyStored());
            assertEquals(Map.of(), account.available());
            // The left battery stays at 0 because only the front bit was set.
            assertEquals(0, leftBattery.getEnergyStored());

            // Turning to the left face moves the output there; switching eject off keeps the balance.
            ResourceMenuSyncTest.send(alex, new ResourceSideConfigSync.Change(new ResourceMenuSync.Request(menu, MACHINE, session, 3),
                    ResourceNativeType.ENERGY.ordinal(), 1 << RelativeSide.LEFT.ordinal(), true));
            // One more comb yields 5,000, which now arrives in the left battery.
            ResourceCommandsTest.centrifuge(host, 1);
            assertEquals(5_000, leftBattery.getEnergyStored());
            // Eject off: the front mask is sent, but nothing leaves the machine.
            ResourceMenuSyncTest.send(alex, new ResourceSideConfigSync.Change(new ResourceMenuSync.Request(menu, MACHINE, session, 4),
                    ResourceNativeType.ENERGY.ordinal(), frontFace, false));
            ResourceCommandsTest.centrifuge(host, 1);
            // The comb's 5,000 FE stays in the account.
            assertEquals(Map.of(ResourceTypes.FE, 5_000L), account.available());
            // A replayed change, or one for a kind whose mod is not installed, is refused.
            int sourceFaces = ResourceHiveHost.existing(machine).nativeMask(machine, ResourceNativeType.SOURCE);
            // Sequence 4 was already used, so this repeat of an eject-on change is refused.
            ResourceMenuSyncTest.send(alex, new ResourceSideConfigSync.Change(new ResourceMenuSync.Request(menu, MACHINE, session, 4),
                    ResourceNativeType.ENERGY.ordinal(), frontFace, true));
            // Only mekanism is installed here, so a change for SOURCE is refused.
            ResourceMenuSyncTest.send(alex, new ResourceSideConfigSync.Change(new ResourceMenuSync.Request(menu, MACHINE, session, 5),
                    ResourceNativeType.SOURCE.ordinal(), frontFace, true));
            host.tick(10);
            // Ten ticks pass with the balance unchanged, confirming eject stayed off.
            assertEquals(Map.of(ResourceTypes.FE, 5_000L), account.available());
            assertEquals(sourceFaces, ResourceHiveHost.existing(machine).nativeMask(machine, ResourceNativeType.SOURCE));
        }
    }

    @Test
    void neighboursPullChemicalsOutOfTheAccountOnTheFacesTheOwnerAllows() throws IOException {
        Path recipes = Files.createDirectories(world.resolve("datapacks/resource_test/data/resource_test/recipe"));
        Files.writeString(world.resolve("datapacks/resource_test/pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"t\"}}");
        Files.writeString(recipes.resolve("stone_hydrogen.json"), """
                {"type": "productivebeesgenesis:resource_centrifuging", "bee": "productivebees:stone", "processing_time": 20,
                 "outputs": [{"kind": "chemical", "id": "mekanism:hydrogen", "amount": "500"}]}""");
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.runAs("Alex", "pbgresources bind 1 0 1");
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
            ResourceCommandsTest.centrifuge(host, 2);
            ResourceAccount account = ResourceHiveHost.existing(machine).account(machine);
            ResourceKey hydrogenKey = ResourceKey.chemical(ResourceLocation.parse("mekanism:hydrogen"));
            Chemical hydrogen = MekanismAPI.CHEMICAL_REGISTRY.get(ResourceLocation.parse("mekanism:hydrogen"));

            // A pipe on the left pulls from the machine; what it puts in comes back untouched.
            var left = RelativeSide.LEFT.getDirection(machine.getDirection());
            // Without any side configuration, the left face already offers the chemical handler.
            IChemicalHandler pipe = host.level().getCapability(CHEMICAL, MACHINE, left);
            // A simulated pull reports 300 but leaves the account at 1,000.
            assertEquals(new ChemicalStack(hydrogen, 300), pipe.extractChemical(300, Action.SIMULATE));
            assertEquals(Map.of(hydrogenKey, 1000L), account.available());
            assertEquals(new ChemicalStack(hydrogen, 300), pipe.extractChemical(300, Action.EXECUTE));
            // The whole 50 comes back as the remainder: the handler only gives chemicals out and
            // takes none in. After the real 300 pull the account holds 700.
            assertEquals(new ChemicalStack(hydrogen, 50), pipe.insertChemical(new ChemicalStack(hydrogen, 50), Action.EXECUTE));
            assertEquals(Map.of(hydrogenKey, 700L), account.available());

            // The owner limits chemicals to the front: the left face offers nothing any more.
            int menu = ResourceMenuSyncTest.openMenu(alex, machine);
            UUID session = UUID.randomUUID();
            ResourceMenuSyncTest.send(alex, new ResourceSideConfigSync.Query(new ResourceMenuSync.Request(menu, MACHINE, session, 1)));
            // The mask now allows only the front; eject stays off, so chemicals are only pulled,
            // not pushed.
            ResourceMenuSyncTest.send(alex, new ResourceSideConfigSync.Change(new ResourceMenuSync.Request(menu, MACHINE, session, 2),
                    ResourceNativeType.CHEMICAL.ordinal(), 1 << RelativeSide.FRONT.ordinal(), false));
            // The handler fetched earlier for the left face now returns EMPTY, so the face rule is
            // applied on each call, not only at lookup.
            assertEquals(ChemicalStack.EMPTY, pipe.extractChemical(300, Action.EXECUTE));
            assertEquals(null, host.level().getCapability(CHEMICAL, MACHINE, left));
            // Asking the front face for 1,000 returns 700, all that was left.
            assertEquals(new ChemicalStack(hydrogen, 700), host.level().getCapability(CHEMICAL, MACHINE,
                    machine.getDirection()).extractChemical(1000, Action.EXECUTE));
            assertEquals(Map.of(), account.available());
        }
    }
}
