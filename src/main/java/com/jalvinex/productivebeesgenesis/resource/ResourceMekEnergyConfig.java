/*
 * Wires Mekanism's energy side configuration for the Mekanism apiary and centrifuge tiles and
 * converts it to and from a bit mask over relative sides. setup registers an extract-only
 * container for the energy sides, turns on ejection, and tells the hive host's output access
 * whenever a side changes. mask, output and eject read the current configuration. set writes a
 * mask back, then marks the tile dirty and drops its cached capabilities.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.apiary.TileEntityMekApiary;
import com.jalvinex.productivebeesgenesis.mek.IMekCentrifugeTile;

import mekanism.api.RelativeSide;
import mekanism.api.energy.IEnergyContainer;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.config.ConfigInfo;
import mekanism.common.tile.component.config.DataType;
import mekanism.common.tile.interfaces.ISideConfiguration;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ResourceMekEnergyConfig {

    private ResourceMekEnergyConfig() {
    }

    public static boolean manages(BlockEntity entity) {
        return entity instanceof TileEntityMekApiary || entity instanceof IMekCentrifugeTile;
    }

    public static void setup(TileEntityMekanism tile, TileComponentConfig config, IEnergyContainer inner) {
        config.setupIOConfig(TransmissionType.ENERGY, inner, new ResourceMekEnergyContainer(tile),
                RelativeSide.FRONT).setCanEject(true);
        // Lets the output access re-read the side setup after any energy side change; nothing
        // happens while no host exists for the tile yet.
        config.addConfigChangeListener(TransmissionType.ENERGY, side -> {
            ResourceHiveHost host = ResourceHiveHost.existing(tile);
            if (host != null && host.outputAccess != null) {
                host.outputAccess.configurationChanged();
            }
        });
    }

    private static ConfigInfo config(BlockEntity entity) {
        // Entities without side configuration yield null, which mask and output treat as no
        // outputs, eject as not ejecting, and set as a no-op.
        return entity instanceof ISideConfiguration data
                ? data.getConfig().getConfig(TransmissionType.ENERGY) : null;
    }

    // Bit per RelativeSide ordinal, set where the side outputs energy.
    public static int mask(BlockEntity entity) {
        ConfigInfo info = config(entity);
        if (info == null) {
            return 0;
        }
        int result = 0;
        for (RelativeSide side : RelativeSide.values()) {
            DataType type = info.getDataType(side);
            if (type == DataType.OUTPUT || type == DataType.INPUT_OUTPUT) {
                // Example: if only the sides with ordinals 0 and 2 output, the result is 1 | 4 =
                // 5.
                result |= 1 << side.ordinal();
            }
        }
        return result;
    }

    public static boolean output(BlockEntity entity, Direction side) {
        int faces = mask(entity);
        // A null side means any side: true when at least one face outputs.
        if (side == null) {
            return faces != 0;
        }
        // The absolute direction is turned into a side relative to the block's facing, so it can
        // be matched against the relative-side mask.
        RelativeSide relative = RelativeSide.fromDirections(ResourceSideConfig.facing(entity), side);
        return (faces & (1 << relative.ordinal())) != 0;
    }

    public static boolean eject(BlockEntity entity) {
        ConfigInfo info = config(entity);
        return info != null && info.isEjecting();
    }

    static void set(BlockEntity entity, int faces, boolean eject) {
        // The range 0 to 63 allows only the six low bits, one per relative side.
        if (faces < 0 || faces > 63) {
            throw new IllegalArgumentException("Invalid energy faces");
        }
        ConfigInfo info = config(entity);
        if (info == null) {
            return;
        }
        TileComponentConfig config = ((ISideConfiguration) entity).getConfig();
        for (RelativeSide side : RelativeSide.values()) {
            DataType current = info.getDataType(side);
            DataType next = (faces & (1 << side.ordinal())) != 0 ? DataType.OUTPUT
                    : current == DataType.OUTPUT || current == DataType.INPUT_OUTPUT ? DataType.INPUT : current;
            // sideChanged runs only when the type really changed and the tile is in a level.
            if (info.setDataType(next, side) && entity.getLevel() != null) {
                config.sideChanged(TransmissionType.ENERGY, side);
            }
        }
        info.setEjecting(eject);
        entity.setChanged();
        // Cached capabilities are dropped so neighbours query the new sides again.
        entity.invalidateCapabilities();
    }
}
