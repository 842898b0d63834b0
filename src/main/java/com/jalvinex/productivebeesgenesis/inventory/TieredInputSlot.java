/*
 * Declares per-slot hooks through which an inventory installs a stack-size multiplier, insertion
 * and extraction permissions, and own-slot and input-slot markers, then reads them back. Most
 * members are abstract accessors that implementers provide. The default methods evaluate the
 * installed multiplier, clamp a base limit and offer a limit cache that stores nothing. A shared
 * atomic counter, bumped by invalidateMultiplierCache, gives one global version number for
 * multiplier changes.
 */
package com.jalvinex.productivebeesgenesis.inventory;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/// Slot extension: input stack multiplier, external insertion policy, own/input slot markers and output permissions.
public interface TieredInputSlot {
    /// 全局失效计数器，由 invalidateMultiplierCache 递增。
    AtomicLong MULTIPLIER_VERSION = new AtomicLong();

    /**
     * incrementAndGet ensures that concurrent invalidations never lose a bump, so every call
     * yields a new version value.
     */
    static void invalidateMultiplierCache() {
        MULTIPLIER_VERSION.incrementAndGet();
    }
    /// 注入库存层级倍率的供给者。
    void productivebeesgenesis$setInputStackMultiplier(IntSupplier multiplier);

    /// 给槽位安装外部插入策略。
    void productivebeesgenesis$setExternalInsertPolicy(ExternalInsertPolicy policy);

    /// 读取已安装的外部插入策略。
    ExternalInsertPolicy productivebeesgenesis$getExternalInsertPolicy();

    /// 标记本槽位为本模组自家槽位。
    void productivebeesgenesis$markOwnSlot();

    /// 安装输出抽取许可。
    void productivebeesgenesis$setOutputExtractionAllowed(BooleanSupplier allowed);

    /// 安装输出插入许可。
    void productivebeesgenesis$setOutputInsertionAllowed(BooleanSupplier allowed);

    /// 安装输入插入准入。
    void productivebeesgenesis$setInputInsertionAdmission(Predicate<ItemStack> allowed);

    /// 当前槽位是否已标记为自家槽位。
    boolean productivebeesgenesis$isOwnSlot();

    /// 给真实输入槽打标。
    void productivebeesgenesis$markInputSlot();

    /// 当前槽位是否为输入槽。
    boolean productivebeesgenesis$isInputSlot();

    /// 取已安装的堆叠倍率供给者。
    IntSupplier productivebeesgenesis$getInputStackMultiplier();

    /// 返回供给者的当前倍率；未安装返回 -1。
    default int productivebeesgenesis$getCachedMultiplier() {
        // Calls the supplier on each invocation and stores nothing; -1 tells callers that no
        // supplier is installed.
        var mult = productivebeesgenesis$getInputStackMultiplier();
        return mult != null ? mult.getAsInt() : -1;
    }

    /// 开启时受物品最大堆叠数约束，否则直接返回给定上限。
    default int productivebeesgenesis$getCachedBaseLimit(@NotNull ItemStack stack, int min, boolean mixedPrefix, int insertedCount) {
        // Example: with min 256 and a stack whose maximum size is 16, the result is 16 when
        // mixedPrefix is true and 256 when it is false.
        return mixedPrefix ? Math.min(min, stack.getMaxStackSize()) : min;
    }

    /// 取回缓存的有效限额；默认无缓存，返回 -1。
    default int productivebeesgenesis$peekEffectiveLimit(@NotNull ItemStack stack) {
        // Because the default store discards values, peek keeps returning -1, and callers compute
        // the limit each time unless an implementer overrides both methods.
        return -1;
    }

    /// 缓存算出的有效限额；默认不存。
    default void productivebeesgenesis$storeEffectiveLimit(@NotNull ItemStack stack, int tiered) {
    }
}
