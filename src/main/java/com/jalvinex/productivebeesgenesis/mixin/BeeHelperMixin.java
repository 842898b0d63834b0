package com.jalvinex.productivebeesgenesis.mixin;

import com.jalvinex.productivebeesgenesis.MyriadCreationsEventHandler;
import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.apiary.ItemStackMergeHelper;
import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;
import cy.jdkdigital.productivebees.common.recipe.BlockConversionRecipe;
import cy.jdkdigital.productivebees.common.recipe.ItemConversionRecipe;
import cy.jdkdigital.productivebees.util.BeeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin hooks for {@code BeeHelper}.
 *
 * <p>The mixin owns conversion-cache invalidation and Myriad produce extension.</p>
 */
@Mixin(value = BeeHelper.class)
public abstract class BeeHelperMixin {
    // ==================== Shadow 字段 ====================

    /**
     * 方块转换配方缓存，由 PB 内部维护。<br>
     * <b>坑点：</b>此 Map 无过期机制，PB 内部使用。我们通过 {@link #productivebeesgenesis$refreshConversions}
     * 在每次查询前检查 {@link ProductiveBeesGenesis#RECIPE_VERSION} 是否变化，变化时清空此 Map 并更新本地版本号，
     * 实现"配方变化时自动刷新转换缓存"。
     */
    @Shadow @Final
    private static Map<String, List<RecipeHolder<BlockConversionRecipe>>> blockConversionRecipeMap;

    /**
     * 物品转换配方缓存，由 PB 内部维护。<br>
     * <b>坑点：</b>同 blockConversionRecipeMap，通过 {@link ProductiveBeesGenesis#RECIPE_VERSION} 检测变化。
     */
    @Shadow @Final
    private static Map<String, List<RecipeHolder<ItemConversionRecipe>>> itemConversionRecipeMap;

    // ==================== 状态字段 ====================

    /**
     * 本地缓存的配方版本号。<br>
     * <b>设计意图：</b>每次 {@link #productivebeesgenesis$refreshConversions} 被调用时检查全局
     * {@link ProductiveBeesGenesis#RECIPE_VERSION} 是否变化。变化时清空两个 conversionRecipeMap
     * 并更新此字段，确保配方变化后转换缓存自动刷新。<br>
     * <b>坑点：</b>使用 {@code static} 因为 BeeHelper 的方法都是静态的。
     */
    @Unique
    private static long productivebeesgenesis$conversionVersion = Long.MIN_VALUE;

    /**
     * Keeps only the low 32 bits of the entity id so a negative id does not sign-extend into the
     * tick half of the key. For example, id -1 becomes 0x00000000FFFFFFFF, not all ones.
     */
    @Unique private static final long productivebeesgenesis$FULL_32_BIT_MASK = 0xFFFF_FFFFL;

    /**
     * 限流计数器 Map 的大小上限：达到该值时整体清空。<br>
     * <b>设计意图：</b>防止单个 tick 内条目异常增多导致 Map 无限增长。
     */
    @Unique private static final int productivebeesgenesis$THROTTLE_HARD_LIMIT = 10_000;
    /**
     * Keyed by productivebeesgenesis$makeKey(tick, id). Each counter holds how many RETURN-hook
     * passes one bee made in one tick, and entries from other ticks are swept out when the tick
     * changes.
     */
    @Unique private static final ConcurrentHashMap<Long, AtomicInteger> productivebeesgenesis$THROTTLE_COUNTERS =
        new ConcurrentHashMap<>();
    /**
     * Starts at -1, so the first throttled call records its tick and runs the sweep.
     */
    @Unique private static final AtomicLong productivebeesgenesis$LAST_THROTTLE_TICK =
        new AtomicLong(-1L);

    /**
     * Mixin 异常日志节流，避免无限刷屏。
     *
     * @see com.jalvinex.productivebeesgenesis.util.LogThrottle
     */
    @Unique private static final LogThrottle productivebeesgenesis$mixinErrorThrottle = new LogThrottle();

    /**
     * 合并物品堆叠：将物品列表交由 {@link ItemStackMergeHelper} 合并，避免大量重复条目。
     */
    @Unique
    private static List<ItemStack> productivebeesgenesis$mergeItemStacks(List<ItemStack> list) {
        return ItemStackMergeHelper.mergeStacks(list);
    }

    /**
     * 拦截 {@link BeeHelper} 的方块转换配方查询方法 HEAD，
     * 在查缓存之前调用 {@link #productivebeesgenesis$refreshConversions} 来刷新缓存。
     */
    @Inject(method = "getBlockConversionRecipe", at = @At("HEAD"), remap = false)
    private static void productivebeesgenesis$refreshBlockConversions(
        Bee bee,
        BlockState state,
        CallbackInfoReturnable<RecipeHolder<BlockConversionRecipe>> cir
    ) {
        // Runs at HEAD, before PB reads its cache, so a server lookup after a recipe version
        // change never sees entries built from the old recipes.
        productivebeesgenesis$refreshConversions(bee);
    }

    /** 同 {@link #productivebeesgenesis$refreshBlockConversions}，但作用于物品转换配方。 */
    @Inject(method = "getItemConversionRecipe", at = @At("HEAD"), remap = false)
    private static void productivebeesgenesis$refreshItemConversions(
        Bee bee,
        ItemStack stack,
        CallbackInfoReturnable<RecipeHolder<ItemConversionRecipe>> cir
    ) {
        productivebeesgenesis$refreshConversions(bee);
    }

    /**
     * 刷新 conversion 缓存——当全局配方版本递增时执行。
     *
     * <p><b>触发时机：</b>仅在 PB 的 {@code getBlockConversionRecipe} 或 {@code getItemConversionRecipe}
     * 被调用时触发，因此配方版本递增后的第一次调用时才会执行清理。若版本变化但没有更多
     * conversion 查询，本地版本号不会更新，下次查询时才同步。</p>
     *
     * <p><b>坑点：</b>只在服务端 (server-side) 刷新，客户端 (client-side) 跳过。</p>
     */
    @Unique
    private static void productivebeesgenesis$refreshConversions(Bee bee) {
        // On the client, both maps and the local version are left untouched, so the client never
        // clears PB's caches here.
        if (bee.level().isClientSide()) {
            return;
        }
        long latestVersion = ProductiveBeesGenesis.RECIPE_VERSION.get();
        // The initial Long.MIN_VALUE differs from any other version, so the first server lookup
        // clears both maps.
        if (productivebeesgenesis$conversionVersion != latestVersion) {
            blockConversionRecipeMap.clear();
            itemConversionRecipeMap.clear();
            productivebeesgenesis$conversionVersion = latestVersion;
        }
    }

    /** 高 32 位为 tick，低 32 位为实体 id。 */
    @Unique
    private static long productivebeesgenesis$makeKey(long tick, int bodyId) {
        // Example: tick 5 and id 7 give 0x0000000500000007.
        return (tick << 32) | (bodyId & productivebeesgenesis$FULL_32_BIT_MASK);
    }

    /**
     * 清理旧 tick 的限流计数器。<br>
     * <b>设计意图：</b>每 tick 第一次调用时移除其他 tick 的所有计数器，保持 Map 大小可控。
     * 仅在 {@code tick != lastTick} 时才清理，减少 ConcurrentHashMap 整体遍历的频率。
     */
    @Unique
    private static void productivebeesgenesis$clearThrottleIfTickChanged(long tick) {
        // The size cap is checked before the tick comparison. Hitting it wipes every counter and
        // records this tick, so the sweep below is skipped for this tick.
        if (productivebeesgenesis$THROTTLE_COUNTERS.size() >= productivebeesgenesis$THROTTLE_HARD_LIMIT) {
            // A per-tick reset normally bounds the map. If a compat path produces an unexpected
            // number of entries inside one tick, fail closed instead of growing without bound.
            productivebeesgenesis$THROTTLE_COUNTERS.clear();
            productivebeesgenesis$LAST_THROTTLE_TICK.set(tick);
            return;
        }
        long lastTick = productivebeesgenesis$LAST_THROTTLE_TICK.get();
        if (tick == lastTick) {
            return;
        }
        // The compareAndSet lets only one caller per tick change run the sweep. A caller that
        // loses the race returns without sweeping.
        if (productivebeesgenesis$LAST_THROTTLE_TICK.compareAndSet(lastTick, tick)) {
            // Drops every counter whose high 32 bits differ from the current tick.
            productivebeesgenesis$THROTTLE_COUNTERS.entrySet().removeIf(entry -> (entry.getKey() >>> 32) != tick);
        }
    }

    /**
     * Cancelling at HEAD returns the empty list right away, so PB's body and the RETURN hook below
     * never run for disabled Myriad types.
     */
    @Inject(method = "getBeeProduce", at = @At("HEAD"), cancellable = true, remap = false)
    private static void productivebeesgenesis$disabledMyriadProduce(
        Level level,
        Bee bee,
        boolean searchForNest,
        double timeMultiplier,
        CallbackInfoReturnable<List<ItemStack>> cir
    ) {
        if (bee instanceof ConfigurableBee configurableBee
            && MyriadCreationsEventHandler.isMyriadCreationsDisabled(configurableBee.getBeeType())
        ) {
            cir.setReturnValue(new ArrayList<>());
        }
    }

    /**
     * 拦截 {@link BeeHelper#getBeeProduce} RETURN hook，扩展 Myriad Creations 产出量。
     *
     * <p>流程：</p>
     * <ol>
     *   <li><b>守卫检查</b>：服务端配置未加载 / Myriad 未启用 / 非 Myriad 蜂种 / 返回值为 null：跳过。</li>
     *   <li><b>限流检查</b>：{@code perTick > 0} 时，每蜂每 tick 追加次数封顶。
     *       超限时保留原始返回值，不追加任何随机产物。</li>
     *   <li><b>复制原始产物</b>：跳过空堆叠。</li>
     *   <li><b>随机追加</b>：searchForNest=true 追加随机 Comb 方块 / false 追加随机 Honeycomb。</li>
     *   <li><b>合并</b>：合并堆叠后覆盖返回值。</li>
     * </ol>
     *
     * @param level        当前维度
     * @param bee          蜂实体
     * @param searchForNest 决定追加 Comb 方块还是 Honeycomb
     * @param timeMultiplier 产出时间乘数，本方法中未使用
     * @param cir          回调：覆盖 PB 原始返回值
     */
    @Inject(method = "getBeeProduce", at = @At("RETURN"), cancellable = true)
    private static void productivebeesgenesis$appendRandomHoneycomb(
        Level level,
        Bee bee,
        boolean searchForNest,
        double timeMultiplier,
        CallbackInfoReturnable<List<ItemStack>> cir
    ) {
        try {
            // The config check comes first because ModConfig.SERVER is read further down.
            if (!ModConfig.areServerSpecsLoaded()) return;
            if (!MyriadCreationsEventHandler.isMyriadCreationsEnabled()) return;
            if (!(bee instanceof ConfigurableBee configurableBee)) return;
            if (!MyriadCreationsEventHandler.isMyriadCreationsBeeType(configurableBee.getBeeType())) return;
            List<ItemStack> original = cir.getReturnValue();
            if (original == null) return;

            // ===== 限流检查 =====
            long tick = level.getGameTime();
            long bodyId = bee.getId();
            int perTick = ModConfig.SERVER.myriadProduceThrottlePerTick.get();
            if (perTick > 0) {
                // Old-tick counters are swept before computeIfAbsent, so the counter fetched
                // belongs to the current tick.
                productivebeesgenesis$clearThrottleIfTickChanged(tick);
                long key = productivebeesgenesis$makeKey(tick, (int) bodyId);
                AtomicInteger counter = productivebeesgenesis$THROTTLE_COUNTERS.computeIfAbsent(key, k -> new AtomicInteger(0));
                // Every pass is counted, even ones over the limit. With perTick = 2, the third
                // pass in one tick returns PB's list unchanged. perTick <= 0 turns throttling off.
                if (counter.incrementAndGet() > perTick) {
                    return;
                }
            }

            // ===== 复制原始产物 =====
            List<ItemStack> raw = new ArrayList<>(original.size() + 4);
            // Stacks are copied, so merging never touches the stacks in PB's own list. Empty
            // stacks are dropped before the merge.
            for (ItemStack stack : original) {
                if (!stack.isEmpty()) {
                    raw.add(stack.copy());
                }
            }

            // ===== 随机追加：searchForNest=true → Comb 方块，false → Honeycomb =====
            if (searchForNest) {
                raw.addAll(MyriadCreationsEventHandler.getAggregatedRandomCombBlocks(4, level.random));
            } else {
                raw.addAll(MyriadCreationsEventHandler.getAggregatedRandomHoneycombs(1, level.random));
            }

            // The merge folds the appended items into matching stacks from PB's produce, then
            // replaces the return value.
            cir.setReturnValue(productivebeesgenesis$mergeItemStacks(raw));
        } catch (Exception e) {
            // Any exception leaves PB's return value in place. The logger passes count > 0 when
            // earlier errors were held back.
            productivebeesgenesis$mixinErrorThrottle.tryLog(level.getGameTime(),
                count -> ProductiveBeesGenesis.LOGGER.error("BeeHelper Mixin 异常" + (count > 0 ? " (抑制 " + count + " 次)" : ""), e));
        }
    }
}
