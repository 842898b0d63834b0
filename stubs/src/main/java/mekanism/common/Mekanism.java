// Stand-in for Mekanism's mekanism.common.Mekanism: the mod's main class, only the registrations the host needs. Its
// class is initialised by the host loader (META-INF/host-libraries) and registers on the library bus: the basic fluid
// tank block and its block entity type, and the item, fluid and energy (Mekanism's and FE) handlers of every Mekanism
// machine (a block entity type of Mekanism machine blocks, IHasTileEntity), built from the machine's slots, tanks and
// energy containers as its side configuration exposes them on the side asked.
package mekanism.common;

import mekanism.api.MekanismAPI;
import mekanism.common.block.basic.BlockFluidTank;
import mekanism.common.block.interfaces.IHasTileEntity;
import mekanism.common.capabilities.proxy.ProxyFluidHandler;
import mekanism.common.capabilities.proxy.ProxyItemHandler;
import mekanism.common.capabilities.proxy.ProxyStrictEnergyHandler;
import mekanism.common.tile.TileEntityFluidTank;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Mekanism {
    public static final String MODID = MekanismAPI.MEKANISM_MODID;

    private static BlockFluidTank basicFluidTank;
    private static BlockEntityType<TileEntityFluidTank> basicFluidTankType;

    static {
        ModLoader.libraryBus().addListener(Mekanism::registerEntries);
        ModLoader.libraryBus().addListener(Mekanism::registerCapabilities);
    }

    private Mekanism() {}

    public static BlockFluidTank basicFluidTank() {
        return basicFluidTank;
    }

    private static void registerEntries(RegisterEvent event) {
        event.register(Registries.BLOCK, MekanismAPI.rl("basic_fluid_tank"),
                () -> basicFluidTank = new BlockFluidTank(() -> basicFluidTankType, BlockBehaviour.Properties.of()));
        event.register(Registries.BLOCK_ENTITY_TYPE, MekanismAPI.rl("basic_fluid_tank"),
                () -> basicFluidTankType = BlockEntityType.Builder.<TileEntityFluidTank>of(
                        (pos, state) -> new TileEntityFluidTank(Holder.direct(state.getBlock()), pos, state), basicFluidTank).build(null));
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE) {
            if (type.getValidBlocks().isEmpty() || !type.getValidBlocks().stream().allMatch(IHasTileEntity.class::isInstance)) {
                continue;
            }
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, type,
                    (tile, side) -> tile instanceof TileEntityMekanism machine && machine.hasInventory() ? new ProxyItemHandler(machine, side) : null);
            event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, type,
                    (tile, side) -> tile instanceof TileEntityMekanism machine && machine.canHandleFluid() ? new ProxyFluidHandler(machine, side) : null);
            event.registerBlockEntity(mekanism.common.capabilities.Capabilities.STRICT_ENERGY.block(), type,
                    (tile, side) -> tile instanceof TileEntityMekanism machine && machine.canHandleEnergy() ? new ProxyStrictEnergyHandler(machine, side) : null);
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, type,
                    (tile, side) -> tile instanceof TileEntityMekanism machine && machine.canHandleEnergy() ? new ProxyStrictEnergyHandler(machine, side) : null);
        }
    }
}
