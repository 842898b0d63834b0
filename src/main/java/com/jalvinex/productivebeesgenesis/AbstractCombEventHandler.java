/*
 * Shared static helpers for honeycomb event handlers. They build a filtered list of bee types
 * whose produce includes a honeycomb, test for centrifuge recipes using a reusable inventory and
 * comb stack kept per thread, and check whether bee data has loaded. They also split a
 * configurable comb's count into random bee-type outputs placed in a handler's output slots. That
 * split runs appendRandomCombsInternal, then stageOutput for each allocated type, then
 * reservePbOutput for each existing product, all on copied slot stacks, and writes back only after
 * every step succeeds. hasCentrifugeRecipe and findCentrifugeRecipe share the two thread-locals,
 * and clearThreadLocals discards both for the calling thread.
 */
package com.jalvinex.productivebeesgenesis;

import com.jalvinex.productivebeesgenesis.mek.WeightedAllocation;
import com.jalvinex.productivebeesgenesis.mek.WeightedTypeSelector;
import com.jalvinex.productivebeesgenesis.util.BeeInfoHelper;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;
import cy.jdkdigital.productivebees.setup.BeeReloadListener;
import cy.jdkdigital.productivelib.common.block.entity.InventoryHandlerHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.FieldsAreNonnullByDefault;
import net.minecraft.MethodsReturnNonnullByDefault;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * 蜂巢事件处理器的公共辅助方法。
 * <p>
 * 包含"离心机配方查询"、"蜜蜂种类缓存构建"、"配置物品（综合蜂巢）随机产出"以及"线程局部对象复用"，
 * 由子类共享同一份实现。
 */
@ParametersAreNonnullByDefault
@FieldsAreNonnullByDefault
@MethodsReturnNonnullByDefault
public abstract class AbstractCombEventHandler {

    /**
     * 蜜蜂类型缓存的自动更新间隔。单位刻，100 刻 ≈ 5 秒。
     */
    public static final int CACHE_UPDATE_INTERVAL = 100;

    /**
     * 事件处理器专用的槽位处理器，避免每次事件都重新创建。
     */
    private static final ThreadLocal<InventoryHandlerHelper.BlockEntityItemStackHandler> THREAD_LOCAL_HANDLER =
            ThreadLocal.withInitial(() -> new InventoryHandlerHelper.BlockEntityItemStackHandler(2));

    /**
     * 事件处理器专用的测试蜂巢，避免重复创建 ItemStack。
     */
    private static final ThreadLocal<ItemStack> THREAD_LOCAL_TEST_COMB =
            ThreadLocal.withInitial(() -> new ItemStack(ModItems.CONFIGURABLE_HONEYCOMB.get()));

    /**
     * 清理当前线程的 ThreadLocal 缓存。
     */
    public static void clearThreadLocals() {
        // After removal, the next get() on this thread runs withInitial again and builds a fresh
        // two-slot handler and a fresh comb stack.
        THREAD_LOCAL_HANDLER.remove();
        THREAD_LOCAL_TEST_COMB.remove();
    }

    /**
     * 构建蜜蜂类型缓存。
     * <p>
     * 遍历所有有产出的蜜蜂类型，保留"至少一个产出为蜂巢"的物种（复用 {@link MyriadBeeTypeCache#isHoneycomb}），
     * 并剔除排除集命中或过滤器拒绝的物种。
     *
     * @param level           世界
     * @param excludedKeys    被排除的蜜蜂类型 id
     * @param perBlockFilter  额外过滤器，可为 {@code null}。返回 true 表示放行
     * @return 可分配的蜜蜂类型 id 列表；出错时为空列表
     */
    public static List<ResourceLocation> buildBeeTypeCache(
            ServerLevel level,
            Set<ResourceLocation> excludedKeys,
            Predicate<ResourceLocation> perBlockFilter) {
        try {
            List<ResourceLocation> allBeeTypes = BeeInfoHelper.getBeeTypesWithProduce(level);
            // The list is sized to the full type list because filtering can only shrink it.
            List<ResourceLocation> result = new ArrayList<>(allBeeTypes.size());

            for (ResourceLocation beeType : allBeeTypes) {
                // 配置排除
                if (excludedKeys.contains(beeType)) {
                    continue;
                }
                // 额外过滤器
                if (perBlockFilter != null && !perBlockFilter.test(beeType)) {
                    continue;
                }
                // 至少有一个产出是蜂巢
                boolean hasBlockCombOutput = BeeInfoHelper.getAllBeeProduce(level, beeType).stream()
                        .anyMatch(MyriadBeeTypeCache::isHoneycomb);
                if (!hasBlockCombOutput) {
                    continue;
                }
                result.add(beeType);
            }

            // A CopyOnWriteArrayList gives readers snapshot iteration that never throws
            // ConcurrentModificationException, even if the list changes later.
            return new CopyOnWriteArrayList<>(result);
        } catch (Exception e) {
            // The error is logged under a throttle key and swallowed, so callers see an empty list
            // instead of an exception.
            LogThrottle.warn("bee_type_cache_update", "\u66f4\u65b0\u871c\u8702\u7c7b\u578b\u7f13\u5b58\u65f6\u53d1\u751f\u9519\u8bef (5\u79d2\u5185\u4ec5\u9996\u6761\u8f93\u51fa): {}", e.toString());
            // 缓存构建失败时返回空列表
            return new CopyOnWriteArrayList<>();
        }
    }

    /**
     * 检查物种是否有离心机配方（复用线程局部对象）。发生异常时保守返回 {@code true}（保留该物种），
     * 避免一次偶发错误把整个物种剔除。
     */
    protected static boolean hasCentrifugeRecipe(ServerLevel level, ResourceLocation beeType) {
        try {
            // 优先用蜂巢类产出作为输入查询配方
            for (ItemStack produce : BeeInfoHelper.getBeeProduceStacks(level, beeType)) {
                // Only honeycomb-item produce is tried as recipe input, and the first match ends
                // the search.
                if (produce.getItem() instanceof HoneycombItem && findCentrifugeRecipe(level, produce)) {
                    return true;
                }
            }
            // 兜底：用带该蜜蜂类型的可配置蜂巢查询
            ItemStack testComb = THREAD_LOCAL_TEST_COMB.get();
            // The comb stack is shared per thread, so each call overwrites its BEE_TYPE, and that
            // value stays on the stack after the call returns.
            testComb.set(ModDataComponents.BEE_TYPE.get(), beeType);
            return findCentrifugeRecipe(level, testComb);
        } catch (Exception e) {
            LogThrottle.warn("has_centrifuge_recipe", "hasCentrifugeRecipe \u68c0\u67e5\u5f02\u5e38\uff0c\u4fdd\u5b88\u8fd4\u56de true (5\u79d2\u5185\u4ec5\u9996\u6761\u8f93\u51fa): {}", e.toString());
            // An exception counts as "has recipe", so a transient failure keeps the type instead
            // of removing it.
            return true;
        }
    }

    /**
     * 用单件蜂巢做输入槽查询离心机配方。
     */
    private static boolean findCentrifugeRecipe(ServerLevel level, ItemStack comb) {
        InventoryHandlerHelper.BlockEntityItemStackHandler testInv = THREAD_LOCAL_HANDLER.get();
        // Slot 1 is the lookup input and slot 0 is never set here. A count-1 copy keeps the
        // caller's stack out of the shared handler and replaces whatever the previous call left in
        // that slot.
        testInv.setStackInSlot(1, comb.copyWithCount(1));
        RecipeHolder<?> recipeHolder =
                level.getRecipeManager()
                        .getRecipeFor(ModRecipeTypes.CENTRIFUGE_TYPE.get(), testInv, level)
                        .orElse(null);
        // Only the presence of a match matters; the recipe itself is discarded.
        return recipeHolder != null;
    }

    /**
     * 检查 BeeReloadListener 是否已加载蜜蜂数据。
     */
    public static boolean isBeeReloadListenerReady() {
        try {
            Map<?, ?> beeData = BeeReloadListener.INSTANCE.getData();
            // A null map and an empty map both mean "not ready yet".
            return beeData != null && !beeData.isEmpty();
        } catch (Exception e) {
            LogThrottle.warn("bee_reload_check", "\u68c0\u67e5 BeeReloadListener \u72b6\u6001\u65f6\u53d1\u751f\u9519\u8bef (5\u79d2\u5185\u4ec5\u9996\u6761\u8f93\u51fa): {}", e.toString());
            return false;
        }
    }

    /**
     * 配置物品（综合蜂巢）随机产出核心。把总量按权重分给候选物种，在输出槽位副本上逐一暂存，
     * 并为已有产出预留空间；全部成功后才一次性写入，任何一步失败都不修改槽位。
     *
     * @param comb               源物品
     * @param transferredStack   目标物品处理器
     * @param recipeRandom       蜂种选择/模板选择使用的随机源
     * @param count              可分配的总量上限
     * @param allowedAll         全集放行谓词
     * @param allowedCached      缓存放行谓词（命中时使用 combBlockBeeTypes 候选集）
     * @param cacheSnapshot      MyriadBeeTypeCache 快照
     * @param producedComb       需要预留输出空间的产出物
     * @return true 表示产出已写入或源物品不需处理，false 表示候选不足或槽位装不下
     */
    protected static boolean appendRandomCombsInternal(
            ItemStack comb,
            IItemHandlerModifiable transferredStack,
            RandomSource recipeRandom,
            int count,
            Predicate<ItemStack> allowedAll,
            Predicate<ItemStack> allowedCached,
            MyriadBeeTypeCache.BeeTypeCacheSnapshot cacheSnapshot,
            List<ItemStack> producedComb) {
        if (!allowedAll.test(comb) && !allowedCached.test(comb)) {
            // A comb that neither predicate accepts is left alone and reported as handled, which
            // is different from the false returned on failure.
            return true;
        }

        // 仅支持 BlockEntityItemStackHandler，其余处理器直接失败
        if (transferredStack instanceof InventoryHandlerHelper.BlockEntityItemStackHandler handler) {
            // When both predicates accept the comb, the cached path wins; the flag picks both the
            // candidate list and the template mode.
            boolean matchedCached = allowedCached.test(comb);
            // The limit is the smaller of the stack size and the non-negative budget. For example,
            // 5 combs with count 3 give 3, and a negative count gives 0, which fails at once.
            int recoverLimit = Math.min(comb.getCount(), Math.max(0, count));
            if (recoverLimit == 0) {
                return false;
            }

            // 分配产出类型和数量：最多选取 9 种类型
            List<ResourceLocation> candidateTypes = matchedCached
                    ? cacheSnapshot.combBlockBeeTypes()
                    : cacheSnapshot.beeTypes();
            // The pool never has more types than units to hand out, and never more than 9; with
            // recoverLimit 4, at most 4 types are drawn.
            List<ResourceLocation> pool = RandomHoneycombSelector.selectDistinctBeeTypes(
                    Math.min(9, recoverLimit),
                    recipeRandom,
                    candidateTypes
            );
            if (pool.isEmpty()) {
                return false;
            }
            WeightedTypeSelector selector = WeightedTypeSelector.getInstance();
            Map<ResourceLocation, Integer> poolWeights = selector.getWeightsFor(pool);
            Map<ResourceLocation, Integer> comb2amount = WeightedAllocation.allocateByWeight(recoverLimit, pool, poolWeights);

            // 为每种蜜蜂类型选择产出模板
            Map<ResourceLocation, ItemStack> typeToItem = cacheSnapshot.selectTemplates(pool, matchedCached, recipeRandom);

            // 在输出槽位的副本上暂存产出
            Map<Integer, ItemStack> slots = new LinkedHashMap<>();
            for (int slot : handler.getOutputSlots()) {
                slots.put(slot, handler.getStackInSlot(slot).copy());
            }
            for (var x : comb2amount.entrySet()) {
                // A type that was allocated zero units needs no template and takes no space.
                if (x.getValue() <= 0) continue;
                ItemStack beeStack = typeToItem.get(x.getKey());
                if (beeStack == null || beeStack.isEmpty()
                        || !stageOutput(handler, slots, beeStack, x.getValue())) {
                    // A missing or empty template, or an amount that cannot fit, aborts the whole
                    // operation. Anything already staged lives only in the discarded copies, so
                    // the handler stays unchanged.
                    return false;
                }
            }

            // 记录要写入的槽位状态，之后仅在副本上为已有产出预留空间
            Map<Integer, ItemStack> finalSlots = new LinkedHashMap<>();
            // The snapshot is taken before any reservations, so producedComb is only checked to
            // still fit next to the new combs and is never written by this method.
            slots.forEach((slot, stack) -> finalSlots.put(slot, stack.copy()));
            for (ItemStack prod : producedComb) {
                if (!reservePbOutput(handler, slots, prod)) {
                    return false;
                }
            }
            finalSlots.forEach((slot, stack) -> {
                // Only slots whose contents actually changed are written back to the handler.
                if (!ItemStack.matches(handler.getStackInSlot(slot), stack)) {
                    handler.setStackInSlot(slot, stack);
                }
            });
            // Outputs are recorded with the selector only after the write has succeeded.
            selector.recordOutputs(comb2amount);
            return true;
        }
        return false;
    }

    /**
     * Splits the product count into chunks of up to 64, and each chunk must fit whole into one
     * slot. The first same-item slot with room wins; otherwise the first empty slot wins. For
     * example, 100 items with a stack size of 64 become 64 in one empty slot and then 36 in the
     * next empty slot, because the first slot is now full. If no single slot can hold a whole
     * chunk, the method fails even when splitting the chunk would have fit.
     */
    private static boolean reservePbOutput(
            InventoryHandlerHelper.BlockEntityItemStackHandler handler,
            Map<Integer, ItemStack> slots,
            ItemStack produced) {
        for (int remaining = produced.getCount(); remaining > 0; ) {
            int chunk = Math.min(64, remaining);
            Integer matchedSlot = null;
            Integer emptySlot = null;
            for (var entry : slots.entrySet()) {
                // The cap is the smaller of the slot limit and the item's own stack size.
                int slotLimit = Math.min(handler.getSlotLimit(entry.getKey()), produced.getMaxStackSize());
                if (!handler.isItemValid(entry.getKey(), produced, false)) {
                    continue;
                }
                ItemStack existing = entry.getValue();
                if (existing.isEmpty()) {
                    if (emptySlot == null && chunk <= slotLimit) {
                        emptySlot = entry.getKey();
                    }
                } else if (ItemStack.isSameItemSameComponents(existing, produced)
                        && chunk <= slotLimit - existing.getCount()) {
                    matchedSlot = entry.getKey();
                    break;
                }
            }
            Integer targetSlot = matchedSlot != null ? matchedSlot : emptySlot;
            if (targetSlot == null) {
                return false;
            }

            ItemStack buffered = slots.get(targetSlot);
            // The stack is rebuilt from produced, so its components match the product even when
            // the slot was empty.
            slots.put(targetSlot, produced.copyWithCount(buffered.getCount() + chunk));
            remaining -= chunk;
        }
        return true;
    }

    /**
     * Spreads the amount across the copied slots and may split it over several of them. For
     * example, 100 items with a max of 64 into one slot holding 40 and two empty slots: pass 0
     * tops the first slot up by 24, then pass 1 puts 64 and 12 into the empty slots. Returns false
     * if anything is left over, leaving partial staging in the copies for the caller to discard.
     */
    private static boolean stageOutput(
            InventoryHandlerHelper.BlockEntityItemStackHandler handler,
            Map<Integer, ItemStack> slots,
            ItemStack product,
            int amount) {
        // 第一轮合并到同类非空槽位，第二轮填入空槽位
        for (int pass = 0; pass < 2 && amount > 0; pass++) {
            for (var entry : slots.entrySet()) {
                ItemStack buffered = entry.getValue();
                // Pass 0 skips empty slots and pass 1 skips non-empty ones, so merging into
                // existing stacks always happens before any new slot is used.
                if ((pass == 0) == buffered.isEmpty()
                        || !buffered.isEmpty() && !ItemStack.isSameItemSameComponents(buffered, product)
                        || !handler.isItemValid(entry.getKey(), product, false)) {
                    continue;
                }

                int slotLimit = Math.min(handler.getSlotLimit(entry.getKey()), product.getMaxStackSize());
                // Clamping at zero keeps a slot that is already over its limit from producing a
                // negative amount.
                int accepted = Math.min(amount, Math.max(0, slotLimit - buffered.getCount()));
                if (accepted > 0) {
                    entry.setValue(product.copyWithCount(buffered.getCount() + accepted));
                }
                amount -= accepted;
                if (amount == 0) {
                    break;
                }
            }
        }
        return amount == 0;
    }
}
