/*
 * Moves AE2 items that a machine still has to deliver into Mekanism inventory slots, or back into
 * an ME network, and times every ME insert. retryPendingItems is the entry point. It first
 * finishes any retained transfer through retryRetainedKnownTransfer, then takes up to four
 * buffered items and hands each one to retryKnownAmount. Both paths fill matching slots with
 * insertIntoSlot and send the rest to the network with returnLeftoverToMe. That method inserts
 * through timedInsert, so each call's cost is recorded. Every step reads and updates the one
 * Ae2InputTransfer held by the state's pending buffer.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;

import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeProcessor;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import java.util.List;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class Ae2LeftoverReturner {
    private Ae2LeftoverReturner() {
    }

    /**
     * Puts up to toInsert items of key into one slot and returns how many the slot kept. offer is
     * called before insertItem and accepted only after it, so if the insert throws, no accepted
     * amount is recorded for this offer.
     */
    static int insertIntoSlot(Ae2InputTransfer transfer, AEItemKey key, IInventorySlot slot, int toInsert, int slotIndex) {
        ItemStack stack = key.toStack(toInsert);
        transfer.offer(toInsert, slotIndex);
        ItemStack remainder = slot.insertItem(stack, Action.EXECUTE, AutomationType.INTERNAL);
        // A null remainder, or a non-empty remainder of some other item, cannot be counted against
        // this key, so the call fails instead.
        if (remainder == null || remainder.isEmpty() == false && key.matches(remainder) == false) {
            throw new IllegalStateException("Input slot returned a different item");
        }
        // For example, offering 64 with a remainder of 10 gives 54 accepted; an empty remainder
        // means all 64 were taken.
        long accepted = (long) toInsert - (remainder.isEmpty() ? 0 : remainder.getCount());
        transfer.accepted(accepted);
        return (int) accepted;
    }

    /**
     * Returns false when nothing was tried: no known amount left, or no network access right now.
     * Returns true once a simulate was attempted, even if that attempt failed.
     */
    static boolean returnLeftoverToMe(Ae2OutputStateHolder state, MEStorage storage, AEItemKey key,
            IActionSource source, long gameTick) {
        Ae2InputTransfer transfer = state.getPendingItemBuffer().transfer();
        long remaining = transfer.knownAmount();
        Ae2PushBackoff backoff = state.getPushState().getReturnBackoff();
        if (remaining <= 0L || canReturnNow(state, storage, gameTick) == false) {
            return false;
        }
        long simulated;
        try {
            simulated = timedInsert(state, storage, key, remaining, Actionable.SIMULATE, source, gameTick);
            // A simulate answer below zero or above the requested amount is treated like an
            // exception: backoff, log, keep the known amount.
            if (simulated < 0L || simulated > remaining) {
                throw new IllegalStateException("Invalid ME simulation result: " + simulated);
            }
        } catch (LinkageError | RuntimeException e) {
            backoff.recordFailure(System.nanoTime());
            LogThrottle.warn("ae2_leftover_simulation", "AE2 回送模拟失败，保留已知余量: {}", e.toString(), e);
            return true;
        }
        // Only the amount the simulate accepted is offered for real. The offer is recorded with
        // destination -1 before the modulate runs.
        if (simulated > 0L) {
            // -1 marks the ME network as the destination rather than a slot
            transfer.offer(simulated, -1);
            long modulated = timedInsert(state, storage, key, simulated, Actionable.MODULATE, source, gameTick);
            transfer.accepted(modulated);
        }
        // Success resets the backoff only when nothing is left known. Any remainder, even after a
        // partial insert, counts as a failure.
        if (transfer.knownAmount() == 0L) {
            backoff.recordSuccess();
        } else {
            backoff.recordFailure(System.nanoTime());
        }
        return true;
    }

    /**
     * A null storage short-circuits to false, without asking the state holder for network access.
     */
    public static boolean canReturnNow(Ae2OutputStateHolder state, MEStorage storage, long gameTick) {
        return storage != null && state.tryAcquireNetworkExtract(storage, gameTick);
    }

    /**
     * The finally block records the elapsed time even when insert throws. It goes to the global
     * budget and to the state holder together with a fixed 150_000 value, and to the push tracker
     * only when the reusable buffers are Ae2PushBuffers.
     */
    public static long timedInsert(Ae2OutputStateHolder state, MEStorage storage, AEItemKey key,
            long amount, Actionable mode, IActionSource source, long gameTick) {
        long start = System.nanoTime();
        try {
            return storage.insert(key, amount, mode, source);
        } finally {
            long cost = System.nanoTime() - start;
            Ae2GlobalInsertBudget.recordCost(gameTick, cost);
            state.recordNetworkExtractCost(storage, gameTick, cost, 150_000L);
            if (state.getReusableBuffers() instanceof Ae2PushBuffers buffers) {
                buffers.insertCostTracker.record(gameTick, cost);
            }
        }
    }

    /**
     * With no lane requirement (null), any item is accepted. An empty requirement rejects
     * everything. Otherwise item and components must match.
     */
    private static boolean acceptsLaneInput(BlockEntity blockEntity, int slotIndex, ItemStack stack) {
        ItemStack required = ResourceCentrifugeProcessor.requiredLaneInput(blockEntity, slotIndex);
        return required == null || required.isEmpty() == false
                && ItemStack.isSameItemSameComponents(required, stack);
    }

    /**
     * Order matters. A retained known transfer is recovered and delivered first. While the buffer
     * is blocked, no new items are started.
     */
    static boolean retryPendingItems(Level level, Ae2OutputStateHolder state, MEStorage storage,
            List<IInventorySlot> slots, long gameTick, BlockEntity owner, IActionSource source) {
        Ae2PendingItemBuffer buffer = state.getPendingItemBuffer();
        boolean changed = false;
        changed |= buffer.recoverKnownTransfer(gameTick);
        if (buffer.hasRecoverableKnownTransfer()) {
            changed |= retryRetainedKnownTransfer(level, state, storage, slots, gameTick, owner, source);
        }
        if (changed && owner != null) {
            owner.setChanged();
        }
        if (buffer.isBlocked()) {
            return changed;
        }
        int attempts = 0;
        // At most four items are tried per call, including items whose fingerprint fails to
        // decode. Without storage, items that only hold return-to-network amounts are skipped and
        // do not count.
        for (Ae2PendingItemBuffer.PendingItem item : buffer.snapshot(gameTick, 4, storage != null)) {
            if (buffer.isBlocked() || attempts >= 4) {
                break;
            }
            if (storage == null && item.amount() <= 0L) {
                continue;
            }
            attempts++;
            AEItemKey key = Ae2FingerprintCache.decode(item.fingerprint(), level.registryAccess());
            if (key == null) {
                buffer.recordFailure(item.fingerprint(), gameTick);
                LogThrottle.warn("ae2_pending_item_decode", "AE2 pending 指纹无法解析，保留等待迁移: {}", item.fingerprint());
                continue;
            }
            // The return-to-network share is handled before the slot share. The slot share can
            // still run with a null storage, but its leftover then stays known, because
            // canReturnNow rejects null storage.
            if (item.returnToNetworkAmount() > 0L && storage != null) {
                retryKnownAmount(state, storage, slots, item, key, item.returnToNetworkAmount(), true, gameTick, owner, source);
            }
            if (item.amount() > 0L && buffer.isBlocked() == false) {
                retryKnownAmount(state, storage, slots, item, key, item.amount(), false, gameTick, owner, source);
            }
        }
        // true means the owner's state moved or at least one item was tried.
        return changed || attempts > 0;
    }

    /**
     * Delivers a transfer that is still known from an earlier call: slots first unless it is
     * return-to-network only, then the network unless the return backoff says to skip. Any
     * exception is logged with the transfer details, backs off, and reports true.
     */
    private static boolean retryRetainedKnownTransfer(Level level, Ae2OutputStateHolder state,
            MEStorage storage, List<IInventorySlot> slots, long gameTick, BlockEntity owner,
            IActionSource source) {
        Ae2PendingItemBuffer buffer = state.getPendingItemBuffer();
        Ae2InputTransfer transfer = buffer.transfer();
        try {
            AEItemKey key = Ae2FingerprintCache.decode(transfer.fingerprint(), level.registryAccess());
            if (key == null) {
                state.getPushState().getReturnBackoff().recordFailure(System.nanoTime());
                LogThrottle.error("ae2_known_input_decode",
                        "AE2 已知输入指纹无法解析，保留原请求 request={}", transfer.request());
                return false;
            }
            boolean changed = false;
            if (transfer.isReturnToNetworkOnly() == false) {
                // The loop stops once the known amount reaches zero. Slots that are null, or that
                // reject the key's lane input, are skipped.
                for (int i = 0; i < slots.size() && transfer.knownAmount() > 0L; i++) {
                    IInventorySlot slot = slots.get(i);
                    if (slot == null || owner != null && acceptsLaneInput(owner, i, key.getReadOnlyStack()) == false) {
                        continue;
                    }
                    changed = true;
                    insertIntoSlot(transfer, key, slot, (int) transfer.knownAmount(), i);
                }
            }
            Ae2PushBackoff backoff = state.getPushState().getReturnBackoff();
            if (backoff.shouldSkip(System.nanoTime()) == false) {
                changed |= returnLeftoverToMe(state, storage, key, source, gameTick);
            }
            changed |= buffer.recoverKnownTransfer(gameTick);
            return changed;
        } catch (RuntimeException | LinkageError e) {
            state.getPushState().getReturnBackoff().recordFailure(System.nanoTime());
            LogThrottle.error("ae2_known_input_delivery",
                    "AE2 已知输入恢复交付异常，保留原请求 request={} target={} known={} offered={}",
                    transfer.request(), transfer.destination(), transfer.knownAmount(), transfer.offeredAmount(), e);
            return true;
        }
    }

    /**
     * Moves at most Integer.MAX_VALUE of one buffered item into a transfer and delivers it. For
     * example, 5,000,000,000 pending gives known = 2,147,483,647, and only that much is passed to
     * consume. This keeps the (int) cast in the slot loop in range.
     */
    private static void retryKnownAmount(Ae2OutputStateHolder state, MEStorage storage,
            List<IInventorySlot> slots, Ae2PendingItemBuffer.PendingItem item, AEItemKey key,
            long totalAmount, boolean returnToNetwork, long gameTick, BlockEntity owner,
            IActionSource source) {
        Ae2PendingItemBuffer buffer = state.getPendingItemBuffer();
        Ae2InputTransfer transfer = buffer.transfer();
        long known = Math.min(totalAmount, 2147483647L);
        // beginKnown runs before the buffer is consumed, so the amount is held by the transfer
        // before it leaves the buffer.
        transfer.beginKnown(item::fingerprint, known, returnToNetwork);
        if (returnToNetwork) {
            buffer.consumeReturnToNetwork(item.fingerprint(), known, gameTick);
        } else {
            buffer.consume(item.fingerprint(), known, gameTick);
        }
        try {
            if (returnToNetwork == false) {
                for (int i = 0; i < slots.size() && transfer.knownAmount() > 0L; i++) {
                    IInventorySlot slot = slots.get(i);
                    if (slot == null || owner != null && acceptsLaneInput(owner, i, key.getReadOnlyStack()) == false) {
                        continue;
                    }
                    insertIntoSlot(transfer, key, slot, (int) transfer.knownAmount(), i);
                }
            }
            boolean returnAttempted = returnLeftoverToMe(state, storage, key, source, gameTick);
            // finish receives whether a network return was tried, so the no-storage case can be
            // told apart from a failed return.
            transfer.finish(buffer, gameTick, returnToNetwork, item.retries(), returnAttempted);
        } catch (LinkageError | RuntimeException e) {
            LogThrottle.error("ae2_input_transfer_failure", "AE2 输入余额交付失败，保留原数量和根因", e);
            // If the transfer cannot be recovered into the buffer, a second error is logged with
            // request, target, known and offered amounts.
            if (buffer.recoverKnownTransfer(gameTick) == false) {
                transfer.fingerprint();
                LogThrottle.error("ae2_input_transfer_unknown",
                        "AE2 输入交接待核验；停止自动重试 request={} target={} known={} offered={}: {}",
                        transfer.request(), transfer.destination(), transfer.knownAmount(),
                        transfer.offeredAmount(), e.toString());
            }
        }
    }

}
