/*
 * Plays Mekanism's energized smelter sound at a machine tile's center on the server while it
 * works. The sound fires at random and is scaled down by installed muffling upgrades. Callers pass
 * the active flag to maybePlayWorkSound periodically. It checks side, then the game-time gate,
 * then a 2% roll, and takes volume from getMufflingFactor, which falls back to full volume on any
 * exception.
 */
package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import java.util.concurrent.ThreadLocalRandom;

import mekanism.api.Upgrade;
import mekanism.common.registries.MekanismSounds;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.component.TileComponentUpgrade;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * 对蜂蜜离心机类 Mekanism 机器添加工作音效
 *
 * <p>通过定期调用 {@link #maybePlayWorkSound} 来播放音效。</p>
 * <p>音效声音与 EnergizedSmelter 一致，并支持升级件消音效果。</p>
 */
public class MekCentrifugeSoundHandler {

    /** 每 tick 触发音效的概率（服务端 20 tick/秒） */
    private static final double SOUND_CHANCE = 0.02;

    /** 基础音量 */
    private static final float BASE_VOLUME = 0.4F;

    private final TileEntityMekanism tile;
    /**
     * Kept per handler across calls; an attempt continues only when tryEnter accepts the current
     * game time.
     */
    private final GameTickGate soundAttemptGate = new GameTickGate();

    /**
     * @param tile 蜂蜜离心机的 TileEntity
     */
    public MekCentrifugeSoundHandler(TileEntityMekanism tile) {
        this.tile = tile;
    }

    /**
     * 以概率方式播放工作音效
     *
     * @param active 机器处理方法是否运行
     */
    public void maybePlayWorkSound(boolean active) {
        if (!active) {
            return;
        }
        Level level = tile.getLevel();
        // A tile with no level yet, or a client copy, never plays; the server call with a null
        // player reaches nearby clients.
        if (level == null || level.isClientSide()) {
            return;
        }
        if (!soundAttemptGate.tryEnter(level.getGameTime())) {
            return;
        }
        // 2% 概率触发
        if (ThreadLocalRandom.current().nextDouble() >= SOUND_CHANCE) {
            return;
        }

        // 应用消音因子
        float muffling = getMufflingFactor();
        float volume = BASE_VOLUME * muffling;
        // Reached when muffling is fully installed, so a silent sound is not sent.
        if (volume <= 0.0F) {
            return;
        }

        BlockPos pos = tile.getBlockPos();
        level.playSound(null,
                pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D,
                MekanismSounds.ENERGIZED_SMELTER.get(),
                SoundSource.BLOCKS, volume, 1.0F);
    }

    /**
     * 获取消音因子：1.0 = 无消音（全音量），0.0 = 完全消音
     */
    private float getMufflingFactor() {
        try {
            TileComponentUpgrade component = tile.getComponent();
            if (component == null || !tile.supportsUpgrade(Upgrade.MUFFLING)) {
                return 1.0F;
            }
            // Guards the division below against zero.
            int maxUpgrades = Upgrade.MUFFLING.getMax();
            if (maxUpgrades <= 0) {
                return 1.0F;
            }
            int installed = component.getUpgrades(Upgrade.MUFFLING);
            // Example: with a max of 4 and 2 installed, factor is 0.5 and volume 0.2; extra
            // upgrades beyond max are clamped.
            return 1.0F - Math.min(installed, maxUpgrades) / (float) maxUpgrades;
        } catch (Exception e) {
            // Throttled under a fixed key so repeated failures do not flood the log.
            LogThrottle.warn("mek_centrifuge_muffling_factor",
                    "获取离心机消音因子失败，使用默认音量 (5秒内仅首条输出): {}", e.toString());
            return 1.0F;
        }
    }

}
