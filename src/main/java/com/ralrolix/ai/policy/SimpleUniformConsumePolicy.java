/*
 * Consumes one item per round at a fixed interval, whatever the queue length.
 */
package com.ralrolix.ai.policy;

import com.ralrolix.ai.StreamDataProcessor;

/**
 * 简单均速消费策略。
 * <p>
 * 每次消费一条数据，间隔固定。
 */
public class SimpleUniformConsumePolicy implements StreamDataProcessor.ConsumePolicy {
    /**
     * Returned for every queue size, so the pace never adapts to a backlog.
     */
    private static final long FIXED_INTERVAL = 48L;

    @Override
    public int consumeCount(int queueSize) {
        return 1;
    }

    @Override
    public long interval(int queueSize) {
        return FIXED_INTERVAL;
    }
}
