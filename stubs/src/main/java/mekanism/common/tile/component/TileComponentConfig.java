// Stand-in for Mekanism's mekanism.common.tile.component.TileComponentConfig: a machine's side configuration per TransmissionType, only the members this mod calls.
package mekanism.common.tile.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import mekanism.api.RelativeSide;
import mekanism.api.chemical.IChemicalTank;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.attachments.component.AttachedSideConfig;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.registries.MekanismDataComponents;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.component.config.ConfigInfo;
import mekanism.common.tile.component.config.DataType;
import mekanism.common.tile.component.config.slot.ChemicalSlotInfo;
import mekanism.common.tile.component.config.slot.EnergySlotInfo;
import mekanism.common.tile.component.config.slot.FluidSlotInfo;
import mekanism.common.tile.component.config.slot.ISlotInfo;
import mekanism.common.tile.component.config.slot.InventorySlotInfo;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public class TileComponentConfig implements ITileComponent {

    public final TileEntityMekanism tile;
    private final Map<TransmissionType, ConfigInfo> configInfo = new EnumMap<>(TransmissionType.class);
    private final Map<TransmissionType, List<Consumer<RelativeSide>>> configChangeListeners = new EnumMap<>(TransmissionType.class);
    private final List<TransmissionType> transmissionTypes = new ArrayList<>();

    public TileComponentConfig(TileEntityMekanism tile, TransmissionType... types) {
        this.tile = tile;
        for (TransmissionType type : types) {
            addSupported(type);
        }
        tile.addComponent(this);
    }

    public void addSupported(TransmissionType type) {
        if (!configInfo.containsKey(type)) {
            configInfo.put(type, new ConfigInfo());
            transmissionTypes.add(type);
        }
    }

    public List<TransmissionType> getTransmissions() {
        return List.copyOf(transmissionTypes);
    }

    public boolean supports(TransmissionType type) {
        return configInfo.containsKey(type);
    }

    @Nullable
    public ConfigInfo getConfig(TransmissionType type) {
        return configInfo.get(type);
    }

    /** Runs the listener with the side whenever a side of this type is changed through {@link #sideChanged}. */
    public void addConfigChangeListener(TransmissionType type, Consumer<RelativeSide> listener) {
        configChangeListeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    /** Tells listeners and neighbours that a side of the given type changed and marks the machine for saving. */
    public void sideChanged(TransmissionType type, RelativeSide side) {
        tile.markForSave();
        if (tile.getLevel() != null) {
            tile.invalidateCapabilities();
        }
        for (Consumer<RelativeSide> listener : configChangeListeners.getOrDefault(type, List.of())) {
            listener.accept(side);
        }
    }

    /**
     * Item sides: INPUT exposes the input slots (insert only), OUTPUT the output slots (extract
     * only), INPUT_OUTPUT both, ENERGY the energy slot. Defaults: left and top INPUT, right
     * OUTPUT, back and bottom ENERGY; ejecting is allowed.
     */
    public ConfigInfo setupItemIOConfig(List<? extends IInventorySlot> inputSlots, List<? extends IInventorySlot> outputSlots,
            @Nullable IInventorySlot energySlot, boolean alwaysAllow) {
        ConfigInfo itemConfig = require(TransmissionType.ITEM);
        itemConfig.addSlotInfo(DataType.INPUT, new InventorySlotInfo(true, alwaysAllow, inputSlots));
        itemConfig.addSlotInfo(DataType.OUTPUT, new InventorySlotInfo(alwaysAllow, true, outputSlots));
        List<IInventorySlot> ioSlots = new ArrayList<>(inputSlots);
        ioSlots.addAll(outputSlots);
        itemConfig.addSlotInfo(DataType.INPUT_OUTPUT, new InventorySlotInfo(true, true, ioSlots));
        if (energySlot != null) {
            itemConfig.addSlotInfo(DataType.ENERGY, new InventorySlotInfo(true, true, energySlot));
            itemConfig.setDataType(DataType.ENERGY, RelativeSide.BACK, RelativeSide.BOTTOM);
        }
        itemConfig.setDataType(DataType.INPUT, RelativeSide.LEFT, RelativeSide.TOP);
        itemConfig.setDataType(DataType.OUTPUT, RelativeSide.RIGHT);
        itemConfig.setCanEject(true);
        return itemConfig;
    }

    public ConfigInfo setupItemIOConfig(IInventorySlot inputSlot, IInventorySlot outputSlot, @Nullable IInventorySlot energySlot) {
        return setupItemIOConfig(List.of(inputSlot), List.of(outputSlot), energySlot, false);
    }

    /** Like {@link #setupItemIOConfig} with one more slot as EXTRA (default: front). */
    public ConfigInfo setupItemIOExtraConfig(List<? extends IInventorySlot> inputSlots, List<? extends IInventorySlot> outputSlots,
            IInventorySlot extraSlot, @Nullable IInventorySlot energySlot) {
        ConfigInfo itemConfig = setupItemIOConfig(inputSlots, outputSlots, energySlot, false);
        itemConfig.addSlotInfo(DataType.EXTRA, new InventorySlotInfo(true, true, extraSlot));
        itemConfig.setDataType(DataType.EXTRA, RelativeSide.FRONT);
        return itemConfig;
    }

    /** One container (or list) offered as INPUT on every side but the front. */
    public ConfigInfo setupInputConfig(TransmissionType type, Object container) {
        ConfigInfo config = require(type);
        config.addSlotInfo(DataType.INPUT, slotInfo(type, true, false, container));
        config.setDataType(DataType.INPUT, RelativeSide.LEFT, RelativeSide.RIGHT, RelativeSide.BACK, RelativeSide.TOP, RelativeSide.BOTTOM);
        return config;
    }

    /** One container (or list) offered as OUTPUT on the given sides; ejecting is allowed. */
    public ConfigInfo setupOutputConfig(TransmissionType type, Object container, RelativeSide... defaultOutputSides) {
        ConfigInfo config = require(type);
        config.addSlotInfo(DataType.OUTPUT, slotInfo(type, false, true, container));
        config.setDataType(DataType.OUTPUT, defaultOutputSides);
        config.setCanEject(true);
        return config;
    }

    /**
     * INPUT exposes the input container, OUTPUT the output one; the output side starts as OUTPUT
     * and every other side as INPUT.
     */
    public ConfigInfo setupIOConfig(TransmissionType type, Object inputContainer, Object outputContainer, RelativeSide outputSide) {
        return setupIOConfig(type, inputContainer, outputContainer, outputSide, false);
    }

    public ConfigInfo setupIOConfig(TransmissionType type, Object inputContainer, Object outputContainer, RelativeSide outputSide,
            boolean alwaysAllow) {
        ConfigInfo config = require(type);
        config.addSlotInfo(DataType.INPUT, slotInfo(type, true, alwaysAllow, inputContainer));
        config.addSlotInfo(DataType.OUTPUT, slotInfo(type, alwaysAllow, true, outputContainer));
        config.fill(DataType.INPUT);
        config.setDataType(DataType.OUTPUT, outputSide);
        return config;
    }

    private ConfigInfo require(TransmissionType type) {
        addSupported(type);
        return configInfo.get(type);
    }

    private static ISlotInfo slotInfo(TransmissionType type, boolean canInput, boolean canOutput, Object container) {
        List<?> contents = container instanceof Collection<?> collection ? List.copyOf(collection) : List.of(container);
        return switch (type) {
            case ITEM -> new InventorySlotInfo(canInput, canOutput, cast(contents, IInventorySlot.class));
            case FLUID -> new FluidSlotInfo(canInput, canOutput, cast(contents, IExtendedFluidTank.class));
            case ENERGY -> new EnergySlotInfo(canInput, canOutput, cast(contents, IEnergyContainer.class));
            case CHEMICAL -> new ChemicalSlotInfo(canInput, canOutput, cast(contents, IChemicalTank.class));
            case HEAT -> throw new IllegalArgumentException("Heat sides are not configurable here");
        };
    }

    private static <T> List<T> cast(List<?> contents, Class<T> type) {
        List<T> result = new ArrayList<>(contents.size());
        for (Object content : contents) {
            result.add(type.cast(content));
        }
        return result;
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider provider) {
        if (nbt.contains("config")) {
            readConfig(nbt.getCompound("config"));
        }
    }

    private void readConfig(CompoundTag config) {
        for (TransmissionType type : transmissionTypes) {
            if (config.contains(type.getTransmission())) {
                configInfo.get(type).read(config.getCompound(type.getTransmission()));
            }
        }
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider provider) {
        nbt.put("config", writeConfig());
    }

    private CompoundTag writeConfig() {
        CompoundTag config = new CompoundTag();
        for (TransmissionType type : transmissionTypes) {
            config.put(type.getTransmission(), configInfo.get(type).write());
        }
        return config;
    }

    @Override
    public void collectImplicitComponents(DataComponentMap.Builder builder) {
        builder.set(MekanismDataComponents.SIDE_CONFIG, new AttachedSideConfig(writeConfig()));
    }

    @Override
    public void applyImplicitComponents(ImplicitComponents input) {
        AttachedSideConfig attached = input.get(MekanismDataComponents.SIDE_CONFIG);
        if (attached != null) {
            readConfig(attached.config());
        }
    }
}
