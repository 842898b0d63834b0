/*
 * Ejects a machine's items and fluids to neighbouring blocks through an OutputCustody, and hands
 * everything else to Mekanism's own ejector. setOutputData must run first, because outputSlots and
 * outputTanks find their targets through the stored config. On each server tick, tickServer first
 * pours custody contents back into the output slots and tanks, then lets Mekanism's tick call
 * eject. For each output side, eject takes items or fluid out of the source first, hands them to
 * the neighbour through the custody, and puts any rest back. Anything that cannot go back is
 * retained in custody. read and write carry the custody in the machine's NBT.
 */
package com.jalvinex.productivebeesgenesis.logistics;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.RelativeSide;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.TileComponentEjector;
import mekanism.common.tile.component.config.ConfigInfo;
import mekanism.common.tile.component.config.DataType;
import mekanism.common.tile.component.config.slot.FluidSlotInfo;
import mekanism.common.tile.component.config.slot.ISlotInfo;
import mekanism.common.tile.component.config.slot.InventorySlotInfo;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The ejector of this mod's machines. It owns the machine's {@link OutputCustody}: items and
 * fluids it ejects pass through the custody, so a neighbour that fails mid-insert leaves the
 * amount suspended instead of lost or doubled; it saves the custody with the machine and puts
 * resolved custody back into the machine's outputs.
 */
public class GenesisTileComponentEjector extends TileComponentEjector {
    /**
     * write leaves this key out when the custody has nothing to save, so read may pass loadRaw a
     * null tag, which is what CompoundTag.get returns for a missing key.
     */
    private static final String CUSTODY_KEY = "productivebeesgenesis_output_custody";

    private final OutputCustody custody;
    /**
     * Caps how many items ejectItem offers from one slot per call.
     */
    private final IntSupplier itemLimit;
    /**
     * Stays null until setOutputData runs; until then outputSlots and outputTanks return empty
     * lists, so recovered custody has nowhere to go.
     */
    private TileComponentConfig config;

    public GenesisTileComponentEjector(TileEntityMekanism tile, LongSupplier chemicalRate, IntSupplier itemLimit) {
        super(tile, chemicalRate, itemLimit);
        this.itemLimit = itemLimit;
        // The custody gets the machine's markForSave as its callback, so it can flag the machine
        // for saving.
        this.custody = new OutputCustody(tile::markForSave);
    }

    /**
     * Puts a new ejector in place of {@code old}. The old one is taken out of the machine's
     * components, or both would eject.
     */
    public static GenesisTileComponentEjector replace(TileEntityMekanism tile, TileComponentEjector old,
                                                      LongSupplier chemicalRate, IntSupplier itemLimit) {
        if (old != null) {
            tile.getComponents().remove(old);
        }
        GenesisTileComponentEjector ejector = new GenesisTileComponentEjector(tile, chemicalRate, itemLimit);
        // Only the strict-input flag is carried over from the old ejector.
        if (old != null && old.hasStrictInput()) {
            ejector.setStrictInput(true);
        }
        return ejector;
    }

    public OutputCustody outputCustody() {
        return custody;
    }

    @Override
    public GenesisTileComponentEjector setOutputData(TileComponentConfig config, TransmissionType... types) {
        super.setOutputData(config, types);
        // Kept so that recovery can find the item and fluid output slots of this config.
        this.config = config;
        return this;
    }

    @Override
    public void tickServer() {
        Level level = tile.getLevel();
        // Recovery runs before super.tickServer, so returned outputs are back in the slots before
        // this tick's ejection sees them. Pooled fluid recovery tries every output tank. Per-tank
        // fluid recovery gets a single-tank filler by index. It gets null when the saved index is
        // at or past the current tank count.
        if (level != null && !level.isClientSide()) {
            custody.recoverItem(stack -> insertLocal(outputSlots(), stack));
            List<IExtendedFluidTank> tanks = outputTanks();
            custody.recoverFluid(stack -> fillLocal(tanks, stack));
            custody.recoverLocalFluids(index -> index < tanks.size()
                    ? stack -> fillLocal(List.of(tanks.get(index)), stack)
                    : null);
        }
        super.tickServer();
    }

    @Override
    protected void eject(TransmissionType type, ConfigInfo info) {
        // Chemicals and any other types go through Mekanism's ejection unchanged; only items and
        // fluids pass through the custody.
        if (type != TransmissionType.ITEM && type != TransmissionType.FLUID) {
            super.eject(type, info);
            return;
        }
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
            // A label such as "eject/north", recorded by the custody with whatever it holds for
            // this side.
            String destination = "eject/" + direction.getSerializedName();
            if (slotInfo instanceof InventorySlotInfo items) {
                // The neighbour's capability is queried on its face that touches this machine.
                // With no handler, the loop runs over an empty list and nothing is sent.
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, target, direction.getOpposite());
                for (IInventorySlot slot : handler == null ? List.<IInventorySlot>of() : items.getSlots()) {
                    // A blocked custody ends the whole call, so later slots and sides are not
                    // tried this time.
                    if (custody.externalOutputBlocked()) {
                        return;
                    }
                    ejectItem(slot, handler, destination);
                }
            } else if (slotInfo instanceof FluidSlotInfo fluids) {
                IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, target, direction.getOpposite());
                for (IExtendedFluidTank tank : handler == null ? List.<IExtendedFluidTank>of() : fluids.getTanks()) {
                    if (custody.externalOutputBlocked()) {
                        return;
                    }
                    ejectFluid(tank, handler, destination);
                }
            }
        }
    }

    /** Takes the items out of the slot first, so a failing neighbour can never double them. */
    private void ejectItem(IInventorySlot slot, IItemHandler handler, String destination) {
        // A simulated extract finds what the slot could give, up to itemLimit. A simulated insert
        // finds how much the neighbour would take. Only that amount is extracted for real.
        // Example: 64 items in the slot, a limit of 32 and a neighbour with room for 10 gives
        // sendable 10, and 10 leave the slot.
        ItemStack offered = slot.extractItem(itemLimit.getAsInt(), Action.SIMULATE, AutomationType.INTERNAL);
        int sendable = ItemPushHelper.simulateInsert(handler, offered);
        if (sendable <= 0) {
            return;
        }
        ItemStack taken = slot.extractItem(sendable, Action.EXECUTE, AutomationType.INTERNAL);
        if (taken.isEmpty()) {
            return;
        }
        // Whatever the neighbour did not take goes back into the same slot. If the slot refuses
        // part of it, that part goes to retain.
        ItemStack left = ItemPushHelper.insert(handler, taken, custody, destination);
        if (!left.isEmpty()) {
            retain(slot.insertItem(left, Action.EXECUTE, AutomationType.INTERNAL), FluidStack.EMPTY, destination);
        }
    }

    private void ejectFluid(IExtendedFluidTank tank, IFluidHandler handler, String destination) {
        FluidStack offered = tank.extract(tank.getFluidAmount(), Action.SIMULATE, AutomationType.INTERNAL);
        if (offered.isEmpty()) {
            return;
        }
        // The neighbour is given a copy, not the stack returned by the tank's extract.
        int sendable = handler.fill(offered.copy(), IFluidHandler.FluidAction.SIMULATE);
        if (sendable <= 0) {
            return;
        }
        FluidStack taken = tank.extract(sendable, Action.EXECUTE, AutomationType.INTERNAL);
        if (taken.isEmpty()) {
            return;
        }
        // The custody runs the real fill and reports how much was accepted. Example: 1000 mB taken
        // and 600 accepted leaves 400 mB, which is put back into the tank; any part the tank
        // refuses is retained.
        long accepted = custody.handoffFluid(taken, taken.getAmount(), destination,
                () -> handler.fill(taken.copy(), IFluidHandler.FluidAction.EXECUTE));
        int left = taken.getAmount() - (int) accepted;
        if (left > 0) {
            retain(ItemStack.EMPTY, tank.insert(taken.copyWithAmount(left), Action.EXECUTE, AutomationType.INTERNAL),
                    destination);
        }
    }

    /** What could not go back where it came from is kept in custody and recovered later. */
    private void retain(ItemStack item, FluidStack fluid, String destination) {
        if (item.isEmpty() && fluid.isEmpty()) {
            return;
        }
        // If the custody is blocked, nothing is kept and the amounts only appear in the error log.
        if (custody.blocked()) {
            ProductiveBeesGenesis.LOGGER.error("Ejected output could not be returned or retained: pos={}, item={}, fluid={} x{}",
                    tile.getBlockPos(), item, fluid.getFluid(), fluid.getAmount());
        } else if (!item.isEmpty()) {
            custody.retainItem(item, destination);
        } else {
            custody.retainFluid(fluid, fluid.getAmount(), destination);
        }
    }

    private List<IInventorySlot> outputSlots() {
        // Output slots are those behind the OUTPUT data type of the item config. Any other shape
        // yields an empty list.
        ConfigInfo info = config == null ? null : config.getConfig(TransmissionType.ITEM);
        return info != null && info.getSlotInfo(DataType.OUTPUT) instanceof InventorySlotInfo slots
                ? slots.getSlots() : List.of();
    }

    private List<IExtendedFluidTank> outputTanks() {
        ConfigInfo info = config == null ? null : config.getConfig(TransmissionType.FLUID);
        return info != null && info.getSlotInfo(DataType.OUTPUT) instanceof FluidSlotInfo tanks
                ? tanks.getTanks() : List.of();
    }

    /** Tops up matching stacks first, then fills empty slots; returns how many items went in. */
    private static int insertLocal(List<IInventorySlot> slots, ItemStack stack) {
        // Working on a copy leaves the caller's count intact for the final subtraction.
        ItemStack remainder = stack.copy();
        for (int pass = 0; pass < 2 && !remainder.isEmpty(); pass++) {
            for (IInventorySlot slot : slots) {
                if (remainder.isEmpty()) {
                    break;
                }
                // The first pass skips empty slots and slots holding a different item or different
                // components. The second pass skips slots that are already filled. Example: for 40
                // items and a matching slot with room for 14, pass 0 puts in 14 and pass 1 puts 26
                // into the first empty slot, returning 40.
                if (pass == 0 ? slot.isEmpty() || !ItemStack.isSameItemSameComponents(slot.getStack(), remainder)
                        : !slot.isEmpty()) {
                    continue;
                }
                remainder = slot.insertItem(remainder, Action.EXECUTE, AutomationType.INTERNAL);
            }
        }
        return stack.getCount() - remainder.getCount();
    }

    /**
     * Fills the tanks in list order and returns the amount accepted.
     */
    private static int fillLocal(List<IExtendedFluidTank> tanks, FluidStack stack) {
        FluidStack remainder = stack.copy();
        for (IExtendedFluidTank tank : tanks) {
            if (remainder.isEmpty()) {
                break;
            }
            remainder = tank.insert(remainder, Action.EXECUTE, AutomationType.INTERNAL);
        }
        return stack.getAmount() - remainder.getAmount();
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider provider) {
        super.read(nbt, provider);
        // Mekanism's ejector state is read before the custody.
        custody.loadRaw(provider, nbt.get(CUSTODY_KEY));
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider provider) {
        super.write(nbt, provider);
        CompoundTag saved = custody.save(provider);
        // Machines with empty custody save no extra key.
        if (!saved.isEmpty()) {
            nbt.put(CUSTODY_KEY, saved);
        }
    }
}
