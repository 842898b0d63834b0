/*
 * Tracks one apiary failure per source object so that a repeated failure is logged once as an
 * error and afterwards summarised at most once a minute. record starts a new entry when there is
 * no previous entry or the source differs by reference. Otherwise it returns the previous entry
 * unchanged until its deadline passes, then logs the first cause and pushes the deadline 60
 * seconds ahead. recovered logs only when an entry is held.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import net.minecraft.core.BlockPos;

record ApiaryFailureLog(Object source, String phase, int index, Throwable cause, long nextSummaryNanos) {
    private static final long SUMMARY_INTERVAL_NANOS = 60_000_000_000L;

    static ApiaryFailureLog record(BlockPos pos, ApiaryFailureLog previous, Object source,
            String phase, int index, Throwable cause) {
        final long now = System.nanoTime();
        if (previous == null || previous.source() != source) {
            final ApiaryFailureLog created = new ApiaryFailureLog(source, phase, index, cause,
                    now + SUMMARY_INTERVAL_NANOS);
            LogThrottle.errorWithCooldown("apiary_failure_first", 60_000L,
                    "蜂箱首次故障，位置 {}，阶段 {}，槽／组 {}，原身份 {}；各范围保留首因，同类故障合并报告",
                    pos, phase, index, source, cause);
            return created;
        }
        // Subtracting before comparing keeps the deadline test correct even if System.nanoTime
        // wraps around.
        if (now - previous.nextSummaryNanos() < 0L) return previous;
        LogThrottle.warnWithCooldown("apiary_failure_summary", 60_000L,
                "蜂箱故障持续，位置 {}，阶段 {}，槽／组 {}，首根因 {}；同类持续故障合并报告",
                pos, previous.phase(), previous.index(), previous.cause().toString());
        return new ApiaryFailureLog(previous.source(), previous.phase(), previous.index(), previous.cause(),
                now + SUMMARY_INTERVAL_NANOS);
    }

    static void recovered(BlockPos pos, ApiaryFailureLog previous) {
        if (previous == null) return;
        LogThrottle.infoWithCooldown("apiary_failure_recovered", 60_000L,
                "蜂箱故障已恢复，位置 {}，阶段 {}，槽／组 {}，原根因 {}；同类恢复合并报告",
                pos, previous.phase(), previous.index(), previous.cause().toString());
    }
}
