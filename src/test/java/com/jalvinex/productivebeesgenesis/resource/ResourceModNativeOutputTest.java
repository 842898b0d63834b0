/*
 * Checks that a bound centrifuge hands source, soul, air, experience and high-voltage lightning to
 * a neighbouring block that exposes the matching block capability. The test writes a datapack
 * recipe into a temporary world and lists the needed mods in the host.mods property. It then
 * starts the host, places and binds the machine, and registers one Sink as every capability's
 * provider on the block above it. After two combs, only air has left and the other four kinds stay
 * in the account. Once the owner enables all faces for those four through the menu's side-config
 * packets, everything drains into the sink.
 */
package com.jalvinex.productivebeesgenesis.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.buuz135.industrialforegoingsouls.capabilities.ISoulHandler;
import com.buuz135.industrialforegoingsouls.capabilities.SoulCapabilities;
import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;
import com.moakiee.ae2lt.api.AE2LTCapabilities;
import com.moakiee.ae2lt.api.lightning.ILightningEnergyHandler;
import com.moakiee.ae2lt.api.lightning.LightningTier;

import es.degrassi.experiencelib.api.capability.ExperienceLibCapabilities;
import es.degrassi.experiencelib.api.capability.IExperienceHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import me.desht.pneumaticcraft.api.PNCCapabilities;
import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Source, souls, air, experience and lightning leave a bound machine into a neighbour of the mod that takes them. */
class ResourceModNativeOutputTest {
    /**
     * Same coordinates as the "1 0 1" in the setblock and bind commands below; change them
     * together.
     */
    private static final BlockPos MACHINE = new BlockPos(1, 0, 1);

    /**
     * JUnit gives each test a fresh directory, used as the world folder that holds the datapack.
     */
    @TempDir
    Path world;

    /**
     * The host.mods value before this test, so it can be put back afterwards; null means the
     * property was unset.
     */
    private String installed;

    @BeforeEach
    void installMods() {
        // Appends to any existing comma-separated list rather than replacing it, so mods already
        // listed for the run stay installed.
        installed = System.getProperty("host.mods");
        String mods = "mekanism,ars_nouveau,industrialforegoingsouls,pneumaticcraft,experiencelib,ae2lt";
        System.setProperty("host.mods", installed == null ? mods : installed + "," + mods);
    }

    @AfterEach
    void restoreMods() {
        // Cleared rather than set back, because System.setProperty throws on a null value.
        if (installed == null) System.clearProperty("host.mods");
        else System.setProperty("host.mods", installed);
    }

    @Test
    void ejectPushesEachModResourceIntoTheNeighbourOfferingItsCapability() throws IOException {
        Path recipes = Files.createDirectories(world.resolve("datapacks/resource_test/data/resource_test/recipe"));
        Files.writeString(world.resolve("datapacks/resource_test/pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"t\"}}");
        // Each stone comb yields 100 source, 3 soul, 1000 air, 50 experience and 7 high-voltage
        // lightning. Two combs double these to 200, 6, 2000, 100 and 14, the totals asserted
        // below.
        Files.writeString(recipes.resolve("stone_mods.json"), """
                {"type": "productivebeesgenesis:resource_centrifuging", "bee": "productivebees:stone", "processing_time": 20,
                 "outputs": [{"kind": "source", "amount": "100"}, {"kind": "soul", "amount": "3"}, {"kind": "air", "amount": "1000"},
                             {"kind": "experience", "amount": "50"}, {"kind": "lightning", "tier": "high_voltage", "amount": "7"}]}""");
        try (TestHost host = new TestHost(world)) {
            ServerPlayer alex = host.join("Alex", 4);
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.runAs("Alex", "pbgresources bind 1 0 1");
            var machine = (TileEntityMekCentrifuge) host.level().getBlockEntity(MACHINE);
            // The neighbour at (1, 1, 1), the spot the next setblock fills with a honeycomb block.
            BlockPos above = MACHINE.above();
            host.run("setblock 1 1 1 minecraft:honeycomb_block");
            Sink sink = new Sink();
            RegisterCapabilitiesEvent event = new RegisterCapabilitiesEvent();
            for (BlockCapability<?, ?> capability : new BlockCapability<?, ?>[] {CapabilityRegistry.SOURCE_CAPABILITY, SoulCapabilities.BLOCK,
                    PNCCapabilities.AIR_HANDLER_MACHINE, ExperienceLibCapabilities.EXPERIENCE.block(), AE2LTCapabilities.LIGHTNING_ENERGY_BLOCK}) {
                // The array holds wildcard capability types, so each is cast to a single type to
                // pass registerBlock. This works because Sink implements all five interfaces and
                // serves every capability.
                @SuppressWarnings("unchecked") var typed = (BlockCapability<Object, Object>) capability;
                // Hands out the sink only in the host's level and only at the block above the
                // machine; any other honeycomb block yields null and offers nothing.
                event.registerBlock(typed, (level, pos, state, entity, side) -> level == host.level() && pos.equals(above) ? sink : null,
                        Blocks.HONEYCOMB_BLOCK);
            }
            ResourceCommandsTest.centrifuge(host, 2);
            // Twenty ticks, the recipe's processing_time, give the machine's ejection its turns.
            host.tick(20);
            ResourceAccount account = ResourceHiveHost.existing(machine).account(machine);
            // Only air ejects on a new machine; the rest waits for the owner.
            assertEquals(Map.of("air", 2000L), sink.received);
            // The account keys by ResourceTypes, while the sink keys by its own strings. Lightning
            // sits under HIGH_VOLTAGE because the recipe names that tier.
            assertEquals(Map.of(ResourceTypes.SOURCE, 200L, ResourceTypes.SOUL, 6L, ResourceTypes.EXPERIENCE, 100L,
                    ResourceTypes.HIGH_VOLTAGE, 14L), account.available());

            int menu = ResourceMenuSyncTest.openMenu(alex, machine);
            UUID session = UUID.randomUUID();
            // The query opens the menu session with sequence 1; each later change must carry a
            // higher number.
            ResourceMenuSyncTest.send(alex, new ResourceSideConfigSync.Query(new ResourceMenuSync.Request(menu, MACHINE, session, 1)));
            int sequence = 2;
            // Air is left out because it already ejects on a new machine.
            for (ResourceNativeType type : new ResourceNativeType[] {ResourceNativeType.SOURCE, ResourceNativeType.SOUL,
                    ResourceNativeType.EXPERIENCE, ResourceNativeType.LIGHTNING}) {
                // The kind is sent by ordinal. ALL_SIDES enables every face and true turns eject
                // on; sequence++ hands each change the next number, 2 to 5.
                ResourceMenuSyncTest.send(alex, new ResourceSideConfigSync.Change(new ResourceMenuSync.Request(menu, MACHINE, session, sequence++),
                        type.ordinal(), ResourceSideConfig.ALL_SIDES, true));
            }
            host.tick(100);
            // The sink totals equal two combs' worth and the account is empty, so every unit went
            // to the neighbour.
            assertEquals(Map.of("air", 2000L, "source", 200L, "soul", 6L, "experience", 100L, "lightning", 14L), sink.received);
            assertEquals(Map.of(), account.available());
        }
    }

    /** A neighbour that takes every mod's resource and counts what arrived. */
    private static final class Sink implements ISourceCap, ISoulHandler, IAirHandlerMachine, IExperienceHandler, ILightningEnergyHandler {
        /**
         * Totals per kind, counting only real, positive transfers.
         */
        final Map<String, Long> received = new TreeMap<>();
        /**
         * Air held so getAir and getPressure reflect what was added.
         */
        private int air;

        /**
         * Reports the whole amount as accepted, simulated or not, so the machine never sees a
         * limit. Only a real positive transfer is recorded.
         */
        private int add(String kind, long amount, boolean simulate) {
            if (!simulate && amount > 0) received.merge(kind, amount, Long::sum);
            return (int) amount;
        }

        @Override public int receiveSource(int source, boolean simulate) { return add("source", source, simulate); }
        @Override public int fill(int amount, Action action) { return add("soul", amount, action.simulate()); }
        @Override public long receiveExperience(int tank, long amount, boolean simulate) { return add("experience", amount, simulate); }
        @Override public long insert(LightningTier tier, long amount, boolean simulate) {
            // Only high-voltage lightning is taken; other tiers get 0, matching canInsert.
            return tier == LightningTier.HIGH_VOLTAGE ? add("lightning", amount, simulate) : 0;
        }
        @Override public boolean canInsert(LightningTier tier) { return tier == LightningTier.HIGH_VOLTAGE; }
        /**
         * addAir has no simulate flag, so each call is counted and kept.
         */
        @Override public void addAir(int amount) { air += add("air", amount, false); }
        @Override public int getAir() { return air; }
        @Override public int getVolume() { return 10_000; }
        /**
         * Pressure is air over the 10,000 volume: 2,000 air gives 0.2, far below the danger and
         * critical pressures.
         */
        @Override public float getPressure() { return air / 10_000F; }
        @Override public float getDangerPressure() { return 5F; }
        @Override public float getCriticalPressure() { return 7F; }
        @Override public int getTanks() { return 1; }
        /**
         * As a source neighbour it accepts any amount and offers nothing to extract.
         */
        @Override public boolean canAcceptSource(int source) { return true; }
        @Override public boolean canProvideSource(int source) { return false; }
        @Override public int getMaxExtract() { return 0; }
        @Override public int getMaxReceive() { return Integer.MAX_VALUE; }
        @Override public int getSource() { return 0; }
        @Override public int getSourceCapacity() { return Integer.MAX_VALUE; }
        @Override public void setSource(int source) { }
        @Override public void setMaxSource(int max) { }
        @Override public int extractSource(int source, boolean simulate) { return 0; }
        /**
         * The sink holds no saved state, so serialisation is empty both ways.
         */
        @Override public CompoundTag serializeNBT(HolderLookup.Provider provider) { return new CompoundTag(); }
        @Override public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) { }
    }
}
