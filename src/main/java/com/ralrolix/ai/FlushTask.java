/*
 * Deferred action on a StreamDataProcessor, run on that processor's executor: action 0 clears its
 * consuming flag, and any other value merges and dispatches everything still queued.
 */
package com.ralrolix.ai;

public final class FlushTask implements Runnable {
    public final int action;
    public final StreamDataProcessor processor;

    public FlushTask(StreamDataProcessor processor, int action) {
        this.action = action;
        this.processor = processor;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        StreamDataProcessor streamDataProcessor = this.processor;
        switch (i) {
            case 0:
                StreamDataProcessor.runClearConsuming(streamDataProcessor);
                return;
            // StreamDataProcessor passes 1 for a flush and 0 for the delayed flag reset.
            default:
                StreamDataProcessor.runMergeFlush(streamDataProcessor);
                return;
        }
    }
}
