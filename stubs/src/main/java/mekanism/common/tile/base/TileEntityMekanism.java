// Stand-in for Mekanism's mekanism.common.tile.base.TileEntityMekanism: the base of Mekanism machines (slots, tanks, energy, components, security, redstone, saving, ticking), only the members this mod calls.
package mekanism.common.tile.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import mekanism.api.IContentsListener;
import mekanism.api.Upgrade;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.security.SecurityMode;
import mekanism.common.attachments.containers.energy.AttachedEnergy;
import mekanism.common.attachments.containers.fluid.AttachedFluids;
import mekanism.common.attachments.containers.item.AttachedItems;
import mekanism.common.block.attribute.Attribute;
import mekanism.common.block.attribute.AttributeStateFacing;
import mekanism.common.block.attribute.AttributeUpgradeSupport;
import mekanism.common.block.interfaces.IHasTileEntity;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.capabilities.holder.energy.IEnergyContainerHolder;
import mekanism.common.capabilities.holder.fluid.IFluidTankHolder;
import mekanism.common.capabilities.holder.slot.IInventorySlotHolder;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.container.sync.SyncableFluidStack;
import mekanism.common.inventory.container.sync.SyncableLong;
import mekanism.common.lib.security.ISecurityTile;
import mekanism.common.registries.MekanismDataComponents;
import mekanism.common.tile.component.ITileComponent;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.TileComponentEjector;
import mekanism.common.tile.component.TileComponentUpgrade;
import mekanism.common.tile.interfaces.IRedstoneControl;
import mekanism.common.tile.interfaces.IUpgradeTile;
import mekanism.common.upgrade.IUpgradeData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * Construction order: {@link #presetVariables()} first (subclass fields are not yet initialised
 * then, so anything the container hooks need is set there), then the container hooks
 * {@link #getInitialEnergyContainers}, {@link #getInitialInventory}, {@link #getInitialFluidTanks}
 * (in this order, so energy slots can name their container) with this machine as the contents
 * listener, then the upgrade component when the block supports
 * upgrades. Each server tick runs {@link #onUpdateServer()} and then every component.
 */
public abstract class TileEntityMekanism extends TileEntityUpdateable
        implements IContentsListener, ISecurityTile, IUpgradeTile, IRedstoneControl {

    protected final Holder<Block> blockProvider;
    private final List<ITileComponent> components = new ArrayList<>();
    @Nullable
    private final IInventorySlotHolder itemHandler;
    @Nullable
    private final IFluidTankHolder fluidHandler;
    @Nullable
    private final IEnergyContainerHolder energyHandler;
    @Nullable
    protected final TileComponentUpgrade upgradeComponent;
    /** Whether the machine got a redstone signal this tick. */
    protected boolean redstone;
    private boolean redstoneLastTick;
    private RedstoneControl controlType = RedstoneControl.DISABLED;
    @Nullable
    private UUID ownerUUID;
    private SecurityMode securityMode = SecurityMode.PUBLIC;
    private boolean isActive;
    /** Server ticks run since the machine was made. */
    protected long ticker;

    public TileEntityMekanism(Holder<Block> blockProvider, BlockPos pos, BlockState state) {
        super(typeOf(blockProvider), pos, state);
        this.blockProvider = blockProvider;
        presetVariables();
        this.energyHandler = getInitialEnergyContainers(this);
        this.itemHandler = getInitialInventory(this);
        this.fluidHandler = getInitialFluidTanks(this);
        Set<Upgrade> supported = getSupportedUpgrades();
        this.upgradeComponent = supported.isEmpty() ? null : new TileComponentUpgrade(this, supported);
    }

    @Nullable
    private static BlockEntityType<?> typeOf(Holder<Block> blockProvider) {
        return blockProvider.value() instanceof IHasTileEntity<?> hasTile ? hasTile.getTileType().get() : null;
    }

    // ---------------------------------------------------------------- construction hooks

    /** Runs before any container hook; set here what those hooks need. */
    protected void presetVariables() {
    }

    @Nullable
    protected IInventorySlotHolder getInitialInventory(IContentsListener listener) {
        return null;
    }

    @Nullable
    protected IFluidTankHolder getInitialFluidTanks(IContentsListener listener) {
        return null;
    }

    @Nullable
    protected IEnergyContainerHolder getInitialEnergyContainers(IContentsListener listener) {
        return null;
    }

    /** The upgrades the machine takes; by default those of the block's {@link AttributeUpgradeSupport}. */
    protected Set<Upgrade> getSupportedUpgrades() {
        AttributeUpgradeSupport support = Attribute.get(getBlockType(), AttributeUpgradeSupport.class);
        return support == null ? Set.of() : support.supportedUpgrades();
    }

    // ---------------------------------------------------------------- block and components

    public Block getBlockType() {
        return blockProvider.value();
    }

    public Holder<Block> getBlockHolder() {
        return blockProvider;
    }

    public void addComponent(ITileComponent component) {
        components.add(component);
    }

    /** The machine's components (live list: replacing a component means removing the old one from it). */
    public List<ITileComponent> getComponents() {
        return components;
    }

    @Nullable
    @Override
    public TileComponentUpgrade getComponent() {
        return upgradeComponent;
    }

    @Override
    public void recalculateUpgrades(Upgrade upgrade) {
        if (upgrade == Upgrade.SPEED || upgrade == Upgrade.ENERGY) {
            for (IEnergyContainer container : getEnergyContainers(null)) {
                if (container instanceof MachineEnergyContainer<?> machine) {
                    machine.updateEnergyPerTick();
                    if (upgrade == Upgrade.ENERGY) {
                        machine.updateMaxEnergy();
                    }
                }
            }
        }
    }

    /** The world direction the machine's front faces (NORTH for blocks without a facing). */
    public Direction getDirection() {
        AttributeStateFacing facing = Attribute.get(getBlockType(), AttributeStateFacing.class);
        return facing == null ? Direction.NORTH : facing.getDirection(getBlockState());
    }

    /** Machines here never hold radiation. */
    public float getRadiationScale() {
        return 0F;
    }

    // ---------------------------------------------------------------- containers

    public boolean hasInventory() {
        return itemHandler != null;
    }

    /** The item slots exposed to the side; all slots for a null side. */
    public List<IInventorySlot> getInventorySlots(@Nullable Direction side) {
        return itemHandler == null ? List.of() : itemHandler.getInventorySlots(side);
    }

    public boolean canHandleFluid() {
        return fluidHandler != null;
    }

    public List<IExtendedFluidTank> getFluidTanks(@Nullable Direction side) {
        return fluidHandler == null ? List.of() : fluidHandler.getTanks(side);
    }

    public boolean canHandleEnergy() {
        return energyHandler != null;
    }

    public List<IEnergyContainer> getEnergyContainers(@Nullable Direction side) {
        return energyHandler == null ? List.of() : energyHandler.getEnergyContainers(side);
    }

    /** Any contents change marks the machine for saving. */
    @Override
    public void onContentsChanged() {
        markForSave();
    }

    // ---------------------------------------------------------------- activity and redstone

    public boolean getActive() {
        return isActive;
    }

    /**
     * This stub only flips a field, saves and sends an update at once, unlike Mekanism, which
     * keeps the active state in the block state and can hold back the change for a configured
     * deactivation delay.
     */
    public void setActive(boolean active) {
        if (isActive != active) {
            isActive = active;
            markForSave();
            sendUpdatePacket();
        }
    }

    @Override
    public RedstoneControl getControlType() {
        return controlType;
    }

    @Override
    public void setControlType(RedstoneControl type) {
        if (type != null && controlType != type) {
            controlType = type;
            markForSave();
        }
    }

    @Override
    public boolean isPowered() {
        return redstone;
    }

    @Override
    public boolean wasPowered() {
        return redstoneLastTick;
    }

    /** Whether the redstone control lets the machine run this tick. */
    public boolean canFunction() {
        return switch (controlType) {
            case DISABLED -> true;
            case HIGH -> redstone;
            case LOW -> !redstone;
            case PULSE -> redstone && !redstoneLastTick;
        };
    }

    // ---------------------------------------------------------------- security

    @Nullable
    @Override
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    @Override
    public void setOwnerUUID(@Nullable UUID owner) {
        ownerUUID = owner;
        markForSave();
    }

    @Override
    public SecurityMode getSecurityMode() {
        return securityMode;
    }

    @Override
    public void setSecurityMode(SecurityMode mode) {
        if (mode != null && securityMode != mode) {
            securityMode = mode;
            markForSave();
        }
    }

    // ---------------------------------------------------------------- ticking

    /** The server ticker of Mekanism machine blocks. */
    public static void tickServer(Level level, BlockPos pos, BlockState state, TileEntityMekanism tile) {
        tile.tickServerInternal();
    }

    /** The client ticker of Mekanism machine blocks. */
    public static void tickClient(Level level, BlockPos pos, BlockState state, TileEntityMekanism tile) {
        tile.onUpdateClient();
    }

    private void tickServerInternal() {
        redstoneLastTick = redstone;
        if (level != null) {
            redstone = level.hasNeighborSignal(worldPosition);
        }
        boolean sendUpdatePacket = onUpdateServer();
        for (ITileComponent component : List.copyOf(components)) {
            component.tickServer();
        }
        if (sendUpdatePacket) {
            sendUpdatePacket();
        }
        ticker++;
    }

    /** The machine's own server work for one tick; true asks for a client update. */
    protected boolean onUpdateServer() {
        return false;
    }

    protected void onUpdateClient() {
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        for (ITileComponent component : components) {
            component.removed();
        }
    }

    // ---------------------------------------------------------------- saving

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider provider) {
        super.saveAdditional(nbt, provider);
        writeContents(nbt, provider);
        for (ITileComponent component : components) {
            component.write(nbt, provider);
        }
        nbt.putInt("controlType", controlType.ordinal());
        nbt.putBoolean("redstone", redstone);
        if (ownerUUID != null) {
            nbt.putUUID("owner", ownerUUID);
        }
        nbt.putInt("securityMode", securityMode.ordinal());
        nbt.putBoolean("active", isActive);
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider provider) {
        super.loadAdditional(nbt, provider);
        // Components first: the upgrades set the energy capacity the stored energy is read into.
        for (ITileComponent component : components) {
            component.read(nbt, provider);
        }
        readContents(nbt, provider);
        controlType = RedstoneControl.byIndexStatic(nbt.getInt("controlType"));
        redstone = nbt.getBoolean("redstone");
        ownerUUID = nbt.hasUUID("owner") ? nbt.getUUID("owner") : null;
        securityMode = SecurityMode.byIndexStatic(nbt.getInt("securityMode"));
        isActive = nbt.getBoolean("active");
    }

    /** Items ("Items", each with "Slot"), tanks ("FluidTanks", "Tank") and energy ("EnergyContainers", "Container"). */
    private void writeContents(CompoundTag nbt, HolderLookup.Provider provider) {
        if (hasInventory()) {
            nbt.put("Items", writeList(getInventorySlots(null), "Slot", slot -> slot.serializeNBT(provider)));
        }
        if (canHandleFluid()) {
            nbt.put("FluidTanks", writeList(getFluidTanks(null), "Tank", tank -> tank.serializeNBT(provider)));
        }
        if (canHandleEnergy()) {
            nbt.put("EnergyContainers", writeList(getEnergyContainers(null), "Container", container -> container.serializeNBT(provider)));
        }
    }

    private void readContents(CompoundTag nbt, HolderLookup.Provider provider) {
        if (hasInventory() && nbt.contains("Items", Tag.TAG_LIST)) {
            List<IInventorySlot> slots = getInventorySlots(null);
            readList(nbt.getList("Items", Tag.TAG_COMPOUND), "Slot", slots.size(), (index, tag) -> slots.get(index).deserializeNBT(provider, tag));
        }
        if (canHandleFluid() && nbt.contains("FluidTanks", Tag.TAG_LIST)) {
            List<IExtendedFluidTank> tanks = getFluidTanks(null);
            readList(nbt.getList("FluidTanks", Tag.TAG_COMPOUND), "Tank", tanks.size(), (index, tag) -> tanks.get(index).deserializeNBT(provider, tag));
        }
        if (canHandleEnergy() && nbt.contains("EnergyContainers", Tag.TAG_LIST)) {
            List<IEnergyContainer> containers = getEnergyContainers(null);
            readList(nbt.getList("EnergyContainers", Tag.TAG_COMPOUND), "Container", containers.size(),
                    (index, tag) -> containers.get(index).deserializeNBT(provider, tag));
        }
    }

    private static <T> ListTag writeList(List<T> contents, String indexKey, java.util.function.Function<T, CompoundTag> writer) {
        ListTag list = new ListTag();
        for (int i = 0; i < contents.size(); i++) {
            CompoundTag tag = writer.apply(contents.get(i));
            if (!tag.isEmpty()) {
                tag.putInt(indexKey, i);
                list.add(tag);
            }
        }
        return list;
    }

    private interface IndexedReader {
        void read(int index, CompoundTag tag);
    }

    private static void readList(ListTag list, String indexKey, int size, IndexedReader reader) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int index = tag.getInt(indexKey);
            if (index >= 0 && index < size) {
                reader.read(index, tag);
            }
        }
    }

    /** Data that stays with the machine's item when it is broken: the redstone control. */
    public void writeSustainedData(HolderLookup.Provider provider, CompoundTag data) {
        data.putInt("controlType", controlType.ordinal());
    }

    public void readSustainedData(HolderLookup.Provider provider, CompoundTag data) {
        if (data.contains("controlType")) {
            controlType = RedstoneControl.byIndexStatic(data.getInt("controlType"));
        }
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        if (hasInventory()) {
            List<ItemStack> stacks = new ArrayList<>();
            for (IInventorySlot slot : getInventorySlots(null)) {
                stacks.add(slot.getStack().copy());
            }
            builder.set(MekanismDataComponents.ATTACHED_ITEMS, new AttachedItems(stacks));
        }
        if (canHandleFluid()) {
            List<FluidStack> fluids = new ArrayList<>();
            for (IExtendedFluidTank tank : getFluidTanks(null)) {
                fluids.add(tank.getFluid().copy());
            }
            builder.set(MekanismDataComponents.ATTACHED_FLUIDS, new AttachedFluids(fluids));
        }
        if (canHandleEnergy()) {
            List<Long> energy = new ArrayList<>();
            for (IEnergyContainer container : getEnergyContainers(null)) {
                energy.add(container.getEnergy());
            }
            builder.set(MekanismDataComponents.ATTACHED_ENERGY, new AttachedEnergy(energy));
        }
        for (ITileComponent component : components) {
            component.collectImplicitComponents(builder);
        }
        if (level != null) {
            CompoundTag sustained = new CompoundTag();
            writeSustainedData(level.registryAccess(), sustained);
            if (!sustained.isEmpty()) {
                builder.set(MekanismDataComponents.SUSTAINED_DATA, sustained);
            }
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        AttachedItems items = input.get(MekanismDataComponents.ATTACHED_ITEMS);
        if (items != null) {
            List<IInventorySlot> slots = getInventorySlots(null);
            for (int i = 0; i < slots.size() && i < items.containers().size(); i++) {
                slots.get(i).setStack(items.containers().get(i));
            }
        }
        AttachedFluids fluids = input.get(MekanismDataComponents.ATTACHED_FLUIDS);
        if (fluids != null) {
            List<IExtendedFluidTank> tanks = getFluidTanks(null);
            for (int i = 0; i < tanks.size() && i < fluids.containers().size(); i++) {
                tanks.get(i).setStack(fluids.containers().get(i));
            }
        }
        AttachedEnergy energy = input.get(MekanismDataComponents.ATTACHED_ENERGY);
        if (energy != null) {
            List<IEnergyContainer> containers = getEnergyContainers(null);
            for (int i = 0; i < containers.size() && i < energy.containers().size(); i++) {
                containers.get(i).setEnergy(energy.containers().get(i));
            }
        }
        ITileComponent.ImplicitComponents view = new ITileComponent.ImplicitComponents() {
            @Nullable
            @Override
            public <T> T get(DataComponentType<T> type) {
                return input.get(type);
            }
        };
        for (ITileComponent component : components) {
            component.applyImplicitComponents(view);
        }
        CompoundTag sustained = input.get(MekanismDataComponents.SUSTAINED_DATA);
        if (sustained != null && level != null) {
            readSustainedData(level.registryAccess(), sustained);
        }
    }

    // ---------------------------------------------------------------- configuration card and tier upgrades

    /** What a configuration card copies: redstone control, side configuration and ejector. */
    public CompoundTag getConfigurationData(HolderLookup.Provider provider, @Nullable Player player) {
        CompoundTag data = new CompoundTag();
        data.putInt("controlType", controlType.ordinal());
        for (ITileComponent component : components) {
            if (component instanceof TileComponentConfig || component instanceof TileComponentEjector) {
                component.write(data, provider);
            }
        }
        return data;
    }

    public void setConfigurationData(HolderLookup.Provider provider, @Nullable Player player, CompoundTag data) {
        if (data.contains("controlType")) {
            setControlType(RedstoneControl.byIndexStatic(data.getInt("controlType")));
        }
        for (ITileComponent component : components) {
            if (component instanceof TileComponentConfig || component instanceof TileComponentEjector) {
                component.read(data, provider);
            }
        }
        markForSave();
        invalidateCapabilities();
    }

    /** Configuration data may be pasted onto machines of the same block. */
    public boolean isConfigurationDataCompatible(Block block) {
        return block == getBlockType();
    }

    /** What the machine hands over when upgraded to a higher tier; null when it hands nothing. */
    @Nullable
    public IUpgradeData getUpgradeData(HolderLookup.Provider provider) {
        return null;
    }

    public void parseUpgradeData(HolderLookup.Provider provider, IUpgradeData upgradeData) {
    }

    /** Sets up what the machine's menu keeps in sync: its fluid tanks, its energy, then what its components track. */
    public void addContainerTrackers(MekanismContainer container) {
        for (IExtendedFluidTank tank : getFluidTanks(null)) {
            container.track(SyncableFluidStack.create(tank));
        }
        for (IEnergyContainer energy : getEnergyContainers(null)) {
            container.track(SyncableLong.create(energy::getEnergy, energy::setEnergy));
        }
        for (ITileComponent component : components) {
            component.trackForMainContainer(container);
        }
    }
}
