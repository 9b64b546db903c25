/*
 * Maps the current queue length to a batch size and a wait time for the stream processor; both
 * come from one count, so larger batches come with longer waits.
 */
package com.ralrolix.ai.policy;

import com.ralrolix.ai.StreamDataProcessor;

/**
 * 动态弹性消费策略。
 * <p>
 * 根据当前队列长度自动调整消费批量与间隔，兼顾低延迟与吞吐。
 */
public class DynamicScalingConsumePolicy implements StreamDataProcessor.ConsumePolicy {
    private final int baseBatchSize;
    private final int minCount;
    private final int maxCount;
    private final long baseInterval;
    private final double intervalFactor;

    public DynamicScalingConsumePolicy(long baseIntervalMs,
                                        int batchSize,
                                        int minCount,
                                        int maxCount,
                                        double intervalFactor) {
        this.baseInterval = Math.max(10L, baseIntervalMs);
        this.baseBatchSize = Math.max(1, batchSize);
        this.minCount = Math.max(1, minCount);
        this.maxCount = Math.max(minCount, maxCount);
        this.intervalFactor = Math.max(1.0, intervalFactor);
    }

    public DynamicScalingConsumePolicy() {
        this(50L, 100, 1, 20, 1.2);
    }

    /**
     * At or below one batch size the minimum is returned; above it, one is added per whole batch
     * queued, capped at the maximum. With the defaults, 350 queued gives 1+3=4.
     */
    private int calculateConsumeCount(int queueSize) {
        if (queueSize <= baseBatchSize) {
            return minCount;
        }
        int extra = queueSize / baseBatchSize;
        return Math.min(minCount + extra, maxCount);
    }

    @Override
    public int consumeCount(int queueSize) {
        return calculateConsumeCount(queueSize);
    }

    @Override
    public long interval(int queueSize) {
        int count = calculateConsumeCount(queueSize);
        // The wait grows logarithmically with the count above the minimum. Count 4 with the
        // defaults gives (ln4·1.2+1)·50 ≈ 133, while the minimum count gives exactly the base
        // interval.
        double dynamicInterval = (Math.log1p(count - minCount) * intervalFactor + 1.0) * baseInterval;
        return Math.round(dynamicInterval);
    }
}
