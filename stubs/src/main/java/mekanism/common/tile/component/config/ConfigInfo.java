// Stand-in for Mekanism's mekanism.common.tile.component.config.ConfigInfo: one transmission type's side configuration (data type per side, eject flag), only the members this mod calls.
package mekanism.common.tile.component.config;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import mekanism.api.RelativeSide;
import mekanism.common.tile.component.config.slot.ISlotInfo;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public class ConfigInfo {

    private final Map<RelativeSide, DataType> sideConfig = new EnumMap<>(RelativeSide.class);
    private final Map<DataType, ISlotInfo> slotInfo = new LinkedHashMap<>();
    private boolean canEject;
    private boolean ejecting;

    public ConfigInfo() {
        for (RelativeSide side : RelativeSide.values()) {
            sideConfig.put(side, DataType.NONE);
        }
    }

    public DataType getDataType(RelativeSide side) {
        return sideConfig.getOrDefault(side, DataType.NONE);
    }

    /**
     * Sets the data type of the given sides; returns true when any side changed. A data type
     * without slot info (other than NONE) is refused.
     */
    public boolean setDataType(DataType dataType, RelativeSide... sides) {
        if (dataType != DataType.NONE && !slotInfo.containsKey(dataType)) {
            return false;
        }
        boolean changed = false;
        for (RelativeSide side : sides) {
            changed |= sideConfig.put(side, dataType) != dataType;
        }
        return changed;
    }

    /** Sets every side to the data type. */
    public void fill(DataType dataType) {
        setDataType(dataType, RelativeSide.values());
    }

    public Map<RelativeSide, DataType> getSideConfig() {
        return Collections.unmodifiableMap(sideConfig);
    }

    public Set<RelativeSide> getSidesForData(DataType dataType) {
        Set<RelativeSide> sides = EnumSet.noneOf(RelativeSide.class);
        sideConfig.forEach((side, type) -> {
            if (type == dataType) {
                sides.add(side);
            }
        });
        return sides;
    }

    public void addSlotInfo(DataType dataType, ISlotInfo info) {
        slotInfo.put(dataType, info);
    }

    @Nullable
    public ISlotInfo getSlotInfo(DataType dataType) {
        return slotInfo.get(dataType);
    }

    /** What the side exposes, or null when it exposes nothing. */
    @Nullable
    public ISlotInfo getSlotInfo(RelativeSide side) {
        DataType type = getDataType(side);
        return type == DataType.NONE ? null : slotInfo.get(type);
    }

    /** The data types this configuration offers, NONE first. */
    public Set<DataType> getSupportedDataTypes() {
        Set<DataType> types = EnumSet.of(DataType.NONE);
        types.addAll(slotInfo.keySet());
        return types;
    }

    public boolean supports(DataType dataType) {
        return dataType == DataType.NONE || slotInfo.containsKey(dataType);
    }

    /** The next supported data type after the side's current one (wrapping), as the GUI cycles it. */
    public DataType incrementDataType(RelativeSide side) {
        return step(side, 1);
    }

    public DataType decrementDataType(RelativeSide side) {
        return step(side, -1);
    }

    private DataType step(RelativeSide side, int direction) {
        DataType[] supported = getSupportedDataTypes().toArray(DataType[]::new);
        DataType current = getDataType(side);
        int index = 0;
        for (int i = 0; i < supported.length; i++) {
            if (supported[i] == current) {
                index = i;
            }
        }
        DataType next = supported[Math.floorMod(index + direction, supported.length)];
        setDataType(next, side);
        return next;
    }

    public boolean canEject() {
        return canEject;
    }

    public void setCanEject(boolean canEject) {
        this.canEject = canEject;
    }

    public boolean isEjecting() {
        return canEject && ejecting;
    }

    public void setEjecting(boolean ejecting) {
        this.ejecting = ejecting;
    }

    /** {@code {ejecting, sides: [data type ordinal per RelativeSide ordinal]}}. */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("ejecting", ejecting);
        int[] sides = new int[RelativeSide.values().length];
        for (RelativeSide side : RelativeSide.values()) {
            sides[side.ordinal()] = getDataType(side).ordinal();
        }
        tag.putIntArray("sides", sides);
        return tag;
    }

    public void read(CompoundTag tag) {
        if (tag.contains("ejecting")) {
            ejecting = tag.getBoolean("ejecting");
        }
        int[] sides = tag.getIntArray("sides");
        for (RelativeSide side : RelativeSide.values()) {
            if (side.ordinal() < sides.length) {
                DataType type = DataType.byIndexStatic(sides[side.ordinal()]);
                if (supports(type)) {
                    sideConfig.put(side, type);
                }
            }
        }
    }
}
