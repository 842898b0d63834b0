package com.jalvinex.productivebeesgenesis.compat.emextras;

import com.jalvinex.productivebeesgenesis.apiary.TileEntityMekApiary;
import com.jalvinex.productivebeesgenesis.mek.MekCompatHooks;

import mekanism.common.block.interfaces.IHasTileEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Bee slot count of apiary blocks with Evolved Mekanism Extras tiers, which this mod's own
 * configuration does not know.
 */
public final class EMEContainerSlotHelper {
    private EMEContainerSlotHelper() {
    }

    /** The bee slots of the block's apiary, or 0 when the block is no apiary or the addon is absent. */
    public static int getBeeSlotCount(Block block) {
        if (!MekCompatHooks.isEvolvedMekanismExtrasLoaded()
                || !(block instanceof IHasTileEntity<?> machine)) {
            return 0;
        }
        BlockEntity tile = machine.createDummyBlockEntity(BlockPos.ZERO, block.defaultBlockState());
        return tile instanceof TileEntityMekApiary apiary ? apiary.getBeeSlotCount() : 0;
    }
}
