/*
 * Tracks how long a recording session has been active and how many bytes it has written, both
 * against a cap set by maxDurationMs. A scheduled task stops the session when active time reaches
 * the cap. A byte cap of maxDurationMs * 32 limits writes. The outcome is reported once through
 * the completed callback. All mutable state is read and written under the instance lock.
 */
package uts.sdk.modules.ralrolixRecord

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class TimedRecordSession(
    val maxDurationMs: Long,
    private val completed: (String, Double, String) -> Unit
) {
    companion object {
        const val MAX_DURATION_MS = 6 * 60 * 60 * 1000L
    }

    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "TimedRecordSession").apply { isDaemon = true }
    }

    private var activeSinceNs: Long? = null
    private var elapsedNs = 0L
    private var writtenBytes = 0L
    private var reason: String? = null
    private var finished = false
    /**
     * Incremented on every resume and pause, so a timer task that has already started after a
     * pause sees a changed value and does nothing.
     */
    private var timerGeneration = 0L
    private var timer: ScheduledFuture<*>? = null

    init {
        require(maxDurationMs in 1..MAX_DURATION_MS)
    }

    fun resume(onLimit: () -> Unit) {
        synchronized(this) {
            if (reason != null || finished || activeSinceNs != null) return
            activeSinceNs = System.nanoTime()
            val generation = ++timerGeneration
            // Only time not already banked by pause remains; with a 1000 ms cap and 400 ms banked,
            // the timer fires after 600 ms.
            val remainingNs = (maxDurationMs * 1_000_000L - elapsedNs).coerceAtLeast(0L)
            timer = scheduler.schedule({
                val shouldStop = synchronized(this) {
                    if (generation != timerGeneration || reason != null || finished) false
                    else {
                        stop("max_duration")
                        true
                    }
                }
                // onLimit runs after the lock is released, and only when this task itself set the
                // stop.
                if (shouldStop) onLimit()
            }, remainingNs, TimeUnit.NANOSECONDS)
        }
    }

    fun pause() = synchronized(this) {
        activeSinceNs?.let { elapsedNs += (System.nanoTime() - it).coerceAtLeast(0L) }
        activeSinceNs = null
        timerGeneration++
        timer?.cancel(false)
        timer = null
    }

    fun acceptedBytes(size: Int): Int = synchronized(this) {
        if (finished) return 0
        // With a cap of 1000 and 31995 bytes written, a request for 9 bytes is clamped to the
        // remaining 5 and rounded down to an even count, returning 4.
        val remaining = (maxDurationMs * 16 * 2 - writtenBytes).coerceAtLeast(0L)
        (size.toLong().coerceAtMost(remaining).toInt() / 2) * 2
    }

    fun wrote(size: Int) = synchronized(this) {
        writtenBytes += size.toLong()
    }

    fun reachedLimit(): Boolean = synchronized(this) {
        writtenBytes >= maxDurationMs * 16 * 2
    }

    fun stop(value: String) = synchronized(this) {
        // Only the first reason is kept, but every call still pauses.
        if (reason == null) reason = value
        pause()
    }

    fun finish(filePath: String, fileReady: Boolean) {
        complete(filePath, if (fileReady) null else "error")
    }

    fun finishWithoutRecording(reason: String) {
        complete("", reason)
    }

    private fun complete(filePath: String, terminalReason: String?) {
        val result = synchronized(this) {
            // Repeat calls return here, so completed fires at most once.
            if (finished) return
            stop(terminalReason ?: "stopped")
            finished = true
            scheduler.shutdownNow()
            (writtenBytes / (16 * 2)).toDouble() to (terminalReason ?: reason!!)
        }
        // The duration is writtenBytes / 32 using integer division, so 64010 bytes gives 2000.0.
        // The reason is terminalReason when one is given, otherwise the first stored reason.
        completed(filePath, result.first, result.second)
    }
}
