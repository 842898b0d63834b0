// Stand-in for Mekanism's mekanism.common.inventory.slot.EnergyInventorySlot: a slot for batteries that charge or drain an energy container, only the members this mod calls.
package mekanism.common.inventory.slot;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.energy.IEnergyConversionHelper;
import mekanism.api.energy.IStrictEnergyHandler;
import mekanism.common.capabilities.Capabilities;
import mekanism.common.inventory.container.slot.ContainerSlotType;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class EnergyInventorySlot extends BasicInventorySlot {

    /** A slot whose item's energy (Mekanism joules or FE) fills the container. */
    public static EnergyInventorySlot fillOrConvert(IEnergyContainer energyContainer, @Nullable IContentsListener listener, int x, int y) {
        return new EnergyInventorySlot(energyContainer, listener, x, y);
    }

    /** A slot whose item is charged from the container. */
    public static EnergyInventorySlot drain(IEnergyContainer energyContainer, @Nullable IContentsListener listener, int x, int y) {
        // Here drain builds the same slot as fillOrConvert; in Mekanism the two factories check
        // items differently.
        return new EnergyInventorySlot(energyContainer, listener, x, y);
    }

    private final IEnergyContainer energyContainer;

    protected EnergyInventorySlot(IEnergyContainer energyContainer, @Nullable IContentsListener listener, int x, int y) {
        super(alwaysTrueBi, alwaysTrueBi, EnergyInventorySlot::holdsEnergy, listener, x, y);
        this.energyContainer = energyContainer;
        setSlotType(ContainerSlotType.POWER);
    }

    private static boolean holdsEnergy(ItemStack stack) {
        return stack.getCapability(Capabilities.STRICT_ENERGY.item()) != null
                || stack.getCapability(net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.ITEM) != null;
    }

    /** Moves energy from the item into the container, as much as the container needs. */
    public void fillContainerOrConvert() {
        // This stub only takes stored energy out of the item; Mekanism's version can also use up
        // an item through energy conversion recipes.
        if (isEmpty() || energyContainer.getNeeded() <= 0L) {
            return;
        }
        ItemStack stack = getStack();
        IStrictEnergyHandler strict = stack.getCapability(Capabilities.STRICT_ENERGY.item());
        if (strict != null) {
            long offered = strict.extractEnergy(energyContainer.getNeeded(), Action.SIMULATE);
            long accepted = offered - energyContainer.insert(offered, Action.SIMULATE, AutomationType.INTERNAL);
            if (accepted > 0L) {
                long taken = strict.extractEnergy(accepted, Action.EXECUTE);
                energyContainer.insert(taken, Action.EXECUTE, AutomationType.INTERNAL);
                onContentsChanged();
            }
            return;
        }
        IEnergyStorage forge = stack.getCapability(net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.ITEM);
        if (forge != null && forge.canExtract()) {
            var conversion = IEnergyConversionHelper.INSTANCE.feConversion();
            long neededFe = conversion.convertTo(energyContainer.getNeeded());
            int request = (int) Math.min(Integer.MAX_VALUE, neededFe);
            int fe = forge.extractEnergy(request, true);
            if (fe > 0) {
                int taken = forge.extractEnergy(fe, false);
                energyContainer.insert(conversion.convertFrom(taken), Action.EXECUTE, AutomationType.INTERNAL);
                onContentsChanged();
            }
        }
    }

    /** Moves energy from the container into the item. */
    public void drainContainer() {
        if (isEmpty() || energyContainer.isEmpty()) {
            return;
        }
        // FE-only items get no charge in this stub; Mekanism also charges them through its FE
        // compatibility wrapper.
        IStrictEnergyHandler strict = getStack().getCapability(Capabilities.STRICT_ENERGY.item());
        if (strict != null) {
            long available = energyContainer.extract(energyContainer.getEnergy(), Action.SIMULATE, AutomationType.INTERNAL);
            long accepted = available - strict.insertEnergy(available, Action.SIMULATE);
            if (accepted > 0L) {
                long taken = energyContainer.extract(accepted, Action.EXECUTE, AutomationType.INTERNAL);
                strict.insertEnergy(taken, Action.EXECUTE);
                onContentsChanged();
            }
        }
    }
}
