/*
 * Moves a wrench-dismantled Mekanism-based apiary or centrifuge straight into the player's
 * inventory instead of dropping it in the world. tryDismantle validates the player, tool, block
 * and security, computes the block's drops and requires exactly one machine item among them. It
 * then prepares and commits a PlayerInventoryTransfer plan, and only afterwards removes the block.
 * If removal leaves the block untouched, the plan is rolled back; otherwise the machine's
 * transferred contents are cleared. A per-thread identity set records the machines currently being
 * dismantled, which isPreviewing reads and which blocks re-entrant calls.
 */
package com.jalvinex.productivebeesgenesis.util;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.apiary.MekApiaryBlock;
import com.jalvinex.productivebeesgenesis.apiary.TileEntityMekApiary;
import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeBlock;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import mekanism.api.security.IBlockSecurityUtils;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.util.WorldUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class MachineDismantle {

    /**
     * Holds the machines currently inside tryDismantle on this thread, compared by identity; it
     * stays null while none are active.
     */
    private static final ThreadLocal<Set<BlockEntity>> ACTIVE = new ThreadLocal<>();

    private MachineDismantle() {
    }

    /**
     * True only while tryDismantle on this same thread is handling this exact instance, for
     * example while WorldUtils.getDrops runs.
     */
    public static boolean isPreviewing(BlockEntity entity) {
        Set<BlockEntity> active = ACTIVE.get();
        return active != null && active.contains(entity);
    }

    public static boolean tryDismantle(
            BlockState state,
            Level level,
            BlockPos pos,
            TileEntityMekanism machine,
            Player player,
            ItemStack tool
    ) {
        // Client levels and non-server players are refused before any shared state is touched.
        if (!(level instanceof ServerLevel serverLevel)
                || !(player instanceof ServerPlayer serverPlayer)
                || !canDismantle(state, serverLevel, pos, machine, serverPlayer, tool)) {
            return false;
        }

        Set<BlockEntity> active = ACTIVE.get();
        if (active == null) {
            active = Collections.newSetFromMap(new IdentityHashMap<>());
            ACTIVE.set(active);
        }
        // add returns false when this machine is already being dismantled on this thread, so a
        // nested call for it gives up instead of transferring twice.
        if (!active.add(machine)) {
            return false;
        }

        try {
            List<ItemStack> drops = WorldUtils.getDrops(state, serverLevel, pos, machine, serverPlayer, tool);
            // The checks run again because computing drops can run other code that changes the
            // world or the player; hasSingleMachine rejects lists where the machine item is
            // missing, stacked or split.
            if (!hasSingleMachine(drops, state) || !canDismantle(state, serverLevel, pos, machine, serverPlayer, tool)) {
                return false;
            }

            PlayerInventoryTransfer.Plan plan = PlayerInventoryTransfer.prepare(serverPlayer, drops);
            // A null plan is reported to the player as a full inventory, and the block is left in
            // place.
            if (plan == null) {
                serverPlayer.displayClientMessage(Component.translatable("message.productivebeesgenesis.inventory_full"), true);
                return false;
            }
            if (!plan.commit()) {
                return false;
            }
            return removeTransferredMachine(state, serverLevel, pos, machine, serverPlayer, plan);
        } finally {
            // Runs even when an exception escapes, and drops the thread-local once the set is
            // empty so no empty set lingers on the thread.
            active.remove(machine);
            if (active.isEmpty()) {
                ACTIVE.remove();
            }
        }
    }

    private static boolean canDismantle(
            BlockState state,
            ServerLevel level,
            BlockPos pos,
            TileEntityMekanism machine,
            ServerPlayer player,
            ItemStack tool
    ) {
        // Shifting by 4 turns block coordinates into chunk coordinates, e.g. x = 37 gives chunk 2;
        // machines with any radiation scale above zero are refused.
        if (player.level() != level || player.isSpectator() || !player.isAlive() || !player.mayBuild()
                || !player.canInteractWithBlock(pos, 0) || !level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                || !level.mayInteract(player, pos) || machine.isRemoved() || machine.getLevel() != level
                || !machine.getBlockPos().equals(pos) || level.getBlockEntity(pos) != machine
                || !level.getBlockState(pos).equals(state) || machine.getRadiationScale() > 0F
                || tool.isEmpty() || !WrenchCapabilityHelper.canUseAsWrench(tool)
                || !(state.getBlock() instanceof MekApiaryBlock || state.getBlock() instanceof MekCentrifugeBlock)) {
            return false;
        }
        // Checked last, since this call may show the player an error message.
        return IBlockSecurityUtils.INSTANCE.canAccessOrDisplayError(player, level, pos, state, machine);
    }

    private static boolean hasSingleMachine(List<ItemStack> drops, BlockState state) {
        int machineStacks = 0;
        ItemStack machine = null;
        for (ItemStack drop : drops) {
            if (drop.is(state.getBlock().asItem())) {
                machine = drop;
                machineStacks++;
            }
        }
        // Drops [machine x1, upgrade x3] pass; [machine x2] or two separate machine stacks fail.
        // When the count is 1, machine is non-null.
        return machineStacks == 1 && machine.getCount() == 1;
    }

    private static boolean removeTransferredMachine(
            BlockState state,
            ServerLevel level,
            BlockPos pos,
            TileEntityMekanism machine,
            ServerPlayer player,
            PlayerInventoryTransfer.Plan plan
    ) {
        boolean removed = false;
        RuntimeException removeException = null;
        try {
            // Exceptions are caught so the block's state can be inspected before deciding whether
            // to roll back.
            removed = level.removeBlock(pos, false);
        } catch (RuntimeException exception) {
            removeException = exception;
        }

        // Same block entity, same state and not removed means removal had no effect, so the
        // delivered items are taken back.
        boolean unchanged = level.getBlockEntity(pos) == machine
                && level.getBlockState(pos).equals(state)
                && !machine.isRemoved();
        if (unchanged) {
            if (!plan.rollback()) {
                // A rollback that fails cannot be recovered from here, so it throws, chaining any
                // removal exception as the cause.
                throw new IllegalStateException(
                        "Machine dismantle could not restore the changed inventory at "
                                + pos
                                + " for "
                                + player.getUUID(),
                        removeException
                );
            }
            if (removeException != null) {
                ProductiveBeesGenesis.LOGGER.error("拆卸机器失败，已撤回背包交付，位置 {}，玩家 {}", pos, player.getUUID(), removeException);
            }
            player.displayClientMessage(Component.translatable("message.productivebeesgenesis.dismantle_failed"), true);
            return false;
        }

        if (level.getBlockEntity(pos) != machine) {
            // The machine's drops are already in the player's inventory.
            clearTransferredMachine(machine);
        }

        // Partial or exceptional outcomes keep the delivered items, are logged, and are reported
        // as a failed dismantle.
        if (!removed || removeException != null || level.getBlockEntity(pos) == machine) {
            ProductiveBeesGenesis.LOGGER.error("拆卸移除结果异常，保留已交付物品，位置 {}，玩家 {}", pos, player.getUUID(), removeException);
            player.displayClientMessage(Component.translatable("message.productivebeesgenesis.dismantle_failed"), true);
            return false;
        }
        // Passing null as the player means no listener is excluded, so the dismantling player
        // hears the pickup sound too.
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ITEM_PICKUP,
                SoundSource.PLAYERS, 0.2F, 1F);
        return true;
    }

    /**
     * Only apiary and centrifuge entities are handled; any other machine type is left untouched.
     */
    private static void clearTransferredMachine(TileEntityMekanism machine) {
        if (machine instanceof TileEntityMekApiary apiary) {
            apiary.markDropsSerialized();
            apiary.saveAllItemsForDrop();
        } else if (machine instanceof TileEntityMekCentrifuge centrifuge) {
            centrifuge.markDropsSerialized();
            centrifuge.saveAllItemsForDrop();
        }
    }
}
