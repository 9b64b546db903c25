// Stand-in for the uni-app host runtime's setTimeout/clearTimeout (on the main looper).
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

private val timerHandler by lazy { Handler(Looper.getMainLooper()) }
private val timers = HashMap<Int, Runnable>()
private var nextTimerId = 1

fun setTimeout(callback: () -> Unit, delay: Number): Number {
    val id = synchronized(timers) { nextTimerId++ }
    val task = Runnable {
        synchronized(timers) { timers.remove(id) }
        callback()
    }
    synchronized(timers) { timers[id] = task }
    timerHandler.postDelayed(task, delay.toLong().coerceAtLeast(0))
    return id
}

fun clearTimeout(id: Number?) {
    if (id == null) return
    val task = synchronized(timers) { timers.remove(id.toInt()) } ?: return
    timerHandler.removeCallbacks(task)
}
