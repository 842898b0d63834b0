/*
 * Filters sneaking right-clicks on the server down to wrench use on an apiary or centrifuge block.
 * Every earlier mismatch returns without touching the event, so other handlers and normal block
 * use still apply. Once the block qualifies, the event is always canceled, and the result comes
 * from the radiation check or from MachineDismantle.tryDismantle.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeBlock;
import com.jalvinex.productivebeesgenesis.util.MachineDismantle;
import com.jalvinex.productivebeesgenesis.util.WrenchCapabilityHelper;

import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * 蜂箱 / 离心机：潜行 + 右键扳手 → 交给 {@link MachineDismantle#tryDismantle} 拆除。
 *
 * <p>带辐射时取消事件且不拆除。非扳手、空手、OmniTools 连接模式或其它方块 → 完全不动。</p>
 */
@EventBusSubscriber(modid = "productivebeesgenesis")
public final class ApiaryWrenchDismantleHandler {

    private ApiaryWrenchDismantleHandler() {}

    /**
     * Highest priority lets this handler cancel the click before lower-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        // Only the server side acts, so the client's copy of the event is left alone.
        if (level.isClientSide) {
            return;
        }
        Player player = event.getEntity();
        if (player == null || !player.isShiftKeyDown()) {
            return;
        }
        ItemStack held = event.getItemStack();
        if (held.isEmpty() || !WrenchCapabilityHelper.canUseAsWrench(held)) {
            return;
        }
        // OmniTools 连接模式：让开此事件
        if (WrenchCapabilityHelper.isOmniToolsLinkMode(held)) {
            return;
        }

        BlockPos pos = event.getPos();
        // The Mekanism tile is needed both for the radiation check and as the argument to
        // tryDismantle.
        if (!(level.getBlockEntity(pos) instanceof TileEntityMekanism tile)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        if (!(block instanceof MekApiaryBlock || block instanceof MekCentrifugeBlock)) {
            return;
        }

        // 带辐射时最优先：取消事件，不拆、不掉落
        if (tile.getRadiationScale() > 0f) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        boolean dismantled = MachineDismantle.tryDismantle(state, level, pos, tile, player, held);
        // The event is canceled even when dismantling fails, so a failed attempt never falls
        // through to the block's normal right-click use.
        event.setCanceled(true);
        event.setCancellationResult(dismantled ? InteractionResult.SUCCESS : InteractionResult.FAIL);
    }
}
