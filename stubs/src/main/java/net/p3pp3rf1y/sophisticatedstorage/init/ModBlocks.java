// Stand-in for Sophisticated Storage's registrations (net.p3pp3rf1y.sophisticatedstorage.init.ModBlocks): the barrel
// block and its block entity type (sophisticatedstorage:barrel) and the barrel's item handler on every side, registered
// only when Sophisticated Storage counts as installed (host.mods names sophisticatedstorage). Initialised by the host
// loader (META-INF/host-libraries).
package net.p3pp3rf1y.sophisticatedstorage.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.p3pp3rf1y.sophisticatedstorage.block.BarrelBlock;
import net.p3pp3rf1y.sophisticatedstorage.block.BarrelBlockEntity;

public final class ModBlocks {
    public static final ResourceLocation BARREL = ResourceLocation.fromNamespaceAndPath("sophisticatedstorage", "barrel");

    private static BarrelBlock barrel;
    private static BlockEntityType<BarrelBlockEntity> barrelType;

    static {
        ModLoader.libraryBus().addListener(ModBlocks::registerEntries);
        ModLoader.libraryBus().addListener(ModBlocks::registerCapabilities);
    }

    private ModBlocks() {}

    public static BlockEntityType<BarrelBlockEntity> barrelType() {
        return barrelType;
    }

    private static void registerEntries(RegisterEvent event) {
        // Nothing is registered unless sophisticatedstorage counts as loaded. In Sophisticated
        // Storage this code runs only as part of that mod, so it needs no such check.
        if (!ModList.get().isLoaded("sophisticatedstorage")) return;
        // The block gets default properties here, without the strength or sound of Sophisticated
        // Storage's barrel.
        event.register(Registries.BLOCK, BARREL, () -> barrel = new BarrelBlock(BlockBehaviour.Properties.of()));
        event.register(Registries.BLOCK_ENTITY_TYPE, BARREL, () -> barrelType = BlockEntityType.Builder.<BarrelBlockEntity>of(
                (pos, state) -> new BarrelBlockEntity(barrelType, pos, state), barrel).build(null));
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        if (barrelType != null) {
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, barrelType, (storage, side) -> storage.getExternalItemHandler());
        }
    }
}
