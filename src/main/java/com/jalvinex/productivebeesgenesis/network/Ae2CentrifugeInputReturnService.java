package com.jalvinex.productivebeesgenesis.network;

import appeng.api.stacks.AEItemKey;

import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2FingerprintCache;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2InputTransfer;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2PendingItemBuffer;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2InputHost;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Sends input a centrifuge lane cannot process back to the ME network it was pulled from. Callers
 * reach it only after checking that AE2 is loaded.
 */
public final class Ae2CentrifugeInputReturnService {

    private Ae2CentrifugeInputReturnService() {
    }

    /**
     * Moves the whole input stack of {@code slot} into the machine's pending return buffer, which
     * hands it to the network later. The move is tracked as a slot withdrawal, so an interrupted
     * move is recovered from the transfer record. Returns true when the slot ends up empty; false
     * leaves the input for the caller's own return path.
     */
    public static boolean retainUnprocessableInput(BlockEntity entity, IInventorySlot slot, int lane) {
        Level level = entity.getLevel();
        if (!(entity instanceof IAe2InputHost host) || level == null || level.isClientSide()) {
            return false;
        }
        Ae2OutputStateHolder state = host.productivebeesgenesis$getAe2StateHolder();
        // Only a machine that pulls its input from ME returns it there.
        if (state == null || !state.isAeItemInputEnabled()) {
            return false;
        }
        ItemStack stack = slot.getStack();
        if (stack.isEmpty()) {
            return true;
        }
        Ae2PendingItemBuffer pending = state.getPendingItemBuffer();
        Ae2InputTransfer transfer = pending.transfer();
        if (pending.isBlocked() || transfer.isPresent()) {
            return false;
        }
        String fingerprint = new Ae2FingerprintCache().get(AEItemKey.of(stack), level.registryAccess());
        int count = stack.getCount();
        if (!pending.canAcceptReturn(fingerprint, count)) {
            return false;
        }
        long tick = level.getGameTime();
        transfer.beginSlotWithdrawal(() -> fingerprint, count, lane);
        ItemStack taken = slot.extractItem(count, Action.EXECUTE, AutomationType.INTERNAL);
        transfer.extracted(taken.getCount());
        transfer.finish(pending, tick, true);
        host.productivebeesgenesis$markAe2StateChanged();
        return slot.getStack().isEmpty();
    }
}
