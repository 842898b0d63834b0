// Stand-in for Mekanism's mekanism.common.tile.component.TileComponentEjector: pushes a machine's outputs into neighbours on ejecting sides, only the members this mod calls.
package mekanism.common.tile.component;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.RelativeSide;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;
import mekanism.api.chemical.IChemicalTank;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.energy.IStrictEnergyHandler;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.attachments.component.AttachedEjector;
import mekanism.common.capabilities.Capabilities;
import mekanism.common.config.MekanismConfig;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.registries.MekanismDataComponents;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.component.config.ConfigInfo;
import mekanism.common.tile.component.config.slot.ChemicalSlotInfo;
import mekanism.common.tile.component.config.slot.EnergySlotInfo;
import mekanism.common.tile.component.config.slot.FluidSlotInfo;
import mekanism.common.tile.component.config.slot.ISlotInfo;
import mekanism.common.tile.component.config.slot.InventorySlotInfo;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public class TileComponentEjector implements ITileComponent {

    /** Ticks between two ejections. */
    private static final int EJECT_DELAY = 10;

    protected final TileEntityMekanism tile;
    private final Map<TransmissionType, ConfigInfo> configInfo = new EnumMap<>(TransmissionType.class);
    private final LongSupplier chemicalEjectRate;
    private final IntSupplier maxItemsPerEject;
    private boolean strictInput;
    private int tickDelay;

    public TileComponentEjector(TileEntityMekanism tile) {
        this(tile, MekanismConfig.general.chemicalAutoEjectRate);
    }

    public TileComponentEjector(TileEntityMekanism tile, LongSupplier chemicalEjectRate) {
        this(tile, chemicalEjectRate, () -> 64);
    }

    public TileComponentEjector(TileEntityMekanism tile, LongSupplier chemicalEjectRate, IntSupplier maxItemsPerEject) {
        this.tile = tile;
        this.chemicalEjectRate = chemicalEjectRate;
        this.maxItemsPerEject = maxItemsPerEject;
        tile.addComponent(this);
    }

    /** Ejects the outputs of these transmission types, as configured in the config component. */
    public TileComponentEjector setOutputData(TileComponentConfig config, TransmissionType... types) {
        for (TransmissionType type : types) {
            ConfigInfo info = config.getConfig(type);
            if (info != null) {
                configInfo.put(type, info);
            }
        }
        return this;
    }

    /**
     * Strict input is only stored, saved and carried on the item in this stub, and nothing here
     * reads it to limit what the machine accepts. In Mekanism it ties each input side to its
     * configured colour.
     */
    public boolean hasStrictInput() {
        return strictInput;
    }

    public void setStrictInput(boolean strictInput) {
        this.strictInput = strictInput;
        tile.markForSave();
    }

    @Override
    public void tickServer() {
        if (tickDelay > 0) {
            tickDelay--;
            return;
        }
        tickDelay = EJECT_DELAY;
        for (Map.Entry<TransmissionType, ConfigInfo> entry : configInfo.entrySet()) {
            if (entry.getValue().isEjecting()) {
                eject(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Pushes what each outputting side of the type exposes into the block on that side. */
    protected void eject(TransmissionType type, ConfigInfo info) {
        Level level = tile.getLevel();
        if (level == null || level.isClientSide()) {
            return;
        }
        Direction facing = tile.getDirection();
        for (RelativeSide side : RelativeSide.values()) {
            ISlotInfo slotInfo = info.getSlotInfo(side);
            if (slotInfo == null || !slotInfo.canOutput()) {
                continue;
            }
            Direction direction = side.getDirection(facing);
            BlockPos target = tile.getBlockPos().relative(direction);
            Direction from = direction.getOpposite();
            switch (slotInfo) {
                case InventorySlotInfo items -> ejectItems(level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
                        target, from), items);
                case FluidSlotInfo fluids -> ejectFluids(level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK,
                        target, from), fluids);
                case EnergySlotInfo energy -> ejectEnergy(level.getCapability(Capabilities.STRICT_ENERGY.block(), target, from), energy);
                case ChemicalSlotInfo chemicals -> ejectChemicals(level.getCapability(Capabilities.CHEMICAL.block(), target, from), chemicals);
                default -> {
                }
            }
        }
    }

    private void ejectItems(IItemHandler target, InventorySlotInfo info) {
        if (target == null) {
            return;
        }
        for (IInventorySlot slot : info.getSlots()) {
            ItemStack offered = slot.extractItem(maxItemsPerEject.getAsInt(), Action.SIMULATE, AutomationType.INTERNAL);
            if (offered.isEmpty()) {
                continue;
            }
            ItemStack remainder = ItemHandlerHelper.insertItemStacked(target, offered.copy(), true);
            int sendable = offered.getCount() - remainder.getCount();
            if (sendable > 0) {
                ItemStack taken = slot.extractItem(sendable, Action.EXECUTE, AutomationType.INTERNAL);
                ItemStack left = ItemHandlerHelper.insertItemStacked(target, taken, false);
                if (!left.isEmpty()) {
                    // Put back what the neighbour refused after all.
                    slot.insertItem(left, Action.EXECUTE, AutomationType.INTERNAL);
                }
            }
        }
    }

    private void ejectFluids(IFluidHandler target, FluidSlotInfo info) {
        if (target == null) {
            return;
        }
        for (IExtendedFluidTank tank : info.getTanks()) {
            FluidStack offered = tank.extract(tank.getFluidAmount(), Action.SIMULATE, AutomationType.INTERNAL);
            if (offered.isEmpty()) {
                continue;
            }
            int accepted = target.fill(offered, IFluidHandler.FluidAction.SIMULATE);
            if (accepted > 0) {
                FluidStack taken = tank.extract(accepted, Action.EXECUTE, AutomationType.INTERNAL);
                target.fill(taken, IFluidHandler.FluidAction.EXECUTE);
            }
        }
    }

    private void ejectEnergy(IStrictEnergyHandler target, EnergySlotInfo info) {
        if (target == null) {
            return;
        }
        for (IEnergyContainer container : info.getContainers()) {
            long offered = container.extract(container.getEnergy(), Action.SIMULATE, AutomationType.INTERNAL);
            if (offered <= 0L) {
                continue;
            }
            long accepted = offered - target.insertEnergy(offered, Action.SIMULATE);
            if (accepted > 0L) {
                long taken = container.extract(accepted, Action.EXECUTE, AutomationType.INTERNAL);
                target.insertEnergy(taken, Action.EXECUTE);
            }
        }
    }

    private void ejectChemicals(IChemicalHandler target, ChemicalSlotInfo info) {
        if (target == null) {
            return;
        }
        for (IChemicalTank tank : info.getTanks()) {
            ChemicalStack offered = tank.extract(chemicalEjectRate.getAsLong(), Action.SIMULATE, AutomationType.INTERNAL);
            if (offered.isEmpty()) {
                continue;
            }
            long accepted = offered.getAmount() - target.insertChemical(offered, Action.SIMULATE).getAmount();
            if (accepted > 0L) {
                ChemicalStack taken = tank.extract(accepted, Action.EXECUTE, AutomationType.INTERNAL);
                target.insertChemical(taken, Action.EXECUTE);
            }
        }
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider provider) {
        if (nbt.contains("ejector")) {
            strictInput = nbt.getCompound("ejector").getBoolean("strictInput");
        }
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider provider) {
        CompoundTag ejector = new CompoundTag();
        ejector.putBoolean("strictInput", strictInput);
        nbt.put("ejector", ejector);
    }

    @Override
    public void collectImplicitComponents(DataComponentMap.Builder builder) {
        builder.set(MekanismDataComponents.EJECTOR, new AttachedEjector(strictInput));
    }

    @Override
    public void applyImplicitComponents(ImplicitComponents input) {
        AttachedEjector attached = input.get(MekanismDataComponents.EJECTOR);
        if (attached != null) {
            strictInput = attached.strictInput();
        }
    }
}
