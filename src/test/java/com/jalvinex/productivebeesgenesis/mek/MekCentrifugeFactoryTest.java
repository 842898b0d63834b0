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
        try (TestHost host = new TestHost(world)) {
            int x = 0;
            for (FactoryTier tier : FactoryTier.values()) {
                System.out.println(host.run("setblock " + x + " 64 5 productivebeesgenesis:" + tier.name().toLowerCase() + "_mek_centrifuge_factory"));
                var t = (TileEntityMekCentrifugeFactory) host.level().getBlockEntity(new BlockPos(x, 64, 5));
                System.out.println(tier + " lanes " + t.processes() + " tanks " + t.getFluidTankCount() + " slots " + t.getInventorySlots(null).size() + " cap " + t.energyContainer().getMaxEnergy()+ " inLimit " + t.inputSlot(0).getLimit(new ItemStack(item("productivebees:honeycomb_milky"))) + " tankcap " + t.getFluidTank(0).getCapacity());
                x += 2;
            }
            BlockPos pos = new BlockPos(0, 64, 0);
            host.run("setblock 0 64 0 productivebeesgenesis:basic_mek_centrifuge_factory");
            var tile = (TileEntityMekCentrifugeFactory) host.level().getBlockEntity(pos);
            System.out.println("upgrade items " + PbUpgradeType.PRODUCTIVITY.item() + " " + PbUpgradeType.PARALLEL.item() + " " + PbUpgradeType.STABILITY.item());
            System.out.println("ins " + tile.getUpgradeHandler().insertItem(0, PbUpgradeType.PRODUCTIVITY.createStack(5), false));
            host.tick(1);
            System.out.println("installed " + tile.getPbUpgradeInstalledCount(PbUpgradeType.PRODUCTIVITY) + " left " + tile.getUpgradeHandler().getStackInSlot(0));
            tile.inputSlot(0).insertItem(new ItemStack(item("productivebees:honeycomb_milky"), 2), Action.EXECUTE, AutomationType.EXTERNAL);
            tile.inputSlot(1).insertItem(new ItemStack(item("productivebees:honeycomb_powdery"), 2), Action.EXECUTE, AutomationType.EXTERNAL);
            tile.inputSlot(2).insertItem(new ItemStack(item("productivebees:honeycomb_milky"), 2), Action.EXECUTE, AutomationType.EXTERNAL);
            run(host, tile, 100);
            System.out.println("t100 " + show(tile));
            run(host, tile, 120);
            System.out.println("t220 " + show(tile));
            // save/load mid work
            var provider = host.level().registryAccess();
            var saved = tile.saveWithFullMetadata(provider);
            System.out.println("saved " + saved);
            var loaded = (TileEntityMekCentrifugeFactory) net.minecraft.world.level.block.entity.BlockEntity.loadStatic(pos, tile.getBlockState(), saved, provider);
            host.level().getChunkAt(pos).addAndRegisterBlockEntity(loaded);
            tile = loaded;
            System.out.println("loaded " + show(tile));
            run(host, tile, 100);
            System.out.println("after load t100 " + show(tile));
            // tier upgrade mid work
            var player = host.join("alex", 4);
            player.setPos(0.5, 65, 2.5);
            System.out.println(host.runAs("alex", "pbgresources bind 0 64 0"));
            tile.inputSlot(0).insertItem(new ItemStack(item("productivebees:honeycomb_milky"), 2), Action.EXECUTE, AutomationType.EXTERNAL);
            run(host, tile, 50);
            System.out.println("before upgrade " + show(tile) + " host " + ResourceHiveHost.existing(tile));
            var data = tile.getUpgradeData(provider);
            System.out.println("data " + data);
            host.run("setblock 0 64 0 productivebeesgenesis:advanced_mek_centrifuge_factory");
            var old = tile;
            ResourceHiveHost.removed(old);
            tile = (TileEntityMekCentrifugeFactory) host.level().getBlockEntity(pos);
            tile.parseUpgradeData(provider, data);
            System.out.println("after upgrade " + show(tile) + " upgrades " + tile.getPbUpgradeInstalledCount(PbUpgradeType.PRODUCTIVITY));
            System.out.println(host.runAs("alex", "pbgresources list"));
            run(host, tile, 200);
            System.out.println("after upgrade t200 " + show(tile));
            // dismantle
            tile.inputSlot(3).insertItem(new ItemStack(item("productivebees:honeycomb_milky"), 2), Action.EXECUTE, AutomationType.EXTERNAL);
            run(host, tile, 50);
            System.out.println("before dismantle " + show(tile));
            player.setShiftKeyDown(true);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item("minecraft:barrier")));
            System.out.println(player.gameMode.useItemOn(player, host.level(), player.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND,
                    new BlockHitResult(new Vec3(0.5, 64.5, 0.5), Direction.UP, pos, false)));
            System.out.println("block now " + host.level().getBlockState(pos) + " inv " + player.getInventory().items);
            for (ItemStack s : player.getInventory().items) if (!s.isEmpty()) System.out.println(s + " " + s.getComponents());
            System.out.println(host.runAs("alex", "pbgresources list"));
        }
    }
}
