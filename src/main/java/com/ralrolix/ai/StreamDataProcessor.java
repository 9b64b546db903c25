/*
 * Buffers items from producer threads and releases them to a consumer at a pace set by a
 * ConsumePolicy, all on one single-thread scheduled executor. processNewData enqueues an item and
 * starts a consume pass when none is running. Each pass hands out consumeCount(size) items and
 * reschedules itself after interval(size) ms while items remain. isConsuming marks an active pass,
 * and isPaused stops passes until resume. flush skips the pacing: it merges the whole backlog
 * through the consumer, dispatches the result, and clears the flag 50 ms later.
 */
package com.ralrolix.ai;

import com.ralrolix.ai.policy.SimpleUniformConsumePolicy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class StreamDataProcessor<T> {
    private static final String TAG = "StreamProcessor";
    private final ConsumePolicy consumePolicy;
    private final Deque<T> dataQueue = new ArrayDeque<>();
    private final AtomicBoolean isPaused = new AtomicBoolean(false);
    private final AtomicBoolean isConsuming = new AtomicBoolean(false);
    private final DataConsumer<T> dataConsumer;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private void dispatchData(T data) {
        this.dataConsumer.onConsume(data);
    }

    public static void runClearConsuming(StreamDataProcessor processor) {
        processor.clearConsumingFlag();
    }

    public static void runMergeFlush(StreamDataProcessor processor) {
        processor.mergeAndFlush();
    }

    // 刷新未处理数据
    public void flush() {
        // With nothing to send, or while paused, it only marks the processor idle; otherwise the
        // merge runs on the executor after any task already queued there.
        if (dataQueue.isEmpty() || isPaused.get()) {
            isConsuming.set(false);
            return;
        }
        executor.execute(new FlushTask(this, 1));
    }

    private void mergeAndFlush() {
        ArrayList<T> list;
        // 同步合并处理
        List<T> mergedList;
        synchronized (dataQueue) {
            list = new ArrayList<>(dataQueue);
            dataQueue.clear();
        }
        // The queue is copied and emptied under its lock, but merging and dispatching run outside
        // the lock, so producers are not blocked meanwhile.
        mergedList = dataConsumer.onMerge(list);
        for (T merged : mergedList) {
            dispatchData(merged);
        }
        // The consuming flag is cleared 50 ms after the merged items have been dispatched, on the
        // same executor.
        executor.schedule(new FlushTask(this, 0), 50, TimeUnit.MILLISECONDS); // 50ms后清除标记
    }

    private void clearConsumingFlag() {
        isConsuming.set(false);
    }

    // 消费控制模块
    private void startConsuming() {
        // compareAndSet lets only one caller start a pass; the others see true and leave their
        // item to the running pass, which loops while the queue is non-empty.
        if (!dataQueue.isEmpty() && !isPaused.get() && isConsuming.compareAndSet(false, true)) {
            executor.execute(consumeTask);
        }
    }

    private final Runnable consumeTask = new Runnable() {
        @Override
        public void run() {
            synchronized (dataQueue) {
                int currentSize = dataQueue.size();
                // Example: the policy sees the size at the start of the pass, say 12; if
                // consumeCount(12) is 3, three items go out now, and the rest wait interval(12) ms
                // for the next pass, which reads the size again.
                int consumeCount = consumePolicy.consumeCount(currentSize);
                int consumed = 0;

                while (consumed < consumeCount && !dataQueue.isEmpty()) {
                    // Pause is checked before each item, so a pass stops mid-batch and leaves the
                    // rest queued until resume.
                    if (isPaused.get()) {
                        isConsuming.set(false);
                        return;
                    }
                    T data = dataQueue.poll();
                    if (data != null) {
                        dispatchData(data);
                        consumed++;
                    }
                }

                if (!dataQueue.isEmpty()) {
                    long interval = consumePolicy.interval(currentSize);
                    // The pass reschedules itself and keeps isConsuming true between runs, so no
                    // second pass can start meanwhile.
                    executor.schedule(this, interval, TimeUnit.MILLISECONDS);
                } else {
                    isConsuming.set(false);
                }
            }
        }
    };

    // 清理方法
    public void clear() {
        synchronized (dataQueue) {
            dataQueue.clear();
            isConsuming.set(false);
        }
    }

    public void destroy() {
        clear();
        executor.shutdown();
        try {
            // Gives running and queued tasks up to 5 seconds to end before forcing shutdown; if
            // interrupted while waiting, it forces shutdown and restores the interrupt status.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public boolean isConsuming() {
        return isConsuming.get();
    }

    /**
     * Also synchronized on the processor, so enqueueing and starting a pass run one producer at a
     * time.
     */
    public synchronized void processNewData(T data) {
        synchronized (dataQueue) {
            dataQueue.add(data);
        }
        startConsuming();
    }

    public void pause() {
        isPaused.set(true);
        // A running pass sees isPaused at its next item and stops; clearing the flag here lets
        // resume start a fresh pass.
        isConsuming.set(false);
    }

    public void resume() {
        isPaused.set(false);
        startConsuming();
    }

    // 重置方法
    public void reset() {
        clear();
    }

    // 回调接口
    public interface DataConsumer<T> {
        List<T> onMerge(List<T> data);

        void onConsume(T data);
    }

    public interface ConsumePolicy {
        long interval(int size);

        int consumeCount(int size);
    }

    public StreamDataProcessor(DataConsumer<T> consumer) {
        this(consumer, null);
    }

    public StreamDataProcessor(DataConsumer<T> consumer, ConsumePolicy policy) {
        this.dataConsumer = consumer;
        // Without a policy, SimpleUniformConsumePolicy sets the pace.
        this.consumePolicy = (policy != null) ? policy : new SimpleUniformConsumePolicy();
    }
}
