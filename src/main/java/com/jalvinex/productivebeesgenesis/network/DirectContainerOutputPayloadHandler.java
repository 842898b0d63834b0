/*
 * Handles a request to flip direct-container output on a machine, acting only for a server player.
 * Each gate returns silently with no reply: menu access to the position, the logistics setting for
 * the current game time, then a live block entity. The flag lives on the apiary itself or on a
 * centrifuge's AE2 state holder. A Mekanism tile is then marked for save so the flipped flag
 * persists.
 */
package com.jalvinex.productivebeesgenesis.network;

import com.jalvinex.productivebeesgenesis.apiary.TileEntityMekApiary;
import com.jalvinex.productivebeesgenesis.logistics.ExternalLogisticsSettings;
import com.jalvinex.productivebeesgenesis.mek.IMekCentrifugeTile;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2OutputHostBase;

import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

final class DirectContainerOutputPayloadHandler {

    private DirectContainerOutputPayloadHandler() {
    }

    static void handle(ToggleDirectContainerOutputPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        // Only the machine whose menu the player has open at exactly this position passes, so a
        // packet naming any other position changes nothing.
        if (!MachineMenuAccess.canAccess(player, payload.pos())) {
            return;
        }

        if (!ExternalLogisticsSettings.directContainerOutput(player.level().getGameTime())) {
            return;
        }

        BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
        if (blockEntity == null || blockEntity.isRemoved()) {
            return;
        }

        // An apiary is tried first; a centrifuge must also expose a non-null AE2 state holder,
        // otherwise the method returns before the save step.
        if (blockEntity instanceof TileEntityMekApiary apiary) {
            apiary.toggleDirectContainerOutput();
        } else if (blockEntity instanceof IMekCentrifugeTile
            && blockEntity instanceof IAe2OutputHostBase host
            && host.productivebeesgenesis$getAe2StateHolder() != null) {
            host.productivebeesgenesis$getAe2StateHolder().toggleDirectContainerOutputEnabled();
        } else {
            return;
        }

        // Reached only after a toggle, so untouched machines are never marked dirty.
        if (blockEntity instanceof TileEntityMekanism mekanism) {
            mekanism.markForSave();
        }
    }
}
