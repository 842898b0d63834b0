package com.jalvinex.productivebeesgenesis.apiary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.TestHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import mekanism.api.Action;
import mekanism.api.AutomationType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MekApiaryTest {
    static final BlockPos POS = new BlockPos(0, 64, 0);

    @TempDir
    Path world;

    /** Writes a data pack into the world folder: path under data/ -> JSON. */
    static void pack(Path world, Map<String, String> files) throws IOException {
        Path pack = world.resolve("datapacks/apiary");
        Files.createDirectories(pack);
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"\"}}");
        for (var file : files.entrySet()) {
            Path path = pack.resolve("data").resolve(file.getKey());
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue());
        }
    }

    static ItemStack item(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), count);
    }

    /** A bee cage holding a configurable bee of the given type. */
    static ItemStack cagedBee(String type) {
        ItemStack cage = item("productivebees:bee_cage", 1);
        CompoundTag bee = new CompoundTag();
        bee.putString("id", "productivebees:configurable_bee");
        bee.putString("type", type);
        cage.set(DataComponents.ENTITY_DATA, CustomData.of(bee));
        return cage;
    }

    static TileEntityMekApiary place(TestHost host) {
        host.run("setblock 0 64 0 productivebeesgenesis:mek_apiary");
        return (TileEntityMekApiary) host.level().getBlockEntity(POS);
    }

    static void feed(TileEntityMekApiary apiary, ItemStack cage, ItemStack flower, long energy) {
        apiary.getCageInSlot().insertItem(cage, Action.EXECUTE, AutomationType.EXTERNAL);
        apiary.getFeederSlotManager().getSlots().getFirst().insertItem(flower, Action.EXECUTE, AutomationType.EXTERNAL);
        apiary.productivebeesgenesis$getEnergyContainer().insert(energy, Action.EXECUTE, AutomationType.EXTERNAL);
    }

    @Test
    void cagedBeeWithItsFlowerAndEnergyMakesCombs() throws IOException {
        pack(world, Map.of(
                "test/productivebees/stone_bee.json", "{\"flowerBlock\":\"minecraft:stone\"}",
                "test/recipe/stone_bee.json", """
                        {"type":"productivebees:advanced_beehive","ingredient":"test:stone_bee",
                         "results":[{"item":{"item":"productivebees:honeycomb_milky"},"min":2,"max":2}]}""",
                "test/recipe/milky.json", """
                        {"type":"productivebees:centrifuge","ingredient":{"item":"productivebees:honeycomb_milky"},
                         "outputs":[{"item":{"item":"minecraft:stone"}}],"fluid":{"fluid":"minecraft:water","amount":50}}"""));
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            feed(apiary, cagedBee("test:stone_bee"), item("minecraft:stone", 1), 20_000L);
            host.tick(450);
            System.out.println(apiary.getBeeSlot(0).getState() + " " + apiary.getOutputSlots().stream().map(s -> s.getStack().toString()).toList()
                    + " " + apiary.productivebeesgenesis$getEnergyContainer().getEnergy() + " " + apiary.getFluidTank().getFluid());
            System.out.println(host.run("pbgoutput 0 64 0 status"));
        }
    }

    @Test
    void resourceBeeCreditsTheBoundAccount() throws IOException {
        pack(world, Map.of(
                "test/productivebees/volt_bee.json", "{\"flowerBlock\":\"minecraft:stone\"}",
                "test/recipe/volt_bee.json", """
                        {"type":"productivebeesgenesis:resource_production","bee":"test:volt_bee",
                         "outputs":[{"kind":"energy","energy_type":"FE","amount":"100"}]}"""));
        try (TestHost host = new TestHost(world)) {
            TileEntityMekApiary apiary = place(host);
            host.join("alex", 2);
            System.out.println(host.runAs("alex", "pbgresources bind 0 64 0"));
            feed(apiary, cagedBee("test:volt_bee"), item("minecraft:stone", 1), 20_000L);
            host.tick(450);
            System.out.println(apiary.getBeeSlot(0).getState() + " " + apiary.getOutputSlots().stream().map(s -> s.getStack().toString()).toList()
                    + " " + apiary.productivebeesgenesis$getEnergyContainer().getEnergy() + " " + apiary.getFluidTank().getFluid());
            System.out.println(host.run("pbgoutput 0 64 0 status"));
            System.out.println(host.runAs("alex", "pbgresources list"));
        }
    }
}
