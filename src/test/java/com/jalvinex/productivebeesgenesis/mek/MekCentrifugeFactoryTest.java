package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeType;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.common.tier.FactoryTier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MekCentrifugeFactoryTest {
    @TempDir
    Path world;

    static Item item(String id) { return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)); }

    static String show(TileEntityMekCentrifugeFactory tile) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < tile.processes(); i++)
            b.append(i).append(':').append(tile.inputSlot(i).getStack()).append('/').append(tile.primaryOutputSlot(i).getStack()).append('/').append(tile.secondaryOutputSlot(i).getStack()).append('/').append(tile.tertiaryOutputSlot(i).getStack()).append(" p").append(tile.productivebeesgenesis$getPbProcessor().progress(i)).append(' ');
        for (var tank : tile.getFluidTanks()) b.append(tank.getFluid()).append(' ');
        b.append(" E=").append(tile.energyContainer().getEnergy());
        return b.toString();
    }

    static void run(TestHost host, TileEntityMekCentrifugeFactory tile, int ticks) {
        for (int k = 0; k < ticks; k += 10) { host.tick(10); tile.energyContainer().insert(tile.energyContainer().getMaxEnergy(), Action.EXECUTE, AutomationType.EXTERNAL); }
    }

    @Test
    void explore() throws IOException {
        Path pack = world.resolve("datapacks/combs");
        Files.createDirectories(pack.resolve("data/test/recipe"));
        Files.createDirectories(pack.resolve("data/c/tags/item/tools"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"\"}}");
        Files.writeString(pack.resolve("data/c/tags/item/tools/wrench.json"), "{\"values\":[\"minecraft:barrier\"]}");
        Files.writeString(pack.resolve("data/test/recipe/milky.json"), """
                {"type":"productivebees:centrifuge","ingredient":{"item":"productivebees:honeycomb_milky"},
                 "outputs":[{"item":{"item":"minecraft:stone"},"min":2,"max":2}],
                 "fluid":{"fluid":"minecraft:water","amount":50}}""");
        Files.writeString(pack.resolve("data/test/recipe/magmatic.json"), """
                {"type":"productivebees:centrifuge","ingredient":{"item":"productivebees:honeycomb_powdery"},
                 "outputs":[{"item":{"item":"minecraft:stone"},"min":1,"max":1},{"item":{"item":"minecraft:honeycomb"},"min":1,"max":1, "chance":0.5}],
                 "fluid":{"fluid":"minecraft:lava","amount":100}}""");
        Files.writeString(pack.resolve("data/test/recipe/ghostly.json"), """
                {"type":"productivebees:centrifuge","ingredient":{"item":"productivebees:honeycomb_ghostly"},
                 "outputs":[{"item":{"item":"minecraft:stone"},"min":1,"max":1}],
                 "fluid":{"fluid":"minecraft:flowing_water","amount":100}}""");
        Files.writeString(pack.resolve("data/test/recipe/plain.json"), """
                {"type":"productivebees:centrifuge","ingredient":{"item":"minecraft:honeycomb"},
                 "outputs":[{"item":{"item":"minecraft:stone"},"min":1,"max":1}],
                 "fluid":{"fluid":"minecraft:flowing_lava","amount":100}}""");
        try (TestHost host = new TestHost(world)) {
            BlockPos pos = new BlockPos(0, 64, 0);
            host.run("setblock 0 64 0 productivebeesgenesis:basic_mek_centrifuge_factory");
            var tile = (TileEntityMekCentrifugeFactory) host.level().getBlockEntity(pos);
            System.out.println("stone in: " + tile.inputSlot(0).insertItem(new ItemStack(item("minecraft:stone"), 2), Action.EXECUTE, AutomationType.EXTERNAL));
            tile.inputSlot(0).insertItem(new ItemStack(item("productivebees:honeycomb_milky"), 1), Action.EXECUTE, AutomationType.EXTERNAL);
            tile.inputSlot(1).insertItem(new ItemStack(item("productivebees:honeycomb_powdery"), 1), Action.EXECUTE, AutomationType.EXTERNAL);
            tile.inputSlot(2).insertItem(new ItemStack(item("productivebees:honeycomb_ghostly"), 1), Action.EXECUTE, AutomationType.EXTERNAL);
            run(host, tile, 220);
            System.out.println("A " + show(tile));
            var provider = host.level().registryAccess();
            var saved = tile.saveWithFullMetadata(provider);
            var loaded = (TileEntityMekCentrifugeFactory) net.minecraft.world.level.block.entity.BlockEntity.loadStatic(pos, tile.getBlockState(), saved, provider);
            host.level().getChunkAt(pos).addAndRegisterBlockEntity(loaded);
            tile = loaded;
            for (var tank : tile.getFluidTanks()) tank.extract(100000, Action.EXECUTE, AutomationType.EXTERNAL);
            System.out.println("B drained " + show(tile));
            tile.inputSlot(0).insertItem(new ItemStack(item("minecraft:honeycomb"), 1), Action.EXECUTE, AutomationType.EXTERNAL);
            run(host, tile, 220);
            System.out.println("C " + show(tile));
            tile.inputSlot(1).insertItem(new ItemStack(item("productivebees:honeycomb_milky"), 1), Action.EXECUTE, AutomationType.EXTERNAL);
            run(host, tile, 220);
            System.out.println("D " + show(tile));
        }
    }
}
